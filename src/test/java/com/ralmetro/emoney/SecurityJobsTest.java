/*
 * Runs the app's security screens under Robolectric and checks two features: the master password
 * that encrypts protected account and bank fields, and the passcode lock. The tests lean on
 * JobsTestBase helpers such as startMain, next, openPage, tap, settle, rows and account. They also
 * use small helpers here: enterPassword fills the newest password dialog and presses OK, manage
 * picks up the passcode screen the Security page started, and finish hands that screen's result
 * back to the page. Unlock state is reached through static PrivateDatabase calls, so the @After
 * method locks it again after each test.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.util.passcodelock.AppLockManager;
import com.ralmetro.util.passcodelock.PasscodeManagePasswordActivity;
import com.ralmetro.util.passcodelock.PasscodeUnlockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J37 (master password for the protected fields) and J38 (app passcode lock). */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest extends JobsTestBase {

    /**
     * PrivateDatabase is used only through static calls, so its unlocked state outlives the test
     * instance. Locking after each test keeps one test's unlock from leaking into the next.
     */
    @After
    public void lock() {
        PrivateDatabase.lock();
    }

    /** Types into the password dialog on screen (repeat null: no repeat field) and taps OK. */
    static AlertDialog enterPassword(String password, String repeat) {
        // This is always the most recently shown AlertDialog, so the caller must have just opened
        // the password dialog. After a refused password the dialog stays up, and a second call
        // types into it again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // Passing null leaves the repeat field alone, for dialogs that only ask for an existing
        // password. An empty string is still typed into it.
        if (repeat != null) {
            ((EditText) dialog.findViewById(R.id.passwordRepeat)).setText(repeat);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs after the click so that toasts, dismissal and unlock state are in place
        // before the caller checks them.
        settle();
        return dialog;
    }

    static View form(Activity screen) {
        // The decor view serves as the root for the id lookups done by the base class's setText
        // and text helpers.
        return screen.getWindow().getDecorView();
    }

    /** J37: the first use creates the master password; protected fields are stored encrypted, masked until it is entered. */
    @Test
    public void j37MasterPasswordProtectsAccountFields() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_add_account);
        ActivityController<AccountActivity> controller = next(main, AccountActivity.class);
        AccountActivity screen = controller.get();
        EditText number = (EditText) screen.findViewById(R.id.account_number);
        // The number field is disabled while the protected data is locked.
        assertFalse(number.isEnabled());

        // first use: the password is created (typed twice) and unlocks the fields
        shadowOf(screen).clickMenuItem(R.id.action_display_protected_data);
        // With no stored key yet, the dialog has a repeat field, so the password is typed twice.
        // OK then stores a key and unlocks the data, which enables the field.
        enterPassword("s3cret", "s3cret");
        assertTrue(PrivateDatabase.hasStoredKey());
        assertTrue(number.isEnabled());
        View form = form(screen);
        setText(form, R.id.account_name, "Savings");
        number.setText("12345678");
        setText(form, R.id.account_iban, "ES9121000418450200051332");
        // Adding a bank opens a dialog with a single input. Its OK creates the bank that the
        // account then names, and the join below depends on that.
        screen.findViewById(R.id.add_bank).performClick();
        settle();
        AlertDialog bankDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        setText(bankDialog.getWindow().getDecorView(), R.id.input, "My Bank");
        bankDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        setText(form, R.id.bank_username, "jdoe");
        setText(form, R.id.bank_password, "hunter2");
        // Saving returns to MainActivity and destroys the editor; the data is locked again
        // afterwards.
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        returnResult(main, controller);
        assertFalse(PrivateDatabase.isUnlocked());

        // stored encrypted, shown masked while locked
        String stored = rows("select number, iban, b.username, b.password from account a join bank b on b.name = a.bank").get(0);
        // The split on '|' expects the four column values joined by '|'. Together with the absence
        // of the text 'null', this shows every protected column holds a value. No column may
        // contain its plaintext, and 'ES91' checks the IBAN by its leading characters only.
        assertEquals(4, stored.split("\\|").length);
        for (String plain : new String[] { "12345678", "ES91", "jdoe", "hunter2", "null" }) {
            assertFalse(stored, stored.contains(plain));
        }
        ListView accounts = accountList(main);
        // Checking row 1 selects the saved account for the edit action in the list's action mode.
        accounts.setItemChecked(1, true);
        actionItem(accounts, R.id.action_edit_account);
        controller = next(main, AccountActivity.class);
        screen = controller.get();
        number = (EditText) screen.findViewById(R.id.account_number);
        // While locked, the field shows eight asterisks in place of the stored number and stays
        // disabled.
        assertEquals("********", number.getText().toString());
        assertFalse(number.isEnabled());

        // a wrong password is refused, the right one shows the fields
        shadowOf(screen).clickMenuItem(R.id.action_display_protected_data);
        // Now that a key exists, the dialog has no repeat field, so null is passed. A wrong
        // password keeps the dialog open, shows the invalid-password toast and leaves the data
        // locked.
        AlertDialog dialog = enterPassword("wrong", null);
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.toast_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(PrivateDatabase.isUnlocked());
        // The right password closes the same dialog and fills every protected field with its
        // decrypted value.
        enterPassword("s3cret", null);
        assertFalse(dialog.isShowing());
        assertEquals("12345678", number.getText().toString());
        assertEquals("ES9121000418450200051332", text(form(screen), R.id.account_iban));
        assertEquals("jdoe", text(form(screen), R.id.bank_username));
        assertTrue(number.isEnabled());
        // Tearing down the editor locks the data again, so protected values do not stay readable
        // after leaving the screen.
        controller.pause().stop().destroy(); // locks again
        assertFalse(PrivateDatabase.isUnlocked());
    }

    /** J37 in Settings › Security: change keeps the data readable; reset makes a new key, the old data is lost. */
    @Test
    public void j37ChangeAndResetMasterPassword() {
        // A null old password creates the key directly. The number is then saved encrypted under
        // it, and the UI part starts with the data locked.
        PrivateDatabase.changePassword(null, "old");
        PrivateDatabase.unlock("old");
        Account account = account("Checking", 0);
        account.setNumber("4711");
        account.save();
        PrivateDatabase.lock();
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "SecurityPreferenceFragment");

        // The change dialog first asks for the previous password.
        tap(page, "protecteddata.change_master_password");
        assertEquals(main.getString(R.string.message_enter_previous_password), text(dialogView(), R.id.message));
        // A wrong previous password leaves the dialog up.
        AlertDialog previous = enterPassword("wrong", null);
        assertTrue(previous.isShowing());
        enterPassword("old", null);
        assertFalse(previous.isShowing());
        // Once the previous password is accepted, a fresh dialog with a repeat field appears.
        // 'new' against 'other' is refused with a toast and that dialog stays.
        AlertDialog fresh = enterPassword("new", "other");
        assertTrue(fresh.isShowing());
        assertEquals(main.getString(R.string.password_differents), ShadowToast.getTextOfLatestToast());
        enterPassword("new", "new");
        assertFalse(fresh.isShowing());
        // After the change the old password fails, yet the number saved before still decrypts. The
        // data therefore stays under the same data key, which is now stored under the new
        // password.
        assertFalse(PrivateDatabase.checkPassword("old"));
        assertTrue(PrivateDatabase.unlock("new"));
        assertEquals("4711", Account.findById(account.getId()).getNumber());
        PrivateDatabase.lock();

        // Reset asks only for the new password, typed twice, and leaves the data locked. Values
        // encrypted under the previous key then read back as an empty string.
        tap(page, "protecteddata.reset_master_password");
        enterPassword("reset", "reset");
        assertFalse(PrivateDatabase.isUnlocked());
        assertFalse(PrivateDatabase.checkPassword("new"));
        assertTrue(PrivateDatabase.unlock("reset"));
        assertEquals("", Account.findById(account.getId()).getNumber());
    }

    /** A value as the earlier form stored it: AES in ECB mode under key, between the markers. */
    static String earlier(byte[] key, String plain) throws Exception {
        // The same plaintext under the same key always gives the same bytes in ECB mode. The key
        // comes from a SHA-256 digest, giving 32 bytes and therefore AES-256.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The plaintext is wrapped in the same marker on both sides. getBytes uses the platform
        // default charset, and NO_WRAP keeps the Base64 on one line.
        return Base64.encodeToString(cipher.doFinal(("@EMONEY@" + plain + "@EMONEY@").getBytes()), Base64.NO_WRAP);
    }

    /** J37 rules: the key and fields stored by the earlier form still read; the same number on two accounts is
     * stored as two different values, and storing the key again under the same password stores it otherwise. */
    @Test
    public void j37StoredValuesRules() throws Exception {
        // Any 32 bytes can serve as the data key; hashing a fixed string makes it reproducible.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("data key".getBytes());
        // The settings row private_data_key holds the Base64 data key, encrypted under the SHA-256
        // of the password 'old' in the same ECB format.
        Database.getDatabase().execSQL("insert into settings (name, value) values (?, ?)", new Object[] { "private_data_key",
                earlier(MessageDigest.getInstance("SHA-256").digest("old".getBytes()), Base64.encodeToString(key, Base64.NO_WRAP)) });
        Account checking = account("Checking", 0);
        // With only Checking in the table, this overwrites its number with '4711' encrypted
        // directly under the data key.
        Database.getDatabase().execSQL("update account set number = ?", new Object[] { earlier(key, "4711") });
        Database.close();
        // A wrong password must not open the key that was written as raw SQL.
        assertFalse(PrivateDatabase.checkPassword("other"));
        assertTrue(PrivateDatabase.unlock("old"));
        assertEquals("4711", Account.findById(checking.getId()).getNumber());

        Account savings = account("Savings", 0);
        savings.setNumber("4711");
        savings.save();
        // Both accounts store 4711, yet the set holds two distinct values, so new writes do not
        // encrypt equal plaintexts equally.
        assertEquals(2, new HashSet<String>(rows("select number from account")).size());
        PrivateDatabase.changePassword("old", "new");
        // Every settings value is captured so the next change can be compared with it.
        List<String> stored = rows("select value from settings");
        // Changing from 'new' to 'new' must still alter the stored values, so storing the key is
        // not deterministic either.
        PrivateDatabase.changePassword("new", "new");
        assertNotEquals(stored, rows("select value from settings"));
        assertFalse(PrivateDatabase.checkPassword("old"));
        assertTrue(PrivateDatabase.unlock("new"));
        // Both the value in the ECB format and the newly written one decrypt after two password
        // changes.
        assertEquals("4711", Account.findById(checking.getId()).getNumber());
        assertEquals("4711", Account.findById(savings.getId()).getNumber());
    }

    static View dialogView() {
        // This is the root of the newest AlertDialog, for reading its message or finding its
        // fields.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Master password rules: with none yet, "change" creates one (typed twice) and leaves the data locked; an empty
     * password does nothing, Cancel creates none. */
    @Test
    public void masterPasswordRules() {
        PreferenceFragment page = openPage(startMain(), "SecurityPreferenceFragment");
        tap(page, "protecteddata.change_master_password");
        // With no key stored, 'change' behaves as 'create' and shows the repeat field.
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.repeatPasswordContainer).getVisibility());
        // Empty entries are ignored and the dialog stays; Cancel then closes it without storing a
        // key.
        AlertDialog create = enterPassword("", "");
        assertTrue(create.isShowing());
        create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(PrivateDatabase.hasStoredKey());

        tap(page, "protecteddata.change_master_password");
        // Passwords are compared case-sensitively. Creating one from Settings does not unlock the
        // data.
        enterPassword("pw", "pw");
        assertTrue(PrivateDatabase.checkPassword("pw"));
        assertFalse(PrivateDatabase.checkPassword("PW"));
        assertFalse(PrivateDatabase.isUnlocked());
    }

    /** Types the 4 digits into the passcode screen. */
    static void passcode(Activity screen, String digits) {
        ((EditText) screen.findViewById(R.id.passcodelock_input)).setText(digits);
    }

    /** The error line of the passcode screen, "" while hidden. */
    static String error(Activity screen) {
        TextView error = (TextView) screen.findViewById(R.id.passcodelock_error);
        // A hidden error view yields an empty string, so tests can compare the result either to a
        // message or to "".
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    /** The passcode screen the Security page opened (its "type" checked). */
    static ActivityController<PasscodeManagePasswordActivity> manage(PreferenceFragment page, int type) {
        // This takes the intent that the Security page started for a result. Its 'type' extra is 0
        // for setting, 2 for changing and 1 for turning the lock off.
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        // Robolectric also records the same start in the plain started-activity queue. Draining it
        // keeps later getNextStartedActivity checks from seeing it.
        shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(type, intent.getIntExtra("type", -1));
        // setup runs create, start and resume, so the input and message views exist before digits
        // are typed.
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup();
    }

    /** The passcode screen ended: its result goes back to the Security page. */
    static void finish(PreferenceFragment page, ActivityController<PasscodeManagePasswordActivity> screen) {
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The screen's own intent is passed so the shadow can match it to the original request.
        // The page then receives the screen's result code with no data, as on a device.
        shadowOf(page.getActivity()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(), null);
        settle();
    }

    /** J38: set, asked on return (a wrong one refused), change and turn off, from Settings › Security. */
    @Test
    public void j38PasscodeLock() {
        // The controller is kept here, rather than using startMain, so the app can be paused,
        // stopped and restarted later.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        PreferenceFragment page = openPage(app.get(), "SecurityPreferenceFragment");
        SwitchPreference enable = (SwitchPreference) page.findPreference("passcode.enable");
        assertFalse(enable.isChecked());
        // The change entry stays disabled until a passcode is set.
        assertFalse(page.findPreference("passcode.change").isEnabled());

        tap(page, "passcode.enable");
        ActivityController<PasscodeManagePasswordActivity> set = manage(page, 0);
        passcode(set.get(), "1234");
        // A second entry that differs shows the error and starts over, so the two 1234 entries
        // that follow are a new pair.
        passcode(set.get(), "9999");
        assertEquals(set.get().getString(R.string.passcodelock_passcodes_differ), error(set.get()));
        passcode(set.get(), "1234");
        passcode(set.get(), "1234");
        finish(page, set);
        assertEquals(page.getString(R.string.passcode_set), ShadowToast.getTextOfLatestToast());
        assertTrue(enable.isChecked());
        assertTrue(page.findPreference("passcode.change").isEnabled());

        // the app goes to the background and comes back
        settings.pause().stop();
        // Stopping both the settings screen and MainActivity puts the whole app in the background.
        // Restarting MainActivity is the return that must start the unlock screen.
        app.pause().stop();
        app.restart().start().resume();
        Intent unlock = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        PasscodeUnlockActivity lock = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup().get();
        // A wrong code keeps the lock screen open and shows the wrong-passcode error.
        passcode(lock, "0000");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.passcodelock_wrong_passcode), error(lock));
        passcode(lock, "1234");
        assertTrue(lock.isFinishing());
        // Resuming right after an unlock must not ask again.
        app.pause().resume();
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        // The settings screen comes back to the foreground before its preferences are tapped.
        settings.restart().start().resume();
        tap(page, "passcode.change");
        ActivityController<PasscodeManagePasswordActivity> change = manage(page, 2);
        assertEquals(page.getString(R.string.passcode_enter_old_passcode),
                ((TextView) change.get().findViewById(R.id.passcodelock_message)).getText().toString());
        // The old passcode is checked first; 4321 is refused.
        passcode(change.get(), "4321");
        assertEquals(change.get().getString(R.string.passcodelock_wrong_passcode), error(change.get()));
        // The accepted old code is followed by the new code and its confirmation.
        for (String digits : new String[] { "1234", "5678", "5678" }) {
            passcode(change.get(), digits);
        }
        finish(page, change);
        // The lock now accepts only the new code.
        assertTrue(AppLockManager.getInstance().getAppLock().verifyPasscode("5678"));
        assertFalse(AppLockManager.getInstance().getAppLock().verifyPasscode("1234"));

        tap(page, "passcode.enable");
        ActivityController<PasscodeManagePasswordActivity> off = manage(page, 1);
        // Turning the lock off asks for the current passcode, so the former 1234 is refused and
        // the screen stays open.
        passcode(off.get(), "1234");
        assertFalse(off.get().isFinishing());
        passcode(off.get(), "5678");
        finish(page, off);
        // Once off, the switch clears and the change entry is disabled again.
        assertFalse(AppLockManager.getInstance().getAppLock().isPasscodeSet());
        assertFalse(enable.isChecked());
        assertFalse(page.findPreference("passcode.change").isEnabled());
    }

    /** Passcode rules: a cold start asks for it too; Back on the lock screen sends the app away, still locked. */
    @Test
    public void passcodeAskedOnColdStart() {
        // The passcode is stored before init, so the manager starts already enabled, as on a cold
        // start of a locked app.
        AppLockManager.getInstance().getAppLock().setPasscode("2468");
        AppLockManager.getInstance().init(RuntimeEnvironment.getApplication());
        MainActivity main = startMain();
        PasscodeUnlockActivity lock = next(main, PasscodeUnlockActivity.class).get();
        assertEquals(lock.getString(R.string.passcodelock_enter_passcode), text(lock.getWindow().getDecorView(), R.id.passcodelock_message));
        // Back sends the task to the background instead of finishing, so the app stays locked.
        lock.onBackPressed();
        assertTrue(shadowOf(lock).isTaskMovedToBack());
        assertFalse(lock.isFinishing());
    }
}
