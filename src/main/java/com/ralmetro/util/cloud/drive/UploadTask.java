package com.ralmetro.util.cloud.drive;

import android.os.AsyncTask;

/**
 * Runs uploadFile off the UI thread and clears the service's reference to it when done.
 */
class UploadTask extends AsyncTask<Void,Integer,Object> {

    final DriveService service;
    final String fromUri;
    final String toUri;
    final OnFileTransferProgressListener listener;

    UploadTask(DriveService service, String fromUri, String toUri, OnFileTransferProgressListener listener) {
        this.service = service;
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        return runUpload(voids);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Exceptions become the task result, which onPostExecute ignores, so failures reach the caller
     * only through uploadFile's own listener calls.
     */
    protected Object runUpload(Void... voids) {
        try {
            return service.uploadFile(fromUri, toUri, null, listener);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // If a newer upload replaced this one, that newer reference is kept.
        if (service.uploadTask == this) service.uploadTask = null;
    }

}
