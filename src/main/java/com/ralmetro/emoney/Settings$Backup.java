package com.ralmetro.emoney;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;

public class Settings$Backup {
    public static final String defaultFolder = Environment.getExternalStorageDirectory() + File.separator + "Evermoney";

    public static int getAutoBackup() {
        // The value is stored as a string, so a non-numeric value throws NumberFormatException.
        return Integer.valueOf(Settings.preferences.getString("auto_backup", "0"));
    }

    public static int getKeepBackups() {
        return Integer.valueOf(Settings.preferences.getString("keep_backups", "0"));
    }

    public static File getBackupFolder() {
        return new File(Settings.preferences.getString("backup_folder", defaultFolder));
    }

    public static File createBackupFile() {
        Calendar instance = Calendar.getInstance();
        File backupFolder = getBackupFolder();
        // The fields are year, month, day, hour of day and minute, giving backup-yyyyMMdd-HHmm.
        // Calendar months are zero-based, so a month field of 2 prints as 03.
        File file = new File(new StringBuilder().append(backupFolder).append(File.separator).append("backup-").append(String.format("%1$d%2$02d%3$02d-%4$02d%5$02d", new Object[]{Integer.valueOf(instance.get(1)), Integer.valueOf(instance.get(2) + 1), Integer.valueOf(instance.get(5)), Integer.valueOf(instance.get(11)), Integer.valueOf(instance.get(12))})).toString());
        File backupFile = new File(new StringBuilder().append(file).append(".db").toString());
        int i = 1;
        // Append an increasing number until the file name is free
        while (backupFile.exists()) {
            i++;
            // A name taken within the same minute gets a number appended with no separator,
            // starting at 2, e.g. backup-yyyyMMdd-HHmm2.db.
            backupFile = new File(new StringBuilder().append(file).append(String.format("%d", new Object[]{Integer.valueOf(i)})).append(".db").toString());
        }
        return backupFile;
    }

    public static void saveLastBackupTime() {
        SharedPreferences.Editor edit = Settings.preferences.edit();
        edit.putLong("last_backup_time", Calendar.getInstance().getTimeInMillis());
        edit.commit();
    }

    public static Calendar getLastBackupTime() {
        Calendar instance = Calendar.getInstance();
        // If no backup has been recorded, this yields the epoch (time 0).
        instance.setTimeInMillis(Settings.preferences.getLong("last_backup_time", 0));
        return instance;
    }
}
