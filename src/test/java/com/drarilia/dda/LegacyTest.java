/*
 * Robolectric checks that call the download database helper, the list and dialog adapters and
 * Utils directly, not through a screen. Adapter rows are built by calling onCreateViewHolder and
 * onBindViewHolder by hand on a throwaway parent. The bound text and icon resource are then
 * compared in a single string. The Utils checks cover sizes, durations, error codes, links, path
 * splitting, file digests, and a shell command with long error output.
 */
package com.drarilia.dda;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classes that nothing in this program calls yet stay correct. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void databaseHandlerAddsReadsUpdatesAndRemoves() {
        DatabaseHandler db = new DatabaseHandler(app);
        // An empty table yields null, not an empty list.
        assertNull(db.getDownloadsAll());
        // The 5000, 3, true and 100 of the first row read back as total size, part count, range
        // support and added time.
        db.addDownloadFile("http://a/1.zip", "1.zip", 0, "/sd", 5000, 3, true, 100, 0);
        db.addDownloadFile("http://a/2.zip", "2.zip", 1, "/sd", 7000, 1, false, 200, 0);
        // Rows come back in insert order, so 2.zip is at index 1.
        List<DownloadStatus> all = db.getDownloadsAll();
        assertEquals(2, all.size());
        assertEquals("2.zip", all.get(1).getFileName());
        assertFalse(all.get(1).supporstRange());

        DownloadStatus one = db.getSingleDownload("http://a/1.zip");
        assertEquals(3, one.getDOWNLOAD_PARTS());
        assertTrue(one.supporstRange());
        assertEquals(5000, one.getTotalSize());
        assertEquals(100, one.getAddedTime());
        one.setTotalSize(6000);
        one.setSupportsRange(false);
        // The size and range flag go through updateDownloadFile; status and completed time have
        // their own setters. All four must show on re-read.
        db.updateDownloadFile("http://a/1.zip", one);
        db.updateDownloadStatus("http://a/1.zip", 4);
        db.setDwnCompletedtime("http://a/1.zip", 999);
        one = db.getSingleDownload("http://a/1.zip");
        assertEquals(4, one.getStatus());
        assertEquals(6000, one.getTotalSize());
        assertFalse(one.supporstRange());
        assertEquals(999, one.getCompletedTime());
        db.removeDownload("http://a/1.zip");
        // After removal, a lookup by that url returns null.
        assertNull(db.getSingleDownload("http://a/1.zip"));
    }

    String bind(DownloadStatus status) {
        // Wraps one status in an adapter, creates a holder on a FrameLayout and binds row 0. The
        // name is shown percent-decoded: "my%20file%28x%29.zip" becomes "my file(x).zip".
        ListAdapter adapter = new ListAdapter(new ArrayList<>(Arrays.asList(status)), app, true, 2);
        ListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("my file(x).zip", holder.tName.getText().toString());
        // Description and icon resource id are joined with " | ", so one equals checks both.
        return holder.tDesc.getText() + " | " + shadowOf(holder.mImageview.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listAdapterShowsEachStateWithItsTextAndIcon() {
        // Status -1 with zero total size shows Processing with the renew icon.
        DownloadStatus fresh = new DownloadStatus("http://a/f.zip", "my%20file%28x%29.zip", -1, 2, true, 0);
        fresh.setTotalSize(0);
        assertEquals("Processing... | " + R.drawable.ic_autorenew_24dp, bind(fresh));
        DownloadStatus file = new DownloadStatus("http://a/f.zip", "my%20file%28x%29.zip", 1, 2, true, 0);
        file.setTotalSize(4096);
        // Two chunks at 1024 bytes make 2048 of 4096, shown as 50% and 2.0 KB/4.0 KB; status 1
        // reads Paused.
        file.setChunkProgress(0, 1024);
        file.setChunkProgress(1, 1024);
        assertEquals("50%, Paused, 2.0 KB/4.0 KB | " + R.drawable.ic_pause_24dp, bind(file));
        file.setStatus(3);
        // Status 3 with error code 3 puts the error text where the percent was.
        file.setErrorCode(3);
        assertEquals("Not found, 2.0 KB/4.0 KB | " + R.drawable.ic_error_24dp, bind(file));
        file.setStatus(2);
        assertEquals("50%, Joining, 2.0 KB/4.0 KB | " + R.drawable.ic_check_24dp, bind(file));
        file.setStatus(-1);
        assertEquals("Processing... | " + R.drawable.ic_autorenew_24dp, bind(file));
        file.setStatus(0);
        // With speeds set on both chunks, downloading status adds a remaining-time estimate, here
        // ~2s for the 2048 bytes left.
        file.setSpeeds(0, 511, 999);
        file.setSpeeds(1, 511, 999);
        assertEquals("50%, Downloading, 2.0 KB/4.0 KB, ~2s | " + R.drawable.ic_file_download_24dp, bind(file));
        file.setStatus(4);
        file.setCompletedTime(0);
        // Only the prefix is fixed; the rest of the finished text is not compared.
        assertTrue(bind(file).startsWith("100%, 4.0 KB, ~19"));
    }

    @Test
    public void dialogAdapterShowsItsOptions() {
        CustomDialogAdapter adapter = new CustomDialogAdapter(app, R.layout.dialogoption, new String[]{"Open", "Delete"});
        // getView inflates the option row and puts the string at position 1 into tlabel.
        assertEquals("Delete", ((TextView) adapter.getView(1, null, new FrameLayout(app)).findViewById(R.id.tlabel)).getText());
    }

    @Test
    public void utilsSizesTimesErrorsLinksAndHashes() throws Exception {
        // Sizes step by 1024 with one decimal. 1536 gives 1.5 KB, 1048576 stays 1024.0 KB, and
        // 2684354560, which is 2.5 × 1024³, gives 2.5 GB.
        assertEquals("1.5 KB", Utils.byteSizeToDimensionedString(1536, app));
        assertEquals("1024.0 KB", Utils.byteSizeToDimensionedString(1048576, app));
        assertEquals("2.5 GB", Utils.byteSizeToDimensionedString(2684354560L, app));
        // 3700 s is 1h 1m 40s. Longer spans use coarse units with a trailing space, and 392 days
        // reads as 1 years 2 months. Zero gives an empty string.
        assertEquals("1h 1m 40s", Utils.secondToTime(3700, app));
        assertEquals("2 days 3 h ", Utils.secondToTime(2 * 86400 + 3 * 3600, app));
        assertEquals("1 years 2 months ", Utils.secondToTime(14L * 28 * 86400, app));
        assertEquals("", Utils.secondToTime(0, app));
        // Code 1 maps to a text; an unknown code such as 10 yields null.
        assertEquals("Forbidden", Utils.errCodeToString(1, app));
        assertNull(Utils.errCodeToString(10, app));
        assertTrue(Utils.isGoodLink("ftp://host/f"));
        assertFalse(Utils.isGoodLink("www.host.com"));
        // Returns the file name, then the parent with no trailing slash. A string with no slash
        // gives null from extractFileName.
        assertEquals(Arrays.asList("c.txt", "/a/b"), Utils.extractFileNameNParentDir("/a/b/c.txt"));
        assertNull(Utils.extractFileName("plain"));
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        // Expected hex digests of the three bytes written: MD5 in upper case, SHA-256 and SHA-1 in
        // lower case. A missing file makes fileToMD5 return null.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.fileToMD5(file.getPath()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.SHA256Sum(file.getPath()));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.testSHA1(file));
        assertNull(Utils.fileToMD5(file.getPath() + ".missing"));

        // 2000 copies of a missing path make cat write a long error stream, and the result must
        // contain its text. The daemon thread and the 20 s join let a hang fail the assertion
        // without keeping the JVM alive.
        String[] missing = new String[2000];
        Arrays.fill(missing, folder.getRoot() + "/missing-file");
        String[] output = new String[1];
        Thread command = new Thread(() -> output[0] = Utils.execCMD("cat " + String.join(" ", missing)));
        command.setDaemon(true);
        command.start();
        command.join(20000);
        assertTrue(output[0], output[0] != null && output[0].contains("missing-file: No such file"));
    }
}
