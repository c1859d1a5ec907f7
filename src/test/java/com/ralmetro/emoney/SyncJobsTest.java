package com.ralmetro.emoney;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.sync.SyncAdapter;
import com.ralmetro.emoney.sync.SyncConflictActivity;
import com.ralmetro.standin.ShadowGoogleAuthUtil;
import com.ralmetro.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31-J33 of the jobs list: backup to and restore from Google Drive, the Drive account, sync with Drive. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends DataJobsBase {

    static final String USER = "user@example.test";

    static final String AUTHORITY = "com.ralmetro.emoney.sync.provider";

    static final String[] CLOUD_PREFS = {"sync.enable", "cloudstorage_folder", "create_backup_cloudstorage",
            "restore_backup_cloudstorage"};

    /** The on/off bar at the top of the Sync page. */
    static View switchBar(PreferenceFragment page) {
        return ((ViewGroup) page.getView()).getChildAt(0);
    }

    /** The database file as it is now, then the given account removed again. */
    static byte[] databaseWith(String name) throws Exception {
        com.ralmetro.emoney.db.Account account = account(name, 10);
        byte[] bytes = Files.readAllBytes(Database.getDatabaseFile().toPath());
        account.delete();
        return bytes;
    }

    /** Runs the sync adapter as the sync framework does, on its own thread. */
    static void performSync(Account account, Bundle extras) throws Exception {
        Thread thread = new Thread(() -> new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                .onPerformSync(account, extras, AUTHORITY, null, new SyncResult()));
        thread.start();
        while (thread.isAlive()) {
            idle();
            thread.join(20);
        }
        idle();
    }

    /** J31: Data & sync › Backup to cloud uploads the database to /Evermoney, a second time under the same name in
     * place of the first; Restore from cloud downloads it back, also when the name is typed with its folder; a name not
     * on Drive fails and closes its progress; once the user has put /Evermoney in Drive's trash, the next backup goes to
     * a new /Evermoney. */
    @Test
    public void j31CloudBackupThenRestore() throws Exception {
        account("Savings", 100);
        MainActivity main = startMain();
        SignInStandIn.signIn(main, server, USER);
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        assertTrue(page.findPreference("create_backup_cloudstorage").isEnabled());

        tap(page, "create_backup_cloudstorage");
        AlertDialog save = fileDialog();
        assertEquals("/Evermoney", text(save.getWindow().getDecorView(), R.id.location));
        String name = fileName(save);
        pressOk(save);
        waitFor(() -> server.idOf("root", "Evermoney") != null
                && server.idOf(server.idOf("root", "Evermoney"), name) != null);
        String id = server.idOf(server.idOf("root", "Evermoney"), name);
        assertArrayEquals(Files.readAllBytes(Database.getDatabaseFile().toPath()), server.content(id));
        waitFor(() -> main.getString(R.string.message_backup_successful, "/Evermoney/" + name)
                .equals(ShadowToast.getTextOfLatestToast()));

        account("Holiday", 50);
        ShadowToast.reset();
        tap(page, "create_backup_cloudstorage");
        save = fileDialog();
        ((EditText) save.findViewById(R.id.fileName)).setText(name);
        pressOk(save);
        waitFor(() -> main.getString(R.string.message_backup_successful, "/Evermoney/" + name)
                .equals(ShadowToast.getTextOfLatestToast()));

        account("Trip", 20);
        tap(page, "restore_backup_cloudstorage");
        AlertDialog load = fileDialog();
        pickFile(load, name);
        pressOk(load);
        waitFor(() -> main.getString(R.string.message_restore_successful, "/Evermoney/" + name)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[] {"Savings", "Holiday"}, accountNames());
        waitFor(() -> shownAccounts(main).equals(Arrays.asList("Savings", "Holiday")));
        List<String> log = server.requestLog();
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("POST /upload/drive/v2/files"))
                && log.stream().anyMatch(l -> l.startsWith("DELETE /drive/v2/files/" + id)));

        ShadowToast.reset();
        tap(page, "restore_backup_cloudstorage");
        load = fileDialog();
        ((EditText) load.findViewById(R.id.fileName)).setText("/Evermoney/" + name);
        pressOk(load);
        waitFor(() -> main.getString(R.string.message_restore_successful, "/Evermoney/" + name)
                .equals(ShadowToast.getTextOfLatestToast()));

        tap(page, "restore_backup_cloudstorage");
        load = fileDialog();
        ((EditText) load.findViewById(R.id.fileName)).setText("nothere.db");
        pressOk(load);
        waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("nothere.db"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String trashed = server.idOf("root", "Evermoney");
        server.trash(trashed);
        tap(page, "create_backup_cloudstorage");
        save = fileDialog();
        ((EditText) save.findViewById(R.id.fileName)).setText("after.db");
        pressOk(save);
        waitFor(() -> main.getString(R.string.message_backup_successful, "/Evermoney/after.db")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.idOf(trashed, "after.db"));
    }

    /** J31: cancelling the progress of a backup to cloud stops the upload, so the rest of the database is not sent;
     * the backup made again goes through. */
    @Test
    public void j31CancelledBackupRules() throws Exception {
        // years of records with long remarks: a database of four 1 MiB upload chunks
        com.ralmetro.emoney.db.Account savings = account("Savings", 100);
        Database.getDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 4500) "
                + "INSERT INTO tran (account_id, title, remarks, amount, tran_date, status) "
                + "SELECT ?, ?, ?, -12.5, ? - i * 3600000, 'Null' FROM n",
                new Object[] {savings.getId(), "Groceries",
                        String.join(" ", Collections.nCopies(20, "Weekly shop at the market, paid by card.")), 946684800000L});
        assertTrue(Database.getDatabaseFile().length() > 3 * 1048576);
        MainActivity main = startMain();
        SignInStandIn.signIn(main, server, USER);
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "create_backup_cloudstorage");
        AlertDialog save = fileDialog();
        String name = fileName(save);
        // the stand-in answers one request at a time under its lock: held from when Drive has opened the upload, no
        // chunk is answered while the user cancels
        synchronized (server) {
            pressOk(save);
            for (int i = 0; i < 5000 && server.requestLog().stream().noneMatch(l -> l.startsWith("POST /upload/")); i++) {
                idle();
                server.wait(1);
            }
            idle();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
            idle();
        }

        tap(page, "create_backup_cloudstorage");
        save = fileDialog();
        ((EditText) save.findViewById(R.id.fileName)).setText(name);
        pressOk(save);
        waitFor(() -> main.getString(R.string.message_backup_successful, "/Evermoney/" + name)
                .equals(ShadowToast.getTextOfLatestToast()));
        // only the second upload sent the database's last chunk
        Pattern range = Pattern.compile(".* Content-Range: bytes \\d+-(\\d+)/(\\d+)");
        long ends = server.requestLog().stream().map(range::matcher)
                .filter(m -> m.matches() && Long.parseLong(m.group(1)) + 1 == Long.parseLong(m.group(2))).count();
        assertEquals(server.requestLog().toString(), 1, ends);
    }

    /** J32: Data & sync › Google Drive account opens the account chooser; the chosen name is kept and the cloud options open. */
    @Test
    public void j32ChooseDriveAccount() throws Exception {
        MainActivity main = startMain();
        SignInStandIn.signIn(main, server, USER);
        Settings.getPreferences().edit().remove("googledrive.account_name").commit();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        for (String key : CLOUD_PREFS)
            assertFalse(key, page.findPreference(key).isEnabled());

        tap(page, "googledrive.account_name");
        Activity settings = page.getActivity();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        assertEquals(1001, chooser.requestCode);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        idle();
        assertEquals(USER, Settings.CloudStorage.getGoogleDriveAccountName());
        assertEquals(USER, page.findPreference("googledrive.account_name").getSummary());
        for (String key : CLOUD_PREFS)
            assertTrue(key, page.findPreference(key).isEnabled());
    }

    /** J32 auth recovery: an account without Drive consent yet gets the consent screen (request 1002) on first use;
     * once granted, the cloud backup goes through. */
    @Test
    public void driveConsentAskedOnFirstUse() throws Exception {
        MainActivity main = startMain();
        Account account = SignInStandIn.addAccount(main, USER);
        Settings.getPreferences().edit().putString("googledrive.account_name", USER).commit();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "create_backup_cloudstorage");
        Activity settings = page.getActivity();
        fileDialog().dismiss();
        ShadowActivity.IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ShadowGoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        assertEquals(1002, consent.requestCode);

        AccountManager.get(main).setAuthToken(account, SignInStandIn.driveScope(main), server.issueToken(USER));
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        tap(page, "create_backup_cloudstorage");
        AlertDialog save = fileDialog();
        String name = fileName(save);
        pressOk(save);
        waitFor(() -> server.idOf("root", "Evermoney") != null
                && server.idOf(server.idOf("root", "Evermoney"), name) != null);
    }

    /** Without a Google account on the device the Drive options can't be used; a cancelled chooser changes nothing. */
    @Test
    public void driveOptionsNeedAnAccount() throws Exception {
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        assertFalse(page.findPreference("googledrive.account_name").isEnabled());
        for (String key : CLOUD_PREFS)
            assertFalse(key, page.findPreference(key).isEnabled());

        SignInStandIn.addAccount(main, USER);
        page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "googledrive.account_name");
        Activity settings = page.getActivity();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("", Settings.CloudStorage.getGoogleDriveAccountName());
        assertFalse(page.findPreference("create_backup_cloudstorage").isEnabled());
    }

    /** J33 gate: turning sync on is premium. Unpaid, the switch goes back off and the premium dialog shows; paid, it
     * stays on and auto sync registers a periodic sync of the chosen frequency. */
    @Test
    public void j33EnablingSyncIsPremium() throws Exception {
        MainActivity main = startMain();
        Account account = SignInStandIn.signIn(main, server, USER);
        PreferenceFragment page = openPage(main, "SyncPreferenceFragment");
        switchBar(page).performClick();
        idle();
        assertFalse(Settings.CloudStorage.isSyncEnabled());
        assertEquals(main.getString(R.string.billing_premium_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(page, "sync.auto");
        assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());

        setPaid(true);
        ShadowAlertDialog.reset();
        switchBar(page).performClick();
        idle();
        assertTrue(Settings.CloudStorage.isSyncEnabled());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        chooseEntry(page, "sync.frecuency", "180");
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertEquals(1, syncs.size());
        assertEquals(180 * 60, syncs.get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }

    /** J33 sync now: both copies changed and no sync yet, so the conflict mode decides: "ask me" opens the conflict
     * screen; "keep the Drive copy" downloads it, after a backup of the device copy. */
    @Test
    public void j33SyncNowKeepsTheDriveCopy() throws Exception {
        setPaid(true);
        byte[] cloud = databaseWith("Cloud");
        account("Device", 20);
        server.putFile("appdata", "emoney.db", cloud, System.currentTimeMillis());
        MainActivity main = startMain();
        SignInStandIn.signIn(main, server, USER);
        PreferenceFragment page = openPage(main, "SyncPreferenceFragment");
        switchBar(page).performClick();
        // "ask me" (the default) opens the conflict screen with both times
        tap(page, "sync_now");
        waitFor(() -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(SyncConflictActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getLongExtra("lastModifiedCloud", 0) > 0);
        // "do nothing" leaves the conflict and ends the progress with a message
        chooseEntry(page, "sync.conflict_mode", "4");
        tap(page, "sync_now");
        waitFor(() -> main.getString(R.string.toast_sync_conflict_left).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());

        chooseEntry(page, "sync.conflict_mode", "2");
        tap(page, "sync.backup");
        assertTrue(Settings.CloudStorage.isSyncBackupEnabled());

        tap(page, "sync_now");
        waitFor(() -> main.getString(R.string.toast_sync_finished).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shownAccounts(main).equals(Arrays.asList("Cloud")));
        assertArrayEquals(new String[] {"Cloud"}, accountNames());
        assertEquals(1, folder.list().length);

        // nothing changed since: up to date
        tap(page, "sync_now");
        waitFor(() -> main.getString(R.string.toast_sync_up_to_date).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** J33 sync adapter: a conflict in "ask me" mode posts a notification; it opens SyncConflictActivity, whose
     * "Use Drive copy" requests a sync that downloads. A later change on the device only is uploaded. */
    @Test
    public void j33SyncAdapterConflictAskedThroughNotification() throws Exception {
        setPaid(true);
        byte[] cloud = databaseWith("Cloud");
        account("Device", 20);
        server.putFile("appdata", "emoney.db", cloud, System.currentTimeMillis());
        MainActivity main = startMain();
        Account account = SignInStandIn.signIn(main, server, USER);
        Settings.getPreferences().edit().putBoolean("sync.enable", true).commit();

        performSync(account, new Bundle());
        Notification notification = RecurringJobsTest.notification(null, 1);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        SyncConflictActivity conflict = Robolectric.buildActivity(SyncConflictActivity.class, open).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_sync_conflict), shadowOf(dialog).getTitle().toString());
        pressOk(dialog);
        assertTrue(conflict.isFinishing());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(1, status.syncRequests);

        performSync(account, status.syncExtras);
        waitFor(() -> shownAccounts(main).equals(Arrays.asList("Cloud")));
        assertArrayEquals(new String[] {"Cloud"}, accountNames());

        // a later change on the device only: uploaded
        account("Device", 20);
        performSync(account, new Bundle());
        assertArrayEquals(Files.readAllBytes(Database.getDatabaseFile().toPath()),
                server.content(server.idOf("appdata", "emoney.db")));
    }

    /** J33 conflict modes, with no sync recorded yet and both copies changed: "keep the device copy" uploads, "do
     * nothing" leaves both as they are, "keep the newer copy" uploads the newer device copy. */
    @Test
    public void j33ConflictModes() throws Exception {
        setPaid(true);
        byte[] cloud = databaseWith("Cloud");
        account("Device", 20);
        server.putFile("appdata", "emoney.db", cloud, System.currentTimeMillis() - 86400000L);
        MainActivity main = startMain();
        Account account = SignInStandIn.signIn(main, server, USER);
        Settings.getPreferences().edit().putBoolean("sync.enable", true).putString("sync.conflict_mode", "1").commit();
        performSync(account, new Bundle());
        byte[] device = Files.readAllBytes(Database.getDatabaseFile().toPath());
        assertArrayEquals(device, server.content(server.idOf("appdata", "emoney.db")));

        account("More", 5);
        Settings.getPreferences().edit().remove("sync.last_sync_time").putString("sync.conflict_mode", "4").commit();
        performSync(account, new Bundle());
        assertArrayEquals(device, server.content(server.idOf("appdata", "emoney.db")));
        assertArrayEquals(new String[] {"Device", "More"}, accountNames());
        assertNull(RecurringJobsTest.notification(null, 1));

        Settings.getPreferences().edit().putString("sync.conflict_mode", "3").commit();
        performSync(account, new Bundle());
        assertArrayEquals(Files.readAllBytes(Database.getDatabaseFile().toPath()),
                server.content(server.idOf("appdata", "emoney.db")));
    }

    /** Sync runs only when it is on and for the chosen account: "sync now" says sync is off, and the sync adapter
     * asks Drive nothing while sync is off or for another account. */
    @Test
    public void syncRunsOnlyWhenOnForTheChosenAccount() throws Exception {
        setPaid(true);
        MainActivity main = startMain();
        Account account = SignInStandIn.signIn(main, server, USER);
        PreferenceFragment page = openPage(main, "SyncPreferenceFragment");
        tap(page, "sync_now");
        assertEquals(main.getString(R.string.toast_sync_disabled), ShadowToast.getTextOfLatestToast());
        performSync(account, new Bundle());

        switchBar(page).performClick();
        performSync(new Account("other@example.test", "com.google"), new Bundle());
        assertTrue(server.requestLog().toString(), server.requestLog().isEmpty());
        performSync(account, new Bundle());
        assertArrayEquals(Files.readAllBytes(Database.getDatabaseFile().toPath()),
                server.content(server.idOf("appdata", "emoney.db")));
    }
}
