/*
 * Entry kinds passed to DriveService listing; listAll asks for All.
 */
package com.ralmetro.util.cloud.drive;

public enum ListType {
    All, Folders, Files
}
