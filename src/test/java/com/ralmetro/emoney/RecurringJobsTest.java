/*
 * Tests of the recurring-transaction jobs: adding, editing and deleting rules and the daily alarm
 * that posts due occurrences. Rules come either from the app's editors, driven through their
 * menus, or straight from recurring(). recurringList opens the list from the drawer, rows renders
 * each adapter row as "title date amount", and label builds the expected dates with the app's own
 * Transaction.getDateLabel. Posting is run through runMainService, which fires the intent of the
 * scheduled daily MainService alarm. Results are checked against the database, balances, the list
 * and notification id 2.
 */
package com.ralmetro.emoney;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.RecurringInfo;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.db.Transactions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecurringJobsTest extends JobsTestBase {

    /** Checks the rows (list positions), which opens the action mode, and taps itemId of that mode. */
    static void actionMode(ListView list, int itemId, int... positions) {
        for (int position : positions)
            list.setItemChecked(position, true);
        actionItem(list, itemId);
    }

    /** Taps a button of the alert dialog on screen. */
    static void answer(int button) {
        // The dialog tapped is the last alert shown; settle then lets the posted table
        // notifications refresh the lists.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** A recurring rule the user set up before: its template and its next date, months from now. */
    static RecurringInfo recurring(Account account, double amount, String category, String title, int months) {
        Transaction transaction = new Transaction(account);
        transaction.setAmount(new Money(account.getCurrency(), amount));
        transaction.setCategory(category(category));
        transaction.setTitle(title);
        // The rule is built from an unsaved transaction; the tests later expect its transaction to
        // have status Template.
        RecurringInfo info = RecurringInfo.createTemplate(transaction);
        Calendar next = Calendar.getInstance();
        // A negative months value puts the next date in the past, so the rule is already due; for
        // example, -2 makes it due two months back.
        next.add(Calendar.MONTH, months);
        info.setNextDate(next);
        // Fails right away if save returns false, rather than later on a missing row.
        assertTrue(info.save());
        return info;
    }

    static RecurringTransactionListFragment recurringList(MainActivity activity) {
        drawer(activity, R.id.action_recurring_transactions);
        return (RecurringTransactionListFragment) activity.getSupportFragmentManager().findFragmentByTag("left_container");
    }

    static List<String> rows(RecurringTransactionListFragment fragment) {
        ListView list = fragment.getListView();
        List<String> rows = new ArrayList<String>();
        // Rows are built from the adapter rather than taken from the ListView's children, so every
        // rule counts whether or not it has been laid out on screen.
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            View row = fragment.adapter.getView(i, null, list);
            rows.add(text(row, R.id.title) + " " + text(row, R.id.date) + " " + text(row, R.id.amount));
        }
        return rows;
    }

    /** The row label of date (e.g. "5-Mar"); months: the same for today plus that many months. */
    static String label(Calendar date) {
        Transaction transaction = new Transaction();
        transaction.setDate(date);
        // Expected labels come from the same code the rows use, so the tests follow its date
        // format instead of hard-coding one.
        return transaction.getDateLabel();
    }

    static String label(int months) {
        Calendar date = Calendar.getInstance();
        // Calendar keeps the day of month and clamps it when the target month is shorter, e.g. 31
        // January plus 1 becomes the last day of February.
        date.add(Calendar.MONTH, months);
        return label(date);
    }

    /** J15: drawer → Recurring transactions, the expense FAB, amount and title, OK: the rule is stored and listed
     * (an empty amount keeps the editor open, nothing stored). */
    @Test
    public void j15AddRecurringExpense() {
        account("Checking", 1000);
        MainActivity activity = startMain();
        RecurringTransactionListFragment fragment = recurringList(activity);
        assertEquals(0, fragment.adapter.getCount());

        fragment.getView().findViewById(R.id.actionAddExpense).performClick();
        ActivityController<RecurringTransactionActivity> controller = next(activity, RecurringTransactionActivity.class);
        RecurringTransactionActivity editor = controller.get();
        // The recurring editor hides the date container; the next date is set with
        // btnRepeatNextDate instead.
        assertEquals(View.GONE, editor.findViewById(R.id.dateContainer).getVisibility());
        ((EditText) editor.findViewById(R.id.amount)).setText("");
        // A blank amount makes OK do nothing: the editor stays open and no rule is stored.
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        assertFalse(editor.isFinishing());
        assertEquals(0, Database.getRecurringInfos().size());
        ((EditText) editor.findViewById(R.id.amount)).setText("30");
        ((EditText) editor.findViewById(R.id.title)).setText("Rent");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        // returnResult asserts the editor finished before delivering its result to the main
        // screen.
        returnResult(activity, controller);

        List<RecurringInfo> infos = Database.getRecurringInfos();
        assertEquals(1, infos.size());
        // A new rule from the expense button is stored with repeat 11; the multi-edit test expects
        // 10 after picking the period spinner's second entry.
        assertEquals(11, infos.get(0).getRepeat());
        assertEquals(Transaction.Status.Template, infos.get(0).getTransaction().getStatus());
        // The 30 typed in is stored as -30 because the expense button was used.
        assertEquals("-$30", infos.get(0).getTransaction().getAmount().toString());
        // The first listed date is one month from today.
        assertEquals("[Rent " + label(1) + " -$30]", rows(fragment).toString());
    }

    /** J15: a tap opens the rule in the editor; a new amount is saved; the editor's delete removes the rule. */
    @Test
    public void j15EditAndDeleteInEditor() {
        Account account = account("Checking", 1000);
        recurring(account, -30, "Home", "Rent", 1);
        MainActivity activity = startMain();
        RecurringTransactionListFragment fragment = recurringList(activity);
        ListView list = fragment.getListView();

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityController<RecurringTransactionActivity> controller = next(activity, RecurringTransactionActivity.class);
        RecurringTransactionActivity editor = controller.get();
        EditText amount = (EditText) editor.findViewById(R.id.amount);
        // The editor shows the amount without its sign, and the new value 45 is saved as -45.
        assertEquals("30", amount.getText().toString());
        amount.setText("45");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        returnResult(activity, controller);
        assertEquals(1, Database.getRecurringInfos().size());
        assertEquals("-$45", Database.getRecurringInfos().get(0).getTransaction().getAmount().toString());
        assertEquals("[Rent " + label(1) + " -$45]", rows(fragment).toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        controller = next(activity, RecurringTransactionActivity.class);
        editor = controller.get();
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        settle();
        // Delete asks for confirmation; only the positive answer removes the rule.
        answer(DialogInterface.BUTTON_POSITIVE);
        returnResult(activity, controller);
        assertEquals(0, Database.getRecurringInfos().size());
        assertEquals(0, new Transactions(new Filter(15)).countAll());
        assertEquals(0, fragment.adapter.getCount());
    }

    /** J15 and J11: action mode: one checked row edits in RecurringTransactionActivity, two go to
     * ChangeTransactionsActivity, which offers and changes their recurrence at once; select all + delete removes every
     * rule once confirmed. */
    @Test
    public void j15ActionModeEditSeveralAndDelete() {
        Account account = account("Checking", 1000);
        recurring(account, -30, "Home", "Rent", 1);
        recurring(account, -20, "Phone and internet", "Phone", 2);
        MainActivity activity = startMain();
        RecurringTransactionListFragment fragment = recurringList(activity);
        ListView list = fragment.getListView();

        // Assumes row 0 shows the first rule getRecurringInfos returns, since the repeat_id passed
        // is compared with that rule's id.
        actionMode(list, R.id.action_edit, 0);
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecurringTransactionActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(Database.getRecurringInfos().get(0).getId(), single.getLongExtra("repeat_id", 0));

        // Two checked rows open ChangeTransactionsActivity instead of the single-rule editor.
        actionMode(list, R.id.action_edit, 0, 1);
        ActivityController<ChangeTransactionsActivity> controller = next(activity, ChangeTransactionsActivity.class);
        ChangeTransactionsActivity change = controller.get();
        assertEquals(View.VISIBLE, change.findViewById(R.id.changeRecurringContainer).getVisibility());
        ((CheckBox) change.findViewById(R.id.change_title)).setChecked(true);
        ((EditText) change.findViewById(R.id.title)).setText("Bills");
        ((CheckBox) change.findViewById(R.id.change_recurring)).setChecked(true);
        // An empty period keeps the screen open and changes nothing.
        ((EditText) change.findViewById(R.id.tvRepeatPeriod)).setText("");
        shadowOf(change).clickMenuItem(R.id.action_ok);
        // The empty period blocks the whole change: not even the ticked title reaches the
        // database.
        assertFalse(change.isFinishing());
        assertEquals(0, rows("select _id from tran where title = 'Bills'").size());
        ((EditText) change.findViewById(R.id.tvRepeatPeriod)).setText("2");
        ((Spinner) change.findViewById(R.id.cbRepeatPeriodType)).setSelection(1);
        // The next date is picked with the date button.
        change.findViewById(R.id.btnRepeatNextDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The date is picked three months ahead; it is later compared by label only, so the time
        // of day does not matter.
        day.add(Calendar.MONTH, 3);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(change).clickMenuItem(R.id.action_ok);
        returnResult(activity, controller);
        List<RecurringInfo> infos = Database.getRecurringInfos();
        assertEquals(2, infos.size());
        for (RecurringInfo info : infos) {
            assertEquals("Bills", info.getTransaction().getTitle());
            // Period 2 with the spinner's second type gives repeat 10 and param 2 on both rules.
            assertEquals(10, info.getRepeat());
            assertEquals(2, info.getRepeatParam());
            assertEquals(label(day), label(info.getNextDate()));
            assertEquals(Transaction.Status.Template, info.getTransaction().getStatus());
        }
        // The change adds no rows: the tran table still holds only the two templates.
        assertEquals(2, rows("select _id from tran").size());

        // Select all, reached from a mode started by checking row 0, leaves both rules checked.
        actionMode(list, R.id.action_selectall, 0);
        assertEquals(2, list.getCheckedItemCount());
        actionMode(list, R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Database.getRecurringInfos().size());
        assertEquals(0, fragment.adapter.getCount());
    }

    /** J15 rule: a rule left without its template (its account was deleted) has no row; a tap opens the rule of the
     * row tapped. */
    @Test
    public void j15TapOpensTheRuleOfTheRow() {
        Account cash = account("Cash", 100);
        Account checking = account("Checking", 1000);
        recurring(cash, -10, "Groceries", "Milk", 1);
        RecurringInfo rent = recurring(checking, -30, "Home", "Rent", 2);
        // Deleting the account leaves the Milk rule without its template, so the list shows only
        // Rent and row 0 maps to Rent's id, not to the first stored rule.
        cash.delete();
        MainActivity activity = startMain();
        RecurringTransactionListFragment fragment = recurringList(activity);
        ListView list = fragment.getListView();
        assertEquals("[Rent " + label(2) + " -$30]", rows(fragment).toString());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(rent.getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("repeat_id", 0));
    }

    static Intent firedMainService() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans every scheduled alarm for one whose saved intent targets MainService; it must
        // repeat daily and resolve as a service in the manifest.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainService.class.getName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
                assertNotNull("MainService not in the manifest", app.getPackageManager().resolveService(intent, 0));
                return intent;
            }
        }
        // Fails when the app's start scheduled no such alarm.
        throw new AssertionError("MainService not scheduled");
    }

    /** Runs MainService the way its daily alarm (set when the app starts) does. */
    static void runMainService() {
        // handleIntent runs the service's work on the test thread, so it finishes before settle.
        Robolectric.buildIntentService(MainService.class, firedMainService()).create().handleIntent();
        settle();
    }

    static Notification notification(String tag, int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted notifications are looked up by tag and id; the tests use a null tag with id 2.
        return shadowOf(manager).getNotification(tag, id);
    }

    static void clearNotifications() {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** J16: the daily alarm posts every due occurrence (two months behind: three) and notifies of them. */
    @Test
    public void j16AlarmPostsDueOccurrencesAndNotifies() {
        Account account = account("Checking", 1000);
        // With the next date two months back, three occurrences are due: two months ago, one month
        // ago and today. The balance ends at 1000 - 3 × 30 = 910 and the next date moves to one
        // month ahead.
        recurring(account, -30, "Home", "Rent", -2);
        runMainService();

        Transaction[] posted = new Transactions().loadTransactions().toArray(new Transaction[0]);
        assertEquals(3, posted.length);
        for (Transaction transaction : posted) {
            assertEquals("Rent", transaction.getTitle());
            // Posted occurrences get status Decompensated, unlike the Template status of the rule
            // itself.
            assertEquals(Transaction.Status.Decompensated, transaction.getStatus());
        }
        assertEquals("$910", Database.getAccounts().getById(account.getId()).getCurrentBalance().toString());
        assertEquals(label(1), label(Database.getRecurringInfos().get(0).getNextDate()));
        Notification notification = notification(null, 2);
        assertNotNull(notification);
        assertEquals("Recurring transactions recorded: 3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // nothing is due any more: nothing posted, no new notification
        clearNotifications();
        runMainService();
        // A second run finds nothing due, so the count stays 3 and no notification is posted.
        assertEquals(3, new Transactions().countAll());
        assertNull(notification(null, 2));
    }

    /** J16: a recurring transfer added through the FAB with its next date yesterday; with
     * notify.recurring_transactions off the alarm posts it quietly: out of the source account, into the target. */
    @Test
    public void j16QuietSettingAndTransfer() {
        Account checking = account("Checking", 1000);
        Account savings = account("Savings", 0);
        // The setting is written before the app starts, so the service reads it when the alarm
        // runs.
        Settings.getPreferences().edit().putBoolean("notify.recurring_transactions", false).commit();
        MainActivity activity = startMain();
        RecurringTransactionListFragment fragment = recurringList(activity);
        fragment.getView().findViewById(R.id.actionAddTransfer).performClick();
        ActivityController<RecurringTransactionActivity> controller = next(activity, RecurringTransactionActivity.class);
        RecurringTransactionActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.amount)).setText("100");
        TransactionJobsTest.select((Spinner) editor.findViewById(R.id.targetAccount), savings);
        editor.findViewById(R.id.btnRepeatNextDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        returnResult(activity, controller);
        // Saving the rule posts nothing; the balance only moves when the service runs.
        assertEquals("$1,000", Database.getAccounts().getById(checking.getId()).getCurrentBalance().toString());

        runMainService();
        assertNull(notification(null, 2));
        // The one occurrence due yesterday moves 100 out of Checking (1000 to 900) and into
        // Savings (0 to 100), with no notification because the setting is off.
        assertEquals("$900", Database.getAccounts().getById(checking.getId()).getCurrentBalance().toString());
        assertEquals("$100", Database.getAccounts().getById(savings.getId()).getCurrentBalance().toString());
        // The next date moves one month from yesterday, and the row, with no title typed, shows
        // "Cash withdrawal".
        Calendar next = (Calendar) yesterday.clone();
        next.add(Calendar.MONTH, 1);
        assertEquals("[Cash withdrawal " + label(next) + " $100]", rows(fragment).toString());
    }
}
