package com.ralmetro.util.cloud.drive;

/**
 * Carries one progress update to the UI thread; total and done are fixed when it is posted.
 */
class NotifyProgressRunnable implements Runnable {

    final DriveService service;
    final OnFileTransferProgressListener listener;
    final long total;
    final long done;

    NotifyProgressRunnable(DriveService service, OnFileTransferProgressListener listener, long total, long done) {
        this.service = service;
        this.listener = listener;
        this.total = total;
        this.done = done;
    }

    @Override
    public void run() {
        listener.onProgress(total, done);
    }

}
