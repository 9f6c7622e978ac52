/*
 * Runs downloads on a pool of background threads using three kinds of job. A ProbeTask per
 * download sizes and names each URL and splits it into byte-range parts. A DownloadTask per part
 * is given this Downloader as its progress listener. A MergeTask joins the part files into the
 * final file. onUpdate queues the merge once progress reaches 100 and forwards other updates to
 * the outer listener. At most AppSettings' download count of jobs run at once; the rest wait in
 * pendingTasks until onJobFinished frees a slot. A wake lock, when given, is acquired in enqueue
 * and released once no job is left.
 */
package com.drarilia.download;

import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.drarilia.grab.AppSettings;
import com.drarilia.grab.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Downloader implements DownloadProgressListener, DownloadJob.JobListener
{
    /**
     * Keyed by download id. Entries are removed when a download fails, is found already complete
     * by ProbeTask, or is removed.
     */
    public Hashtable<Long, DownloadInfo> activeDownloads;
    private PowerManager.WakeLock wakeLock;
    private ExecutorService executor;
    public final DownloadProgressListener listener;
    /**
     * Jobs waiting for a free slot, in arrival order; onJobFinished starts them from the front.
     */
    private List<DownloadJob> pendingTasks;
    /**
     * Jobs submitted to the executor and not yet reported finished; enqueue compares its size with
     * the download count limit.
     */
    public List<DownloadJob> tasks;

    /**
     * Copies a download's part files in parts order into directory/title, deleting each part once
     * it has been copied.
     */
    private final class MergeTask extends DownloadJob
    {
        private final DownloadInfo download;

        @Override
        public final Object getResult()
        {
            return download;
        }

        public MergeTask(DownloadInfo info)
        {
            this.download = info;
        }

        @Override
        protected final void execute()
        {
            String[] outputPaths = new String[this.download.urls.length];
            new StringBuilder("started ").append(outputPaths.length);

            RandomAccessFile out = null;
            try
            {
                // In rw mode, RandomAccessFile creates the file if it is absent and writes from
                // offset 0.
                out = new RandomAccessFile(DownloadUtils.joinPath(this.download.directory, this.download.title), "rw");

                FileInputStream in;

                for (DownloadRequest p : this.download.parts)
                {
                    // Cancellation is checked between parts. Returning here leaves the parts not
                    // yet copied on disk, and finally still closes the output.
                    if (this.download.cancelled)
                    {
                        return;
                    }

                    File temp = new File(DownloadUtils.joinPath(p.saveDir, p.fileName));
                    in = new FileInputStream(temp);
                    int count;
                    byte data[] = new byte[4096];

                    try
                    {
                        // Copies in blocks of up to 4096 bytes until read reports the end of the
                        // file.
                        while ((count = in.read(data)) > 0)
                        {
                            out.write(data, 0, count);
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        temp.getAbsolutePath();
                        in.close();
                        // Rethrown so that the outer handler marks the download as failed; the
                        // part being read is not deleted.
                        throw ex;
                    }
                    in.close();
                    temp.delete();
                }
            } catch (Exception ex)
            {
                // The parts stay for a later try, and the download is reported as failed.
                ex.printStackTrace();
                // The non-empty error makes onUpdate call removeDownload before notifying the
                // listener. Progress -1 keeps onUpdate from treating this as completion.
                this.download.error = "I/O exception!";
                this.download.name = ex.toString();
                this.download.progress = -1;
                Downloader.this.onUpdate(this.download);
                return;
            } finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            this.download.state = DownloadInfo.STATE_COMPLETED;

            // A negative total is replaced by the number of bytes actually received.
            if (this.download.totalSize < 0)
            {
                this.download.totalSize = this.download.downloadedSize;
            }

            // Reports straight to the outer listener, because onUpdate would stop early at
            // progress 100 with state already COMPLETED.
            if (Downloader.this.listener != null)
            {
                Downloader.this.listener.onUpdate(this.download);
            }
        }

        @Override
        public final void onCancel()
        {
            if (this.download != null)
            {
                this.download.cancelled = true;
            }
        }
    }

    /**
     * Creates a fixed pool of 15 daemon threads at maximum priority; daemon threads do not keep
     * the JVM alive. enqueue limits the number of running jobs separately.
     */
    private Downloader(DownloadProgressListener dl)
    {
        this.listener = dl;

        executor = Executors.newFixedThreadPool(15, new ThreadFactory()
        {
            @Override
            public final Thread newThread(Runnable r)
            {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                t.setPriority(10);
                return t;
            }
        });

        this.activeDownloads = new Hashtable<>();
        this.tasks = new ArrayList<>();
        this.pendingTasks = new ArrayList<>();
    }

    /**
     * First job of a download: inspects each URL, builds the part list and part jobs, and enqueues
     * them unless the finished file already exists.
     */
    public final class ProbeTask extends DownloadJob
    {
        final DownloadInfo download;
        private final int maxConnections = 5;
        /**
         * Minimum part size: a URL of N bytes gets at most N / 1 MiB range parts.
         */
        private final int chunkBytes = 1024 * 1024;

        @Override
        public final Object getResult()
        {
            return download;
        }

        public ProbeTask(DownloadInfo info)
        {
            this.download = info;
        }

        /**
         * Counts how many connections the server accepts to this URL, up to five. Earlier
         * connections are disconnected only after the loop, so the requests overlap. A status
         * other than 200 or 206 ends the probe, while an exception only skips that slot. Returns 0
         * to 5.
         */
        private static int probeConnections(String url)
        {
            HttpURLConnection[] connections = new HttpURLConnection[5];
            int mx = 0;

            for (int i = 0; i < 5; i++)
            {
                try
                {
                    connections[i] = (HttpURLConnection) new URL(url).openConnection();

                    connections[i].setConnectTimeout(10000);
                    connections[i].setRequestProperty("Accept-Encoding", "identity");
                    connections[i].setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0");
                    connections[i].setRequestProperty("Connection", "keep-alive");
                    connections[i].setRequestProperty("Range", "bytes=0-");
                    if (connections[i].getResponseCode() == 206 || connections[i].getResponseCode() == 200)
                    {
                        mx++;
                    } else
                    {
                        break;
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Disconnects every connection that was opened, including those whose request failed.
            for (int i = 0; i < 5; i++)
            {
                if (connections[i] != null)
                {
                    connections[i].disconnect();
                }
            }

            return mx;
        }

        @Override
        public final void onCancel()
        {
            if (this.download != null)
            {
                this.download.cancelled = true;
            }
        }

        @Override
        protected final void execute()
        {
            // Collects the DownloadTask for every part across all URLs; they are enqueued only
            // after every URL has been probed.
            List tasks = new ArrayList<>();
            new StringBuilder("Size ").append(this.download.urls.length);
            // totalSize becomes the sum of the content lengths of all URLs.
            this.download.totalSize = 0;

            for (int i = 0; i < this.download.urls.length; i++)
            {
                if (this.download.cancelled)
                {
                    break;
                }
                String url = this.download.urls[i];

                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linu\u2026) Gecko/20100101 Firefox/56.0");
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                    // Asking for bytes=0- lets a 206 answer show that the server supports ranges.
                    urlConnection.setRequestProperty("Range", "bytes=0-");
                    urlConnection.connect();

                    // For auto-named downloads, the server's file name, reduced to its last path
                    // element, replaces the title. If there is none, an existing title is kept;
                    // otherwise the current time in milliseconds becomes the title.
                    if (this.download.type == DownloadInfo.TYPE_AUTO_NAME)
                    {
                        String fileName = baseName(DownloadUtils.getFileName(Uri.parse(url), urlConnection));

                        if (!TextUtils.isEmpty(fileName))
                        {
                            this.download.title = fileName;
                        } else if (TextUtils.isEmpty(this.download.title))
                        {
                            this.download.title = String.valueOf(System.currentTimeMillis());
                        }

                        if (TextUtils.isEmpty(download.title)) {
                            this.download.title = baseName(DownloadUtils.getFileName(Uri.parse(url), urlConnection));
                        }
                    }

                    // getContentLength returns -1 when the length is unknown. That is stored as 0,
                    // which forces the single-part path below.
                    long totalBytes = urlConnection.getContentLength();
                    if (totalBytes < 0)
                    {
                        totalBytes = 0;
                    }

                    int responseCode = urlConnection.getResponseCode();
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }

                    DownloadInfo downloadInfo = this.download;
                    // Adds this URL's size to the running total.
                    downloadInfo.totalSize = ((int) (((long) downloadInfo.totalSize) + totalBytes));
                    if (responseCode != 206 || totalBytes <= 0)
                    {
                        // no usable range support: fetch the whole file as one part
                        DownloadRequest download2 = new DownloadRequest();
                        download2.saveDir = this.download.directory;
                        // A part file name is the title plus the part's index in parts, counted
                        // across all URLs; for example, "clip.mp4__0".
                        download2.fileName = download.title + "__" + download.parts.size();
                        download2.url = url;
                        download2.rangeStart = 0;
                        // With an unknown size this gives rangeEnd -1 and totalLength 0. This part
                        // is not marked resumable.
                        download2.rangeEnd = totalBytes - 1;
                        download2.totalLength = download2.rangeEnd - download2.rangeStart + 1;
                        this.download.parts.add(download2);
                        tasks.add(new DownloadTask(download2, Downloader.this, this.download));
                    } else
                    {
                        // The part count is the smallest of the user's download limit, the number
                        // of whole MiB in the file and the probed connection count, and it is
                        // raised to 1 if that comes out 0.
                        int connections = Math.min(Math.min(AppSettings.getInstance().getDownloadsCount(), (int) (totalBytes / chunkBytes)), probeConnections(url));
                        if (connections == 0)
                        {
                            connections = 1;
                        }
                        // The remainder is added to every part's length so that the parts cover
                        // the file, and the last part is clipped. For 10,000,000 bytes in 3 parts,
                        // perPart is 3,333,333 + 1 = 3,333,334. The ranges are 0-3,333,333, then
                        // 3,333,334-6,666,667, then 6,666,668-9,999,999 (clipped from 10,000,001),
                        // and the last part is 3,333,332 bytes.
                        long perPart = totalBytes / (long) connections;
                        if (totalBytes % ((long)connections) != 0)
                        {
                            perPart += totalBytes % ((long)connections);
                        }

                        for (int kk = 0; kk < connections; kk++)
                        {
                            if (this.download.cancelled)
                            {
                                break;
                            }
                            DownloadRequest download3 = new DownloadRequest();
                            download3.resumable = true;
                            download3.saveDir = this.download.directory;
                            download3.fileName = download.title + "__" + download.parts.size();
                            download3.url = url;
                            // Ranges are inclusive at both ends.
                            download3.rangeStart = kk * perPart;
                            download3.rangeEnd = (download3.rangeStart + perPart) - 1;
                            if (download3.rangeEnd >= totalBytes)
                            {
                                download3.rangeEnd = totalBytes - 1;
                            }
                            download3.totalLength = (download3.rangeEnd - download3.rangeStart) + 1;
                            this.download.parts.add(download3);
                            tasks.add(new DownloadTask(download3, Downloader.this, this.download));
                        }
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    // The error is reported through onUpdate, which calls removeDownload; the loop
                    // still goes on to the next URL.
                    this.download.error = "No internet!";

                    Downloader.this.activeDownloads.remove(this.download.id);
                    Downloader.this.onUpdate(this.download);
                }
            }

            new StringBuilder("Done length ").append(this.download.totalSize);
            if (tasks.size() > 0 && !this.download.cancelled)
            {
                // A file already at directory/title with exactly totalSize bytes counts as
                // finished: the download is marked complete and no part is fetched.
                File existingFile = new File(DownloadUtils.joinPath(this.download.directory, this.download.title));
                if (existingFile.exists())
                {
                    new StringBuilder().append(existingFile.length()).append(" ").append(this.download.totalSize);
                    if (existingFile.length() == this.download.totalSize)
                    {
                        this.download.progress = 100;
                        this.download.state = DownloadInfo.STATE_COMPLETED;
                        this.download.downloadedSize = this.download.totalSize;

                        Downloader.this.activeDownloads.remove(this.download.id);
                        if (Downloader.this.listener != null)
                        {
                            Downloader.this.listener.onUpdate(this.download);
                        }
                        return;
                    }

                    // Otherwise the output name is made unique. Part file names built above keep
                    // the old title.
                    this.download.title = DownloadUtils.makeUniqueName(this.download.title);
                }

                Iterator it = tasks.iterator();

                // Enqueueing stops as soon as the download is cancelled, and the remaining parts
                // are not queued.
                while (it.hasNext())
                {
                    if (!this.download.cancelled)
                    {
                        Downloader.this.enqueue((DownloadTask) it.next());
                    } else
                    {
                        return;
                    }
                }
            }
        }
    }

    public Downloader(PowerManager.WakeLock wakeLock, DownloadProgressListener listener)
    {
        this(listener);
        this.wakeLock = wakeLock;
    }

    /**
     * Keeps the text after the last '/' or '\'; for example, "a/b\c.mp4" gives "c.mp4". "." and
     * ".." become empty, and null stays null.
     */
    private static String baseName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals(".."))
        {
            return "";
        }
        return base;
    }

    /**
     * Returns false while any tracked job is unfinished. Otherwise it releases a held wake lock as
     * a side effect and returns true.
     */
    public final synchronized boolean isIdle()
    {
        if (this.tasks != null)
        {
            for (DownloadJob task : this.tasks)
            {
                if (!task.finished)
                {
                    return false;
                }
            }
        }

        if (this.wakeLock != null && this.wakeLock.isHeld())
        {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * Every job must return its DownloadInfo from getResult, because the cancelled flag is read
     * through that cast. A job runs at once when fewer jobs than the download count limit are
     * running and its download is not cancelled. Otherwise it waits in pendingTasks, where
     * onJobFinished drops cancelled jobs.
     */
    public final synchronized void enqueue(DownloadJob task)
    {
        if (this.wakeLock != null && !this.wakeLock.isHeld())
        {
            this.wakeLock.acquire();
        }

        if (this.tasks.size() < AppSettings.getInstance().getDownloadsCount() && !((DownloadInfo) task.getResult()).cancelled)
        {
            // Registers this Downloader as the job's JobListener before the job is submitted.
            task.jobListener = this;
            this.tasks.add(task);
            this.executor.submit(task);
        } else
        {
            this.pendingTasks.add(task);
        }
    }

    /**
     * Frees a slot and starts the oldest pending job, dropping pending jobs of cancelled downloads.
     * The wake lock is released only when no job runs and none is started here.
     */
    @Override
    public final synchronized void onJobFinished(DownloadJob task)
    {
        this.tasks.remove(task);
        new StringBuilder("DONE HERE ").append(this.tasks.size());

        // Only cancelled jobs at the head are dropped; cancelled jobs behind a live job stay until
        // they reach the front.
        while (this.pendingTasks.size() > 0 && ((DownloadInfo) this.pendingTasks.get(0).getResult()).cancelled)
        {
            this.pendingTasks.remove(0);
        }
        if (this.tasks.size() < AppSettings.getInstance().getDownloadsCount() && this.pendingTasks.size() > 0)
        {
            // enqueue checks the limit and cancellation again and may put the job back into
            // pendingTasks.
            this.enqueue(this.pendingTasks.remove(0));
        } else if (this.tasks.isEmpty() && this.wakeLock != null && this.wakeLock.isHeld())
        {
            this.wakeLock.release();
        }
    }

    /**
     * Cancels the first unfinished running job of this download, matched by id. If none is
     * running, it drops a matching waiting ProbeTask, but the pending list is searched only when
     * some job is running. Then it marks the download STATE_DELETED, tells the listener and
     * removes it from activeDownloads.
     */
    public final synchronized void removeDownload(DownloadInfo download)
    {
        boolean canceled = false;

        if (this.tasks.size() > 0)
        {
            for (DownloadJob task : this.tasks)
            {
                DownloadInfo d = (DownloadInfo) task.getResult();
                if (d == null)
                {
                    continue;
                }
                if (!task.finished)
                {
                    canceled = d.id == download.id;
                    if (canceled)
                    {
                        // For ProbeTask and MergeTask, onCancel sets cancelled on the shared
                        // DownloadInfo, which enqueue, onJobFinished and the probe and merge loops
                        // check.
                        task.onCancel();
                        break;
                    }
                }
            }

            if (!canceled && this.pendingTasks.size() > 0)
            {
                for (DownloadJob task : this.pendingTasks)
                {
                    if (task instanceof ProbeTask)
                    {
                        DownloadInfo d = ((ProbeTask) task).download;
                        if (d == null || task.finished)
                        {
                            continue;
                        }
                        canceled = d.id == download.id;
                        if (canceled)
                        {
                            // Breaking straight after the removal keeps the for-each iterator from
                            // advancing over the changed list.
                            this.pendingTasks.remove(task);
                            this.activeDownloads.remove(download.id);
                            break;
                        }
                    }
                }
            }
        }

        if (this.listener != null)
        {
            // The state is set only when a listener exists.
            download.state = DownloadInfo.STATE_DELETED;
            this.listener.onUpdate(download);
        }

        if (this.activeDownloads.containsKey(download.id))
        {
            this.activeDownloads.remove(download.id);
        }
    }

    /**
     * At 100 percent the info is not forwarded; a MergeTask is queued once, marked by
     * STATE_COMPLETED, and reports completion instead. With an error set, the listener hears twice: once as STATE_DELETED from
     * removeDownload, then again here.
     */
    @Override
    public final void onUpdate(DownloadInfo info)
    {
        new StringBuilder().append(info.progress);

        if (info.progress == 100)
        {
            // Parts that finish together may each report 100; only the first queues the merge.
            synchronized (info)
            {
                if (info.state == DownloadInfo.STATE_COMPLETED)
                {
                    return;
                }
                info.state = DownloadInfo.STATE_COMPLETED;
            }
            // Raises the received size to the total so that a completed download shows all its
            // bytes.
            if (info.downloadedSize < info.totalSize)
            {
                info.downloadedSize = info.totalSize;
            }
            this.enqueue(new MergeTask(info));
            return;
        }

        // A non-empty error, such as "No internet!" from ProbeTask or "I/O exception!" from
        // MergeTask, cancels and removes the download first.
        if (!TextUtils.isEmpty(info.error))
        {
            this.removeDownload(info);
        }

        if (this.listener != null)
        {
            this.listener.onUpdate(info);
        }
    }

    /**
     * Recomputes the download's progress, speed and received bytes from its parts, under the same
     * lock that onUpdate uses. Progress is the integer mean over all parts, with parts still at -1
     * counting as 0: parts at 100, 50 and -1 give 150 / 3 = 50. Speed and bytes are plain sums.
     * With no parts, the division throws ArithmeticException.
     */
    public static void updateTotals(DownloadInfo info)
    {
        synchronized (info)
        {
            int progress = 0;
            double speed = 0;
            int downloadedSize = 0;

            for (int i = 0; i < info.parts.size(); i++)
            {
                if (info.parts.get(i).progress != -1)
                {
                    progress += info.parts.get(i).progress;
                }
                speed += info.parts.get(i).speed;
                downloadedSize += info.parts.get(i).downloadedBytes;
            }

            info.progress = progress / info.parts.size();
            info.speed = speed;
            info.downloadedSize = downloadedSize;
        }
    }
}
