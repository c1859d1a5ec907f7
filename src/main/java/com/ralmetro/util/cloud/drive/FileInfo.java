/*
 * Describes one file or folder on a DriveService backend, with id, name, path, size and
 * modification time.
 */
package com.ralmetro.util.cloud.drive;

import java.util.Date;

public interface FileInfo {

    public boolean isFolder();

    public String getId();

    public String getName();

    public String getPath();

    public long getSize();

    public Date getModified();

    public DriveService getService();

}
