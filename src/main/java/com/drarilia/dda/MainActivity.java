/*
 * Hosts a two-page pager, with the download list on page 0 and the browser on page 1, and turns
 * shared links, browser requests and chosen URLs into browser navigation, DownloadService start
 * intents or playlist loads. Other classes read the public static fields and call the static
 * helpers to show ads, refresh the banner, redraw the graph or log analytics hits. The helpers
 * reach the live activity through a weak reference. Billing callbacks from the base activity
 * decide whether the banner and interstitial ads load. The handler, pager and fragments exist only
 * after onCreate.
 */
package com.drarilia.dda;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.a.a.a.a.h;
import com.drarilia.application.MyApplication;
import com.appbrain.AppBrain;
import com.drarilia.callback.PlaylistCallback;
import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.Jobs;
import com.drarilia.fragments.BrowserFragment;
import com.drarilia.fragments.DownloadListFragment;
import com.drarilia.grab.AppSettings;
import com.drarilia.grab.DownloadUtils;
import com.drarilia.grab.PlaylistLoader;
import com.drarilia.services.DownloadService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.internal.axr;
import com.google.android.gms.internal.axx;
import com.google.android.gms.internal.aya;
import com.google.android.gms.internal.azz;
import com.google.android.gms.internal.baa;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, PlaylistCallback {
    private Handler handler;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private BrowserFragment browserFragment;
    private DownloadListFragment downloadsFragment;
    private AdView adView;

    // State that the monitor group reads: Back, Deep, AProp and the ad callbacks.
    public static boolean active, resumed, adShowing;
    public static AppStat pendingJob;
    /**
     * Replaced with the result of Jobs.all() on every onResume, so it holds the job list as of the
     * last resume.
     */
    public static List<AppStat> items;
    public static List<AppStat> selected = new ArrayList<>();
    /**
     * Holds the interstitial created most recently by startDownloads. It stays null until a
     * download starts while nothing is purchased, and showFallback reads it.
     */
    public static InterstitialAd interstitial;
    /**
     * Weak, so the static helpers never keep a destroyed activity alive. It starts empty, so the
     * helpers do nothing before the first onCreate.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    /**
     * Fixed mapping of two pages. The fragments themselves live in the activity's fields, which
     * instantiateItem keeps in step with the pager.
     */
    private final class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            if (position == 0) {
                return downloadsFragment;
            } else if (position == 1) {
                return browserFragment;
            }
            // getCount is 2, so the pager never asks for this position.
            return null;
        }

        @Override
        public final int getCount() {
            return 2;
        }

        /**
         * After a recreation the pager shows the restored fragments, so the fields follow them.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment that the FragmentManager already holds under
            // its tag, and calls getItem only when it finds none.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                downloadsFragment = (DownloadListFragment) fragment;
            } else if (position == 1) {
                browserFragment = (BrowserFragment) fragment;
            }
            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before the layout inflates.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initialize the mobile ads SDK once
        final azz adsManager = azz.a();
        final Context context = this;
        // The setup runs only while b is still null, and that test is made holding azz.a, so a
        // second activity or a concurrent caller skips it.
        synchronized (azz.a) {
            if (adsManager.b == null) {
                if (context == null) {
                    throw new IllegalArgumentException("Context cannot be null.");
                }
                try {
                    final axr clientFactory = aya.b();
                    final axx creator = new axx(clientFactory, context);
                    adsManager.b = axr.a(context, false, creator);
                    adsManager.b.b();
                    adsManager.b.a("ca-app-pub-2~5", com.google.android.gms.dynamic.ObjectWrapper.wrap(new baa(adsManager, context)));
                } catch (RemoteException ex) {
                }
            }
        }

        // Publishes this instance to the static helpers. active stays true until onDestroy.
        active = true;
        current = new WeakReference<>(this);
        AppHelper.init(this);
        AppBrain.init(this, new AppBrainCallback());

        handler = new Handler();
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        adView = (AdView) findViewById(R.id.adView);
        // The adapter asks getItem only once the pager lays out, so these fields are ready by
        // then. After a recreation, instantiateItem replaces them with the restored fragments.
        browserFragment = new BrowserFragment();
        downloadsFragment = new DownloadListFragment();

        // Runs 1500 ms later on the main thread, once the pager has had time to attach its pages.
        // Intents that arrive later through onNewIntent are handled at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        }, 1500);

        AppRate appRater = AppRate.with((Context) this);
        // With these values the rating dialog can show from the tenth launch, with no waiting
        // days, and "later" brings it back after two days.
        appRater.setInstallDays(0);
        appRater.setLaunchTimes(10);
        appRater.setRemindInterval(2);
        appRater.setShowLaterButton(true);
        appRater.setDebug(false);
        OnClickButtonListener rateListener = new OnClickButtonListener() {
            @Override
            public void onClickButton(int rcc) {
                MainActivity.class.getName();
                Integer.toString(rcc);
            }
        };
        appRater.setOnClickButtonListener(rateListener);
        // remember the install date on first launch and count the launches
        appRater.monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

        // Starts the service with no extras on every creation, before any download intent reaches
        // it.
        startService(new Intent(this, DownloadService.class));

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 2512 is the request code that the permission result is reported under.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2512);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // On the browser page, Back first goes to the browser's own history. When back() returns
        // false, the pager moves to the download list instead of leaving. On page 0 the activity's
        // default Back runs.
        if (viewPager.getCurrentItem() == 1) {
            if (browserFragment != null) {
                if (!browserFragment.back()) {
                    showDownloads();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        // The monitor group's browser button asks for the browser page.
        if (intent != null && intent.getBooleanExtra("web", false)) {
            addUrls();
        }
        // Otherwise only ACTION_SEND is handled. The extracted URL opens in the browser page, and the share
        // is logged with the current settings.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            // Both checks can pass for one intent, so a "web" flag and a share in the same intent
            // end with the shared URL in the browser.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            String url = DownloadUtils.extractUrl(sharedText).trim();
            // Trimmed text of length 0 means no URL was found, so nothing opens and nothing is
            // logged.
            if (url.length() > 0) {
                addUrls(url);
                // Any failure in the tracking is printed and ignored, so it cannot undo the
                // navigation that already happened.
                try {
                    MyApplication application = (MyApplication) getApplication();
                    Tracker t = application.getTracker();
                    t.set("&cd", "FROM SHARE "
                            + AppSettings.getInstance().getDownloadsCount()
                            + " "
                            + AppSettings.getInstance().isGrabEnabled()
                            + " "
                            + AppSettings.getInstance().getDownloadPath());
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Always switches to the browser page. Only the first URL is loaded, so calling with no URLs
     * just shows the browser.
     */
    public final void addUrls(String... urls) {
        viewPager.setCurrentItem(1);
        if (urls.length > 0) {
            browserFragment.navigate(urls[0]);
        }
    }

    public final void showDownloads() {
        viewPager.setCurrentItem(0);
    }

    /**
     * Reads only the first list. Each pair is (file name, URL). After routing every URL, it shows
     * either the download list or a toast, according to the "show_download_list" preference
     * (default true). 1500 ms later, unless a purchase exists, it loads a fresh interstitial and
     * shows it as soon as it loads.
     */
    public final void startDownloads(boolean isManualDownload, List<Pair<String, String>>... downloads) {
        List<Pair<String, String>> list = downloads[0];
        for (Pair<String, String> pair : list) {
            List<String> urls = new ArrayList<>();
            urls.add(pair.second);
            // Type 1 goes straight to the service with the file name kept. Type 4 goes through
            // PlaylistLoader, whose result returns through onPlaylistParsed. Any other type is
            // skipped without a message.
            switch (DownloadUtils.getUrlType(pair.second)) {
                case 1:
                    startDownloadService(pair.first, pair.second, urls, 0, true, isManualDownload);
                    break;
                case 4:
                    new PlaylistLoader(this, pair.second, this).load();
                    try {
                        MyApplication application = (MyApplication) getApplication();
                        Tracker t = application.getTracker();
                        t.set("&cd", "M3u8 started " + pair.second);
                        t.send(new HitBuilders.ScreenViewBuilder().build());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
        boolean showDownload = AppSettings.getInstance().prefs.getBoolean("show_download_list", true);
        if (showDownload) {
            showDownloads();
        } else {
            Toast.makeText(this, "Starting Download...", Toast.LENGTH_SHORT).show();
        }

        // Each call creates its own interstitial and overwrites the static field, so only the
        // newest one can be shown through showFallback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPurchased()) {
                    final InterstitialAd interstitial = new InterstitialAd(getApplicationContext());
                    MainActivity.interstitial = interstitial;
                    interstitial.setAdUnitId("ca-app-pub-2/3");
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            interstitial.show();
                        }
                    });
                }
            }
        }, 1500);
    }

    /**
     * Routes a single URL the way startDownloads does, but passes the quality to PlaylistLoader. A
     * direct type-1 link ignores it and goes out with quality 0, unqueued. No page switch or ad
     * follows.
     */
    public final void startDownload(String filename, String url, int quality) {
        List<String> urls = new ArrayList<>();
        urls.add(url);
        switch (DownloadUtils.getUrlType(url)) {
            case 1:
                startDownloadService(filename, url, urls, 0, true, false);
                break;
            case 4:
                new PlaylistLoader(this, url, this, quality).load();
                try {
                    MyApplication application = (MyApplication) getApplication();
                    Tracker t = application.getTracker();
                    t.set("&cd", "M3u8 started " + url);
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Packs one download into the extras DownloadService reads and starts it, then logs the start.
     */
    private void startDownloadService(String filename,
                                      String metaUrl,
                                      List<String> links,
                                      int quality,
                                      boolean overrideName,
                                      boolean isManual) {
        Intent downloadService = new Intent(this, DownloadService.class);
        // The cast needs an ArrayList. The lists built in this class are ArrayLists, and playlist
        // lists arrive from PlaylistLoader as given.
        downloadService.putStringArrayListExtra("URL_KEYS", (ArrayList<String>) links);
        downloadService.putExtra("RAW_URL_KEY", metaUrl);
        downloadService.putExtra("FILE_NAME_KEY", filename);
        downloadService.putExtra("quality", quality);
        downloadService.putExtra("override_name", overrideName);
        downloadService.putExtra("queue_download", isManual);
        startService(downloadService);
        try {
            MyApplication application = (MyApplication) getApplication();
            Tracker t = application.getTracker();
            t.set("&cd", "Download started " + metaUrl);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // current is not cleared. Because it is weak, it still lets the activity be collected.
        active = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // resumed is cleared before anything else. Every pause then sends the service the action
        // "service.shutdown".
        Intent downloadService = new Intent(this, DownloadService.class);
        downloadService.setAction("service.shutdown");
        startService(downloadService);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Leaving the browser pauses it and starts the download list. Opening the browser stops
        // the list and resumes the browser. Both fields are set in onCreate, so they are non-null
        // here.
        if (position == 0) {
            browserFragment.pause();
            downloadsFragment.start();
        } else if (position == 1) {
            downloadsFragment.stop();
            browserFragment.resume();
        }
    }

    @Override
    public final void onPlaylistParsed(String filename, String metaUrl, List<String> links, int quality) {
        // Playlist parts keep the parsed name (override false) and are never queued.
        startDownloadService(filename, metaUrl, links, quality, false, false);
    }

    @Override
    public final void onPurchasesRestored() {
        super.onPurchasesRestored();
        refreshAds();
    }

    @Override
    public final void onPurchaseUpdated(String orderId, h purchaseInfo) {
        super.onPurchaseUpdated(orderId, purchaseInfo);
        refreshAds();
    }

    @Override
    public final void onBillingInitialized() {
        super.onBillingInitialized();
        refreshAds();
    }

    /**
     * The banner loads only without a purchase and becomes visible only after a load succeeds.
     * With a purchase it is hidden. Each billing callback calls this again, so the banner follows
     * the latest purchase state, and each call replaces the listener.
     */
    private void refreshAds() {
        if (!isPurchased()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Refreshed on every resume, so readers of items see the jobs as of the latest return to
        // the screen.
        items = Jobs.all();
        // Posted 1000 ms later with a reference to this activity.
        handler.postDelayed(new ResumeInterstitial(this), 1000);
        try {
            MyApplication application = (MyApplication) getApplication();
            Tracker t = application.getTracker();
            t.set("&cd", "OnResume DDA "
                    + AppSettings.getInstance().getDownloadsCount()
                    + " "
                    + AppSettings.getInstance().isGrabEnabled()
                    + " "
                    + AppSettings.getInstance().getDownloadPath());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Sends an analytics hit for this event. */
    public static void logEvent(String event) {
        // The cast needs AppHelper.context to be the MyApplication instance. onCreate calls
        // AppHelper.init before any of this class's own logging.
        Tracker t = ((MyApplication) AppHelper.context).getTracker();
        t.set("&cd", event);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void showInterstitial(InterstitialAd ad) {
        // adShowing is true only while show() runs on the calling thread, and false again once it
        // returns. A null ad changes nothing.
        if (ad != null) {
            adShowing = true;
            ad.show();
            adShowing = false;
        }
    }

    /** When the AppBrain pop-up fails, the interstitial shows instead. */
    public static void showFallback() {
        // Does nothing until startDownloads has created an interstitial.
        showInterstitial(interstitial);
    }

    /** Asks for the banner again. */
    public static void showAdSlot(String slot) {
        // The slot argument is not used. With no live activity, the call returns quietly.
        MainActivity activity = current.get();
        if (activity != null) {
            activity.refreshAds();
        }
    }

    /** Redraws the speed graph, where the screen shows one. */
    public static void updateGraph() {
        // postInvalidate may be called from any thread, and a screen without a graph view is
        // skipped.
        MainActivity activity = current.get();
        View graph = activity == null ? null : activity.findViewById(R.id.graph);
        if (graph != null) {
            graph.postInvalidate();
        }
    }
}
