/*
 * Receives the shared DownloadInfo each time a download task reports progress or an error.
 */
package com.drarilia.download;

public interface DownloadProgressListener {
    void onUpdate(DownloadInfo state);
}
