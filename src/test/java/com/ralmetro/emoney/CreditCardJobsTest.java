/*
 * Robolectric tests for credit cards held by an account. One test drives the account editor's
 * second page: it adds a card, sees it listed, locks the private database, edits the card and
 * deletes it. The other test fakes today's date by moving the default time zone, then runs the
 * main service to check expiry notifications. Both tests change the private database's lock state
 * or the default zone, so restore runs after each test and puts them back. The helpers read raw
 * credit_card columns, tap items in a row's popup menu and save cards dated relative to the
 * current month.
 */
package com.ralmetro.emoney;

import android.app.Notification;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.PrivateDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.ralmetro.emoney.RecurringJobsTest.actionMode;
import static com.ralmetro.emoney.RecurringJobsTest.answer;
import static com.ralmetro.emoney.RecurringJobsTest.clearNotifications;
import static com.ralmetro.emoney.RecurringJobsTest.notification;
import static com.ralmetro.emoney.RecurringJobsTest.runMainService;
import static com.ralmetro.emoney.SecurityJobsTest.enterPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditCardJobsTest extends JobsTestBase {

    /**
     * Captured when the class loads, before any test calls today(), so restore can undo the zone
     * shift.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restore() {
        // j21 unlocks the private database with a master password. Locking it here keeps the next
        // test from starting unlocked.
        PrivateDatabase.lock();
        TimeZone.setDefault(ZONE);
    }

    /**
     * Reads the column straight from the table instead of through the CreditCard model, so
     * protected fields come back exactly as stored. Gives null when no row has that id, which j21
     * uses to confirm a delete.
     */
    static String stored(String column, long id) {
        Cursor cursor = Database.getDatabase().query("credit_card", new String[] {column}, "_id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            // moveToFirst is false when the query matched no row, and that case yields null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Taps item of the row's popup menu (the row's menu button first). */
    static void popup(View row, int item) {
        row.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the shadow's click listener with the item found by id instead of touching a
        // displayed menu. settle then lets the work that the item starts run.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        settle();
    }

    /** J21: home, edit the account, page two: add a card (protected fields after the master password), see it
     * listed (an empty name refused); locked, its secrets read as stars and stay as stored when the card is edited; delete it. */
    @Test
    public void j21AccountCreditCards() {
        Account account = account("Checking", 1000);
        MainActivity main = startMain();
        actionMode(accountList(main), R.id.action_edit_account, 1);
        ActivityController<AccountActivity> accountController = next(main, AccountActivity.class);
        AccountActivity accountActivity = accountController.get();
        accountActivity.viewPager.setCurrentItem(1);
        settle();
        CreditCardListFragment cards = (CreditCardListFragment) accountActivity.getFragmentAt(1);
        ListView list = cards.getListView();
        assertEquals(0, list.getCount());

        cards.getView().findViewById(R.id.actionAdd).performClick();
        ActivityController<CreditCardActivity> controller = next(accountActivity, CreditCardActivity.class);
        CreditCardActivity editor = controller.get();
        EditText number = (EditText) editor.findViewById(R.id.creditcard_number);
        // The protected fields stay disabled until the master password has been given.
        assertFalse(number.isEnabled());
        ((EditText) editor.findViewById(R.id.creditcard_name)).setText("");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.creditcard_name)).setText("Gold");
        ((Spinner) editor.findViewById(R.id.creditcard_type)).setSelection(CreditCard.CardType.Visa.ordinal());
        ((Spinner) editor.findViewById(R.id.creditcard_expires_month)).setSelection(3);
        // The assertion below expects month position 3 to be shown as "03" and year position 3 to
        // be the current year plus two.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        ((Spinner) editor.findViewById(R.id.creditcard_expires_year)).setSelection(3);
        ((EditText) editor.findViewById(R.id.creditcard_credit_limit)).setText("1500");
        shadowOf(editor).clickMenuItem(R.id.action_display_protected_data);
        // Entering the same password twice sets and unlocks the master password, which enables the
        // number, owner and pin boxes.
        enterPassword("s3cret", "s3cret");
        assertTrue(number.isEnabled());
        number.setText("4111111111111111");
        ((EditText) editor.findViewById(R.id.creditcard_owner)).setText("Ann Smith");
        ((EditText) editor.findViewById(R.id.creditcard_pin)).setText("1234");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        returnResult(accountActivity, controller);

        CreditCard card = account.getCreditCards()[0];
        assertEquals(CreditCard.CardType.Visa, card.getType());
        assertEquals("03/" + year, card.getExpiresText(editor));
        assertEquals("$1,500", card.getCreditLimit().toString());
        // Keeps the raw stored number so a later edit made while locked can be shown to leave it
        // byte for byte unchanged.
        String encrypted = stored("number", card.getId());
        assertFalse(encrypted.contains("4111"));
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gold", text(row, R.id.creditcard_name));
        // While unlocked, the list row shows the number and pin in clear.
        assertEquals("4111111111111111", text(row, R.id.creditcard_number));
        assertEquals("1234", text(row, R.id.creditcard_pin));

        // locked: the list shows stars; a wrong password unlocks nothing; editing keeps the secrets as stored
        PrivateDatabase.lock();
        row = list.getAdapter().getView(0, null, list);
        // Once locked, the same adapter renders the secret as eight stars instead of the number.
        assertEquals("********", text(row, R.id.creditcard_number));
        popup(row, R.id.action_edit);
        controller = next(accountActivity, CreditCardActivity.class);
        editor = controller.get();
        number = (EditText) editor.findViewById(R.id.creditcard_number);
        assertEquals("********", number.getText().toString());
        assertFalse(number.isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_display_protected_data);
        // A wrong password with no confirmation must leave the database locked and the fields
        // disabled.
        enterPassword("wrong", null);
        assertFalse(PrivateDatabase.isUnlocked());
        assertFalse(number.isEnabled());
        ((EditText) editor.findViewById(R.id.creditcard_name)).setText("Gold card");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        returnResult(accountActivity, controller);
        assertEquals("Gold card", stored("name", card.getId()));
        // The editor showed stars for the number. Saving must not write them over the encrypted
        // value.
        assertEquals(encrypted, stored("number", card.getId()));
        assertEquals("Gold card", text(list.getAdapter().getView(0, null, list), R.id.creditcard_name));

        popup(list.getAdapter().getView(0, null, list), R.id.action_delete);
        // Confirms the delete dialog; only after this is the row gone.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("name", card.getId()));
        assertEquals(0, list.getCount());
    }

    /** Sets the device's zone so that today is daysBefore days before the last day of a month (at most 16 days off). */
    static void today(int daysBefore) {
        // The UTC date is the reference, so the shift does not depend on whatever zone an earlier
        // test left behind.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int day = now.get(Calendar.DAY_OF_MONTH);
        // Early days jump back into the previous month and later days jump forward, which keeps
        // the shift small. Example: UTC day 10 with daysBefore 1 gives shift -11, landing one day
        // before the previous month's end. Day 20 of a 30-day month gives 30-1-20 = 9, which is
        // day 29.
        int shift = day <= 15 ? -day - daysBefore : now.getActualMaximum(Calendar.DAY_OF_MONTH) - daysBefore - day;
        // The whole shift goes into the zone's raw offset. Because the shift stays within about 16
        // days, shift * 86400000 fits in an int.
        TimeZone.setDefault(new SimpleTimeZone(shift * 86400000, "GMT"));
    }

    static CreditCard card(Account account, String name, int months, boolean withMonth) {
        // Uses the default zone, so after today() the expiry month follows the faked local date.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, months);
        CreditCard card = new CreditCard();
        card.setAccount(account);
        card.setName(name);
        // Calendar.MONTH counts from 0, hence +1. When withMonth is false, month 0 is stored and
        // the card carries only a year.
        card.setExpires(new CreditCard.CardExpires(withMonth ? expiry.get(Calendar.MONTH) + 1 : 0, expiry.get(Calendar.YEAR)));
        card.save();
        return card;
    }

    /** J22: the daily alarm reminds of a card on its expiry day (notify.expiry_credit_card) and on the reminder days
     * chosen (notify.impending_expiry_credit_card), one notification per card; other cards and days stay quiet. */
    @Test
    public void j22CardExpiryReminders() {
        Account account = account("Checking", 1000);
        // After this, the local date is one day before the month's last day, so this month's card
        // matches the "1days" reminder chosen below.
        today(1);
        CreditCard thisMonth = card(account, "Gold", 0, true);
        CreditCard nextMonth = card(account, "Silver", 1, true);
        CreditCard noMonth = card(account, "Bronze", 0, false);
        Settings.getPreferences().edit().putStringSet("notify.impending_expiry_credit_card",
                new HashSet<String>(Arrays.asList("1days", "2weeks"))).commit();

        // Only the card expiring this month should notify. Silver's month ends about a month away,
        // beyond both reminder choices, and Bronze has no month.
        runMainService();
        // Notifications are looked up by tag and by the card's id narrowed to an int.
        Notification notification = notification("expiry_credit_card", (int) thisMonth.getId());
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Gold expires on "));
        assertNull(notification("expiry_credit_card", (int) nextMonth.getId()));
        assertNull(notification("expiry_credit_card", (int) noMonth.getId()));

        // Moves the date to the month's last day, which the test expects to be this month's card's
        // expiry day.
        today(0);
        // Clears the earlier notification so a leftover cannot satisfy the next check.
        clearNotifications();
        runMainService();
        assertNotNull(notification("expiry_credit_card", (int) thisMonth.getId()));
        assertNull(notification("expiry_credit_card", (int) nextMonth.getId()));

        // Turning off the expiry-day setting must silence that day's notification even though the
        // card still matches.
        Settings.getPreferences().edit().putBoolean("notify.expiry_credit_card", false).commit();
        clearNotifications();
        runMainService();
        assertNull(notification("expiry_credit_card", (int) thisMonth.getId()));
    }
}
