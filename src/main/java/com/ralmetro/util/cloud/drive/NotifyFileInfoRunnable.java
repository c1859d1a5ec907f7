/*
 * Carries one onFileInfo callback to the UI thread for DriveService.notifyFileInfo, with the
 * listener and FileInfo fixed at creation.
 */
package com.ralmetro.util.cloud.drive;

class NotifyFileInfoRunnable implements Runnable {

    final DriveService service;
    final OnFileTransferProgressListener listener;
    final FileInfo fileInfo;

    NotifyFileInfoRunnable(DriveService service, OnFileTransferProgressListener listener, FileInfo fileInfo) {
        this.service = service;
        this.listener = listener;
        this.fileInfo = fileInfo;
    }

    @Override
    public void run() {
        listener.onFileInfo(fileInfo);
    }

}
