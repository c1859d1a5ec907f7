/*
 * Base for a cloud storage backend: subclasses provide listing, file info, upload, download,
 * folder creation and deletion, while this class keeps the context, the default shared
 * preferences, a current path and flag values. Transfers run on AsyncTasks created by
 * startDownload and startUpload, whose references let cancelTransfers cancel them and which clear
 * those references themselves when finished. The notify methods hand listener callbacks to
 * runnables on the UI thread when the context is an Activity, and otherwise call the listener
 * directly on the current thread.
 */
package com.ralmetro.util.cloud.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

abstract public class DriveService {

    protected Context context;
    protected SharedPreferences preferences;
    /**
     * Only the latest download task is held; starting another replaces the reference, so an
     * earlier task can no longer be cancelled through cancelTransfers.
     */
    protected AsyncTask<Void,Integer,Object> downloadTask;
    protected AsyncTask<Void,Integer,Object> uploadTask;
    protected int uploadFlags = 0;
    protected int authFlags = 0;
    /**
     * Base for resolvePath and relativePath; it starts at the root "/".
     */
    protected String currentPath = "/";

    protected OnAuthenticateListener authListener;

    public DriveService(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    public static DriveService create(String name, Context context) {
        // Only the name "gdrive" maps to a backend, a GoogleDriveService; any other name gives
        // null.
        if (name.equals("gdrive")) {
            return new GoogleDriveService(context);
        }
        return null;
    }

    public void setAuthListener(OnAuthenticateListener authListener) {
        this.authListener = authListener;
    }

    /**
     * This method should be called when the containing Activity's
     * onActivityResult is called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // called in activities and fragments to report possible authorization results.
    }

    public abstract boolean delete(FileInfo fileInfo);

    protected void notifyAuthenticated() {
        if (authListener!=null) {
            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise, so callers on worker threads can notify without touching views off the UI
            // thread.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyAuthenticatedRunnable(this));
            } else {
                authListener.onAuthenticated();
            }
        }
    }

    protected void notifyAuthenticationFailed() {
        if (authListener!=null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyAuthenticationFailedRunnable(this));
            } else {
                authListener.onAuthenticationFailed();
            }
        }
    }

    protected void notifyStarted(OnFileTransferProgressListener listener, String source, String target) {
        if (listener!=null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyCompletedRunnable(this, listener, source, target));
            } else {
                listener.onCompleted(source, target);
            }
        }
    }

    protected void notifyProgress(OnFileTransferProgressListener listener, long transferred, long total) {
        if (listener!=null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyProgressRunnable(this, listener, transferred, total));
            } else {
                listener.onProgress(transferred, total);
            }
        }
    }

    protected void notifyFileInfo(OnFileTransferProgressListener listener, FileInfo fileInfo) {
        if (listener!=null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyFileInfoRunnable(this, listener, fileInfo));
            } else {
                listener.onFileInfo(fileInfo);
            }
        }
    }

    protected void notifyFailed(OnFileTransferProgressListener listener, String fromUri, String toUri, Exception exception) {
        if (listener!=null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new NotifyFailedRunnable(this, listener, fromUri, toUri, exception));
            } else {
                listener.onFailed(fromUri, toUri, exception);
            }
        }
    }

    public abstract String getServiceName();

    public abstract Drawable getIcon();

    public abstract String getAccountName();

    public abstract FileInfo getFileInfo(String target);

    public void setUploadFlags(int uploadFlags) {
        this.uploadFlags = uploadFlags;
    }

    public void resetAuthFlags() {
        this.setAuthFlags(0);
    }

    public void setAuthFlags(int authFlags) {
        this.authFlags = authFlags;
    }

    public boolean setCurrentPath(String path) {
        // Any path is accepted as given, and true is returned in every case.
        currentPath = path;
        return true;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public abstract List<FileInfo> listEntries(FileInfo folder, ListType listType, String filter);

    public List<FileInfo> list(FileInfo folder, ListType listType) {
        // A null filter is passed to listEntries, whose handling of it is up to the subclass.
        return listEntries(folder, listType, null);
    }

    public List<FileInfo> listAll(FileInfo folder) {
        return list(folder, ListType.All);
    }

    public void download(String fromUri, String toUri, OnFileTransferProgressListener listener) {
        // No MIME type is passed for plain downloads.
        startDownload(fromUri, toUri, null, listener);
    }

    public abstract FileInfo uploadFile(String fromUri, String toUri, String mimeType, OnFileTransferProgressListener listener) throws IOException;

    public void startDownload(String fromUri, String toUri, String mimeType, OnFileTransferProgressListener listener) {
        // The task calls downloadFile off the UI thread and returns either its FileInfo or the
        // exception it caught.
        downloadTask = new DownloadTask(this, fromUri, toUri, mimeType, listener);
        downloadTask.execute();
    }

    abstract public FileInfo createFolder(String targetPath) throws IOException;

    public abstract FileInfo downloadFile(String fromUri, String toUri, OnFileTransferProgressListener listener);

    public String resolvePath(String fileName) {
        if (fileName==null) return currentPath;
        if (fileName.startsWith("/") || fileName.startsWith("@appdata")) return fileName;
        // Joins with exactly one separator: with current path "/docs", "a.txt" becomes
        // "/docs/a.txt"; with "/", it becomes "/a.txt".
        if (currentPath.endsWith(File.separator)) return currentPath+fileName;
        return currentPath+File.separator+fileName;
    }

    public String relativePath(String path) {
        String current = currentPath;
        String pathTmp = path;
        // Both strings get a trailing separator so "/docs" does not match a sibling such as
        // "/docsold"; e.g. current "/docs" and path "/docs/sub" give "sub", and "/docs" itself
        // gives an empty string.
        if (!path.endsWith(File.separator)) pathTmp += File.separator;
        if (!current.endsWith(File.separator)) current += File.separator;
        if (pathTmp.startsWith(current)) {
            path = pathTmp.substring(current.length());
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length()-File.separator.length());
            }
        }
        // A path outside the current path is returned unchanged.
        return path;
    }

    public void startUpload(String fromUri, String toUri, OnFileTransferProgressListener listener) {
        // As with downloads, only the newest upload task is referenced; it passes a null MIME type
        // to uploadFile.
        uploadTask = new UploadTask(this, fromUri, toUri, listener);
        uploadTask.execute();
    }

    public void cancelTransfers(boolean mayInterrupt) {
        // Each held task is cancelled with AsyncTask.cancel; with mayInterrupt true a running
        // worker thread is also interrupted.
        if (downloadTask!=null) downloadTask.cancel(mayInterrupt);
        if (uploadTask!=null) uploadTask.cancel(mayInterrupt);
    }

}
