package com.ralmetro.emoney;

import android.accounts.Account;
import android.content.Context;

import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.cloud.sync.FileSync$ConflictMode;

import java.io.File;

public class Settings$CloudStorage {
    public static final String defaultFolderName = File.separator + "Evermoney";

    public static String getServiceType() {
        return Settings.preferences.getString("sync.service_type", "gdrive");
    }

    public static DriveService getDriveService(Context context) {
        return DriveService.create(getServiceType(), context);
    }

    public static File getCloudStorageFolder() {
        return new File(Settings.preferences.getString("cloudstorage_folder", defaultFolderName));
    }

    public static boolean isSyncEnabled() {
        return Settings.preferences.getBoolean("sync.enable", false);
    }

    public static String getGoogleDriveAccountName() {
        return Settings.preferences.getString("googledrive.account_name", "");
    }

    /**
     * Only the gdrive service maps to an account, and only when a non-empty account name is
     * stored. Every other case returns null.
     */
    public static Account getAccount() {
        Account account;
        String serviceType = getServiceType();
        Account defaultAccount = null;
        if (serviceType.equals("gdrive")) {
            String googleDriveAccountName = getGoogleDriveAccountName();
            if (!(googleDriveAccountName == null || googleDriveAccountName.isEmpty())) {
                account = new Account(googleDriveAccountName, "com.google");
                return account;
            }
        }
        account = defaultAccount;
        return account;
    }

    public static boolean isAutoSyncEnabled() {
        // Auto sync is off whenever sync itself is disabled, whatever sync.auto holds.
        return isSyncEnabled() && Settings.preferences.getBoolean("sync.auto", false);
    }

    public static int getSyncFrequency() {
        return Integer.valueOf(Settings.preferences.getString("sync.frecuency", "60"));
    }

    public static FileSync$ConflictMode getConflictMode() {
        // The stored string is an index into ConflictMode's declaration order. Reordering the enum
        // changes what saved settings mean, and an out-of-range index throws.
        return FileSync$ConflictMode.values()[Integer.valueOf(Settings.preferences.getString("sync.conflict_mode", "0"))];
    }

    public static boolean isSyncBackupEnabled() {
        return Settings.preferences.getBoolean("sync.backup", false);
    }
}
