package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.standin.StandInServer;
import com.ralmetro.util.dlg.file.FileData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the backup, sync and export job tests share: the stand-in server, the backup folder, the way a user reaches
 * Settings › Data & sync from the home screen, the file dialog, and a clean Database between tests.
 */
abstract class DataJobsBase {

    static {
        // as on Android, a Spinner tells its listener of a changed selection only (PeriodListAdapter reselects in it)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    StandInServer server;
    File folder;

    @Before
    public void startServer() throws Exception {
        Database.close(); // caches another test class may have left
        server = new StandInServer().start().pointProperties();
        folder = new File(Environment.getExternalStorageDirectory(), "Evermoney");
        Settings.getPreferences().edit().putString("backup_folder", folder.getPath()).commit();
    }

    @After
    public void reset() throws Exception {
        server.stop();
        Database.close();
        for (String name : new String[] {"banks", "creditCards", "tableChangeListeners", "rowChangeListeners",
                "pendingNotifications", "handler"}) {
            Field field = Database.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        SettingsActivity.driveService = null;
        SettingsActivity.currentFragment = null;
        setPaid(false);
    }

    /** Only test code may make the billing stand-in answer paid. */
    static void setPaid(boolean paid) throws Exception {
        java.lang.reflect.Method method = Class.forName("com.ralmetro.stubs.billing.StoreBilling")
                .getDeclaredMethod("setPaid", boolean.class);
        method.setAccessible(true);
        method.invoke(null, paid);
    }

    static Account account(String name, double balance) {
        Account account = new Account();
        account.setName(name);
        account.setStartBalance(new Money(account.getCurrency(), balance));
        account.save();
        return account;
    }

    static String[] accountNames() {
        Account[] accounts = Database.getAccounts().getOpenAccounts();
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].getName();
        return names;
    }

    /** The account names the home screen's list shows. */
    static List<String> shownAccounts(MainActivity main) {
        ListView list = ((AccountListFragment) main.getSupportFragmentManager().findFragmentByTag("left_container"))
                .getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (name instanceof TextView)
                names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, Drive calls) finish while the main looper runs. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
        idle();
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Home › Settings › the header with that title: the settings page its fragment shows. */
    static PreferenceFragment openSettings(MainActivity main, int headerTitle) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            if (settings.getString(headerTitle).equals(h.getTitle(settings.getResources())))
                headers.performItemClick(null, i, i);
        }
        Intent page = shadowOf(settings).getNextStartedActivity();
        Robolectric.buildActivity(SettingsActivity.class, page).setup();
        idle();
        return SettingsActivity.currentFragment;
    }

    /** Taps the preference with that key in the page's list. */
    static void clickPreference(PreferenceFragment page, String key) {
        ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey()))
                page.getListView().performItemClick(null, i, i);
        idle();
    }

    /** Opens the list preference's dialog and taps the entry with that value. */
    static void chooseEntry(PreferenceFragment page, String key, String value) {
        clickPreference(page, key);
        ListPreference pref = (ListPreference) page.findPreference(key);
        shadowOf((AlertDialog) pref.getDialog()).clickOnItem(pref.findIndexOfValue(value));
        idle();
    }

    /** The file dialog on screen, once its folder listing has come back. */
    static AlertDialog fileDialog() {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return dialog;
    }

    /** Taps the row of the file dialog's list that shows that name. */
    static void pickFile(AlertDialog dialog, String name) {
        ListView list = (ListView) dialog.findViewById(R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((FileData) list.getAdapter().getItem(i)).getName()))
                list.performItemClick(null, i, i);
        idle();
    }

    static String fileName(AlertDialog dialog) {
        return ((EditText) dialog.findViewById(R.id.fileName)).getText().toString();
    }

    /** Taps the dialog's Save, Load or OK button. */
    static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
