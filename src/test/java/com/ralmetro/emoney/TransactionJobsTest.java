/*
 * Robolectric tests that drive the transaction screens through their views and then check both
 * what the screens show and the stored rows, read back with SQL through rows(...). Each test seeds
 * accounts and transactions first, starts the main screen, and walks from there to the transaction
 * list, the editor, the bulk-change screen or the search form. openAccount, transactions and
 * listFragment reach the list page. listed turns that page into "title amount" strings that tests
 * compare with expected lists. enter and select fill the editor. findList finds the list inside a
 * picker dialog.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.util.widget.MultiSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every test of the class under Robolectric with a 1000dp screen-height resource qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TransactionJobsTest extends JobsTestBase {

    /** The home list's row at position opens that account's transactions (TransactionListActivity). */
    static ActivityController<TransactionListActivity> openAccount(MainActivity main, int position) {
        // Position counts rows from the top of the home list; in these tests row 1 holds the first
        // account created (j8 reads "Checking" there), and row 2 the second.
        ListView list = accountList(main);
        list.performItemClick(row(list, position), position, 0);
        ActivityController<TransactionListActivity> controller = next(main, TransactionListActivity.class);
        // The null check comes first because the page fragment may not exist yet, and isResumed on
        // null would throw. Only after the page is resumed and settle has run do callers read its
        // rows.
        waitFor(() -> listFragment(controller.get()) != null && listFragment(controller.get()).isResumed());
        settle();
        return controller;
    }

    static TransactionsFragment transactions(TransactionListActivity activity) {
        // The cast throws ClassCastException if another fragment type sits in the
        // transaction_list_container.
        return (TransactionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.transaction_list_container);
    }

    static TransactionListFragment listFragment(TransactionListActivity activity) {
        // Page 0 is the page every test reads. An account's list has 3 pages and a category's list
        // has 1 (j12 checks both).
        return (TransactionListFragment) transactions(activity).getPageFragment(0);
    }

    /** The titles of the listed transactions with their amounts, as the rows show them. */
    static List<String> listed(TransactionListActivity activity) {
        settle();
        ListView list = listFragment(activity).getListView();
        List<String> rows = new ArrayList<String>();
        // The loop reads only the data rows, from the first index after the headers up to the
        // footers. For example, with 1 header, 3 transactions and no footer, getCount is 4 and i
        // runs 1, 2, 3.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built afresh by the adapter with no view to reuse, so rows scrolled off
            // screen are included too.
            View row = list.getAdapter().getView(i, null, list);
            // An empty title still gives its separating space: a row with no title reads " -$3",
            // as j13SearchRules expects.
            rows.add(text(row, R.id.title) + " " + text(row, R.id.amount));
        }
        return rows;
    }

    static Menu actionBarMenu(android.app.Activity activity) {
        settle();
        // Settles first so the toolbar's menu is inflated before the caller looks up items such as
        // quick search or the sort actions.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    static void select(Spinner spinner, Object item) {
        // Matching uses item.equals on each spinner entry, and the first equal one is selected.
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        // Reached only when no entry matched, so a missing account or category fails the test with
        // "no <item>" instead of leaving the old selection.
        throw new AssertionError("no " + item);
    }

    /** Fills the transaction editor and taps OK. */
    static void enter(ActivityController<TransactionActivity> editor, String amount, Category category, String title) {
        TransactionActivity activity = editor.get();
        setText(activity.getWindow().getDecorView(), R.id.amount, amount);
        // A null category leaves the spinner as the editor set it, which is how j8RecordRules and
        // j10 enter amounts without choosing a category.
        if (category != null)
            select((Spinner) activity.findViewById(R.id.category), category);
        setText(activity.getWindow().getDecorView(), R.id.title, title);
        // Only taps OK. The caller decides what follows: returnResult when the editor should
        // close, or isFinishing checks when a rule should keep it open.
        shadowOf(activity).clickMenuItem(R.id.action_ok);
    }

    /** J8: the home screen's FAB records an income and an expense; the account's balance follows. */
    @Test
    public void j8RecordIncomeAndExpense() {
        account("Checking", 100);
        MainActivity main = startMain();
        main.findViewById(R.id.actionAddIncome).performClick();
        ActivityController<TransactionActivity> editor = next(main, TransactionActivity.class);
        assertEquals(main.getString(R.string.title_tab_income), editor.get().getTitle().toString());
        // The amount is typed unsigned and the screen supplies the sign: this income is stored as
        // 120, and the expense below as -30.5.
        enter(editor, "120", category("Salary"), "Bonus");
        returnResult(main, editor);
        main.findViewById(R.id.actionAddExpense).performClick();
        editor = next(main, TransactionActivity.class);
        enter(editor, "30.5", category("Groceries"), "Market");
        returnResult(main, editor);

        assertEquals(Arrays.asList("Bonus|120|Salary|Decompensated", "Market|-30.5|Groceries|Decompensated"),
                rows("select title, amount, category, status from tran_view order by _id"));
        // The balance traced: 100 opening + 120 income − 30.5 expense = 189.50.
        assertEquals(Arrays.asList("Checking", "$189.50"), texts(row(accountList(main), 1)));

        // The titles come back as suggestions, and a suggestion picks its category.
        main.findViewById(R.id.actionAddExpense).performClick();
        editor = next(main, TransactionActivity.class);
        AutoCompleteTextView title = (AutoCompleteTextView) editor.get().findViewById(R.id.title);
        assertEquals(2, title.getAdapter().getCount());
        Spinner categories = (Spinner) editor.get().findViewById(R.id.category);
        // Restaurants is picked first so the assertion below shows that the suggestion changed the
        // category, rather than the spinner keeping Groceries.
        select(categories, category("Restaurants"));
        title.setText("Market");
        // Fires the suggestion click by hand at position 1 after typing "Market"; the two
        // suggestions counted above are the titles already saved, Bonus and Market.
        title.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(category("Groceries"), categories.getSelectedItem());
    }

    /** J8 rules: no account asks for one; an unreadable amount keeps the editor open; "repeat" adds a rule. */
    @Test
    public void j8RecordRules() {
        MainActivity main = startMain();
        main.findViewById(R.id.actionAddExpense).performClick();
        ActivityController<TransactionActivity> editor = next(main, TransactionActivity.class);
        enter(editor, "5", null, "Nothing");
        assertEquals(main.getString(R.string.toast_transaction_no_account), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.get().isFinishing());
        // The refused editor is taken through its lifecycle before a new one is opened from the
        // FAB.
        editor.pause().stop().destroy();

        account("Checking", 0);
        main.findViewById(R.id.actionAddExpense).performClick();
        editor = next(main, TransactionActivity.class);
        // An empty amount counts as unreadable: the editor stays open and no row is written.
        enter(editor, "", null, "Empty");
        assertFalse(editor.get().isFinishing());
        ((CheckBox) editor.get().findViewById(R.id.repeat)).setChecked(true);
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.recurringContainer).getVisibility());
        enter(editor, "40", category("Utilities"), "Power");
        returnResult(main, editor);
        // Ordering by status puts "Decompensated" before "Template". Only the recorded transaction
        // carries repeat_id 1; the template's is null.
        assertEquals(Arrays.asList("Power|-40|Decompensated|1", "Power|-40|Template|null"),
                rows("select title, amount, status, repeat_id from tran order by status"));
        // One repeat rule is written for the recurring pair; its repeat and repeat_param values
        // are checked exactly as stored.
        assertEquals(Arrays.asList("11|1"), rows("select repeat, repeat_param from repeat"));
    }

    /** J9: a transfer from an account's list (FAB) writes two linked rows; both balances change; deleting one leg deletes both. */
    @Test
    public void j9TransferBetweenAccounts() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 50);
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        list.get().findViewById(R.id.actionAddTransfer).performClick();
        ActivityController<TransactionActivity> editor = next(list.get(), TransactionActivity.class);
        TransactionActivity activity = editor.get();
        // Opened from Checking's list, the editor preselects that account as the source.
        assertEquals(checking, ((Spinner) activity.findViewById(R.id.account)).getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.targetAccountContainer).getVisibility());
        Spinner target = (Spinner) activity.findViewById(R.id.targetAccount);
        assertEquals(savings, target.getSelectedItem());
        // Source and target both Checking, to trigger the same-account check.
        select(target, checking);
        enter(editor, "200", category("Transfer"), "Saving");
        // The refused transfer keeps the editor open, so the same editor is reused with Savings as
        // the target.
        assertEquals(activity.getString(R.string.toast_transfer_same_account), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        select(target, savings);
        enter(editor, "200", category("Transfer"), "Saving");
        returnResult(list.get(), editor);

        // Ordering by amount puts the −200 leg of Checking before the +200 leg of Savings.
        assertEquals(Arrays.asList(checking.getId() + "|-200|Transfer", savings.getId() + "|200|Transfer"),
                rows("select account_id, amount, status from tran order by amount"));
        // The transfer row links the Checking leg as origin and the Savings leg as target.
        assertEquals(Arrays.asList(checking.getId() + "|" + savings.getId()), rows("select o.account_id, t.account_id"
                + " from transfer join tran o on o._id = origin_tran_id join tran t on t._id = target_tran_id"));
        // Balances: Checking 500 − 200 = 300, Savings 50 + 200 = 250. Checking's list shows only
        // its own −200 leg.
        assertEquals(300, checking.getCurrentBalance().toDouble(), 0);
        assertEquals(250, savings.getCurrentBalance().toDouble(), 0);
        assertEquals(Arrays.asList("Saving -$200"), listed(list.get()));
        assertEquals("$300", text(list.get().findViewById(R.id.totalBalanceContainer), R.id.total_balance));

        // Deleting one leg from its editor deletes both.
        ListView rows = listFragment(list.get()).getListView();
        // The only row is Checking's outgoing leg; its editor shows Savings as the target.
        rows.performItemClick(row(rows, 0), 0, 0);
        editor = next(list.get(), TransactionActivity.class);
        assertEquals(savings, ((Spinner) editor.get().findViewById(R.id.targetAccount)).getSelectedItem());
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        returnResult(list.get(), editor);
        // The union is empty only when both tran and transfer have no rows, so it proves both legs
        // and their link are gone.
        assertEquals(0, rows("select _id from tran union select _id from transfer").size());
        assertEquals(Arrays.asList(), listed(list.get()));
    }

    /** J10: a row tap edits a transaction; a ticked row is deleted after confirming. */
    @Test
    public void j10EditAndDeleteTransactions() {
        Account checking = account("Checking", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(checking, -5, "Restaurants", "Coffee");
        tran(checking, -7, "Restaurants", "Tea");
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        ListView rows = listFragment(list.get()).getListView();
        assertEquals(Arrays.asList("Market -$20", "Coffee -$5", "Tea -$7"), listed(list.get()));

        rows.performItemClick(row(rows, 0), 0, 0);
        ActivityController<TransactionActivity> editor = next(list.get(), TransactionActivity.class);
        // The editor shows the expense's amount as 20, without its sign.
        assertEquals("20", text(editor.get().getWindow().getDecorView(), R.id.amount));
        enter(editor, "25", null, "Supermarket");
        returnResult(list.get(), editor);
        assertEquals(Arrays.asList("Supermarket -$25", "Coffee -$5", "Tea -$7"), listed(list.get()));

        // Ticking goes through each row's selectContainer, not a row click, which would open the
        // editor instead.
        row(rows, 1).findViewById(R.id.selectContainer).performClick();
        row(rows, 2).findViewById(R.id.selectContainer).performClick();
        // Delete asks first; the rows are removed only after the positive button.
        actionItem(rows, R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Supermarket -$25"), listed(list.get()));
        assertEquals(Arrays.asList("Supermarket|-25"), rows("select title, amount from tran"));
        // The total traced: 100 − 25 = 75, after Coffee and Tea are gone.
        assertEquals("$75", text(list.get().findViewById(R.id.totalBalanceContainer), R.id.total_balance));
    }

    /** J10 rules: Select all ticks every transaction; Edit with one ticked row opens the single editor. */
    @Test
    public void j10SelectionRules() {
        Account checking = account("Checking", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(checking, -5, "Restaurants", "Coffee");
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        ListView rows = listFragment(list.get()).getListView();
        row(rows, 1).findViewById(R.id.selectContainer).performClick();
        // With one ticked row, Edit starts TransactionActivity for that row. The test only reads
        // the started intent and does not launch it.
        actionItem(rows, R.id.action_edit);
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The intent carries the ticked row's id as the "tran_id" extra.
        assertEquals(((Transaction) rows.getItemAtPosition(1)).getTranId(), edit.getLongExtra("tran_id", 0));

        row(rows, 0).findViewById(R.id.selectContainer).performClick();
        // Select all ticks every row; with two transactions the count is 2.
        actionItem(rows, R.id.action_selectall);
        assertEquals(2, rows.getCheckedItemCount());
        actionItem(rows, R.id.action_edit);
        // With more than one ticked row, Edit opens the bulk editor, whose subtitle gives the
        // count.
        ActivityController<ChangeTransactionsActivity> change = next(list.get(), ChangeTransactionsActivity.class);
        assertEquals("2 selected", change.get().getSupportActionBar().getSubtitle().toString());
    }

    /** J11: several ticked rows get a new category and title at once (ChangeTransactionsActivity). */
    @Test
    public void j11ChangeSeveralTransactions() {
        Account checking = account("Checking", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(checking, -5, "Restaurants", "Coffee");
        tran(checking, 50, "Salary", "Pay");
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        ListView rows = listFragment(list.get()).getListView();
        row(rows, 0).findViewById(R.id.selectContainer).performClick();
        row(rows, 1).findViewById(R.id.selectContainer).performClick();
        row(rows, 2).findViewById(R.id.selectContainer).performClick();
        actionItem(rows, R.id.action_edit);
        ActivityController<ChangeTransactionsActivity> change = next(list.get(), ChangeTransactionsActivity.class);
        ChangeTransactionsActivity activity = change.get();
        assertEquals("3 selected", activity.getSupportActionBar().getSubtitle().toString());
        // None of the ticked transactions here is recurring, and the recurring options stay
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.changeRecurringContainer).getVisibility());
        ((CheckBox) activity.findViewById(R.id.change_category)).setChecked(true);
        select((Spinner) activity.findViewById(R.id.category), category("Leisure"));
        ((CheckBox) activity.findViewById(R.id.change_title)).setChecked(true);
        setText(activity.getWindow().getDecorView(), R.id.title, "Weekend");
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        returnResult(list.get(), change);

        // The category changes only on the transactions of the first one's type (expenses).
        assertEquals(Arrays.asList("Weekend|Leisure", "Weekend|Leisure", "Weekend|Salary"),
                rows("select title, category from tran_view order by _id"));
        // The titles change on every row, and the amounts keep their signs in the list.
        assertEquals(Arrays.asList("Weekend -$20", "Weekend -$5", "Weekend $50"), listed(list.get()));
    }

    /** J12: an account's transactions with income, expense, balance and counts; the period arrows change the month. */
    @Test
    public void j12ViewAccountTransactionsByPeriod() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 0);
        tran(checking, 200, "Salary", "Pay");
        tran(checking, -50, "Groceries", "Market");
        tran(savings, -10, "Groceries", "Bakery");
        // Rent is left out of the first page and appears after one tap on the previous-period
        // arrow.
        tran(checking, -100, "Home", "Rent", 1);
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        View summary = list.get().findViewById(R.id.summaryContainer);
        assertEquals(Arrays.asList("Income (1)", "$200", "Expense (1)", "-$50", "Balance (2)", "$150"), Arrays.asList(
                text(summary, R.id.lblIncome), text(summary, R.id.Income), text(summary, R.id.lblExpense),
                text(summary, R.id.Expense), text(summary, R.id.lblBalance), text(summary, R.id.Balance)));
        assertEquals("Checking", list.get().getSupportActionBar().getSubtitle().toString());
        // The total balance covers every Checking transaction across periods: 500 + 200 − 50 − 100
        // = 550. The summary above counts only the period shown, and Bakery belongs to Savings.
        assertEquals("$550", text(list.get().findViewById(R.id.totalBalanceContainer), R.id.total_balance));
        assertEquals(Arrays.asList("Pay $200", "Market -$50"), listed(list.get()));
        // Three pages for one account; the category list in j12ViewPeriodAndCategoryTransactions
        // has only one.
        assertEquals(3, transactions(list.get()).getPageCount());

        // Tapping the income group shows only incomes.
        list.get().findViewById(R.id.IncomeGroup).performClick();
        // The second tap on the income group, just below, turns the filter off again before the
        // period changes.
        assertEquals(Arrays.asList("Pay $200"), listed(list.get()));
        list.get().findViewById(R.id.IncomeGroup).performClick();

        list.get().findViewById(R.id.prevPeriod).performClick();
        settle();
        // The earlier period holds only Rent, so its balance is −100.
        assertEquals("-$100", text(summary, R.id.Balance));
        assertEquals(Arrays.asList("Rent -$100"), listed(list.get()));
        // a lone transaction shows its running balance too
        ListView rows = listFragment(list.get()).getListView();
        assertEquals("-$100", text(rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows), R.id.balance));
        // The arrow is hidden when no earlier period holds transactions.
        assertEquals(View.INVISIBLE, list.get().findViewById(R.id.prevPeriod).getVisibility());
        list.get().findViewById(R.id.nextPeriod).performClick();
        settle();
        assertEquals(Arrays.asList("Pay $200", "Market -$50"), listed(list.get()));

        // A whole-database change (as after a restore) reloads the same account's list.
        Database.closeAndNotify();
        // After the database is closed and its listeners are notified, the same account and period
        // are reloaded.
        settle();
        assertEquals(Arrays.asList("Pay $200", "Market -$50"), listed(list.get()));
    }

    /** J12 rule: an account's summary sums its transfer legs with its incomes and expenses, as it counts them. */
    @Test
    public void j12TransferLegsInTheAccountSummary() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 0);
        tran(checking, -50, "Groceries", "Market");
        Transaction transfer = new Transaction(checking);
        // The amount is positive here; createTransfer and saveWithCounterpart write both legs and
        // their link.
        transfer.setAmount(new Money(checking.getCurrency(), 25));
        transfer.setCategory(category("Transfer"));
        transfer.createTransfer(checking, savings);
        transfer.saveWithCounterpart();
        MainActivity main = startMain();
        View summary = openAccount(main, 1).get().findViewById(R.id.summaryContainer);
        // Checking's expenses sum the 50 expense and the 25 transfer leg: 2 items, −75.
        assertEquals(Arrays.asList("Expense (2)", "-$75"), Arrays.asList(text(summary, R.id.lblExpense), text(summary, R.id.Expense)));
        // Row 2 of the home list is Savings, whose incoming leg counts as its one income.
        summary = openAccount(main, 2).get().findViewById(R.id.summaryContainer);
        assertEquals(Arrays.asList("Income (1)", "$25"), Arrays.asList(text(summary, R.id.lblIncome), text(summary, R.id.Income)));
    }

    /** J12 rule: the categories screen's Expense row lists the expenses; after a whole-database change (as after a
     * sync) the summary still counts every type and the income group still shows the incomes. */
    @Test
    public void j12TypeRowAfterWholeDatabaseChange() {
        Account checking = account("Checking", 500);
        tran(checking, 200, "Salary", "Pay");
        tran(checking, -50, "Groceries", "Market");
        MainActivity main = startMain();
        main.selectItemById(R.id.action_categories);
        settle();
        ListView categories = ((MainListFragment) main.getSupportFragmentManager().findFragmentByTag("left_container")).getListView();
        // The adapter fills asynchronously; more than 3 entries is taken as loaded before
        // searching for the row.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 3);
        int position = -1;
        // Picks the entry with id 0 and type Expense, the type row the test's own comment names.
        // The last match wins.
        for (int i = 0; i < categories.getCount(); i++)
            if (categories.getItemAtPosition(i) instanceof Category && ((Category) categories.getItemAtPosition(i)).getId() == 0
                    && ((Category) categories.getItemAtPosition(i)).getType() == Category.Type.Expense)
                position = i;
        categories.performItemClick(null, position, 0);
        ActivityController<TransactionListActivity> list = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(list.get()) != null);
        assertEquals(Arrays.asList("Market -$50"), listed(list.get()));

        Database.closeAndNotify();
        settle();
        View summary = list.get().findViewById(R.id.summaryContainer);
        // Although the list was opened from the Expense row, after the reload the summary counts
        // the income too: 200 − 50 = 150 over 2 items.
        assertEquals(Arrays.asList("Income (1)", "$200", "Balance (2)", "$150"), Arrays.asList(text(summary, R.id.lblIncome),
                text(summary, R.id.Income), text(summary, R.id.lblBalance), text(summary, R.id.Balance)));
        list.get().findViewById(R.id.IncomeGroup).performClick();
        assertEquals(Arrays.asList("Pay $200"), listed(list.get()));
    }

    /** J12: the home summary header opens the month's transactions of all accounts; the categories screen those of one category. */
    @Test
    public void j12ViewPeriodAndCategoryTransactions() {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 0);
        tran(checking, -50, "Groceries", "Market");
        tran(savings, -10, "Groceries", "Bakery");
        tran(savings, -30, "Health", "Pharmacy");
        MainActivity main = startMain();
        ListView home = accountList(main);
        // The summary container is looked up inside the home list and tapped to open the month's
        // list.
        home.findViewById(R.id.summaryContainer).performClick();
        ActivityController<TransactionListActivity> list = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(list.get()) != null);
        assertEquals(Arrays.asList("Market -$50", "Bakery -$10", "Pharmacy -$30"), listed(list.get()));
        // All three expenses across both accounts: −50 − 10 − 30 = −90.
        assertEquals("-$90", text(list.get().findViewById(R.id.summaryContainer), R.id.Balance));

        main.selectItemById(R.id.action_categories);
        settle();
        ListView categories = ((MainListFragment) main.getSupportFragmentManager().findFragmentByTag("left_container")).getListView();
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 3);
        int position = -1;
        for (int i = 0; i < categories.getCount(); i++)
            if (category("Groceries").equals(categories.getItemAtPosition(i)))
                position = i;
        categories.performItemClick(null, position, 0);
        ActivityController<TransactionListActivity> byCategory = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(byCategory.get()) != null);
        assertEquals(Arrays.asList("Market -$50", "Bakery -$10"), listed(byCategory.get()));
        // A category's list has one page, unlike the three of an account.
        assertEquals(1, transactions(byCategory.get()).getPageCount());
    }

    /** J13: quick search filters the list; sorting by amount and again flips the order. */
    @Test
    public void j13QuickSearchAndSort() {
        Account checking = account("Checking", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(checking, -5, "Restaurants", "Coffee");
        tran(checking, -7, "Restaurants", "Market stall");
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        Menu menu = actionBarMenu(list.get());
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_quick_search));
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_quick_search));
        search.setQuery("mar", false);
        // Typing without submitting gives 2 suggestions, one for each title containing "mar":
        // Market and Market stall.
        assertEquals(2, search.getSuggestionsAdapter().getCount());
        search.setQuery("market", true);
        settle();
        assertEquals(Arrays.asList("Market -$20", "Market stall -$7"), listed(list.get()));
        search.setQuery("restaurants", true);
        // The query also matches category names: both Restaurants rows are shown, including
        // "Market stall".
        assertEquals(Arrays.asList("Coffee -$5", "Market stall -$7"), listed(list.get()));
        MenuItemCompat.collapseActionView(menu.findItem(R.id.action_quick_search));
        assertEquals(3, listed(list.get()).size());

        // The first sort is ascending by signed amount: −20, −7, −5.
        menu.performIdentifierAction(R.id.action_order_by_amount, 0);
        assertEquals(Arrays.asList("Market -$20", "Market stall -$7", "Coffee -$5"), listed(list.get()));
        // Choosing the same sort again reverses it.
        menu.performIdentifierAction(R.id.action_order_by_amount, 0);
        assertEquals(Arrays.asList("Coffee -$5", "Market stall -$7", "Market -$20"), listed(list.get()));
        // Sorting by title then gives alphabetical order, and "Market" comes before "Market
        // stall".
        menu.performIdentifierAction(R.id.action_order_by_title, 0);
        assertEquals(Arrays.asList("Coffee -$5", "Market -$20", "Market stall -$7"), listed(list.get()));
    }

    /** J13 rules: a transaction whose category was deleted is still listed, and the quick search runs over it. */
    @Test
    public void j13SearchRules() {
        Account checking = account("Checking", 100);
        tran(checking, -20, "Groceries", "Market");
        // The category is deleted after the transaction is saved, so the row no longer has it.
        tran(checking, -3, "Leisure", "");
        category("Leisure").delete();
        MainActivity main = startMain();
        ActivityController<TransactionListActivity> list = openAccount(main, 1);
        // Both rows are still listed, and the untitled one shows as " -$3".
        assertEquals(Arrays.asList("Market -$20", " -$3"), listed(list.get()));
        Menu menu = actionBarMenu(list.get());
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_quick_search));
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_quick_search));
        search.setQuery("market", true);
        assertEquals(Arrays.asList("Market -$20"), listed(list.get()));
    }

    /** J14: the advanced search (home drawer) finds by title, accounts and amount range and lists the matches. */
    @Test
    public void j14AdvancedSearch() {
        Account checking = account("Checking", 100);
        Account savings = account("Savings", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(checking, -200, "Home", "Market rent");
        tran(savings, -30, "Groceries", "Market");
        tran(checking, -5, "Restaurants", "Coffee");
        MainActivity main = startMain();
        main.selectItemById(R.id.action_advanced_search);
        settle();
        View form = main.getSupportFragmentManager().findFragmentByTag("left_container").getView();
        setText(form, R.id.title, "Market");
        MultiSpinner accounts = (MultiSpinner) form.findViewById(R.id.accounts);
        accounts.performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Untick Savings: only Checking stays chosen.
        findList(pick.getWindow().getDecorView()).performItemClick(null, 1, 1);
        pick.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // After unticking, the spinner's text names only Checking.
        assertEquals("Checking", ((TextView) accounts.getSelectedView()).getText().toString());
        // With the range −100 to −10, Market rent (−200) is excluded; Savings' Market is excluded
        // by the account choice and Coffee by the title.
        setText(form, R.id.amount_start, "-100");
        setText(form, R.id.amount_end, "-10");
        form.findViewById(R.id.actionSearch).performClick();
        ActivityController<TransactionListActivity> list = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(list.get()) != null);
        // Only the −20 Market of Checking meets all three conditions.
        assertEquals(Arrays.asList("Market -$20"), listed(list.get()));
    }

    /** J14 rules: the untouched form finds the month's transactions of every account; an amount bound alone limits them. */
    @Test
    public void j14AdvancedSearchRules() {
        Account checking = account("Checking", 100);
        Account savings = account("Savings", 100);
        tran(checking, -20, "Groceries", "Market");
        tran(savings, 30, "Refunds", "Refund");
        // Old is not listed by the untouched form, which covers the month's transactions of every
        // account.
        tran(checking, -5, "Groceries", "Old", 2);
        MainActivity main = startMain();
        main.selectItemById(R.id.action_advanced_search);
        settle();
        View form = main.getSupportFragmentManager().findFragmentByTag("left_container").getView();
        form.findViewById(R.id.actionSearch).performClick();
        ActivityController<TransactionListActivity> list = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(list.get()) != null);
        assertEquals(Arrays.asList("Market -$20", "Refund $30"), listed(list.get()));

        // The same form is reused: only the lower bound is set, the upper stays empty, and only
        // the positive Refund remains.
        setText(form, R.id.amount_start, "0");
        form.findViewById(R.id.actionSearch).performClick();
        ActivityController<TransactionListActivity> positive = next(main, TransactionListActivity.class);
        waitFor(() -> listFragment(positive.get()) != null);
        assertEquals(Arrays.asList("Refund $30"), listed(positive.get()));
    }

    static ListView findList(View view) {
        // Searches depth first and returns the first ListView met, checking a view before its
        // children.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        // Null means no ListView in this subtree; the loop above then tries the next sibling.
        return null;
    }
}
