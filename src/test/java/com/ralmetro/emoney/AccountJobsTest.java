package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.util.dlg.InputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AccountJobsTest extends JobsTestBase {

    /** Ticks the account row at list position (after the summary header) by its icon: the action mode starts. */
    static void check(ListView list, int position) {
        row(list, position).findViewById(R.id.icon).performClick();
        settle();
    }

    /** Opens the account editor from the home list's action mode (one account ticked). */
    static ActivityController<AccountActivity> editFromList(MainActivity activity, int position) {
        check(accountList(activity), position);
        actionItem(accountList(activity), R.id.action_edit_account);
        ActivityController<AccountActivity> controller = next(activity, AccountActivity.class);
        settle();
        return controller;
    }

    static View form(AccountActivity editor) {
        return editor.getAccountFragment().getView();
    }

    /** J1: the home list shows each account with its balance, the month's summary, the budget bar and the total. */
    @Test
    public void j1BrowseAccounts() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 300);
        savings.setMonthlyBudget(new Money(savings.getCurrency(), 200));
        savings.save();
        tran(checking, 200, "Salary", "Pay");
        tran(checking, -50, "Groceries", "Market");
        tran(savings, -150, "Restaurants", "Dinner");

        MainActivity activity = startMain();
        ListView list = accountList(activity);
        View header = row(list, 0);
        assertEquals("$200", text(header, R.id.Income));
        assertEquals("-$200", text(header, R.id.Expense));
        assertEquals("$0", text(header, R.id.Balance));
        assertEquals(Arrays.asList("Checking", "$650"), texts(row(list, 1)));
        assertEquals(Arrays.asList("Savings", "$150", "$150", "$200"), texts(row(list, 2)));
        assertEquals("$800", text(activity.findViewById(R.id.listContainer), R.id.total_balance));

        // A tap on a row opens its transactions, a tap on the header those of the month.
        list.performItemClick(row(list, 1), 1, checking.getId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(checking, new Filter(intent.getBundleExtra("filter")).getAccount());
    }

    /** J1: the home screen outlives a turn: the drawer left open stays open over the same list. */
    @Test
    public void j1TurnWithTheDrawerOpen() {
        account("Checking", 500);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        MainActivity main = controller.recreate().get();
        settle();
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(Arrays.asList("Checking", "$500"), texts(row(accountList(main), 1)));
    }

    /** J1 rules: the budget bar turns to the warning colour from alert 1 (80 %), and past the budget shows the overspent share. */
    @Test
    public void j1BudgetBarRules() {
        Account[] accounts = {account("Low", 0), account("Near", 0), account("Over", 0)};
        double[] spent = {50, 170, 250};
        for (int i = 0; i < 3; i++) {
            accounts[i].setMonthlyBudget(new Money(accounts[i].getCurrency(), 200));
            accounts[i].save();
            tran(accounts[i], -spent[i], "Groceries", "Food");
        }
        MainActivity activity = startMain();
        ListView list = accountList(activity);
        assertEquals(Arrays.asList("positive_budget_bar 25.0", "positive_remaining_budget_bar 75.0"), bars(list, 1));
        assertEquals(Arrays.asList("warning_budget_bar 85.0", "positive_remaining_budget_bar 15.0"), bars(list, 2));
        assertEquals(Arrays.asList("negative_budget_bar 80.0", "negative_remaining_budget_bar 20.0"), bars(list, 3));
        assertEquals(Arrays.asList("Over", "-$250", "$250", "$200"), texts(row(list, 3)));
    }

    /** The colour names and shares of the budget bar's parts in the row at position. */
    static List<String> bars(ListView list, int position) {
        List<String> parts = new ArrayList<String>();
        List<Object> bars = ReflectionHelpers.getField(row(list, position).findViewById(R.id.budgetBar), "bars");
        for (Object bar : bars)
            for (int id : new int[] {R.color.positive_budget_bar, R.color.warning_budget_bar, R.color.negative_budget_bar,
                    R.color.positive_remaining_budget_bar, R.color.negative_remaining_budget_bar})
                if (list.getResources().getColor(id) == (Integer) ReflectionHelpers.getField(bar, "color"))
                    parts.add(list.getResources().getResourceEntryName(id) + " " + ReflectionHelpers.getField(bar, "percentage"));
        return parts;
    }

    /** J1 and J4 on a large screen: a row tap fills the right pane with its transactions, View with its details. */
    @Test
    @Config(qualifiers = "w1000dp-h700dp-land")
    public void j1j4TwoPanes() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 20);
        tran(checking, -50, "Groceries", "Market");
        tran(savings, -10, "Groceries", "Bakery");
        MainActivity activity = startMain();
        ListView list = accountList(activity);
        TransactionsFragment right = (TransactionsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.right_container);
        assertEquals("-$60", text(right.getView(), R.id.Balance));
        list.performItemClick(row(list, 2), 2, savings.getId());
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("-$10", text(right.getView(), R.id.Balance));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.selectedIndicator).getVisibility());

        check(list, 1);
        actionItem(list, R.id.action_view_account);
        settle();
        AccountDetailFragment detail = (AccountDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.right_container);
        assertEquals("Checking", text(detail.getView(), R.id.account_name));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** J2: Add account from the home menu, fill the form, OK: the row is stored and listed. */
    @Test
    public void j2AddAccount() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_add_account);
        ActivityController<AccountActivity> controller = next(activity, AccountActivity.class);
        settle();
        View form = form(controller.get());
        setText(form, R.id.account_name, "Wallet");
        ((Spinner) form.findViewById(R.id.account_type)).setSelection(Account.AccountType.Cash.ordinal());
        setText(form, R.id.start_balance, "75,5");
        shadowOf(controller.get()).clickMenuItem(R.id.action_ok);
        returnResult(activity, controller);

        assertEquals(Arrays.asList("Wallet|6|75.5|USD"), rows("select name, type, start_balance, currency from account"));
        assertEquals(Arrays.asList("Wallet", "$75.50"), texts(row(accountList(activity), 1)));
    }

    /** J2 rules: an unpaid user's fourth account shows the premium dialog; an empty name is refused; Cancel, also after
     * a moment away from the screen, drops the new account. */
    @Test
    public void j2AddAccountRules() throws Exception {
        account("A", 0);
        account("B", 0);
        account("C", 0);
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_add_account);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_premium_accounts_limit),
                shadowOf(premium).getMessage().toString());
        premium.dismiss();

        setPaid(true);
        shadowOf(activity).clickMenuItem(R.id.action_add_account);
        ActivityController<AccountActivity> controller = next(activity, AccountActivity.class);
        settle();
        assertEquals(4, rows("select _id from account").size());
        shadowOf(controller.get()).clickMenuItem(R.id.action_ok);
        assertEquals(activity.getString(R.string.toast_title_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        shadowOf(controller.get()).clickMenuItem(R.id.action_cancel);
        returnResult(activity, controller);
        assertEquals(Arrays.asList("A", "B", "C"), rows("select name from account order by name"));
    }

    /** J3: edit an account from the home list's action mode, with a new bank and its phone. */
    @Test
    public void j3EditAccountAndBank() {
        Account checking = account("Checking", 100);
        MainActivity activity = startMain();
        ActivityController<AccountActivity> controller = editFromList(activity, 1);
        View form = form(controller.get());
        assertEquals("Checking", ((EditText) form.findViewById(R.id.account_name)).getText().toString());
        setText(form, R.id.account_name, "Main");
        setText(form, R.id.monthly_budget, "300");
        form.findViewById(R.id.add_bank).performClick();
        settle();
        InputDialog bankDialog = (InputDialog) ShadowDialog.getLatestDialog();
        bankDialog.setText("City Bank");
        bankDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        setText(form, R.id.bank_phone, "555-0100");
        shadowOf(controller.get()).clickMenuItem(R.id.action_ok);
        returnResult(activity, controller);

        assertEquals(Arrays.asList(checking.getId() + "|Main|City Bank|300"),
                rows("select _id, name, bank, monthly_budget from account"));
        assertEquals(Arrays.asList("City Bank|555-0100"), rows("select name, phone from bank"));
        assertEquals(Arrays.asList("Main", "$100", "City Bank", "$0", "$300"), texts(row(accountList(activity), 1)));
    }

    /** J3 rules: the currency can change only while the account's balance is 0; an empty name is refused, and
     * Cancel then leaves the account as it is stored. */
    @Test
    public void j3EditRules() {
        account("Empty", 0);
        account("Full", 10);
        MainActivity activity = startMain();
        ActivityController<AccountActivity> controller = editFromList(activity, 1);
        assertTrue(form(controller.get()).findViewById(R.id.currency).isEnabled());
        setText(form(controller.get()), R.id.account_name, "");
        shadowOf(controller.get()).clickMenuItem(R.id.action_ok);
        assertEquals(activity.getString(R.string.toast_title_empty), ShadowToast.getTextOfLatestToast());
        shadowOf(controller.get()).clickMenuItem(R.id.action_cancel);
        returnResult(activity, controller);
        // the home screen shown anew lists it by its stored name
        assertEquals("Empty", text(row(accountList(startMain()), 1), R.id.name));
        controller = editFromList(activity, 2);
        assertFalse(form(controller.get()).findViewById(R.id.currency).isEnabled());
    }

    /** J4: view an account's details from the home list's action mode; its card list follows an edited card. */
    @Test
    public void j4ViewAccountDetails() {
        Account checking = account("Checking", 100);
        checking.setDescription("Daily spending");
        checking.setBank(Database.getBanks().getOrCreate("City Bank"));
        checking.save();
        CreditCard card = CreditCardJobsTest.card(checking, "Gold", 12, true);
        MainActivity activity = startMain();
        check(accountList(activity), 1);
        actionItem(accountList(activity), R.id.action_view_account);
        AccountDetailActivity detail = next(activity, AccountDetailActivity.class).get();
        settle();
        View view = detail.findViewById(R.id.account_detail_container);
        assertEquals("Checking", text(view, R.id.account_name));
        assertEquals("Daily spending", text(view, R.id.description));
        assertEquals("City Bank", text(view, R.id.bank_name));
        assertEquals("City Bank - Checking", detail.getSupportActionBar().getSubtitle().toString());
        assertEquals("Gold", text(view, R.id.creditcard_name));
        card.setName("Gold card");
        card.save();
        settle();
        assertEquals("Gold card", text(view, R.id.creditcard_name));
    }

    /** Ticks the account row at position and taps Delete: the close or delete dialog. */
    static AlertDialog deleteDialog(MainActivity activity, int position) {
        check(accountList(activity), position);
        actionItem(accountList(activity), R.id.action_delete);
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** J5: close an account from the home list: its balance moves by transfer to the chosen account. */
    @Test
    public void j5CloseAccountMovingItsFunds() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 100);
        MainActivity activity = startMain();
        AlertDialog dialog = deleteDialog(activity, 1);
        dialog.findViewById(R.id.closeAccount).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.transferFundsContainer).getVisibility());
        assertEquals("$500", text(dialog.findViewById(R.id.transferFundsContainer), R.id.funds));
        assertEquals(savings, ((Spinner) dialog.findViewById(R.id.targetAccount)).getSelectedItem());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(Arrays.asList("Checking|1", "Savings|0"),
                rows("select name, closed_date is not null from account order by name"));
        assertEquals(Arrays.asList(checking.getId() + "|-500|Transfer", savings.getId() + "|500|Transfer"),
                rows("select account_id, amount, status from tran order by amount"));
        assertEquals(1, rows("select _id from transfer").size());
        ListView list = accountList(activity);
        assertEquals(Arrays.asList("Savings", "$600"), texts(row(list, 1)));
        assertEquals("$600", text(activity.findViewById(R.id.listContainer), R.id.total_balance));
    }

    /** J5: delete an account from its editor (opened from its transaction list): it goes with its transactions, and the list closes. */
    @Test
    public void j5DeleteAccountWithTransactions() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(savings, -30, "Groceries", "Bakery");
        MainActivity activity = startMain();
        ActivityController<TransactionListActivity> list = TransactionJobsTest.openAccount(activity, 1);
        TransactionJobsTest.actionBarMenu(list.get()).performIdentifierAction(R.id.action_edit_account, 0);
        ActivityController<AccountActivity> controller = next(list.get(), AccountActivity.class);
        settle();
        shadowOf(controller.get()).clickMenuItem(R.id.action_delete);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deleteAccount).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Intent.ACTION_DELETE, shadowOf(controller.get()).getResultIntent().getAction());
        returnResult(list.get(), controller);
        // The account's transaction list closes too.
        assertTrue(list.get().isFinishing());

        assertEquals(Arrays.asList("Savings"), rows("select name from account"));
        assertEquals(Arrays.asList("Bakery"), rows("select title from tran"));
        assertEquals(Arrays.asList("Savings", "$70"), texts(row(accountList(activity), 1)));
    }

    /** J5 rules: closing an account without funds, or the last open one, moves nothing; OK with neither choice changes nothing. */
    @Test
    public void j5CloseRules() {
        account("Empty", 0);
        account("Other", 40);
        MainActivity activity = startMain();
        AlertDialog dialog = deleteDialog(activity, 1);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Empty|0", "Other|0"),
                rows("select name, closed_date is not null from account order by name"));

        dialog = deleteDialog(activity, 1);
        dialog.findViewById(R.id.closeAccount).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.transferFundsContainer).getVisibility());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Empty|1", "Other|0"),
                rows("select name, closed_date is not null from account order by name"));

        // the last open account has no account to take its funds
        dialog = deleteDialog(activity, 1);
        dialog.findViewById(R.id.closeAccount).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Empty|1", "Other|1"),
                rows("select name, closed_date is not null from account order by name"));
        assertEquals(0, rows("select _id from tran").size());
    }

    /** J6: Settings › Accounts › reopen lists the closed accounts; picking one reopens it. */
    @Test
    public void j6ReopenClosedAccount() {
        account("Open", 0);
        Account old = account("Old", 25);
        old.close();
        MainActivity activity = startMain();
        PreferenceFragment fragment = openPage(activity, "AccountsPreferenceFragment");
        Preference reopen = fragment.findPreference("accounts.reopen");
        reopen.getOnPreferenceClickListener().onPreferenceClick(reopen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView closed = (ListView) dialog.findViewById(android.R.id.custom).findViewWithTag(dialog);
        assertEquals(1, closed.getAdapter().getCount());
        closed.performItemClick(null, 0, 0);
        assertEquals("Account reopened: Old", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Old|0", "Open|0"),
                rows("select name, closed_date is not null from account order by name"));

        reopen.getOnPreferenceClickListener().onPreferenceClick(reopen);
        assertEquals(activity.getString(R.string.toast_no_closed_accounts), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(Arrays.asList("Open", "$0"), texts(row(accountList(activity), 1)));
        assertEquals(Arrays.asList("Old", "$25"), texts(row(accountList(activity), 2)));
    }

    /** J7: with the custom order, a row dragged by its handle in the action mode lands in its new place. */
    @Test
    public void j7ReorderAccountsByDrag() {
        account("First", 0);
        account("Second", 0);
        account("Third", 0);
        MainActivity activity = startMain();
        ListView list = accountList(activity);
        check(list, 1);
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.drag).getVisibility());
        drag(list, 3, row(list, 1).getTop() + 2);

        assertEquals(Arrays.asList("Third|0", "First|1", "Second|2"), rows("select name, position from account order by position"));
        assertEquals("Third", text(row(list, 1), R.id.name));
        assertEquals("Second", text(row(list, 3), R.id.name));
        // The ticked row (First) stays ticked in its new place.
        assertTrue(list.isItemChecked(2));
        assertFalse(list.isItemChecked(1));
    }

    /** J7 rule: a row dragged below the last one ends last, and every account keeps a position of its own. */
    @Test
    public void j7DragBelowTheLast() {
        for (String name : new String[] {"First", "Second", "Third", "Fourth"})
            account(name, 0);
        MainActivity activity = startMain();
        ListView list = accountList(activity);
        check(list, 2);
        drag(list, 1, row(list, 4).getBottom() + 20);
        assertEquals(Arrays.asList("Second|0", "Third|1", "Fourth|2", "First|3"),
                rows("select name, position from account order by position, name"));
    }

    /** Drags the row at position by its handle to y, as a finger would. */
    static void drag(ListView list, int position, int y) {
        View handle = row(list, position).findViewById(R.id.drag);
        Rect from = new Rect();
        handle.getDrawingRect(from);
        list.offsetDescendantRectToMyCoords(handle, from);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, from.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, from.centerX(), y, 0));
        settle();
    }

    /** J7 rule: drag handles show only with the custom order; by name, the list follows the names. */
    @Test
    public void j7NoDragWhenOrderedByName() {
        account("Zeta", 0);
        account("Alpha", 0);
        Settings.getPreferences().edit().putString("accounts.orderby", "NAME").commit();
        MainActivity activity = startMain();
        ListView list = accountList(activity);
        assertEquals("Alpha", text(row(list, 1), R.id.name));
        check(list, 1);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.drag).getVisibility());
    }
}
