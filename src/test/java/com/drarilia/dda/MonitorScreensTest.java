/*
 * Robolectric tests for AProp, AEditor, APath, ASite, ANote, Pref, CustomGraph and CustomShadow.
 * The screens share state through static fields: MainActivity.items, AEditor's position, doc and
 * editor fields, and APath's mode and path fields. They pass results through AppHelper broadcasts,
 * so setUp clears the AEditor statics and each test sets the others it needs before building a
 * screen. Rows go into a DownloadDatabase through MonitorServiceTest.row, and Jobs.all() turns
 * them into the list AProp pages through.
 */
package com.drarilia.dda;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.all.CustomGraph;
import com.drarilia.dda.core.Jobs;
import com.drarilia.dda.data.PathRepository;
import com.drarilia.dda.data.PathStore;
import com.drarilia.services.DownloadService;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    DownloadDatabase database;

    @Before
    public void setUp() {
        app = TestSupport.fresh();
        database = new DownloadDatabase(app);
        // These statics outlive a screen; clearing them stops one test's editor state from leaking
        // into the next.
        AEditor.position = -1;
        AEditor.docName = AEditor.docPath = AEditor.editorName = AEditor.editorPath = null;
    }

    static void idle() {
        // Moves the clock 100 ms, so work posted with a short delay has run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void propertiesShowEachItemWithArrowsDetailsAndEdit() {
        MonitorServiceTest.row(database, "one.zip", 1, 2048, 1024, 0);
        MonitorServiceTest.row(database, "two.zip", 2, 4096, 4096, 0);
        MainActivity.items = Jobs.all();
        // Turns on the S011, S234 and S616 fields. The screen opens on two.zip at 1/2, with l2152
        // hidden until the preferences pane opens.
        MonitorServiceTest.prefs(app, "S011", true, "S234", true, "S616", true);
        AProp screen = Robolectric.buildActivity(AProp.class).setup().get();
        assertEquals("two.zip", text(screen, R.id.t011));
        assertEquals("Yes", text(screen, R.id.t616));
        assertEquals("1/2", text(screen, R.id.prop_pos));
        assertEquals(View.GONE, screen.findViewById(R.id.l2152).getVisibility());
        // The right arrow moves to one.zip. Its size shows as "1.0 KB (1,024 B)" and its S616
        // field as No.
        screen.findViewById(R.id.prop_right).performClick();
        assertEquals("one.zip", text(screen, R.id.t011));
        assertEquals("No", text(screen, R.id.t616));
        assertEquals("1.0 KB (1,024 B)", text(screen, R.id.t234));

        // The preferences pane shows each field's checkbox, and a click flips that field's S-key.
        // Comparing against the value read before the click keeps the check valid either way.
        screen.findViewById(R.id.prop_pref).performClick();
        CheckBox size = screen.findViewById(R.id.c119);
        assertEquals(View.VISIBLE, size.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.l2152).getVisibility());
        boolean shown = AppHelper.getBoolean("S119");
        size.performClick();
        assertEquals(!shown, AppHelper.getBoolean("S119"));

        // Edit starts AEditor through the application context. The editor loads that item's link
        // and name, and OK writes the new title to the row found by url.
        screen.findViewById(R.id.prop_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(AEditor.class.getName(), edit.getComponent().getClassName());
        AEditor editor = Robolectric.buildActivity(AEditor.class, edit).setup().get();
        assertEquals("http://127.0.0.1/one.zip", text(editor, R.id.editor_link));
        assertEquals("one.zip", text(editor, R.id.editor_name));
        ((EditText) editor.findViewById(R.id.editor_name)).setText("renamed.zip");
        editor.findViewById(R.id.editor_okay).performClick();
        assertEquals("renamed.zip", database.findDownloadByUrl("http://127.0.0.1/one.zip").title);

        // After moving right on a three-entry list, a fresh screen over the list cut back to two
        // entries must still open at 1/2.
        MainActivity.items = new ArrayList<>(java.util.Arrays.asList(MainActivity.items.get(0), MainActivity.items.get(1),
                MainActivity.items.get(1)));
        Robolectric.buildActivity(AProp.class).setup().get().findViewById(R.id.prop_right).performClick();
        MainActivity.items = MainActivity.items.subList(0, 2);
        assertEquals("1/2", text(Robolectric.buildActivity(AProp.class).setup().get(), R.id.prop_pos));
    }

    @Test
    public void editorAddsAJobThroughItsFolderAndHostScreensAndStartsIt() throws Exception {
        // EXTRA_TEXT supplies the link; the name is replaced before the folder and host buttons
        // are tried.
        AEditor editor = Robolectric.buildActivity(AEditor.class,
                new Intent(app, AEditor.class).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/files/movie.mkv")).setup().get();
        ((EditText) editor.findViewById(R.id.editor_name)).setText("holiday.mkv");
        // Each button starts its screen through the application context. AEditor.editorPath then
        // normalizes to the link's host, 127.0.0.1.
        editor.findViewById(R.id.editor_path).performClick();
        assertEquals(APath.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        editor.findViewById(R.id.editor_site).performClick();
        assertEquals(ASite.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("127.0.0.1", AppHelper.normalizePath(AEditor.editorPath));

        // The editor-path broadcast carries a full file path, but the editor shows only its parent
        // folder.
        AppHelper.broadcast(new Intent("editor-path").putExtra("path", folder.getRoot() + "/holiday.mkv").putExtra("text", "false"));
        idle();
        assertEquals(folder.getRoot().getPath(), text(editor, R.id.editor_path));
        // Clearing started services first makes the next one the service started by OK.
        shadowOf(app).clearStartedServices();
        editor.findViewById(R.id.editor_okay).performClick();
        // OK starts DownloadService with the url, name and folder extras, with override_name
        // false, and finishes the editor.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals("http://127.0.0.1/files/movie.mkv", start.getStringExtra("RAW_URL_KEY"));
        assertEquals("holiday.mkv", start.getStringExtra("FILE_NAME_KEY"));
        assertEquals(folder.getRoot().getPath(), start.getStringExtra("DIRECTORY_KEY"));
        assertFalse(start.getBooleanExtra("override_name", true));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void folderScreenListsCreatesChoosesAndRemembersFolders() throws Exception {
        // root holds only Music, yet the list shows 2 rows. Row 1 is Music, and tapping it sets
        // APath.currentPath.
        File root = folder.newFolder("root");
        assertTrue(new File(root, "Music").mkdir());
        AEditor.docName = "song.mp3";
        AEditor.docPath = "http://127.0.0.1/song.mp3";
        AEditor.editorPath = AEditor.docPath;
        // APath reads its modes and start folder from these statics; in editor mode it appends
        // AEditor.docName to the chosen folder.
        APath.editorMode = true;
        APath.cardMode = false;
        APath.currentPath = root.getPath();
        final String[] chosen = new String[1];
        // Records the path APath broadcasts on editor-path.
        AppHelper.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                chosen[0] = intent.getStringExtra("path");
            }
        }, new android.content.IntentFilter("editor-path"));
        ActivityController<APath> controller = Robolectric.buildActivity(APath.class).setup();
        APath screen = controller.get();
        ListView list = screen.findViewById(R.id.dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(new File(root, "Music").getPath(), APath.currentPath);

        // The add dialog creates Live under Music, and the screen then works in that folder.
        screen.findViewById(R.id.path_adds).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit1)).setText("Live");
        dialog.findViewById(R.id.dialog_okay).performClick();
        assertTrue(new File(root, "Music/Live").isDirectory());

        // OK broadcasts Live plus song.mp3, finishes, and stores Live in PathStore under type 2.
        // It is saved as JSON in the "paths" preferences with slashes escaped.
        screen.findViewById(R.id.dialog_okay).performClick();
        idle();
        assertEquals(new File(root, "Music/Live/song.mp3").getPath(), chosen[0]);
        assertTrue(screen.isFinishing());
        assertEquals(new File(root, "Music/Live").getPath(), PathStore.getAll(2).get(0).path);
        assertEquals("[[2,\"" + new File(root, "Music/Live").getPath().replace("/", "\\/") + "\",\"\"]]",
                app.getSharedPreferences("paths", 0).getString("list", ""));
    }

    @Test
    public void siteScreenSavesLoadsAndRemovesAHostAndAsksBeforeLeavingChanges() {
        // The host comes from the editor link, here files.example.org.
        AEditor.editorPath = "http://files.example.org/a.zip";
        AEditor.editorName = "a.zip";
        ASite screen = Robolectric.buildActivity(ASite.class).setup().get();
        assertEquals("files.example.org", text(screen, R.id.site_host_name));
        ((android.widget.SeekBar) screen.findViewById(R.id.site_thrd_seek)).setProgress(5);
        assertEquals(" 6", text(screen, R.id.site_thrd_text));
        // Add saves the host with 6 threads, both in PathRepository and in the "sites"
        // preferences.
        screen.findViewById(R.id.site_host_add).performClick();
        idle();
        assertEquals("Host settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(6, PathRepository.findByHost("files.example.org").threadCount);
        assertTrue(app.getSharedPreferences("sites", 0).getString("list", "").contains("files.example.org"));

        ((EditText) screen.findViewById(R.id.site_host_name)).setText("other.org");
        assertEquals(" 4", text(screen, R.id.site_thrd_text));
        ((EditText) screen.findViewById(R.id.site_host_name)).setText("files.example.org");
        assertEquals(" 6", text(screen, R.id.site_thrd_text));
        // Add on a host that is already saved removes it.
        screen.findViewById(R.id.site_host_add).performClick();
        assertNull(PathRepository.findByHost("files.example.org"));

        // The label changes as soon as a box is checked, before OK is pressed.
        screen.findViewById(R.id.site_down_edit).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.pcheck2)).setChecked(true);
        assertEquals("Retry on error", text(screen, R.id.site_down_edit));
        options.findViewById(R.id.dialog_okay).performClick();
        // Cancel with unsaved changes asks to confirm instead of finishing.
        screen.findViewById(R.id.site_canc).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave without saving?", ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void notesShowOnceAndTheShareChooserSendsTheDownload() {
        // showNoteByName starts ANote with the note name. Once shown, the note is marked, so a
        // second call starts nothing.
        ANote.showNoteByName("NOTE_BIGSIZE");
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals("NOTE_BIGSIZE", note.getStringExtra("name"));
        ANote shown = Robolectric.buildActivity(ANote.class, note).setup().get();
        assertEquals("This file is large: check the free space.", text(shown, R.id.dialog_mess));
        assertFalse(AppHelper.shouldShowNote("NOTE_BIGSIZE"));
        ANote.showNoteByName("NOTE_BIGSIZE");
        assertNull(shadowOf(app).getNextStartedActivity());

        MonitorServiceTest.row(database, "clip.mp4", 2, 10, 10, 0);
        android.content.pm.ResolveInfo player = new android.content.pm.ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = "com.example.share";
        player.activityInfo.name = "Share";
        player.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        player.nonLocalizedLabel = new android.text.SpannableString("Example");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), player);
        Jobs.size();
        // "pos" 0 picks the first job. Tapping a target starts a send to that package with the
        // job's url as the stream.
        ANote chooser = Robolectric.buildActivity(ANote.class, new Intent(app, ANote.class).putExtra("pos", 0)).setup().get();
        ListView list = chooser.findViewById(R.id.dialog_list);
        // Searches the rows for the label; a missing target runs past the adapter's end.
        int at = 0;
        while (!"Example".equals(((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.share_label)).getText().toString())) {
            at++;
        }
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.share", share.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/clip.mp4",
                ((ArrayList<?>) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).get(0).toString());
    }

    @Test
    public void notificationButtonsKeepAtMostThreeOfSeven() {
        // NOTE_BUTT opens a seven-checkbox dialog with the first box checked by default.
        Pref screen = Robolectric.buildActivity(Pref.class).setup().get();
        Preference buttons = screen.getPreferenceScreen().findPreference("NOTE_BUTT");
        buttons.getOnPreferenceClickListener().onPreferenceClick(buttons);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox start = dialog.findViewById(R.id.pcheck1);
        CheckBox exit = dialog.findViewById(R.id.pcheck6);
        assertTrue(start.isChecked());
        // Checking exit must still leave exactly three boxes checked, so the dialog clears
        // another.
        exit.setChecked(true);
        int on = 0;
        for (int id : new int[]{R.id.pcheck1, R.id.pcheck2, R.id.pcheck7, R.id.pcheck3, R.id.pcheck4, R.id.pcheck5, R.id.pcheck6}) {
            on += ((CheckBox) dialog.findViewById(id)).isChecked() ? 1 : 0;
        }
        assertEquals(3, on);
        // After idling, the choice is saved to Pref.noteButton7 and NOTE_BUTT_7, and a toast is
        // shown.
        idle();
        assertTrue(Pref.noteButton7);
        assertEquals("The buttons change when the service starts again", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHelper.prefs().getBoolean("NOTE_BUTT_7", false));
    }

    @Test
    public void speedGraphSamplesRunningDownloadsAndDraws() {
        // One running row of 500 of 1000 bytes; after reset, sample() takes totalBytes from it.
        MonitorServiceTest.row(database, "a.bin", 0, 1000, 500, 8);
        CustomGraph.reset();
        CustomGraph.sample();
        assertEquals(1048576, CustomGraph.activeBytes);
        assertEquals(500, CustomGraph.totalBytes);
        // The layout gives the graph a size, and drawing onto the bitmap only has to complete.
        CustomGraph graph = new CustomGraph(app, null);
        graph.layout(0, 0, 200, 100);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        graph.draw(new android.graphics.Canvas(bitmap));

        int[] drawn = new int[1];
        // One layout with the shadow3Right attribute and one without. Each holds a child that
        // counts onDraw calls, so three draws must give 3.
        com.drarilia.dda.all.CustomShadow broken = new com.drarilia.dda.all.CustomShadow(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.shadow3Right, "true").build());
        com.drarilia.dda.all.CustomShadow plain = new com.drarilia.dda.all.CustomShadow(app, null);
        for (com.drarilia.dda.all.CustomShadow layout : new com.drarilia.dda.all.CustomShadow[]{broken, plain}) {
            layout.addView(new View(app) {
                @Override
                protected void onDraw(android.graphics.Canvas canvas) {
                    drawn[0]++;
                }
            }, 50, 50);
            // Exact 200×100 measure and layout give the 50×50 child bounds, so it is drawn.
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 100);
        }
        broken.draw(new android.graphics.Canvas(bitmap));
        broken.draw(new android.graphics.Canvas(bitmap));
        plain.draw(new android.graphics.Canvas(bitmap));
        assertEquals(3, drawn[0]);
    }
}
