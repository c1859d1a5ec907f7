/*
 * Transfer callbacks from a DriveService, run on the UI thread when the service's context is an
 * Activity.
 */
package com.ralmetro.util.cloud.drive;

public interface OnFileTransferProgressListener {

    void onProgress(long transferred, long total);

    void onFileInfo(FileInfo fileInfo);

    void onCompleted(String fromUri, String toUri);

    void onFailed(String fromUri, String toUri, Exception exception);

}
