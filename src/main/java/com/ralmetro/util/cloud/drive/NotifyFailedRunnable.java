/*
 * Carries one failure callback to the UI thread for DriveService.notifyFailed; the listener, both
 * URIs and the exception are fixed when it is created, so later changes on the service do not
 * affect it.
 */
package com.ralmetro.util.cloud.drive;

class NotifyFailedRunnable implements Runnable {

    final DriveService service;
    final OnFileTransferProgressListener listener;
    final String fromUri;
    final String toUri;
    final Exception exception;

    NotifyFailedRunnable(DriveService service, OnFileTransferProgressListener listener, String fromUri, String toUri, Exception exception) {
        this.service = service;
        this.listener = listener;
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.exception = exception;
    }

    @Override
    public void run() {
        listener.onFailed(fromUri, toUri, exception);
    }

}
