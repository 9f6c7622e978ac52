/*
 * Robolectric tests that drive the settings screen and the folder chooser through their real
 * dialogs and list rows, then check what the program stores or returns. Each test starts from
 * TestSupport.fresh(). The helpers run queued main-looper tasks after every click, so dialog and
 * list updates have landed before the next assertion. The first test walks the output-folder
 * preference: it picks a folder, switches to the external app folder and back, then leaves with
 * Back. The other two drive DirectoryChooser from its root list into a temporary tree and back
 * out.
 */
package com.drarilia.dda;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilia.event.DirectoryItem;
import com.drarilia.filebrowser.DirectoryChooser;
import com.drarilia.grab.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    /**
     * A new temporary directory for each test, deleted afterwards; it holds the tree that the
     * chooser browses.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() {
        // The application from TestSupport.fresh() serves as the context for the intents built
        // below.
        app = TestSupport.fresh();
    }

    /**
     * Runs every task already queued on the main looper, so callbacks posted by a click have
     * finished before the next step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row with this text in the folder dialog on screen. */
    static void tapFolder(String name) {
        // Works on whichever dialog opened last, so call it right after the folder dialog appears.
        // Rows match by equals against the adapter item, so each item must be the plain
        // folder-name string.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // Passing the row view with its position as both position and id fires the
                // dialog's item listener, as a real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Throwing here makes a missing row show as a clear failure, instead of a later path
        // mismatch.
        throw new AssertionError("no folder " + name);
    }

    /**
     * Presses BUTTON_POSITIVE, NEGATIVE or NEUTRAL on the latest dialog, then idles so its handler
     * and any dialog it opens have run.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void settingsChooseTheOutputFolderTheProgramReadsAndTellOfChangesOnBack() {
        // Movies under shadow external storage gives the folder dialog a row to tap. mkdirs
        // returns false when the folder already exists, hence the isDirectory fallback.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        assertTrue(movies.mkdirs() || movies.isDirectory());
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        PreferenceFragment screen = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        // These preferences only have to exist on the screen; their values are not checked.
        for (String key : new String[]{"downloads_count", "grab", "only_wifi", "disable_js_prompt", "show_download_list"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        Preference output = screen.findPreference("OUTPUT_FOLDER");
        CheckBoxPreference external = (CheckBoxPreference) screen.findPreference("OUTPUT_EXTERNAL_FOLDER");
        // The picker starts disabled. Calling the change listener with false enables it directly,
        // without clicking the checkbox.
        assertFalse(output.isEnabled());
        external.getOnPreferenceChangeListener().onPreferenceChange(external, false);
        assertTrue(output.isEnabled());

        output.getOnPreferenceClickListener().onPreferenceClick(output);
        tapFolder("Movies");
        press(DialogInterface.BUTTON_POSITIVE);
        // The stored path ends with a slash, e.g. ".../Movies/", and the CURRENT_FOLDER summary
        // shows the same text.
        assertEquals(movies.getAbsolutePath() + "/", AppSettings.getInstance().getDownloadPath());
        assertEquals(movies.getAbsolutePath() + "/", screen.findPreference("CURRENT_FOLDER").getSummary());

        // Switching external on raises two dialogs in turn, each confirmed with the positive
        // button. The download path then becomes the app's own folder under Android/data.
        external.getOnPreferenceChangeListener().onPreferenceChange(external, true);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.drarilia.dda/";
        assertEquals(sd, AppSettings.getInstance().getDownloadPath());
        // Switching external off again restores Movies, so the earlier choice survives the round
        // trip.
        external.getOnPreferenceChangeListener().onPreferenceChange(external, false);
        assertEquals(movies.getAbsolutePath() + "/", AppSettings.getInstance().getDownloadPath());

        // Back through onKeyDown must show the saved toast, leave the restart hint as the latest
        // toast, and finish the activity.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.showedToast("Settings saved"));
        assertEquals("Restart the app to apply all changes", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void directoryChooserEntersCreatesGoesBackAndReturnsTheFolder() throws Exception {
        // b, A and .hidden sit under root; the listing is expected to skip the dot folder.
        File root = folder.newFolder("root");
        assertTrue(new File(root, "b").mkdir() && new File(root, "A").mkdir() && new File(root, ".hidden").mkdir());
        DirectoryItem item = new DirectoryItem();
        item.path = root.getPath();
        item.name = "Card";
        ArrayList<DirectoryItem> roots = new ArrayList<>();
        roots.add(item);
        // The chooser takes its roots from the "initial.directory.list" extra; here there is a
        // single root, labelled Card, on the temporary tree.
        Intent intent = new Intent(app, DirectoryChooser.class).putParcelableArrayListExtra("initial.directory.list", roots);
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        TextView path = chooser.findViewById(R.id.pathBar);
        // At the top level the path bar reads "Devices" and the rows are roots, not folder
        // contents.
        assertEquals("Devices", path.getText().toString());
        assertEquals("Card", ((DirectoryItem) list.getAdapter().getItem(0)).name);

        // Tapping row 0 enters Card. Only A and b are listed, with A first.
        list.performItemClick(null, 0, 0);
        assertEquals(root.getPath(), path.getText().toString());
        assertEquals("A", ((DirectoryItem) list.getAdapter().getItem(0)).name);
        assertEquals(2, list.getAdapter().getCount());

        // Creating A, which already exists, fails with a toast. Creating New succeeds, and the
        // chooser moves into the new folder at once.
        chooser.findViewById(R.id.create_folder).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_url)).setText("A");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cannot create folder", ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.create_folder).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_url)).setText("New");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new File(root, "New").getPath(), path.getText().toString());

        // Back climbs to root, which now has 3 rows. Row 2 is expected to be b, so the order is A,
        // New, b: capitals sort before lowercase, not case-insensitively.
        chooser.onBackPressed();
        assertEquals(root.getPath(), path.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        // Tapping row 2 enters b, and Choose returns RESULT_OK with that path under "dir.name".
        list.performItemClick(null, 2, 2);
        chooser.findViewById(R.id.choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "b").getPath(), shadowOf(chooser).getResultIntent().getStringExtra("dir.name"));

        // The first Back returns to root and the second to the top level, where the list is
        // rebuilt from rootItems. Row 1 is then the added System entry.
        chooser.onBackPressed();
        DirectoryItem system = new DirectoryItem();
        system.path = "/proc";
        system.name = "System";
        // rootItems is reached by reflection to add a root the chooser has no write access to.
        ReflectionHelpers.<java.util.List<DirectoryItem>>getField(chooser, "rootItems").add(system);
        chooser.onBackPressed();
        list.performItemClick(null, 1, 1);
        assertEquals("/proc", path.getText().toString());
        // Choosing a folder it cannot write gives the permission toast instead of a result.
        chooser.findViewById(R.id.choose).performClick();
        assertEquals("Cannot write into this directory, permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directoryChooserStartsAtInternalStorageAndFileBrowserShowsItsLayout() {
        // Without the extra, the first root is Internal storage at the external storage directory
        // path.
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        DirectoryItem internal = (DirectoryItem) list.getAdapter().getItem(0);
        assertEquals("Internal storage", internal.name);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), internal.path);
        // Back at the top level finishes the chooser.
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());

        // Only checks that the file browser's layout inflates with a pager.
        Activity browser = Robolectric.buildActivity(com.drarilia.filebrowser.MainActivity.class).setup().get();
        assertNotNull(browser.findViewById(R.id.pager));
    }
}
