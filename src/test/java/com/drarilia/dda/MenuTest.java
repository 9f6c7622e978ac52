/*
 * Drives MainActivity's toolbar menu under Robolectric. Each test starts from a fresh application
 * with storage write permission granted, then advances the main looper past delayed start-up work.
 * click() fires a menu item and idles; addUrl() goes through the add-URL dialog. The tests cover
 * which links move the pager to the browser page, which intent each item starts, and that a
 * refused ad removal keeps the ads item while the banner still closes.
 */
package com.drarilia.dda;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    Application app;
    MainActivity activity;
    ViewPager pager;

    @Before
    public void setUp() {
        app = TestSupport.fresh();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor moves the clock forward 2600 ms, so tasks posted with a delay up to that length
        // also run before any test step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        pager = activity.findViewById(R.id.pager);
    }

    void click(int id) {
        // clickMenuItem returns false when no item handles the id, so the assert catches a missing
        // item.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void addUrl(String text) {
        click(R.id.menu_add_url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_url)).setText(text);
        // Idling after the positive button lets the dialog's handler switch pages or show its
        // toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addUrlOpensValidLinksInTheBrowserAndRejectsOthers() {
        // Text without a scheme is rejected with a toast, and the pager stays on page 0.
        addUrl("not a link");
        assertEquals("Invalid Url", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        addUrl("https://www.youtube.com/watch?v=1");
        assertEquals(1, pager.getCurrentItem());
        // Returning to page 0 first shows that the second link moves the pager again and reaches
        // the WebView exactly as typed.
        pager.setCurrentItem(0);
        addUrl("http://127.0.0.1/file.zip");
        assertEquals(1, pager.getCurrentItem());
        assertEquals("http://127.0.0.1/file.zip",
                shadowOf(((android.webkit.WebView) activity.findViewById(R.id.webView))).getLastLoadedUrl());
    }

    @Test
    public void menuItemsBrowseOpenSettingsAndSendTheirIntents() {
        click(R.id.browse);
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        click(R.id.menu_settings);
        // getNextStartedActivity pops started activities in order, so each check must follow its
        // own click.
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_contact);
        assertEquals("https://www.messenger.com/requests/t/sample.contact",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.menu_invite);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        // Invite opens a chooser around a send intent whose text is the invite link.
        assertEquals("https://invite.example/app",
                ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.menu_more_app);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer"));
        click(R.id.menu_about);
        TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.about_version);
        // The year comes from Calendar, so the expected text is built at run time.
        assertEquals("Version 1.1.0\nCopyright © Sample Studio " + Calendar.getInstance().get(Calendar.YEAR)
                + "\n\nIcons are plain placeholders.", about.getText().toString());
    }

    @Test
    public void removingAdsIsRefusedSoTheAdsItemAndBannerStay() {
        View banner = activity.findViewById(R.id.purchase_LL);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping purchase must leave ads enabled, and a rebuilt menu still shows the ads item.
        click(R.id.menu_ads);
        activity.findViewById(R.id.purchase_TV).performClick();
        assertFalse(activity.isAdsDisabled());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ads).isVisible());
        activity.findViewById(R.id.close_purchase).performClick();
        // Closing the banner hides it only after a delay, hence the 600 ms of idling before
        // checking GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
