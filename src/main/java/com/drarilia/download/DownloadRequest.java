/*
 * Mutable settings and live counters of one download part: URL, target file, byte range,
 * resumability, progress and speed.
 */
package com.drarilia.download;

public final class DownloadRequest {
    public long downloadedBytes;
    public String fileName;
    public String url;
    public long totalLength;
    public String saveDir;
    public long rangeStart;
    public long rangeEnd;
    public boolean resumable;
    public int progress;
    public double speed;
}
