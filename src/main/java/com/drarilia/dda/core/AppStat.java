package com.drarilia.dda.core;

import android.content.Intent;
import android.net.Uri;

import com.drarilia.dda.AppHelper;
import com.drarilia.download.DownloadEntry;
import com.drarilia.services.DownloadService;

import java.io.File;

/**
 * One download of contents_table as the monitor group sees it. state is the row's state: 0
 * downloading, 1 paused, 2 completed, 3 queued. Torrent-only values stay zero or empty.
 */
public class AppStat {
    public long id;
    public String name = "";
    public int state;
    public long totalSize;
    public long downloaded;
    /** Bytes a second; the row keeps megabits a second. */
    public long speed;
    public String error;
    public String path = "";
    public String uri = "";
    public String localUri = "";
    public int quality;
    /** Times in milliseconds; time and totalTime are the seconds taken so far and in all at this speed. */
    public long created, modified, accessed, time, totalTime, verified;
    public int waitState, waitValue, paused, category, type, mode;
    public long transferred, uploadRate;
    public String comment = "", md5 = "", sha1 = "", infoHash = "";
    public boolean commentHidden;
    /** Flags that only the monitor group knows; JobSaver keeps them beside the row's id. */
    public boolean wifiOnly, batteryRestore, wifiRestore, manual, controlsWifi, controlsMobile, controlsFlag,
            resetOnStop, scheduled;

    AppStat(long id) {
        this.id = id;
    }

    /** Takes the row's values; the times come from the file when it exists. */
    final void read(DownloadEntry row, String error) {
        name = row.title == null ? "" : row.title;
        state = row.state;
        mode = state == 0 ? 1 : 0; // the run mode: 1 while the row downloads
        totalSize = row.totalSize;
        downloaded = row.downloadedSize;
        speed = (long) (row.speed * 1048576 / 8);
        this.error = error == null || error.length() == 0 ? null : error;
        path = row.directory == null ? "" : row.directory;
        uri = row.fileUrl == null ? "" : row.fileUrl;
        quality = row.quality;
        File file = new File(path, name);
        localUri = file.exists() ? Uri.fromFile(file).toString() : "";
        modified = accessed = file.exists() ? file.lastModified() : 0;
        time = speed == 0 ? 0 : downloaded / speed;
        totalTime = speed == 0 ? 0 : totalSize / speed;
    }

    /** Starts a paused or queued download as the downloads list does; false when it cannot start. */
    public boolean startJob() {
        if (state != 1 && state != 3) {
            return false;
        }
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(uri);
        AppHelper.context.startService(new Intent(AppHelper.context, DownloadService.class)
                .putStringArrayListExtra("URL_KEYS", urls)
                .putExtra("RAW_URL_KEY", uri)
                .putExtra("FILE_NAME_KEY", name)
                .putExtra("quality", quality));
        state = 0;
        return true;
    }

    /** Pauses a running download as the downloads list does; false when it was not running. */
    public boolean stopJob() {
        if (state != 0) {
            return false;
        }
        AppHelper.context.startService(new Intent(AppHelper.context, DownloadService.class).putExtra("PAUSE_ID", id));
        state = 1;
        return true;
    }

    public void toggle() {
        if (!stopJob()) {
            startJob();
        }
    }

    /** True for a job that waits for Wi-Fi. */
    public boolean onWifi() {
        return wifiOnly;
    }

    /** A job counts in the speed graph while it downloads or waits. */
    public boolean isTracked() {
        return state == 0 || state == 3;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppStat && ((AppStat) other).id == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
