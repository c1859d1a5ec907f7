package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Bank;
import com.ralmetro.emoney.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29, J30, J34 and J35 of the jobs list: local backup and restore, the Android backup agent, the auto backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest extends DataJobsBase {

    /** J29 + J30: Data & sync › Create backup saves the database in the chosen file; Restore backup brings it back. */
    @Test
    public void j29j30LocalBackupThenRestore() throws Exception {
        account("Savings", 100);
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");

        tap(page, "create_backup");
        AlertDialog save = fileDialog();
        String name = fileName(save);
        assertTrue(name, name.matches("backup-\\d{8}-\\d{4}\\.db"));
        pressOk(save);
        File backup = new File(folder, name);
        assertTrue(backup.length() > 0);
        assertEquals(main.getString(R.string.message_backup_successful, backup.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());

        Account holiday = account("Holiday", 50);
        Bank bank = new Bank();
        bank.setName("New Bank");
        bank.save();
        // the transactions of an account that the file lacks are on screen during the restore
        tran(holiday, -15, "Groceries", "Market");
        waitFor(() -> shownAccounts(main).contains("Holiday"));
        ListView rows = accountList(main);
        int row = 0;
        while (!holiday.equals(rows.getItemAtPosition(row)))
            row++;
        ActivityController<TransactionListActivity> byAccount = TransactionJobsTest.openAccount(main, row);
        assertEquals(Arrays.asList("Market -$15"), TransactionJobsTest.listed(byAccount.get()));
        // and those of a category that the file lacks
        CategoryJobsTest.child("Vet", "Groceries");
        tran(holiday, -30, "Vet", "Checkup");
        drawer(main, R.id.action_categories);
        ListView categories = ((CategoryListFragment) main.getSupportFragmentManager().findFragmentByTag("left_container"))
                .getListView();
        waitFor(() -> CategoryJobsTest.position(categories, "Vet") >= 0);
        int vet = CategoryJobsTest.position(categories, "Vet");
        categories.performItemClick(categories.getChildAt(vet), vet, categories.getItemIdAtPosition(vet));
        ActivityController<TransactionListActivity> byCategory = next(main, TransactionListActivity.class);
        settle();
        assertEquals(Arrays.asList("Checkup -$30"), TransactionJobsTest.listed(byCategory.get()));
        drawer(main, R.id.action_accounts);

        tap(page, "restore_backup");
        AlertDialog load = fileDialog();
        pickFile(load, name);
        assertEquals(name, fileName(load));
        pressOk(load);
        assertEquals(main.getString(R.string.message_restore_successful, backup.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
        waitFor(() -> shownAccounts(main).equals(Arrays.asList("Savings")));
        assertArrayEquals(new String[] {"Savings"}, accountNames());
        assertEquals(Arrays.asList(), TransactionJobsTest.listed(byAccount.get()));
        assertEquals(Arrays.asList(), TransactionJobsTest.listed(byCategory.get()));
        // the new account form offers the file's banks only ("none" and no "New Bank")
        shadowOf(main).clickMenuItem(R.id.action_add_account);
        AccountActivity editor = next(main, AccountActivity.class).get();
        idle();
        assertEquals(1, ((Spinner) editor.findViewById(R.id.bank)).getAdapter().getCount());
    }

    /** The file dialog refuses an empty name (it says so) and a file to restore that doesn't exist. */
    @Test
    public void fileDialogRefusesEmptyNameAndMissingFile() throws Exception {
        account("Savings", 100);
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "create_backup");
        AlertDialog save = fileDialog();
        ((EditText) save.findViewById(R.id.fileName)).setText("");
        pressOk(save);
        assertEquals(main.getString(R.string.fileNameFirstMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, folder.list().length);

        tap(page, "restore_backup");
        AlertDialog load = fileDialog();
        ((EditText) load.findViewById(R.id.fileName)).setText("nothere.db");
        pressOk(load);
        assertEquals(main.getString(R.string.missingFile), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"Savings"}, accountNames());
    }

    /** J34: the manifest's backup agent backs up the default preferences and the database file; every table change
     * tells the backup manager. */
    @Test
    public void j34AndroidBackupAgent() throws Exception {
        // started without settle(): the start's own table notifications (100 ms later) have not run yet
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(BackupAgent.class.getName(), main.getApplicationInfo().backupAgentName);
        BackupManager backupManager = new BackupManager(main);
        assertFalse(shadowOf(backupManager).isDataChanged());
        account("Savings", 100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(backupManager).isDataChanged());

        BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        assertArrayEquals(new String[] {PreferenceManager.getDefaultSharedPreferencesName(main)}, prefs);
        File filesDir = ReflectionHelpers.getField(helpers.get("files"), "mFilesDir");
        String[] files = ReflectionHelpers.getField(helpers.get("files"), "mFiles");
        assertEquals(1, files.length);
        assertEquals(Database.getDatabaseFile().getCanonicalFile(), new File(filesDir, files[0]).getCanonicalFile());

        // a backup run closes the database first; the app opens it again when it next reads
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(main.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        assertEquals(null, ReflectionHelpers.getStaticField(Database.class, "database"));
        assertArrayEquals(new String[] {"Savings"}, accountNames());
    }

    /** J35: with auto backup on, MainService's daily run writes a backup and keeps keep_backups of them. */
    @Test
    public void j35ScheduledAutoBackup() throws Exception {
        account("Savings", 100);
        folder.mkdirs();
        for (int i = 1; i <= 4; i++) {
            File old = new File(folder, "backup-2020010" + i + "-0000.db");
            old.createNewFile();
            old.setLastModified(1577836800000L + i * 86400000L);
        }
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        chooseEntry(page, "auto_backup", "1");
        chooseEntry(page, "keep_backups", "3");

        RecurringJobsTest.runMainService();
        String[] kept = folder.list();
        Arrays.sort(kept);
        assertEquals(3, kept.length);
        assertEquals("backup-20200103-0000.db", kept[0]);
        assertEquals("backup-20200104-0000.db", kept[1]);
        assertTrue(kept[2], kept[2].matches("backup-\\d{8}-\\d{4}\\.db"));
        assertEquals(Database.getDatabaseFile().length(), new File(folder, kept[2]).length());
        assertTrue(Settings.Backup.getLastBackupTime().getTimeInMillis() > System.currentTimeMillis() - 60000);

        // a second run the same day: not due, no new backup
        RecurringJobsTest.runMainService();
        assertEquals(3, folder.list().length);
    }
}
