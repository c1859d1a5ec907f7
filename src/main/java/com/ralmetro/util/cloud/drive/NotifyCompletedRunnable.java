package com.ralmetro.util.cloud.drive;

/**
 * Carries one transfer-started callback (onCompleted, posted by notifyStarted) to the UI thread,
 * using the listener and URIs captured when it was posted.
 */
class NotifyCompletedRunnable implements Runnable {

    final DriveService service;
    final OnFileTransferProgressListener listener;
    final String fromUri;
    final String toUri;

    NotifyCompletedRunnable(DriveService service, OnFileTransferProgressListener listener, String fromUri, String toUri) {
        this.service = service;
        this.listener = listener;
        this.fromUri = fromUri;
        this.toUri = toUri;
    }

    @Override
    public void run() {
        listener.onCompleted(fromUri, toUri);
    }

}
