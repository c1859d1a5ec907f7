package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.standin.StandInServer;
import com.ralmetro.util.dlg.file.FileData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the backup, sync, export and currency job tests share besides JobsTestBase: the stand-in server, the backup
 * folder, the file dialog.
 */
abstract class DataJobsBase extends JobsTestBase {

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
        SettingsActivity.driveService = null;
        SettingsActivity.currentFragment = null;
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
        ListView list = accountList(main);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (name instanceof TextView)
                names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    /** Opens the list preference's dialog and taps the entry with that value. */
    static void chooseEntry(PreferenceFragment page, String key, String value) {
        tap(page, key);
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
