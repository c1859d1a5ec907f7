package com.ralmetro.util.cloud.drive;

import android.os.AsyncTask;

/**
 * Runs downloadFile off the UI thread and clears the service's reference to it when done.
 */
class DownloadTask extends AsyncTask<Void,Integer,Object> {

    final DriveService service;
    final String fromUri;
    final String toUri;
    final String mimeType;
    final OnFileTransferProgressListener listener;

    DownloadTask(DriveService service, String fromUri, String toUri, String mimeType, OnFileTransferProgressListener listener) {
        this.service = service;
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.mimeType = mimeType;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        return runDownload(params);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Exceptions become the task result, which onPostExecute ignores, so failures reach the caller
     * only through downloadFile's own listener calls.
     */
    protected Object runDownload(Void... params) {
        try {
            return service.downloadFile(fromUri, toUri, listener);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // If a newer download replaced this one, that newer reference is kept.
        if (service.downloadTask == this) service.downloadTask = null;
    }

}
