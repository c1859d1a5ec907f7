/*
 * Static accessors over one shared SharedPreferences store, grouped into nested classes by area of
 * the app. Each getter reads one key with a built-in default and turns the stored string, number
 * or set into the type its callers need: an enum constant, a File, a Calendar, a DriveService, an
 * Account, a DateRange or a list animation adapter. The only write is Backup.saveLastBackupTime.
 * The store must be installed through setPreferences before any getter runs.
 */
package com.ralmetro.emoney;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.ralmetro.emoney.db.Accounts.OrderBy;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.cloud.sync.FileSync.ConflictMode;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class Settings {

    /**
     * Read directly by every accessor in this class and its nested classes, none of which checks
     * it for null, so it must be set first.
     */
    protected static SharedPreferences preferences;

    public static void setPreferences(SharedPreferences preferences) {
        Settings.preferences = preferences;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getHomeScreen() {
        return preferences.getString("home_screen", "accounts");
    }

    /**
     * Maps the stored home screen name to a menu item id: "categories" and "search" get their own
     * actions, and any other value, including the default "accounts", falls to the accounts
     * action.
     */
    public static int getHomeScreenMenuId() {
        String homeScreenText = Settings.getHomeScreen();
        return homeScreenText.equals("categories") ? R.id.action_categories
                : homeScreenText.equals("search") ? R.id.action_advanced_search
                : R.id.action_accounts;
    }

    public static class Accounts {
        /**
         * Kept as the enum's string form so that it compares equal in the toString match that
         * getOrderBy performs.
         */
        public static final String defaultOrderBy = OrderBy.CUSTOM.toString();

        /**
         * Scans OrderBy.values() for the constant whose toString equals the stored text; a value
         * that matches no constant yields CUSTOM instead of an error.
         */
        public static OrderBy getOrderBy() {
            String string = Settings.preferences.getString("accounts.orderby", defaultOrderBy);
            OrderBy[] values = OrderBy.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                OrderBy orderBy = values[i];
                if (orderBy.toString().equals(string)) {
                    return orderBy;
                }
                i++;
            }
            return OrderBy.CUSTOM;
        }

        public static boolean isShowDescription() {
            return Settings.preferences.getBoolean("accounts.show_description", true);
        }

        public static class MonthlyBudget {
            public static boolean isIncludeTransfers() {
                return Settings.preferences.getBoolean("accounts.monthlybudget.include_transfers", false);
            }

            public static int getAlert1Threshold() {
                return Settings.preferences.getInt("accounts.monthlybudget.alert1", 80);
            }

            public static int getAlert2Threshold() {
                return Settings.preferences.getInt("accounts.monthlybudget.alert2", 100);
            }
        }
    }

    public static class Backup {
        /**
         * Default local backup location, an "Evermoney" folder at the root of external storage,
         * computed once when the class loads.
         */
        public static final String defaultFolder = Environment.getExternalStorageDirectory() + File.separator + "Evermoney";

        /**
         * Stored as a string and parsed on each call, so the value must be a decimal integer or
         * Integer.valueOf throws NumberFormatException; the same holds for getKeepBackups.
         */
        public static int getAutoBackup() {
            return Integer.valueOf(Settings.preferences.getString("auto_backup", "0"));
        }

        public static int getKeepBackups() {
            return Integer.valueOf(Settings.preferences.getString("keep_backups", "0"));
        }

        public static File getBackupFolder() {
            return new File(Settings.preferences.getString("backup_folder", defaultFolder));
        }

        /**
         * Builds "backup-" plus local year, two-digit month, day, a dash, two-digit hour and
         * minute, in the pattern backup-yyyyMMdd-HHmm. Calendar.MONTH counts from zero, hence the
         * +1. Only a File path is returned; neither the file nor the folder is created.
         */
        public static File createBackupFile() {
            Calendar instance = Calendar.getInstance();
            File backupFolder = getBackupFolder();
            File file = new File(new StringBuilder().append(backupFolder).append(File.separator).append("backup-").append(String.format("%1$d%2$02d%3$02d-%4$02d%5$02d", instance.get(Calendar.YEAR), instance.get(Calendar.MONTH) + 1, instance.get(Calendar.DAY_OF_MONTH), instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE))).toString());
            File backupFile = new File(new StringBuilder().append(file).append(".db").toString());
            // i starts at 1 and is incremented before its first use, so the first alternative name
            // ends in 2 (backup-…-HHmm2.db), then 3, and so on, keeping two backups from the same
            // minute apart.
            int i = 1;
            // Append an increasing number until the file name is free
            while (backupFile.exists()) {
                i++;
                backupFile = new File(new StringBuilder().append(file).append(String.format("%d", new Object[]{Integer.valueOf(i)})).append(".db").toString());
            }
            return backupFile;
        }

        public static void saveLastBackupTime() {
            SharedPreferences.Editor edit = Settings.preferences.edit();
            edit.putLong("last_backup_time", Calendar.getInstance().getTimeInMillis());
            edit.commit();
        }

        /**
         * When no backup time was ever saved, the default 0 gives a Calendar at the Unix epoch,
         * earlier than any real backup time.
         */
        public static Calendar getLastBackupTime() {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(Settings.preferences.getLong("last_backup_time", 0));
            return instance;
        }
    }

    public static class CloudStorage {
        /**
         * A path inside the cloud service, a separator plus "Evermoney", separate from the local
         * backup default under external storage.
         */
        public static final String defaultFolderName = File.separator + "Evermoney";

        public static String getServiceType() {
            return Settings.preferences.getString("sync.service_type", "gdrive");
        }

        /**
         * Creates a new DriveService on every call, passing the service type string exactly as
         * stored.
         */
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
         * Only the "gdrive" service yields an account: a non-empty stored name becomes an Android
         * Account of type "com.google", while an empty name or any other service type returns
         * null.
         */
        public static Account getAccount() {
            String serviceType = getServiceType();
            if (serviceType.equals("gdrive")) {
                String googleDriveAccountName = getGoogleDriveAccountName();
                if (!(googleDriveAccountName == null || googleDriveAccountName.isEmpty())) {
                    return new Account(googleDriveAccountName, "com.google");
                }
            }
            return null;
        }

        /**
         * Both flags are needed; with "sync.enable" off, auto sync reads as off even if
         * "sync.auto" is still true.
         */
        public static boolean isAutoSyncEnabled() {
            return isSyncEnabled() && Settings.preferences.getBoolean("sync.auto", false);
        }

        public static int getSyncFrequency() {
            return Integer.valueOf(Settings.preferences.getString("sync.frecuency", "60"));
        }

        /**
         * The stored string is an ordinal into ConflictMode.values(), so "0" picks the first
         * constant; reordering that enum changes what saved settings mean, and a number outside
         * its range throws ArrayIndexOutOfBoundsException.
         */
        public static ConflictMode getConflictMode() {
            return ConflictMode.values()[Integer.valueOf(Settings.preferences.getString("sync.conflict_mode", "0"))];
        }

        public static boolean isSyncBackupEnabled() {
            return Settings.preferences.getBoolean("sync.backup", false);
        }
    }

    public static class Notifications {
        public static boolean isRecurringTransactionsNotify() {
            return Settings.preferences.getBoolean("notify.recurring_transactions", true);
        }

        public static boolean isExpiryCreditCardNotify() {
            return Settings.preferences.getBoolean("notify.expiry_credit_card", true);
        }

        /**
         * True only when the set exists and holds at least one entry; an empty stored set counts
         * the same as none.
         */
        public static boolean hasImpendingExpiryCreditCard() {
            Set<String> stringSet = Settings.preferences.getStringSet("notify.impending_expiry_credit_card", null);
            return stringSet != null && stringSet.size() > 0;
        }

        /**
         * Returns the reminder dates before the expiry date passed in, sorted by time. Each stored
         * entry subtracts its offset from a clone of calendar, and the expiry date itself is added
         * when expiry notifications are on. TreeSet orders Calendar by time value, so entries that
         * land on the same instant collapse into one.
         */
        public static Set<Calendar> getImpendingExpiryDates(Calendar calendar) {
            TreeSet<Calendar> treeSet = new TreeSet<Calendar>();
            Set<String> stringSet = Settings.preferences.getStringSet("notify.impending_expiry_credit_card", null);
            if (stringSet != null) {
                Iterator<String> it = stringSet.iterator();
                while (it.hasNext()) {
                    // Each entry is a one-digit count followed by a unit, e.g. "2weeks"
                    String entry = it.next();
                    // Only the first character is read as the count, so counts above 9 can't be
                    // expressed; for "2weeks" amount is 2 and the date moves back 2 × 7 = 14 days.
                    int amount = Integer.valueOf(entry.substring(0, 1));
                    String unit = entry.substring(1);
                    Calendar date = (Calendar) calendar.clone();
                    if (unit.equals("days")) {
                        date.add(Calendar.DAY_OF_MONTH, amount * -1);
                    } else if (unit.equals("weeks")) {
                        date.add(Calendar.DAY_OF_MONTH, amount * -7);
                    } else if (unit.equals("months")) {
                        date.add(Calendar.MONTH, amount * -1);
                    }
                    // An unknown unit leaves the clone unchanged, so it adds the expiry date
                    // itself.
                    treeSet.add(date);
                }
            }
            if (isExpiryCreditCardNotify()) {
                // The caller's own Calendar is stored, not a clone, so later changes the caller
                // makes to it also change this element.
                treeSet.add(calendar);
            }
            return treeSet;
        }
    }

    public static class Report {
        /**
         * Picks the stored default range for the given report kind; a report type outside these
         * three cases returns null.
         */
        public static DateRange getDateRange(ReportsActivity.ReportType reportType) {
            DateRange dateRange = null;
            switch (reportType) {
                case BY_PERIOD:
                    dateRange = ByPeriod.getDefaultDateRange();
                    break;
                case BY_CATEGORY:
                    dateRange = ByCategory.getDefaultDateRange();
                    break;
                case BALANCE:
                    dateRange = Balance.getDefaultDateRange();
                    break;
            }
            return dateRange;
        }

        public static class Balance {
            /**
             * The same lookup serves all three report kinds, each under its own key: the stored
             * name is matched against RangeType.toString, and an unknown name falls back to
             * LAST_12MONTHS, which is also the default when nothing is stored.
             */
            public static RangeType getDefaultPeriod() {
                String string = Settings.preferences.getString("reports.balance.default_period", "LAST_12MONTHS");
                RangeType[] values = RangeType.values();
                int length = values.length;
                int i = 0;
                while (i < length) {
                    RangeType rangeType = values[i];
                    if (rangeType.toString().equals(string)) {
                        return rangeType;
                    }
                    i++;
                }
                return RangeType.LAST_12MONTHS;
            }

            /**
             * Builds a new DateRange object on every call from the current stored period.
             */
            public static DateRange getDefaultDateRange() {
                return new DateRange(getDefaultPeriod());
            }
        }

        public static class ByCategory {
            /**
             * Reads "reports.bycategory.default_period" with the same matching and fallback as
             * Balance.
             */
            public static RangeType getDefaultPeriod() {
                String string = Settings.preferences.getString("reports.bycategory.default_period", "LAST_12MONTHS");
                RangeType[] values = RangeType.values();
                int length = values.length;
                int i = 0;
                while (i < length) {
                    RangeType rangeType = values[i];
                    if (rangeType.toString().equals(string)) {
                        return rangeType;
                    }
                    i++;
                }
                return RangeType.LAST_12MONTHS;
            }

            public static DateRange getDefaultDateRange() {
                return new DateRange(getDefaultPeriod());
            }
        }

        public static class ByPeriod {
            /**
             * Reads "reports.byperiod.default_period" with the same matching and fallback as
             * Balance.
             */
            public static RangeType getDefaultPeriod() {
                String string = Settings.preferences.getString("reports.byperiod.default_period", "LAST_12MONTHS");
                RangeType[] values = RangeType.values();
                int length = values.length;
                int i = 0;
                while (i < length) {
                    RangeType rangeType = values[i];
                    if (rangeType.toString().equals(string)) {
                        return rangeType;
                    }
                    i++;
                }
                return RangeType.LAST_12MONTHS;
            }

            public static DateRange getDefaultDateRange() {
                return new DateRange(getDefaultPeriod());
            }
        }
    }

    public static class Transactions {
        // Sort field flags; 256 marks descending order
        public static int getOrderByFlags() {
            // Each value sets one field bit (date 1, title 2, category 4, account 8, amount 16),
            // and the _desc form adds 256; for example "amount_desc" gives 16 + 256 = 272. An
            // unknown string returns 0, with no field bit set.
            String string = Settings.preferences.getString("transactions.orderby", "date_asc");
            if (string.equals("date_asc")) {
                return 1;
            }
            if (string.equals("date_desc")) {
                return 257;
            }
            if (string.equals("title_asc")) {
                return 2;
            }
            if (string.equals("title_desc")) {
                return 258;
            }
            if (string.equals("category_asc")) {
                return 4;
            }
            if (string.equals("category_desc")) {
                return 260;
            }
            if (string.equals("account_asc")) {
                return 8;
            }
            if (string.equals("account_desc")) {
                return 264;
            }
            if (string.equals("amount_asc")) {
                return 16;
            }
            if (string.equals("amount_desc")) {
                return 272;
            }
            return 0;
        }

        /**
         * Each transaction type has its own stored category id. An id of 0, which is also the
         * default when nothing is stored, means no default and returns null without querying the
         * database; a nonzero id is looked up through Database.getCategories().
         */
        public static Category getDefaultCategory(Type type) {
            long categoryId;
            switch (type) {
                case Income:
                    categoryId = Settings.preferences.getLong("transactions.default_income_category", 0);
                    break;
                case Expense:
                    categoryId = Settings.preferences.getLong("transactions.default_expense_category", 0);
                    break;
                case Transfer:
                    categoryId = Settings.preferences.getLong("transactions.default_transfer_category", 0);
                    break;
                default:
                    categoryId = 0;
                    break;
            }
            return categoryId == 0 ? null : Database.getCategories().getById(categoryId);
        }

        /**
         * Wraps the list adapter in the animation adapter the user chose, fade-in by default; a
         * stored name outside the five known ones returns null instead of an adapter.
         */
        public static AnimationAdapter createAnimationAdapter(BaseAdapter baseAdapter) {
            String string = Settings.preferences.getString("transactions.animation", "fadein");
            return string.equals("fadein") ? new AlphaInAnimationAdapter(baseAdapter) :
                    string.equals("scalein") ? new ScaleInAnimationAdapter(baseAdapter) :
                    string.equals("swingleft") ? new SwingLeftInAnimationAdapter(baseAdapter) :
                    string.equals("swingright") ? new SwingRightInAnimationAdapter(baseAdapter) :
                    string.equals("swingbottom") ? new SwingBottomInAnimationAdapter(baseAdapter) : null;
        }
    }

}
