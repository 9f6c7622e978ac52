/*
 * Base for runnable download work: run calls the subclass's execute, then, even if it throws,
 * marks the job finished and informs any listener.
 */
package com.drarilia.download;

public abstract class DownloadJob implements Runnable {
    JobListener jobListener;
    boolean finished;

    @Override
    public void run() {
        try {
            execute();
        } finally {
            finished = true;
            if (jobListener != null) {
                jobListener.onJobFinished(this);
            }
        }
    }

    public void onCancel() {

    }

    public Object getResult() {
        return null;
    }

    protected abstract void execute();

    public interface JobListener {
        void onJobFinished(DownloadJob job);
    }
}
