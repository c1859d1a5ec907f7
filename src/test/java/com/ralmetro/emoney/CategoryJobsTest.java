/*
 * Drives the category screens through Robolectric: the Categories list with balances per type and
 * per category (J17, one and two panes), adding and editing a category in Manage categories (J18,
 * J19), and deleting one with or without transactions (J20). Each test stores its data with
 * inherited account and transaction helpers and starts MainActivity. It then works through the
 * drawer, taps, action modes and dialogs, and checks both the rows on screen and the stored
 * categories and transaction counts. The static helpers read list and spinner rows by category
 * name and look categories up in the database; BackupJobsTest calls child and position too.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.db.Transactions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralmetro.emoney.RecurringJobsTest.actionMode;
import static com.ralmetro.emoney.RecurringJobsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers such as account, tran, category, startMain, drawer, next, settle, waitFor and
 * returnResult are inherited; actionMode and answer come from RecurringJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest extends JobsTestBase {

    /** The rows of a list as "name balance" (balance left out where the row has none). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Starts after the header views and stops before the footer views, so only the adapter's
        // data rows are read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row view is built fresh from the adapter with no view to reuse, so rows that
            // would be off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            View balance = row.findViewById(R.id.balance);
            // A row without a balance view gives the name alone, e.g. "Transport" on a Manage
            // categories page, while a Categories row gives "Groceries -$70".
            rows.add(text(row, R.id.name) + (balance == null ? "" : " " + text(row, R.id.balance)));
        }
        return rows;
    }

    /**
     * Checks every position, headers included, and matches only rows whose item is a Category of
     * exactly that name.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Category && ((Category) item).getName().equals(name))
                return i;
        }
        // A missing row fails the test here instead of returning -1, unlike the Spinner overload
        // below.
        throw new AssertionError("no row " + name);
    }

    /**
     * Every item is cast to Category, so the spinner must hold categories only; -1 means absent,
     * which the parent checks assert on.
     */
    static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Category) spinner.getItemAtPosition(i)).getName().equals(name))
                return i;
        return -1;
    }

    /** A new expense category under parent, saved. */
    static void child(String name, String parent) {
        Category category = new Category();
        category.setName(name);
        // The parent is looked up by name with the inherited category helper and must already
        // exist, as Home and Garden do before their children are added.
        category.setParent(category(parent));
        category.save();
    }

    static Category stored(String name) {
        // A linear scan of all stored categories that returns the first one with that name, or
        // null, which the deletion and rename checks assert on.
        for (Category category : Database.getCategories().getAll())
            if (category.getName().equals(name))
                return category;
        return null;
    }

    /** Drawer → Manage categories, the page of type shown. */
    static ActivityController<ManageCategoriesActivity> manage(MainActivity activity, Category.Type type) {
        drawer(activity, R.id.action_manage_categories);
        ActivityController<ManageCategoriesActivity> controller = next(activity, ManageCategoriesActivity.class);
        // The tab index is the type's ordinal, so the tabs must follow the order of Category.Type.
        controller.get().getSupportActionBar().getTabAt(type.ordinal()).select();
        settle();
        return controller;
    }

    static ListView page(ManageCategoriesActivity activity, Category.Type type) {
        // The tag is the one FragmentPagerAdapter gives the page fragment at position
        // type.ordinal() of the pager.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + type.ordinal());
        return ((ManageCategoriesActivity.CategoriesSectionFragment) fragment).getListView();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; this is enough for the colour
        // picker's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** J17: drawer → Categories lists each type's balance and its categories with theirs; a tap opens the
     * category's transactions, a type's row all of that type; the action mode edits a category. */
    @Test
    public void j17CategoryBalances() {
        // Balances expected below: Salary +200; Groceries -50 - 20 = -70; Restaurants -30;
        // Expenses -70 - 30 = -100.
        Account account = account("Checking", 1000);
        tran(account, 200, "Salary", "Pay");
        tran(account, -50, "Groceries", "Market");
        tran(account, -20, "Groceries", "Bakery");
        tran(account, -30, "Restaurants", "Dinner");

        MainActivity activity = startMain();
        drawer(activity, R.id.action_categories);
        CategoryListFragment fragment = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("left_container");
        // The rows are read only once the fragment has its adapter.
        waitFor(() -> fragment.adapter != null);
        ListView list = fragment.getListView();
        assertEquals("[Incomes $200, Salary $200, Expenses -$100, Groceries -$70, Restaurants -$30]", rows(list).toString());

        int groceries = position(list, "Groceries");
        list.performItemClick(list.getChildAt(groceries), groceries, list.getItemIdAtPosition(groceries));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), intent.getComponent().getClassName());
        List<String> titles = new ArrayList<String>();
        // The filter is rebuilt from the "filter" bundle of the started intent, which shows that
        // the new screen lists exactly Groceries' two transactions.
        for (Transaction transaction : new Transactions(new Filter(intent.getBundleExtra("filter"))).loadTransactions())
            titles.add(transaction.getTitle());
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Market") && titles.contains("Bakery"));

        // the type's summary row: all its transactions; the action mode's edit opens the checked category
        int expenses = position(list, "Expenses");
        list.performItemClick(list.getChildAt(expenses), expenses, list.getItemIdAtPosition(expenses));
        intent = shadowOf(activity).getNextStartedActivity();
        // Expenses covers Market, Bakery and Dinner (3); Pay is income, so it is left out.
        assertEquals(3, new Transactions(new Filter(intent.getBundleExtra("filter"))).countAll());
        actionMode(list, R.id.action_edit, position(list, "Restaurants"));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        // getLongExtra defaults to 0, so a missing category_id cannot match the stored id.
        assertEquals(stored("Restaurants").getId(), intent.getLongExtra("category_id", 0));
    }

    /** J17 on a large screen: a category tap shows its transactions in the right pane, on one page. */
    @Test
    @Config(qualifiers = "w1000dp-h700dp-land")
    public void j17TwoPanes() {
        Account account = account("Checking", 1000);
        tran(account, -50, "Groceries", "Market");
        tran(account, -30, "Restaurants", "Dinner");
        MainActivity activity = startMain();
        drawer(activity, R.id.action_categories);
        ListView list = ((CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("left_container"))
                .getListView();
        waitFor(() -> position(list, "Groceries") >= 0);
        int groceries = position(list, "Groceries");
        list.performItemClick(list.getChildAt(groceries), groceries, list.getItemIdAtPosition(groceries));
        settle();
        TransactionsFragment right = (TransactionsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.right_container);
        // Groceries has one transaction, so a single page is shown, with -$50 as its balance.
        assertEquals(1, right.getPageCount());
        assertEquals("-$50", text(right.getView(), R.id.Balance));
    }

    /** J18 + J19: Manage categories, Expense tab, add: name, parent, a custom colour (HSV picker) and an icon; OK
     * stores it and the page lists it. Editing it offers no parent from its own subtree; an empty name is refused. */
    @Test
    public void j18j19AddAndEditCategory() {
        // Home and Transport are not created here; they must already be stored. Plants is a
        // grandchild of Home, which gives the expected order Home, Garden, Plants, Repairs.
        child("Garden", "Home");
        child("Repairs", "Home");
        child("Plants", "Garden");
        MainActivity main = startMain();
        ActivityController<ManageCategoriesActivity> manageController = manage(main, Category.Type.Expense);
        ManageCategoriesActivity manage = manageController.get();
        ListView expenses = page(manage, Category.Type.Expense);
        assertTrue(rows(expenses).contains("Transport"));
        assertFalse(rows(expenses).contains("Salary"));
        // a grandchild comes right under its parent, before its parent's later siblings
        List<String> rows = rows(expenses);
        int home = rows.indexOf("Home");
        assertEquals(Arrays.asList("Home", "Garden", "Plants", "Repairs"), rows.subList(home, home + 4));

        ((View) expenses.getParent()).findViewById(R.id.actionAdd).performClick();
        ActivityController<CategoryActivity> controller = next(manage, CategoryActivity.class);
        CategoryActivity editor = controller.get();
        settle();
        // A category added from the Expense tab starts with its type spinner on Expense.
        assertEquals(Category.Type.Expense.ordinal(), ((Spinner) editor.findViewById(R.id.type)).getSelectedItemPosition());
        ((EditText) editor.findViewById(R.id.name)).setText("Fuel");
        Spinner parent = (Spinner) editor.findViewById(R.id.parent);
        parent.setSelection(position(parent, "Transport"));

        editor.findViewById(R.id.icon).performClick();
        settle();
        DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("account_icon_picker");
        picker.getDialog().findViewById(R.id.buttonCustomColor).performClick();
        settle();
        AlertDialog hsv = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = shadowOf(hsv).getView();
        float density = editor.getResources().getDisplayMetrics().density;
        // The padding is 16dp and the hue bar 32dp wide; with density 1 and a 300px square, x =
        // 300 - 16 - 16 = 268 is the middle of the hue bar.
        float pad = 16 * density, hue = 32 * density;
        // hue bar dragged to its top (red), then the square dragged to its top right (full saturation and value)
        touch(square, MotionEvent.ACTION_DOWN, square.getWidth() - pad - hue / 2, pad + 1);
        touch(square, MotionEvent.ACTION_UP, square.getWidth() - pad - hue / 2, 0);
        // Pressing near the square's top left and releasing at its top right corner gives full
        // saturation and value; with the red hue this stores the colour 0xFFFF0000 asserted below.
        touch(square, MotionEvent.ACTION_DOWN, pad + 2, pad + 2);
        touch(square, MotionEvent.ACTION_UP, square.getWidth(), 0);
        hsv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView icons = (GridView) picker.getDialog().findViewById(R.id.gridViewIcon);
        // The id of grid item 5 is kept so the stored icon id can be compared with it; the click
        // passes no view.
        long icon = icons.getAdapter().getItemId(5);
        icons.performItemClick(null, 5, icon);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        // Hands the editor's result back to the manage screen so its page reloads before the
        // checks.
        returnResult(manage, controller);

        Category fuel = stored("Fuel");
        assertEquals("Transport", fuel.getParent().getName());
        assertEquals(Category.Type.Expense, fuel.getType());
        assertEquals(0xFFFF0000, fuel.getColor());
        assertEquals(icon, fuel.getIconId());
        rows = rows(expenses);
        // Fuel's row must come directly after its parent Transport.
        assertEquals(rows.indexOf("Transport") + 1, rows.indexOf("Fuel"));

        // edit Transport: neither it nor Fuel (its child) can be its parent; an empty name keeps the screen open
        int transport = position(expenses, "Transport");
        expenses.performItemClick(expenses.getChildAt(transport), transport, expenses.getItemIdAtPosition(transport));
        controller = next(manage, CategoryActivity.class);
        editor = controller.get();
        settle();
        parent = (Spinner) editor.findViewById(R.id.parent);
        // A category may not be its own parent or sit under its own descendant, so Transport and
        // its child Fuel are missing from the parent choices.
        assertEquals(-1, position(parent, "Transport"));
        assertEquals(-1, position(parent, "Fuel"));
        // Home is at a position above 0, so position 0 holds some other entry.
        assertTrue(position(parent, "Home") > 0);
        EditText name = (EditText) editor.findViewById(R.id.name);
        name.setText("");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // After the refusal the editor is still open, so the rename below is made in the same
        // screen.
        assertFalse(editor.isFinishing());
        name.setText("Car");
        shadowOf(editor).clickMenuItem(R.id.action_ok);
        returnResult(manage, controller);
        // The rename keeps the same category, so no Transport remains and Fuel's parent now reads
        // Car.
        assertNull(stored("Transport"));
        assertEquals("Car", stored("Fuel").getParent().getName());
        assertTrue(rows(expenses).contains("Car"));
    }

    /** J20: deleting a category in use asks first: keep it (nothing changes), move its transactions to another
     * category of its type, or delete them with it. An unused one goes at once. A question open while the screen is
     * recreated (e.g. turned) closes with it. */
    @Test
    public void j20DeleteCategoryInUse() {
        Account account = account("Checking", 1000);
        tran(account, -50, "Groceries", "Market");
        tran(account, -20, "Groceries", "Bakery");
        tran(account, -30, "Restaurants", "Dinner");
        MainActivity main = startMain();
        ActivityController<ManageCategoriesActivity> controller = manage(main, Category.Type.Expense);
        ManageCategoriesActivity manage = controller.get();
        ListView expenses = page(manage, Category.Type.Expense);

        // keep
        actionMode(expenses, R.id.action_delete, position(expenses, "Groceries"));
        // The first positive answer confirms the delete; Groceries is in use, so a second question
        // follows, with the count of 2 in its text.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The category Groceries has 2 transactions. Move them to another category, or delete them?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative answer keeps the category and its two transactions as they were.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stored("Groceries") != null);
        assertEquals(2, new Transactions(new Filter(stored("Groceries"))).countAll());

        // move to Home
        actionMode(expenses, R.id.action_delete, position(expenses, "Groceries"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The neutral answer moves the transactions, and the list of targets leaves out the
        // category being deleted.
        answer(DialogInterface.BUTTON_NEUTRAL);
        ListView pick = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertFalse(rows(pick).contains("Groceries"));
        int home = position(pick, "Home");
        pick.performItemClick(null, home, pick.getItemIdAtPosition(home));
        settle();
        assertNull(stored("Groceries"));
        // Home now holds Market and Bakery.
        assertEquals(2, new Transactions(new Filter(stored("Home"))).countAll());
        assertFalse(rows(expenses).contains("Groceries"));

        // delete with its transactions, from the category's own screen
        int restaurants = position(expenses, "Restaurants");
        expenses.performItemClick(expenses.getChildAt(restaurants), restaurants, expenses.getItemIdAtPosition(restaurants));
        ActivityController<CategoryActivity> editor = next(manage, CategoryActivity.class);
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        settle();
        // The first answer confirms the delete and the second deletes Dinner with Restaurants, so
        // 3 - 1 = 2 transactions remain.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        returnResult(manage, editor);
        assertNull(stored("Restaurants"));
        assertEquals(2, new Transactions().countAll());

        // unused: deleted once confirmed
        actionMode(expenses, R.id.action_delete, position(expenses, "Taxes"));
        // Taxes has no transactions, so one confirmation deletes it with no second question.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("Taxes"));
        assertFalse(rows(expenses).contains("Taxes"));

        actionMode(expenses, R.id.action_delete, position(expenses, "Home"));
        // The delete question for Home is still open when the activity is recreated; afterwards
        // its dialog fragment is gone and Home is still stored.
        controller.recreate();
        settle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("confirm_delete_categories"));
        assertTrue(stored("Home") != null);
    }
}
