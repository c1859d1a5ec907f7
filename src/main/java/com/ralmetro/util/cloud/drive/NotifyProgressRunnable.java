package com.ralmetro.util.cloud.drive;

/**
 * Carries one progress update to the UI thread; transferred and total are fixed when it is posted.
 */
class NotifyProgressRunnable implements Runnable {

    final DriveService service;
    final OnFileTransferProgressListener listener;
    final long transferred;
    final long total;

    NotifyProgressRunnable(DriveService service, OnFileTransferProgressListener listener, long transferred, long total) {
        this.service = service;
        this.listener = listener;
        this.transferred = transferred;
        this.total = total;
    }

    @Override
    public void run() {
        listener.onProgress(transferred, total);
    }

}
