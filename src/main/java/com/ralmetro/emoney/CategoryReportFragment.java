/*
 * Shows a pie-chart report of the categories of one category type (from the "category_type"
 * argument) over the date range of a Filter, together with a grid of smaller per-month pies and an
 * indented, expandable list of category rows. onCreate builds the filter from the fragment
 * arguments, onViewCreated fills the period spinner and calls loadReport, which builds a
 * CategoryReport on a background thread and then draws the main pie (renderChart, which also
 * starts renderPeriodChart) and the list rows (addRecordView). Taps on charts and rows go through
 * createCategoryClickListener, which opens transaction lists or period reports or expands rows.
 * Database table changes trigger a reload that re-expands the rows that were open, using
 * pendingExpandCategories. The filter and report fields are shared by all these paths; each
 * AsyncTask applies its result on the UI thread and checks that the fragment still has an activity
 * before touching views.
 */
package com.ralmetro.emoney;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.report.CategoryReport;
import com.ralmetro.emoney.report.PeriodCategoryReport;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.util.widget.PopupMenuDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Registers itself with Database in onCreate and unregisters in onDestroy, so onTableChanged can
 * reload the report while the fragment exists; it also receives period choices from the spinner
 * adapter and filter choices through Filter.OnFilterSelected.
 */
public class CategoryReportFragment extends Fragment
                                    implements
                                        PeriodListAdapter.OnPeriodSelectedListener,
                                        Database.OnTableChangeListener,
                                        Filter.OnFilterSelected {

    // Data model
    protected Type categoryType;
    /**
     * Current filter; its date range drives every report and every activity opened from here, and
     * it is replaced wholesale by onFilterSelected. Activities always receive a clone, never this
     * instance.
     */
    protected Filter filter;
    /**
     * Result of the latest loadReport; null until the first background build finishes, so
     * renderReport and renderChart must only run after showReport has set it.
     */
    protected CategoryReport report = null;

    /**
     * Per-month report from the latest renderPeriodChart run; it is stored here but the charts are
     * drawn straight from the AsyncTask result.
     */
    protected PeriodCategoryReport periodReport = null;
    /**
     * Categories whose rows were expanded when a transaction change arrived; addRecordView
     * re-expands and removes each one as its row is recreated, so each entry is used at most once.
     */
    protected List<Category> pendingExpandCategories = null;

    // UI
    protected LayoutInflater inflater;
    /**
     * View returned by onCreateView; all later lookups by id go through it, and onTableChanged
     * treats null as "no view yet".
     */
    protected View rootView;
    protected Spinner periodSpinner;
    protected View reportContainer;
    protected View emptyView;
    protected ProgressBar progressBar;


    /*******************************************************************/
    /**      FRAGMENT LIFECYCLE METHODS                               **/
    /*******************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enum is chosen by ordinal; a missing "category_type" key reads as 0 and selects the
        // first Type constant, while an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        categoryType = Type.values()[getArguments().getInt("category_type")];

        if (savedInstanceState == null && getArguments().containsKey("savedInstanceState")) {
            savedInstanceState = getArguments().getBundle("savedInstanceState");
        }
        // Filter sources are tried in order: a "date_range" bundle wins, then a full "filter"
        // bundle, and if neither is present the report defaults to the last 12 months.
        if (getArguments().containsKey("date_range")) {
            filter = new Filter(new DateRange(getArguments().getBundle("date_range")));
        }
        if (filter == null && getArguments().containsKey("filter")) {
            filter = new Filter(getArguments().getBundle("filter"));
        }
        if (filter == null) {
            filter = new Filter(DateRange.RangeType.LAST_12MONTHS);
        }
        setHasOptionsMenu(true);

        // Register to the database to keep informed about data changes
        Database.addTableChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate; without it Database would keep calling
        // onTableChanged on a destroyed fragment.
        Database.removeTableChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Hosting in MainActivity selects the large layout; both layouts must provide the same
        // view ids that onViewCreated and the render methods look up.
        if (getActivity() instanceof MainActivity) {
            rootView = inflater.inflate(R.layout.fragment_report_category_large, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_report_category, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        periodSpinner = (Spinner) rootView.findViewById(R.id.period);
        reportContainer = rootView.findViewById(R.id.reportContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        emptyView = reportContainer.findViewById(R.id.empty);

        // The report stays hidden behind the progress bar until the first loadReport result is
        // shown.
        reportContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Load data on UI
        if (getArguments().getBoolean("show_daterange", true)) {
            // Configure period spinner
            Calendar earliest = Calendar.getInstance();
            Calendar latest = Calendar.getInstance();
            List<DateRange> dateRanges = new ArrayList<DateRange>();
            int i;

            dateRanges.add(new DateRange(DateRange.RangeType.CURRENT_MONTH));
            dateRanges.add(new DateRange(DateRange.RangeType.LAST_3MONTHS));
            dateRanges.add(new DateRange(DateRange.RangeType.LAST_6MONTHS));
            dateRanges.add(new DateRange(DateRange.RangeType.LAST_12MONTHS));
            dateRanges.add(new DateRange(DateRange.RangeType.CURRENT_YEAR));
            dateRanges.add(new DateRange(DateRange.RangeType.LAST_YEAR));
            earliest = Transactions.earliestDate();
            latest = Transactions.latestDate();
            // Adds one whole-year range per year, counting down from two years before the latest
            // transaction's year to the earliest transaction's year; if the latest year is Y and
            // the earliest is Y-4, years Y-2, Y-3 and Y-4 are added, and nothing is added when the
            // earliest year is Y-1 or Y.
            for (i = latest.get(Calendar.YEAR)-2; i >= earliest.get(Calendar.YEAR); i--) {
                dateRanges.add(new DateRange(i));
            }

            // The spinner starts on the filter's current range, and this fragment is passed as the
            // OnPeriodSelectedListener, so later choices arrive in onPeriodSelected.
            PeriodListAdapter.bindSpinnerWithItems(getActivity(), periodSpinner, dateRanges, filter.getDateRange(), R.layout.report_period_spinner_item, this);
        } else {
            periodSpinner.setVisibility(View.GONE);
        }

        // Loading starts here rather than in onCreate because loadReport needs getView() and the
        // views found above.
        loadReport();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /*******************************************************************/
    /**     MISCELLANEOUS METHODS                                     **/
    /*******************************************************************/

    /**
     * Open a new TransactionListActivity with filtered view to select modifiable transactions
     * for the selected category type (current configured filter)
     */
    public void openTypeTransactions() {
        // Works on a clone so the flags set below only go into the intent and leave this
        // fragment's filter unchanged.
        Filter filter = (Filter) this.filter.clone();
        Intent startIntent = new Intent(getActivity(), TransactionListActivity.class);

        // Each category type maps to its own flag value (Expense 2, Income 1, Transfer 4) and tab
        // title; any other Type leaves the cloned flags and the title extra unset.
        switch (categoryType) {
            case Expense:
                filter.setFlags(2);
                startIntent.putExtra("title", getResources().getString(R.string.title_tab_expense));
                break;
            case Income:
                filter.setFlags(1);
                startIntent.putExtra("title", getResources().getString(R.string.title_tab_income));
                break;
            case Transfer:
                filter.setFlags(4);
                startIntent.putExtra("title", getResources().getString(R.string.title_tab_transfer));
                break;
        }

        startIntent.putExtra("filter", filter.toBundle());
        startActivity(startIntent);
        return;
    }

    /**
     * Open a new Period report activity for the selected type (current configured filter)
     */
    public void openPeriodReport() {
        Filter filter = (Filter) this.filter.clone();
        String title = null;

        // A range whose type is declared before LAST_12MONTHS in the enum is widened to the last
        // 12 months before the by-period report opens; later range types pass through unchanged.
        if (filter.getDateRange().getRangeType().ordinal() < DateRange.RangeType.LAST_12MONTHS.ordinal()) {
            filter.setDateRange(new DateRange(DateRange.RangeType.LAST_12MONTHS));
        }
        switch (categoryType) {
            case Expense:
                filter.setFlags(2);
                title = getResources().getString(R.string.title_tab_expense);
                break;
            case Income:
                filter.setFlags(1);
                title = getResources().getString(R.string.title_tab_income);
                break;
            case Transfer:
                filter.setFlags(4);
                title = getResources().getString(R.string.title_tab_transfer);
                break;
        }

        Intent startIntent = new Intent(getActivity(), ReportsActivity.class);
        startIntent.putExtra("report_type", ReportsActivity.ReportType.BY_PERIOD.ordinal());
        startIntent.putExtra("title", title);
        startIntent.putExtra("filter", filter.toBundle());
        startActivity(startIntent);
    }

    /**
     * Open a new TransactionListActivity with filtered view to select modifiable transactions
     * for the requested category (current configured filter)
     *
     * @param category
     */
    public void openCategoryTransactions(Category category) {
        openCategoryTransactionsInRange(category, this.filter.getDateRange());
    }

    /**
     * Open a new TransactionListActivity with filtered view to select modifiable transactions
     * for the requested category (current configured filter) in the specified date range
     *
     * @param category
     * @param dateRange
     */
    public void openCategoryTransactionsInRange(Category category, DateRange dateRange) {
        // A null category stands for the whole category type, so the request falls back to
        // openTypeTransactions and dateRange is ignored.
        if (category == null) {
            openTypeTransactions();
            return;
        } else {
            Filter filter = (Filter) this.filter.clone();
            // A null dateRange keeps the range already in the cloned filter.
            if (dateRange != null) {
                filter.setDateRange(dateRange);
            }
            // A record with id 0 that has a parent cannot be filtered by its own id, so the filter
            // uses the parent category plus a search on the record's name; every other category is
            // filtered directly.
            if (category.getId() == 0 && category.getParent() != null) {
                filter.setCategory(category.getParent(), true);
                filter.setSearch(category.getName(), true);
            } else {
                filter.setCategory(category, true);
            }
            // Flags 7 is the sum of the three per-type values 1, 2 and 4 used in
            // openTypeTransactions, instead of one type's value.
            filter.setFlags(7);

            Intent startIntent = new Intent(getActivity(), TransactionListActivity.class);
            startIntent.putExtra("filter", filter.toBundle());
            startIntent.putExtra("title", category.toString());
            startActivity(startIntent);
            return;
        }
    }

    /**
     * Open a Period Report for the specified category
     *
     * @param category
     */
    public void openCategoryPeriodReport(Category category) {
        if (category == null) {
            openPeriodReport();
        } else {
            Filter filter = (Filter) this.filter.clone();

            // Same widening as openPeriodReport: range types declared before LAST_12MONTHS become
            // the last 12 months.
            if (filter.getDateRange().getRangeType().ordinal() < DateRange.RangeType.LAST_12MONTHS.ordinal()) {
                filter.setDateRange(new DateRange(DateRange.RangeType.LAST_12MONTHS));
            }

            // Id-0 records with a parent are matched as parent category plus name search, as in
            // openCategoryTransactionsInRange.
            if (category.getId() == 0 && category.getParent() != null) {
                filter.setCategory(category.getParent(), true);
                filter.setSearch(category.getName(), true);
            } else {
                filter.setCategory(category, true);
            }

            Intent startIntent = new Intent(getActivity(), ReportsActivity.class);
            startIntent.putExtra("report_type", ReportsActivity.ReportType.BY_PERIOD.ordinal());
            startIntent.putExtra("title", category.toString());
            startIntent.putExtra("filter", filter.toBundle());
            startActivity(startIntent);
        }
    }

    /*******************************************************************/
    /**           LOAD REPORT                                         **/
    /*******************************************************************/

    /**
     * Create and load the category report in a separate thread
     */
    public void loadReport() {
        // loadReport is also called from onFilterSelected, onPeriodSelected and onTableChanged,
        // which can arrive before the view exists or after the fragment is gone; without a view
        // the views used below would be null.
        if (isDetached() || getActivity() == null || getView() == null) {
            return;
        }

        // Build the report in a background task
        new AsyncTask<Void, Void, CategoryReport>() {

            @Override
            protected void onPreExecute() {
                reportContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected CategoryReport doInBackground(Void... voids) {
                // Runs off the UI thread and reads categoryType and filter as they are when the
                // task runs, not when it was queued.
                return buildReport();
            }

            @Override
            protected void onPostExecute(CategoryReport result) {
                showReport(result);
            }

            // The true flag is passed through to CategoryReport unchanged.
            protected CategoryReport buildReport() {
                return new CategoryReport(categoryType, filter, true);
            }

            protected void showReport(CategoryReport report) {
                // The fragment can be detached while the report is built; in that case the result
                // is dropped and the report field keeps its old value.
                if (isDetached() || getActivity() == null) {
                    return;
                }

                // The field is assigned before renderReport because renderReport and renderChart
                // read it rather than taking a parameter.
                CategoryReportFragment.this.report = report;
                renderReport();
                reportContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }.execute();
    }


    /**
     * Requires report to be set; the chart is drawn first, then the list is cleared and rebuilt,
     * so a reload never leaves rows from the previous report.
     */
    protected void renderReport() {
        View valuesContainer = rootView.findViewById(R.id.valuesContainer);
        TextView totalText = (TextView) rootView.findViewById(R.id.total);
        ViewGroup values = (ViewGroup) rootView.findViewById(R.id.values);;

        // Build graphic
        renderChart();

        // Build textual detail report
        values.removeAllViews();
        totalText.setText(report.getTotal().toString());
        totalText.setTextColor(report.getTotal().getBalanceColor(getActivity()));
        // The whole report is kept as the container's tag so the container carries the report it
        // currently shows.
        valuesContainer.setTag(report);

        // An empty report hides the list and total and shows the empty view; otherwise tapping the
        // container opens the default popup for the whole category type.
        if (report.getRecords().size() > 0) {
            valuesContainer.setVisibility(View.VISIBLE);
            valuesContainer.setOnClickListener(createDefaultClickListener());
            totalText.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            valuesContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            totalText.setVisibility(View.GONE);
        }

        for (CategoryReport.Record record : report.getRecords()) {
            addRecordView(record, values);
        }
    }


    /*******************************************************************/
    /**           CHART AND GRAPHIC FUNCTIONS                         **/
    /*******************************************************************/

    /**
     * Configure the main pie chart
     */
    protected void renderChart() {
        final ViewGroup chartContainer = (ViewGroup) rootView.findViewById(R.id.chartContainer);
        // A chart added by an earlier render is expected at index 2, after the container's own
        // first two children; removing it keeps repeated reloads from stacking charts.
        if (chartContainer.getChildCount() > 2) {
            chartContainer.removeViewAt(2);
        }

        final PieChart chart = report.buildPieChart(getActivity());
        // A null chart means no pie is drawn, and the per-month charts are hidden as well, since
        // renderPeriodChart is only started when the main chart exists.
        if (chart != null) {
            chart.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            chartContainer.setOnClickListener(createDefaultClickListener());
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, int dataSetIndex) {
                    // Each pie entry carries its Category as data, so a slice tap opens the same
                    // popup as tapping that category's row.
                    createCategoryClickListener((Category) e.getData()).onClick(chart);
                    // Unhighlight the selected value in order to allow it to be selected again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            chart.highlightValues((Highlight[]) null);
                        }
                    }, 500);
                }

                @Override
                public void onNothingSelected() {
                }
            });
            chartContainer.addView(chart);

            // Render period chart
            renderPeriodChart();

        } else {
            (rootView.findViewById(R.id.chartByPeriodContainer)).setVisibility(View.GONE);
        }
    }


    /**
     * Function to create (asynchronously) a chart with a rendered pie graph for each month in the
     * filter date range (if more than one month)
     */
    public void renderPeriodChart() {
        final ViewGroup chartContainer = (ViewGroup) rootView.findViewById(R.id.chartByPeriodContainer);

        // Splitting the range by month decides whether per-month pies are useful; a range that
        // covers one month or none hides the grid and starts no background task.
        if (filter.getDateRange().split(DateRange.GroupType.MONTH).size() <= 1) {
            chartContainer.setVisibility(View.GONE);
            return;
        } else {
            chartContainer.setVisibility(View.VISIBLE);
        }

        // Build a secondary report grouping by months
        new AsyncTask<Void, Void, PeriodCategoryReport>() {

            @Override
            protected void onPreExecute() {
                (rootView.findViewById(R.id.progressChartByPeriod)).setVisibility(View.VISIBLE);
                // Each child of the table is a column; emptying every column removes the pies from
                // a previous run before the new ones are added.
                final ViewGroup chartTable = (ViewGroup) rootView.findViewById(R.id.tableChartByPeriod);
                for (int i=0; i < chartTable.getChildCount(); i++) {
                    ((ViewGroup) chartTable.getChildAt(i)).removeAllViews();
                }
            }

            @Override
            protected PeriodCategoryReport doInBackground(Void... voids) {
                return buildPeriodReport();
            }

            @Override
            protected void onPostExecute(PeriodCategoryReport result) {
                showPeriodReport(result);
            }

            protected PeriodCategoryReport buildPeriodReport() {
                // Builds one CategoryReport per month of the filter's range for the same category
                // type; the false flag is passed through unchanged.
                return new PeriodCategoryReport(filter, DateRange.GroupType.MONTH, categoryType, false);
            }

            protected void showPeriodReport(PeriodCategoryReport periodReport) {
                // Only the activity is checked here, so results arriving after the activity is
                // gone are ignored.
                if (getActivity() == null) {
                    return;
                }
                CategoryReportFragment.this.periodReport = periodReport;
                ViewGroup chartContainer = (ViewGroup) rootView.findViewById(R.id.chartByPeriodContainer);
                ViewGroup chartTable = (ViewGroup) chartContainer.findViewById(R.id.tableChartByPeriod);
                // The table's child count is the number of columns; records are spread across them
                // in order.
                int columns = chartTable.getChildCount();

                List<PeriodCategoryReport.Record> records = periodReport.getRecords();

                if (records.size() > 0) {
                    LayoutInflater chartInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    int i = 0;
                    // Each pie is square with a side of table width divided by column count, for
                    // example 900 px over 3 columns gives 300 px; if the table has not been laid
                    // out yet its width is 0 and so is every pie.
                    int size = chartTable.getWidth() / columns;

                    for (final PeriodCategoryReport.Record record : records) {
                        // Records are placed round-robin: with 3 columns, records 0, 3 and 6 go to
                        // column 0 and records 1, 4 and 7 to column 1.
                        ViewGroup col = (ViewGroup) chartTable.getChildAt(i % columns);
                        final View chartContainerView = chartInflator.inflate(R.layout.pie_chart_categories, chartTable, false);

                        chartContainerView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                        // Draws chart
                        final PieChart chart = (PieChart) chartContainerView.findViewById(R.id.pieGraph);
                        TextView title = (TextView) chartContainerView.findViewById(R.id.title);
                        TextView total = (TextView) chartContainerView.findViewById(R.id.amount);

                        title.setText(record.getRange().describe(getActivity()));
                        chartContainerView.getLayoutParams().width = size;
                        // Height is 30 px more than the width, giving room beyond the square for
                        // the title and amount rows in the item layout.
                        chartContainerView.getLayoutParams().height = size+30;

                        record.getCategoryReport().configureChart(getActivity(), chart);
                        // The record is stored on the chart so the listener can read back the
                        // month range the chart was built for.
                        chart.setTag(record);
                        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                            @Override
                            public void onValueSelected(Entry e, int dataSetIndex) {
                                final PeriodCategoryReport.Record record = (PeriodCategoryReport.Record) chart.getTag();
                                Category category = (Category) e.getData();
                                // A slice tap lists the category's transactions limited to that
                                // pie's month instead of the whole filter range.
                                openCategoryTransactionsInRange(category, record.getRange());

                                // Unhighlight the selected value in order to allow it to be selected again.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        chart.highlightValues((Highlight[]) null);
                                    }
                                }, 500);
                            }

                            @Override
                            public void onNothingSelected() {
                            }
                        });
                        // add to table
                        col.addView(chartContainerView);
                        i++;
                    }
                } else {
                    (chartContainer).setVisibility(View.GONE);
                }
                (rootView.findViewById(R.id.progressChartByPeriod)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.tableChartByPeriod)).setVisibility(View.VISIBLE);
            }

        }.execute();


    }


    /*******************************************************************/
    /**           USER INTERFACE EVENTS                               **/
    /*******************************************************************/


    @Override
    public void onFilterSelected(Filter filter) {
        // The new filter replaces the old one entirely, including its date range, and the report
        // is rebuilt at once.
        this.filter = filter;
        loadReport();
    }


    @Override
    public void onPeriodSelected(DateRange dateRange) {
        // Without a purchase, only range types whose ordinals lie between CURRENT_MONTH and
        // CURRENT_YEAR are allowed; any other choice puts the spinner back on the current range
        // and starts the purchase flow instead of reloading.
        if (!BillingHelper.isPurchased() && (dateRange.getRangeType().ordinal() < DateRange.RangeType.CURRENT_MONTH.ordinal() || dateRange.getRangeType().ordinal() > DateRange.RangeType.CURRENT_YEAR.ordinal())) {
            ((PeriodListAdapter) periodSpinner.getAdapter()).setSelectedRange(this.filter.getDateRange());
            BillingHelper.launchPurchase(getActivity());
        } else {
            // Outside ReportsActivity, or when the chosen range equals the current one, nothing
            // changes.
            if (getActivity() instanceof ReportsActivity && !this.filter.getDateRange().equals(dateRange)) {
                // If the selected period is the same as the current one, the report is not reloaded
                if (periodSpinner.getSelectedItem().equals(dateRange)) {
                    this.filter.setDateRange(dateRange);
                    loadReport();
                    ((ReportsActivity) getActivity()).onRangeChanged(this, dateRange);
                } else {
                    // Select the requested range in the spinner
                    ((PeriodListAdapter) periodSpinner.getAdapter()).setSelectedRange(dateRange);
                }
            }
        }
    }

    /*******************************************************************/
    /**              REPORT ITEM                                  **/
    /*******************************************************************/

    protected View addRecordView(CategoryReport.Record record, ViewGroup values) {
        // The row is inflated without a parent and gets its layout params below, because the
        // indentation depends on the category depth.
        View item = inflater.inflate(R.layout.category_report_item, null);
        TextView percentage = (TextView) item.findViewById(R.id.percentage);
        TextView name = (TextView) item.findViewById(R.id.name);
        TextView balance = (TextView) item.findViewById(R.id.balance);
        ImageView icon = (ImageView) item.findViewById(R.id.icon);

        name.setText(record.getCategory().getName());
        balance.setText(record.getAmount().toString());
        balance.setTextColor(record.getAmount().getBalanceColor(getActivity()));
        // Id-0 records have no icon; all other rows show the category's icon on its color.
        if (record.getCategory().getId() == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setBackgroundColor(record.getCategory().getColor());
            icon.setImageResource(record.getCategory().getIconId());
        }
        percentage.setText(record.getLabel());
        // The view id is the category id cast to int, which lets expandCategoryView find a
        // category's row with findViewById.
        item.setId((int) record.getCategory().getId());

        item.setTag(record);
        item.setOnClickListener(createCategoryClickListener(record.getCategory()));
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rows are indented by one icon width per depth level; an icon width of 48 px and a depth
        // of 2 give a 96 px left margin.
        newParams.setMargins(icon.getLayoutParams().width * record.getCategory().getDepth(), 0, 0, 0);
        item.setLayoutParams(newParams);

        values.addView(item);

        // Rows that were expanded before a transaction change are reopened as they are recreated,
        // and each category is removed from the list so it is expanded only once.
        if (pendingExpandCategories != null && pendingExpandCategories.contains(record.getCategory())) {
            expandRecordView(item, values);
            pendingExpandCategories.remove(record.getCategory());
        }

        return item;
    }

    /**
     * Sub-record rows are not indented or expandable; tapping one opens that category's
     * transactions directly, without the popup.
     */
    protected void addRecordDetailView(CategoryReport.Record record, ViewGroup details) {
        View item = inflater.inflate(R.layout.category_report_detail_item, null);
        TextView percentage = (TextView) item.findViewById(R.id.percentage);
        TextView name = (TextView) item.findViewById(R.id.name);
        TextView balance = (TextView) item.findViewById(R.id.balance);

        name.setText(record.getCategory().getName());
        balance.setText(record.getAmount().toString());
        balance.setTextColor(record.getAmount().getBalanceColor(getActivity()));
        percentage.setText(record.getLabel());

        item.setTag(record);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryReport.Record record = (CategoryReport.Record) v.getTag();
                openCategoryTransactions(record.getCategory());
            }
        });

        details.addView(item);
    }

    /**
     * Expand the details of the given category, or of all categories if it is null
     *
     * @param category
     */
    protected void expandCategoryView(final Category category, final ViewGroup values) {
        // A null category means the popup was opened for the whole type, so every row is expanded.
        if (category == null) {
            // Expand all
            expandAllRecords(values);
        } else {
            View item = values.findViewById((int) category.getId());
            // A category with no row in the list is ignored.
            if (item != null) {
                expandRecordView(item, values);
            }
        }
    }

    /**
     * Shows the row's details area with a spinner at once, loads the record's sub-records in the
     * background, and then also expands every row whose category's parent is this row's category,
     * so a whole branch opens with one tap.
     */
    protected void expandRecordView(final View item, final ViewGroup values) {
        final CategoryReport.Record record = (CategoryReport.Record) item.getTag();
        final View detailsContainer = item.findViewById(R.id.detailsContainer);
        final View details_progress = item.findViewById(R.id.detailsProgress);
        final ViewGroup details = (ViewGroup) item.findViewById(R.id.details);

        // Load the record details in a background task
        new AsyncTask<Void, Void, Collection<CategoryReport.Record>>() {

            @Override
            protected void onPreExecute() {
                detailsContainer.setVisibility(View.VISIBLE);
                details_progress.setVisibility(View.VISIBLE);
                details.setVisibility(View.GONE);
            }

            @Override
            protected Collection<CategoryReport.Record> doInBackground(Void... voids) {
                return buildDetails();
            }

            @Override
            protected void onPostExecute(Collection<CategoryReport.Record> result) {
                showDetails(result);
            }

            protected Collection<CategoryReport.Record> buildDetails() {
                // getSubRecords is called off the UI thread.
                return record.getSubRecords();
            }

            protected void showDetails(Collection<CategoryReport.Record> records) {
                if (getActivity() == null) {
                    return;
                }

                // Old detail rows are cleared first, so expanding the same row twice does not
                // duplicate its details.
                details.removeAllViews();
                for (CategoryReport.Record recordDetail : records) {
                    addRecordDetailView(recordDetail, details);
                }
                details_progress.setVisibility(View.GONE);
                details.setVisibility(View.VISIBLE);
            }
        }.execute();

        int childs = values.getChildCount();
        for (int i=0; i < childs; i++) {
            View itemDetail = values.getChildAt(i);
            CategoryReport.Record detailRecord = (CategoryReport.Record) itemDetail.getTag();
            // A parent id of 0 is excluded, so top-level rows are never expanded as children, even
            // when this row's category id is 0.
            if (detailRecord.getCategory().getParentId() != 0 && detailRecord.getCategory().getParentId() == record.getCategory().getId()) {
                expandRecordView(itemDetail, values);
            }
        }

    }

    /**
     * Every row is expanded, including child rows that their parent's expansion also reaches.
     */
    protected void expandAllRecords(final ViewGroup values) {
        int childs = values.getChildCount();
        for (int i=0; i < childs; i++) {
            View item = values.getChildAt(i);
            expandRecordView(item, values);
        }
    }


    @Override
    public void onTableChanged(String table) {
        // Only changes to the "tran" table reload the report, and only after onCreateView has set
        // rootView.
        if (table.equals("tran") && rootView != null) {
            // The pending list is rebuilt from scratch from the rows open right now, so entries
            // from an earlier reload do not carry over.
            this.pendingExpandCategories = null;
            final ViewGroup values = (ViewGroup) rootView.findViewById(R.id.values);
            int childs = values.getChildCount();
            for (int i=0; i < childs; i++) {
                View item = values.getChildAt(i);
                if (isExpanded(item)) {
                    CategoryReport.Record record = (CategoryReport.Record) item.getTag();
                    if (pendingExpandCategories == null) {
                        pendingExpandCategories = new ArrayList<Category>();
                    }
                    pendingExpandCategories.add(record.getCategory());
                }
            }
            // The reload recreates all rows; addRecordView then uses pendingExpandCategories to
            // reopen the ones collected above.
            loadReport();
        }
    }


    public boolean isExpanded(View item) {
        View details = item.findViewById(R.id.detailsContainer);
        // A row counts as expanded once expandRecordView has made its details container visible,
        // even while its details are still loading.
        return details.getVisibility() == View.VISIBLE;
    }

    public View.OnClickListener createDefaultClickListener() {
        // A null category means the popup acts on the whole category type.
        return createCategoryClickListener(null);
    }


    public View.OnClickListener createCategoryClickListener(final Category category) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a CUSTOM date range the popup is skipped and the category's transactions
                // open directly.
                if (CategoryReportFragment.this.filter.getDateRange().getRangeType() == DateRange.RangeType.CUSTOM) {
                    openCategoryTransactions(category);
                } else {
                    PopupMenuDialog popup = new PopupMenuDialog(getActivity());
                    // The popup title is the date range, prefixed with the category name when one
                    // is given.
                    if (category == null) {
                        popup.setDialogTitle(CategoryReportFragment.this.filter.getDateRange().describe(getActivity()));
                    } else {
                        popup.setDialogTitle(category.getName() + " (" + CategoryReportFragment.this.filter.getDateRange().describe(getActivity()) + ")");
                    }
                    popup.inflate(R.menu.context_report_category_item);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean retval = true;
                            switch (item.getItemId()) {
                                case R.id.action_view_transactions:
                                    openCategoryTransactions(category);
                                    break;
                                case R.id.action_view_report_by_period:
                                    openCategoryPeriodReport(category);
                                    break;
                                case R.id.action_view_report_by_concept:
                                    // A null category expands every row; otherwise only that
                                    // category's row and its children.
                                    expandCategoryView(category, (ViewGroup) rootView.findViewById(R.id.values));
                                    break;
                                default:
                                    // Returning false for unknown items lets the popup's default
                                    // handling proceed.
                                    retval = false;
                                    break;
                            }
                            return retval;
                        }
                    });
                    popup.show();
                }
            }
        };
    }
}
