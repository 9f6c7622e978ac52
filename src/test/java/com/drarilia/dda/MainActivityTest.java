/*
 * Starts MainActivity, drains the main looper, and checks the start state. The pager has two
 * pages, downloads at index 0 (selected) and browser at 1, and the toolbar has its title and its
 * add-URL and settings items.
 */
package com.drarilia.dda;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.drarilia.fragments.BrowserFragment;
import com.drarilia.fragments.DownloadListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithDownloadsPageAndBrowserPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so the pager and toolbar menu are in their final
        // state before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // getItem builds the fragment for each index; only its type is checked.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof DownloadListFragment);
        assertTrue(adapter.getItem(1) instanceof BrowserFragment);
        assertEquals(0, pager.getCurrentItem());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("DDA", toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_add_url));
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_settings));
    }
}
