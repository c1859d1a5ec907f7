package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.PieChart;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23-J25: the three reports of ReportsActivity, opened from MainActivity's drawer, on transactions of the last
 * months. They run with Robolectric's own Spinner, whose setSelection reports the selection at once (the pom's test
 * argLine switches to Android's way for the other tests): PeriodListAdapter must not loop on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends JobsTestBase {
    static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    String realSpinner;

    @Before
    public void robolectricSpinner() {
        realSpinner = System.clearProperty(REAL_SPINNER);
    }

    /** Lets the reports' background tasks end before the next test, which would otherwise find them reopening
     * the closed database. */
    @After
    public void finish() {
        finishTasks();
        if (realSpinner != null)
            System.setProperty(REAL_SPINNER, realSpinner);
    }

    /** Waits for the AsyncTasks started so far and for what their results start in turn. */
    static void finishTasks() {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> done = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            try {
                done.get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** Checking and Savings: an opening pay 14 months ago; two months ago pay and groceries; last month a dinner,
     * groceries from Savings and fuel, a sub-category of Transport. */
    static void enterTransactions() {
        Account checking = account("Checking", 0);
        Account savings = account("Savings", 0);
        Category fuel = new Category();
        fuel.setType(Category.Type.Expense);
        fuel.setParent(category("Transport"));
        fuel.setName("Fuel");
        fuel.save();
        tran(checking, 1000, "Salary", "Opening", 14);
        tran(checking, 300, "Salary", "Pay", 2);
        tran(checking, -100, "Groceries", "Market", 2);
        tran(checking, -50, "Restaurants", "Dinner", 1);
        tran(savings, -20, "Groceries", "Bakery", 1);
        tran(checking, -30, "Fuel", "Gas", 1);
    }

    /** The month monthsAgo months back, formatted. */
    static String month(int monthsAgo, String pattern) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime());
    }

    /** Home screen, drawer row itemId: the ReportsActivity it starts. */
    static ReportsActivity reports(int itemId) {
        MainActivity main = startMain();
        drawer(main, itemId);
        return started(main, ReportsActivity.class);
    }

    static <T extends Activity> T started(Activity activity, Class<T> type) {
        T started = next(activity, type).get();
        finishTasks();
        return started;
    }

    /** The page of the report whose argument key is value. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(ReportsActivity reports, Class<T> type, String key, int value) {
        for (Fragment fragment : reports.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getArguments().getInt(key) == value)
                return (T) fragment;
        throw new AssertionError("no page " + type.getSimpleName() + " " + key + "=" + value);
    }

    static View child(View root, int listId, int index) {
        return ((ViewGroup) root.findViewById(listId)).getChildAt(index);
    }

    /** The rows of a report list, each as its shown texts joined by spaces. */
    static List<String> lines(View root, int listId) {
        List<String> lines = new ArrayList<String>();
        ViewGroup list = (ViewGroup) root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            lines.add(String.join(" ", texts(list.getChildAt(i))));
        return lines;
    }

    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The titles the started TransactionListActivity lists. */
    static List<String> transactions(Activity caller) {
        TransactionListActivity list = started(caller, TransactionListActivity.class);
        List<String> titles = new ArrayList<String>();
        collectTitles(list.getWindow().getDecorView(), titles);
        return titles;
    }

    private static void collectTitles(View view, List<String> titles) {
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (adapter.getItem(i) instanceof Transaction)
                    titles.add(((Transaction) adapter.getItem(i)).getTitle());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
    }

    /** Taps view: the popup (PopupMenuDialog) it opens, checked to have the title (if given) and to offer items. */
    static AlertDialog popup(View view, String title, String... items) {
        view.performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        if (title != null)
            assertEquals(title, shadowOf(popup).getTitle().toString());
        List<String> shown = new ArrayList<String>();
        for (CharSequence item : shadowOf(popup).getItems())
            shown.add(item.toString());
        assertEquals(Arrays.asList(items), shown);
        return popup;
    }

    static void choose(AlertDialog popup, int index) {
        shadowOf(popup).clickOnItem(index);
        finishTasks();
    }

    /** The user opens the period spinner and picks the item of type. */
    static void pick(Spinner spinner, RangeType type) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((DateRange) spinner.getAdapter().getItem(i)).getRangeType() == type) {
                spinner.setSelection(i);
                finishTasks();
                return;
            }
        throw new AssertionError("no item " + type);
    }

    static RangeType selected(Spinner spinner) {
        return ((DateRange) spinner.getSelectedItem()).getRangeType();
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        finishTasks();
    }

    static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    /** J23: drawer › Report by period. The months of the last 12 months with income, expense and balance each, the
     * totals and averages, the best and worst month marked; the quarters alike. A tap on a month's income row opens
     * that month's income, a tap on last month's expense bar that month's expenses. */
    @Test
    public void j23ReportByPeriod() {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_by_period);
        View months = page(reports, ReportFragment.class, "group_type", GroupType.MONTH.ordinal()).getView();
        assertEquals(RangeType.LAST_12MONTHS, selected((Spinner) months.findViewById(R.id.period)));
        assertEquals(Arrays.asList("$300", "$25", "-$200", "-$16.67", "$100", "$8.33"),
                Arrays.asList(text(months, R.id.incomeTotal), text(months, R.id.incomeAverageValue),
                        text(months, R.id.expenseTotal), text(months, R.id.expenseAverageValue),
                        text(months, R.id.balanceTotal), text(months, R.id.balanceAverageValue)));
        List<String> balances = lines(months, R.id.balanceValues);
        assertEquals(12, balances.size());
        assertEquals(month(12, "LLLL") + " $0", balances.get(0));
        assertEquals(month(2, "LLLL") + " $200", balances.get(10));
        assertEquals(month(1, "LLLL") + " -$100", balances.get(11));
        assertEquals(month(1, "LLLL") + " -$100", lines(months, R.id.expenseValues).get(11));
        int positive = reports.getResources().getColor(R.color.positive_balance_background);
        int negative = reports.getResources().getColor(R.color.negative_balance_background);
        assertEquals(positive, background(child(months, R.id.balanceValues, 10)));
        assertEquals(negative, background(child(months, R.id.balanceValues, 11)));

        View quarters = page(reports, ReportFragment.class, "group_type", GroupType.QUARTER.ordinal()).getView();
        List<String> lastQuarter = Arrays.asList(month(3, "LLLL") + "-" + month(1, "LLLL") + " $300",
                month(3, "LLLL") + "-" + month(1, "LLLL") + " -$200", month(3, "LLLL") + "-" + month(1, "LLLL") + " $100");
        assertEquals(lastQuarter, Arrays.asList(lines(quarters, R.id.incomeValues).get(3),
                lines(quarters, R.id.expenseValues).get(3), lines(quarters, R.id.balanceValues).get(3)));

        child(months, R.id.incomeValues, 10).performClick();
        assertEquals(Arrays.asList("Pay"), transactions(reports));
        // The bar chart: the right end of the plot is last month's expense bar.
        View chart = ((ViewGroup) months.findViewById(R.id.chartContainer)).getChildAt(0);
        tap(chart, chart.getWidth() - dp(chart, 10) - 1, chart.getHeight() / 2f);
        List<String> expenses = transactions(reports);
        assertEquals(3, expenses.size());
        assertTrue(expenses.containsAll(Arrays.asList("Dinner", "Bakery", "Gas")));
    }

    /** J23 ranges: unpaid, only the last 12 months and this year; another range reverts and starts the purchase,
     * which the store refuses. This year reloads the months and the quarters follow. Paid, last year loads. */
    @Test
    public void j23PeriodRanges() throws Exception {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_by_period);
        View months = page(reports, ReportFragment.class, "group_type", GroupType.MONTH.ordinal()).getView();
        View quarters = page(reports, ReportFragment.class, "group_type", GroupType.QUARTER.ordinal()).getView();
        Spinner spinner = (Spinner) months.findViewById(R.id.period);

        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_12MONTHS, selected(spinner));
        assertEquals(reports.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(12, lines(months, R.id.incomeValues).size());

        pick(spinner, RangeType.CURRENT_YEAR);
        assertEquals(RangeType.CURRENT_YEAR, selected(spinner));
        // up to the month of the latest transaction
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), lines(months, R.id.incomeValues).size());
        assertEquals(RangeType.CURRENT_YEAR, selected((Spinner) quarters.findViewById(R.id.period)));

        setPaid(true);
        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_YEAR, selected(spinner));
        List<String> lastYear = lines(months, R.id.incomeValues);
        assertEquals(12, lastYear.size());
        assertTrue(lastYear.get(0).startsWith(new SimpleDateFormat("LLLL", Locale.getDefault())
                .format(new DateRange(RangeType.LAST_YEAR).getStart().getTime())));
    }

    /** J24: drawer › Report by category, Expense tab: amount and share of each category, its sub-category after it,
     * the pie and one pie per month. A category's popup opens its transactions, or its titles with theirs; a tap on
     * a month's pie opens that category's transactions of that month. */
    @Test
    public void j24ReportByCategory() {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_by_category);
        View incomes = page(reports, CategoryReportFragment.class, "category_type", Category.Type.Income.ordinal()).getView();
        assertEquals(Arrays.asList("Salary 100.0 % $300"), lines(incomes, R.id.values));
        CategoryReportFragment fragment = page(reports, CategoryReportFragment.class, "category_type",
                Category.Type.Expense.ordinal());
        View expenses = fragment.getView();
        assertEquals("-$200", text(expenses, R.id.total));
        assertEquals(Arrays.asList("Groceries 60.0 % -$120", "Restaurants 25.0 % -$50", "Transport 15.0 % -$30",
                "Fuel 15.0 % -$30"), lines(expenses, R.id.values));
        // The pie: a slice per top-level category.
        PieChart pie = (PieChart) ((ViewGroup) expenses.findViewById(R.id.chartContainer)).getChildAt(2);
        assertEquals(3, pie.getData().getDataSet().getEntryCount());

        // One pie per month, dealt into the columns; last month's is the last of the second column.
        ViewGroup column = (ViewGroup) child(expenses, R.id.tableChartByPeriod, 1);
        View lastMonth = column.getChildAt(column.getChildCount() - 1);
        assertEquals(12, column.getChildCount() + ((ViewGroup) child(expenses, R.id.tableChartByPeriod, 0)).getChildCount());
        assertEquals(month(1, "LLLL"), text(lastMonth, R.id.title));
        // Its largest slice, clockwise from the top, is the dinner's.
        View monthPie = lastMonth.findViewById(R.id.pieGraph);
        tap(monthPie, monthPie.getWidth() / 2f + dp(monthPie, 4), monthPie.getHeight() / 4f);
        assertEquals(Arrays.asList("Dinner"), transactions(reports));

        String range = fragment.filter.getDateRange().describe(reports);
        View groceries = child(expenses, R.id.values, 0);
        AlertDialog popup = popup(groceries, "Groceries (" + range + ")",
                "View transactions", "Report by period", "Report by title");
        choose(popup, 2);
        assertEquals(Arrays.asList("Market 50.0 % -$100", "Bakery 10.0 % -$20"), lines(groceries, R.id.details));
        choose(popup(groceries, "Groceries (" + range + ")", "View transactions", "Report by period", "Report by title"), 0);
        List<String> titles = transactions(reports);
        assertEquals(2, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Market", "Bakery")));
    }

    /** J24 ranges and the other popup items: unpaid, a range outside this month..this year reverts and starts the
     * purchase; this month, without transactions, shows the empty report; paid, last year loads. "Report by period"
     * opens the period report of the category. */
    @Test
    public void j24CategoryRangesAndPeriodReport() throws Exception {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_by_category);
        CategoryReportFragment fragment = page(reports, CategoryReportFragment.class, "category_type",
                Category.Type.Expense.ordinal());
        View expenses = fragment.getView();
        View incomes = page(reports, CategoryReportFragment.class, "category_type", Category.Type.Income.ordinal()).getView();
        Spinner spinner = (Spinner) expenses.findViewById(R.id.period);

        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_12MONTHS, selected(spinner));
        assertEquals(reports.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(4, lines(expenses, R.id.values).size());

        pick(spinner, RangeType.CURRENT_MONTH);
        assertEquals(View.VISIBLE, expenses.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, expenses.findViewById(R.id.valuesContainer).getVisibility());
        assertEquals(View.GONE, expenses.findViewById(R.id.chartByPeriodContainer).getVisibility());
        assertEquals(RangeType.CURRENT_MONTH, selected((Spinner) incomes.findViewById(R.id.period)));
        assertEquals(View.VISIBLE, incomes.findViewById(R.id.empty).getVisibility());

        setPaid(true);
        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_YEAR, selected(spinner));
        assertEquals(RangeType.LAST_YEAR, fragment.filter.getDateRange().getRangeType());

        pick(spinner, RangeType.LAST_12MONTHS);
        String range = new DateRange(RangeType.LAST_12MONTHS).describe(reports);
        choose(popup(child(expenses, R.id.values, 0), "Groceries (" + range + ")",
                "View transactions", "Report by period", "Report by title"), 1);
        ReportsActivity byPeriod = started(reports, ReportsActivity.class);
        assertEquals("Groceries", byPeriod.getSupportActionBar().getSubtitle().toString());
        View months = page(byPeriod, ReportFragment.class, "group_type", GroupType.MONTH.ordinal()).getView();
        assertEquals(View.GONE, months.findViewById(R.id.incomeContainer).getVisibility());
        assertEquals("-$120", text(months, R.id.expenseTotal));
        assertEquals(month(1, "LLLL") + " -$20", lines(months, R.id.expenseValues).get(11));
    }

    /** J25: drawer › Balance report. Months: the balance before the range, the average, each month's closing
     * balance with the lowest and highest marked, and each account's; an account row expands to its own months. A
     * month's popup opens its transactions. Years: each year's closing balance. */
    @Test
    public void j25BalanceReport() {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_balance);
        View months = page(reports, BalanceReportFragment.class, "group_type", GroupType.MONTH.ordinal()).getView();
        assertEquals("$1,000", text(months, R.id.total));
        assertEquals("$1,025", text(months, R.id.averageValue));
        List<String> balances = lines(months, R.id.values);
        assertEquals(12, balances.size());
        assertEquals(month(12, "LLLL yyyy") + " $1,000", balances.get(0));
        assertEquals(month(2, "LLLL yyyy") + " $1,200", balances.get(10));
        assertEquals(month(1, "LLLL yyyy") + " $1,100", balances.get(11));
        assertEquals(reports.getResources().getColor(R.color.negative_balance_background),
                background(child(months, R.id.values, 0)));
        assertEquals(reports.getResources().getColor(R.color.positive_balance_background),
                background(child(months, R.id.values, 10)));
        assertEquals(Arrays.asList("Checking $1,120", "Savings -$20"), lines(months, R.id.accountsContainer));

        View checking = child(months, R.id.accountsContainer, 0);
        checking.performClick();
        finishTasks();
        assertEquals("$1,026.67", text(checking, R.id.averageValue));
        assertEquals(month(1, "LLLL yyyy") + " $1,120", lines(checking, R.id.values).get(11));
        checking.performClick();
        assertEquals(View.GONE, checking.findViewById(R.id.expandContainer).getVisibility());

        choose(popup(child(months, R.id.values, 10), month(2, "LLLL"), "View transactions", "Report by category"), 0);
        List<String> titles = transactions(reports);
        assertEquals(2, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Pay", "Market")));

        View years = page(reports, BalanceReportFragment.class, "group_type", GroupType.YEAR.ordinal()).getView();
        assertEquals(View.GONE, years.findViewById(R.id.period).getVisibility());
        assertEquals("$0", text(years, R.id.total));
        assertTrue(lines(years, R.id.values).contains(month(1, "yyyy") + " $1,100"));
    }

    /** J25 ranges and the report's own popup: unpaid, last year reverts and shows the upgrade dialog, whose upgrade
     * the store refuses; this year loads; paid, last year loads. The whole range's popup also offers the period report
     * of that range, a month's popup the category report, which it hands that month. */
    @Test
    public void j25BalanceRangesAndPopups() throws Exception {
        enterTransactions();
        ReportsActivity reports = reports(R.id.action_report_balance);
        BalanceReportFragment fragment = page(reports, BalanceReportFragment.class, "group_type", GroupType.MONTH.ordinal());
        View months = fragment.getView();
        Spinner spinner = (Spinner) months.findViewById(R.id.period);

        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_12MONTHS, selected(spinner));
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reports.getString(R.string.title_upgrade_premium), shadowOf(upgrade).getTitle().toString());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(reports.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(12, lines(months, R.id.values).size());

        pick(spinner, RangeType.CURRENT_YEAR);
        assertEquals(RangeType.CURRENT_YEAR, selected(spinner));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, lines(months, R.id.values).size());

        setPaid(true);
        pick(spinner, RangeType.LAST_YEAR);
        assertEquals(RangeType.LAST_YEAR, selected(spinner));
        assertEquals(12, lines(months, R.id.values).size());

        String range = fragment.report.getDateRange().describe(reports);
        choose(popup(months.findViewById(R.id.valuesContainer), range,
                "View transactions", "Report by period", "Report by category"), 1);
        Intent intent = shadowOf(reports).getNextStartedActivity();
        assertEquals(ReportsActivity.ReportType.BY_PERIOD.ordinal(), intent.getIntExtra("report_type", -1));
        assertEquals(RangeType.LAST_YEAR, new Filter(intent.getBundleExtra("filter")).getDateRange().getRangeType());

        choose(popup(child(months, R.id.values, 0), null, "View transactions", "Report by category"), 1);
        intent = shadowOf(reports).peekNextStartedActivity();
        assertEquals(ReportsActivity.ReportType.BY_CATEGORY.ordinal(), intent.getIntExtra("report_type", -1));
        assertEquals(fragment.report.getRecords().get(0).getRange(), new Filter(intent.getBundleExtra("filter")).getDateRange());
        ReportsActivity byCategory = started(reports, ReportsActivity.class);
        assertEquals(reports.getString(R.string.action_report_by_category),
                byCategory.getSupportActionBar().getSubtitle().toString());
        assertNotNull(page(byCategory, CategoryReportFragment.class, "category_type", 1).getView());
    }
}
