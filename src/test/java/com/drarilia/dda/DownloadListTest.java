/*
 * Robolectric tests for MainActivity's download list. setUp saves four rows to DownloadDatabase
 * before the activity is built, then waits until the list adapter shows all four. The helpers
 * render a row, read only its visible text, tap a row, or run a selection-mode menu action, idling
 * the main looper each time so posted work runs. The tests check row text, order and view reuse,
 * the reload after a save, and the service or activity intents a tap sends. They also check that
 * share, rename and delete on checked rows change both the files in the temporary folder and the
 * database rows.
 */
package com.drarilia.dda;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.download.DownloadEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    DownloadDatabase database;
    File dir;
    MainActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.fresh();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = folder.newFolder("downloads");
        database = new DownloadDatabase(app);
        // Rows are saved before the activity is built, so its first load already holds them. Ids
        // follow insertion order, from done.mp4 as 1 to failed.bin as 4, and the PAUSE_ID and
        // findDownloadById checks below depend on that.
        add("done.mp4", 2, 100, 3 * 1048576, "");
        add("paused.bin", 1, 40, 2048, "");
        add("running.bin", 0, 50, 2048, "");
        add("failed.bin", 1, 0, 0, "I/O exception!");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.download_list);
        // The list fills asynchronously, so the test polls until all four rows are in the adapter.
        DownloadsTest.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    DownloadEntry add(String title, int state, int progress, int size, String error) {
        DownloadEntry entry = new DownloadEntry(new String[0], dir.getPath(), "http://127.0.0.1/" + title);
        entry.title = title;
        entry.state = state;
        entry.progress = progress;
        entry.totalSize = size;
        // Integer math: running.bin gives 2048 * 50 / 100 = 1024, shown as "1.00 KB / 2.00 KB".
        // done.mp4 gives 3145728 * 100 = 314572800 before the division, which still fits in an
        // int.
        entry.downloadedSize = size * progress / 100;
        entry.speed = 4;
        entry.error = error;
        database.saveDownload(entry);
        return entry;
    }

    View row(int position) {
        // Passing null as the convertView builds a fresh view on every call, so a view is reused
        // only when a test passes one in explicitly.
        return list.getAdapter().getView(position, null, list);
    }

    String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so the assertions check what the user would actually see.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void tap(int position) {
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        // Idling the main looper lets the click handler's posted work, such as starting a service,
        // finish before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowNewestFirstAndReloadOnSave() throws Exception {
        // Rows are newest first: failed.bin, saved last, is at position 0, and running, paused and
        // done follow at positions 1, 2 and 3.
        assertEquals("failed.bin", text(row(0), R.id.file_name));
        assertEquals("I/O exception!", text(row(0), R.id.error_tv));
        assertEquals("1.00 KB / 2.00 KB", text(row(1), R.id.file_size));
        assertEquals("512.00 KBps", text(row(1), R.id.speed));
        // The paused row shows no speed even though every row was stored with speed 4.
        assertEquals("", text(row(2), R.id.speed));
        assertEquals("3.00 MB", text(row(3), R.id.file_size));
        assertEquals(R.mipmap.ic_success, shadowOf(((android.widget.ImageView) row(3).findViewById(R.id.pause_resume))
                .getDrawable()).getCreatedFromResId());
        // The completed row's view is handed back as the convertView for the paused row, so the
        // adapter must make the progress bar visible again when it rebinds.
        View recycled = list.getAdapter().getView(2, row(3), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.progressBar).getVisibility());
        // Saving through the test's own DownloadDatabase instance is enough to make the list
        // reload, and the new row lands at position 0.
        add("new.bin", 3, 0, 0, "");
        DownloadsTest.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("new.bin", text(row(0), R.id.file_name));
    }

    @Test
    public void tapOpensPausesOrRestarts() throws Exception {
        // Clearing first means getNextStartedService returns the intent caused by this tap and not
        // one from startup.
        shadowOf(app).clearStartedServices();
        // Position 1 is running.bin with id 3, so tapping it sends a pause for that id.
        tap(1);
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(3L, pause.getLongExtra("PAUSE_ID", -1));

        // Tapping the paused row restarts it from its stored URL.
        tap(2);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("http://127.0.0.1/paused.bin", restart.getStringExtra("RAW_URL_KEY"));

        // The file must exist on disk and an app must resolve the content intent before tapping
        // the completed row opens it.
        File done = new File(dir, "done.mp4");
        Files.write(done.toPath(), new byte[10]);
        handle(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.drarilia.dda/root" + done.getCanonicalPath()), "video/mp4"));
        tap(3);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.drarilia.dda", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/downloads/done.mp4"));
    }

    /** Makes an app on the device take this intent. */
    void handle(Intent intent) {
        // Only an intent that matches this one resolves to the player entry, so the activity finds
        // a handler for exactly the intent each test registers.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.player";
        info.activityInfo.name = "Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Checks the rows, clicks a menu item of the list's selection mode and leaves the mode. */
    void act(int itemId, int... positions) {
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        // Reads the platform ListView's private selection-mode fields by reflection and calls the
        // wrapped listener directly, instead of tapping a real action bar item.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        Object wrapper = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(wrapper, "mWrapped");
        listener.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        // Finishing the mode ends the selection before the next act call checks its own rows.
        mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedRowsShareDeleteAndRename() throws Exception {
        File done = new File(dir, "done.mp4");
        Files.write(done.toPath(), new byte[10]);
        handle(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4"));
        // Rows 3 and 2 are selected, but only done.mp4 exists on disk, so the share carries one
        // stream.
        act(R.id.share, 3, 2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath().endsWith("/downloads/done.mp4"));

        act(R.id.rename_file, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_et);
        assertEquals("done.mp4", name.getText().toString());
        // An empty name is rejected: pressing OK leaves done.mp4 in place.
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.exists());
        act(R.id.rename_file, 3);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_et)).setText("movie.mp4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "movie.mp4").exists());
        // The rename also changes the title of row 1 in the database, not just the file on disk.
        assertEquals("movie.mp4", database.findDownloadById(1).title);

        DownloadsTest.waitFor(() -> "movie.mp4".equals(text(row(3), R.id.file_name)));
        // The part file with the "__0" suffix must go with the delete, while a file that only
        // shares the name's prefix must stay.
        Files.write(new File(dir, "movie.mp4__0").toPath(), new byte[1]);
        Files.write(new File(dir, "movie.mp42.mp4").toPath(), new byte[1]);
        // Rows 3 and 0 hold ids 1 and 4, so the list drops from 4 to 2.
        act(R.id.delete, 3, 0);
        DownloadsTest.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(new File(dir, "movie.mp4").exists());
        assertEquals(null, database.findDownloadById(1));
        assertEquals(null, database.findDownloadById(4));
        assertFalse(new File(dir, "movie.mp4__0").exists());
        assertTrue(new File(dir, "movie.mp42.mp4").exists());
    }
}
