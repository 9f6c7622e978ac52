/*
 * Robolectric tests for the browser page of MainActivity. They drive its WebView through
 * ShadowWebView and check loaded URLs, dialogs, started download services and the history
 * database. setUp gives each test fresh app state and a local TestServer, and tearDown stops it.
 * start builds the activity and lets queued main-thread work run before reading views. load fires
 * the client callbacks of a page load so the fragment's page tracking runs.
 */
package com.drarilia.dda;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.fragments.BrowserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    Application app;
    TestServer server;
    MainActivity activity;
    BrowserFragment browser;
    WebView webView;
    ViewPager pager;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.fresh();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advancing the main looper by 1600 ms of fake time lets delayed startup work finish; the
        // fragment is then read from the activity's browserFragment field by reflection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        pager = activity.findViewById(R.id.pager);
        browser = ReflectionHelpers.getField(activity, "browserFragment");
        webView = browser.webView;
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The page at url starts and finishes loading, as the WebView would report it. */
    void load(String url) {
        webView.loadUrl(url);
        // Pushing the entry gives the shadow a history, which the back-press test relies on to
        // return from two.html to one.html.
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageStarted(webView, url, null);
        web().getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void sharedTextOpensTheBrowserOnItsLink() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at http://127.0.0.1:8080/page.html please"));
        // Index 1 of the pager is the browser page; only the link is taken out of the shared
        // sentence.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("http://127.0.0.1:8080/page.html", web().getLastLoadedUrl());
    }

    @Test
    public void sharedTextAfterRecreationReachesTheShownBrowser() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // recreate makes a new activity and fragment, so the fragment is read from
        // controller.get() after newIntent to check the link reaches the instance now shown.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see http://127.0.0.1:8080/a.html"));
        browser = ReflectionHelpers.getField(controller.get(), "browserFragment");
        assertEquals("http://127.0.0.1:8080/a.html", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void locationBoxLoadsLinksSearchesWordsAndKeepsHistory() throws Exception {
        start(new Intent(app, MainActivity.class));
        AutoCompleteTextView box = activity.findViewById(R.id.locationBox);
        box.setText("example.com/news");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/news", web().getLastLoadedUrl());
        browser.navigate("cute cats");
        assertEquals("https://www.google.com/search?q=cute%20cats", web().getLastLoadedUrl());

        load("http://example.com/news");
        load("http://news.example.org/");
        // After each load the location box shows the URL of the last finished page.
        assertEquals("http://news.example.org/", box.getText().toString());
        box.setText("example");
        // waitFor polls until the suggestions for "example" arrive: both visited hosts match,
        // giving two rows.
        DownloadsTest.waitFor(() -> box.getAdapter().getCount() == 2);
        View row = box.getAdapter().getView(0, null, (android.view.ViewGroup) box.getParent());
        // Rows show only the host; deleting the example.com row removes it from the history
        // database, leaving news.example.org as the only match.
        assertEquals("example.com", ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("news.example.org"), new DownloadDatabase(app).searchHistory("example"));
    }

    @Test
    public void grabbedMediaLinksAreListedAndDownloadedQueuedOrShared() throws Exception {
        start(new Intent(app, MainActivity.class));
        load("http://127.0.0.1/page.html");
        String video = server.url("/media/clip.mp4");
        web().getWebViewClient().onLoadResource(webView, video);
        // Only the .mp4 resource counts as media; the stylesheet adds no row, so the list below
        // has exactly 1 entry.
        web().getWebViewClient().onLoadResource(webView, server.url("/style.css"));
        View fab = activity.findViewById(R.id.fab);
        DownloadsTest.waitFor(() -> fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.grab_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Cleared after selecting the row so that getNextStartedService returns the service
        // started by the positive button.
        shadowOf(app).clearStartedServices();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(new ArrayList<>(Arrays.asList(video)), download.getStringArrayListExtra("URL_KEYS"));
        // The positive button downloads at once, so queue_download is false, and the file name is
        // the last path segment of the link.
        assertFalse(download.getBooleanExtra("queue_download", true));
        assertEquals("clip.mp4", download.getStringExtra("FILE_NAME_KEY"));

        fab.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.grab_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A media link arriving while the dialog is open grows mediaLinks to 2, yet sharing sends
        // only the selected first video, wrapped in a chooser.
        web().getWebViewClient().onLoadResource(webView, server.url("/media/other.mp4"));
        DownloadsTest.waitFor(() -> ((java.util.List<?>) ReflectionHelpers.getField(browser, "mediaLinks")).size() == 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(video, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageDownloadAsksDownloadQueueOrCancel() {
        start(new Intent(app, MainActivity.class));
        String url = server.url("/files/book.pdf");
        // Arguments are url, user agent, content disposition, MIME type and a content length of
        // 10.
        web().getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Queue", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        shadowOf(app).clearStartedServices();
        // The neutral button queues instead of starting, so queue_download is true and the link
        // travels under RAW_URL_KEY.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals(url, queued.getStringExtra("RAW_URL_KEY"));
        assertTrue(queued.getBooleanExtra("queue_download", false));
    }

    @Test
    public void facebookPageGetsTheScriptAndProcessVideoOffersWatchAndDownload() throws Exception {
        start(new Intent(app, MainActivity.class));
        load("about:blank");
        web().getWebViewClient().onLoadResource(webView, "about:blank");
        load("http://www.facebook.com/watch");
        web().getWebViewClient().onLoadResource(webView, "http://www.facebook.com/a.js");
        // A resource loaded on a facebook.com page makes the fragment load a javascript: URL that
        // calls prepareVideo, the function the facebook.js asset defines.
        assertEquals("javascript:( window.onload=prepareVideo)()", web().getLastLoadedUrl());
        assertTrue(com.drarilia.grab.AssetReader.readAsset("facebook.js", app).startsWith("javascript:function prepareVideo()"));
        // The fragment itself is registered as the FBDownloader JavaScript bridge.
        assertEquals(browser, web().getJavascriptInterface("FBDownloader"));
        String video = server.url("/v/clip.mp4");
        // processVideo runs on its own thread, like a bridge call; join and then idling the main
        // looper let any work it handed to the main thread run before the dialog is read.
        Thread bridge = new Thread(() -> browser.processVideo(video, "42"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(app).clearStartedServices();
        dialog.findViewById(R.id.download_btn).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(video, download.getStringExtra("RAW_URL_KEY"));
    }

    @Test
    public void vimeoPlayerConfigAddsEachProgressiveFile() throws Exception {
        // The player config lists two progressive files, and the player link uses the test
        // server's port.
        server.files.put("/video/config", ("{\"request\":{\"files\":{\"progressive\":[{\"url\":\"http://127.0.0.1/v360.mp4\","
                + "\"width\":640,\"height\":360},{\"url\":\"http://127.0.0.1/v720.mp4\",\"width\":1280,\"height\":720}]}}}")
                .getBytes("UTF-8"));
        start(new Intent(app, MainActivity.class));
        load("http://player.vimeo.com/");
        String player = "http://player.vimeo.com:" + server.server.getAddress().getPort() + "/video/76979871";
        web().getWebViewClient().onLoadResource(webView, player);
        View fab = activity.findViewById(R.id.fab);
        DownloadsTest.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.grab_list);
        // Each progressive entry becomes one row; row 0 is labeled width x height and shows the
        // 1280x720 file, which is second in the config.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1280x720", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void backGoesThroughPageHistoryThenToDownloadsAndPromptsFollowTheSetting() {
        start(new Intent(app, MainActivity.class));
        activity.addUrls("http://127.0.0.1/one.html");
        load("http://127.0.0.1/one.html");
        load("http://127.0.0.1/two.html");
        assertEquals(1, pager.getCurrentItem());
        // The first back press steps back in page history and stays on the browser page; the
        // second has no earlier page, so it switches to the downloads page at index 0 and pauses
        // the WebView.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("http://127.0.0.1/one.html", webView.getUrl());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(web().wasOnPauseCalled());

        JsResult result = new JsResult(null) { };
        // Returning true means the client handles the alert itself; once disable_js_prompt is
        // false it returns false and leaves the alert to the WebView.
        assertTrue(web().getWebChromeClient().onJsAlert(webView, "", "hi", result));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_js_prompt", false).commit();
        assertFalse(web().getWebChromeClient().onJsAlert(webView, "", "hi", result));
    }
}
