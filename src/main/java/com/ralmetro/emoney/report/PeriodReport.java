/*
 * Builds a per-period income, expense and balance summary over a date range and turns it into a
 * bar chart. Constructing a report runs calculate at once. calculate splits the range into periods
 * of the group type and makes each period a Record whose three amounts come from a transaction
 * query through a copy of the report's filter. Those records feed running totals, per-type
 * extremes and averages. Records, totals, averages and the min and max arrays all share one index
 * order, the ordinal of ValueType, and createBarChart reads these results through createBarData,
 * so it reflects the last calculate call.
 */
package com.ralmetro.emoney.report;

import android.content.Context;
import android.content.res.Configuration;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.XLabels.XLabelPosition;
import com.github.mikephil.charting.utils.YLabels.YLabelPosition;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transactions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PeriodReport {
    /**
     * Ordinals index every Money and Record array in the report: 0 is income, 1 is expense and 2
     * is balance.
     */
    public enum ValueType {
        Income,
        Expense,
        Balance;
    }

    /**
     * One period of the report; values holds its income, expense and balance in ValueType order,
     * exactly as computeTotals returns them.
     */
    public static class Record {
        final PeriodReport owner;

        DateRange range;
        GroupType groupType;
        Money[] values;

        public Record(PeriodReport owner, DateRange range, GroupType groupType, Money[] values) {
            this.owner = owner;
            this.range = range;
            this.groupType = groupType;
            this.values = values;
        }

        public DateRange getRange() {
            return range;
        }

        /**
         * Months use the standalone full month name, LLLL; a quarter joins its start and end month
         * names with a hyphen; a year shows four digits. The first character is then upper-cased
         * in the default locale, since standalone month names are lower case in some locales.
         */
        public String getLabel() {
            String value = "";
            switch (groupType) {
                case MONTH:
                    SimpleDateFormat frm = new SimpleDateFormat("LLLL", Locale.getDefault());
                    value = frm.format(range.getStart().getTime());
                    break;
                case QUARTER:
                    frm = new SimpleDateFormat("LLLL", Locale.getDefault());
                    value = frm.format(range.getStart().getTime()) + "-" + frm.format(range.getEnd().getTime());
                    break;
                case YEAR:
                    frm = new SimpleDateFormat("yyyy", Locale.getDefault());
                    value = frm.format(range.getStart().getTime());
                    break;
                default:
                    break;
            }
            return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1); // capitalize
        }

        /**
         * Chooses patterns the same way as getLabel but with abbreviated month names, LLL, and
         * without capitalising; these short forms become the chart's x-axis labels.
         */
        public String getShortLabel() {
            String value = "";
            switch (groupType) {
                case MONTH:
                    SimpleDateFormat frm = new SimpleDateFormat("LLL", Locale.getDefault());
                    value = frm.format(range.getStart().getTime());
                    break;
                case QUARTER:
                    frm = new SimpleDateFormat("LLL", Locale.getDefault());
                    value = frm.format(range.getStart().getTime()) + "-" + frm.format(range.getEnd().getTime());
                    break;
                case YEAR:
                    frm = new SimpleDateFormat("yyyy", Locale.getDefault());
                    value = frm.format(range.getStart().getTime());
                    break;
                default:
                    break;
            }
            return value;
        }

        public Money[] getValues() {
            return values;
        }

        public Money getIncome() {
            return values[ValueType.Income.ordinal()];
        }

        public Money getExpense() {
            return values[ValueType.Expense.ordinal()];
        }
    }

    protected DateRange range;
    protected GroupType groupType;
    protected Filter filter;

    /**
     * Per-ValueType sums, averages and extreme records, all rebuilt by calculate.
     */
    Money[] totals;
    Money[] averages;
    Record[] minRecords;
    Record[] maxRecords;

    /**
     * Periods in the order range.split returns them; a record's index is also its bar position in
     * createBarData.
     */
    List<Record> records;

    /**
     * The filter is built from the range before calculate runs, because computeTotals works on
     * copies of it.
     */
    public PeriodReport(DateRange range, GroupType groupType) {
        this.range = range;
        this.groupType = groupType;
        this.filter = createFilter();
        calculate();
    }

    /**
     * Takes the range from the given filter, so the periods cover the filter's own dates and its
     * other criteria apply to every period.
     */
    public PeriodReport(Filter filter, GroupType groupType) {
        this.range = filter.getDateRange();
        this.groupType = groupType;
        this.filter = filter;
        calculate();
    }

    public Filter createFilter() {
        Filter filter = new Filter(this.range);
        // This flags value is set on the report-wide filter, so every per-period query copied from
        // it carries the same flags.
        filter.setFlags(3);
        return filter;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Clones the report filter and sets only the date range, so each period query keeps every
     * other criterion of the report.
     */
    protected Transactions queryTransactions(DateRange range) {
        Filter filter = (Filter) this.filter.clone();
        filter.setDateRange(range);
        return new Transactions(filter);
    }

    /**
     * The third entry is income added to expense, so the balance follows whatever sign the expense
     * sum carries.
     */
    protected Money[] computeTotals(DateRange range) {
        Transactions ts = queryTransactions(range);
        Money income = ts.sumIncome();
        Money expense = ts.sumExpenses();
        return new Money[]{income, expense, income.add(expense)};
    }

    /**
     * Resets every result before rebuilding, so calling it again recomputes from the current
     * range, group type and filter.
     */
    public void calculate() {
        records = new ArrayList<>();

        // initialize values
        totals = new Money[]{new Money(), new Money(), new Money()};
        averages = new Money[]{new Money(), new Money(), new Money()};
        minRecords = new Record[]{null, null, null};
        maxRecords = new Record[]{null, null, null};

        // split range into periods
        List<DateRange> dateRangeList = range.split(groupType);

        // get date of newest transaction
        Calendar maxDate = Transactions.latestDate();

        // calculate totals, min and max for all records
        for (DateRange r : dateRangeList) {
            // do not add records newer than last transaction date
            if (!r.getStart().after(maxDate)) {
                Record rec = new Record(this, r, groupType, computeTotals(r));
                records.add(rec);

                // Strict comparisons below keep the earliest record on ties: with incomes of 100,
                // 100 and 80 the max stays the first period and the min becomes the third.
                for (ValueType vt : ValueType.values()) {
                    int idx = vt.ordinal();

                    // update total
                    totals[idx] = totals[idx].add(rec.getValues()[idx]);

                    // update maximum
                    if (maxRecords[idx] == null) {
                        maxRecords[idx] = rec;
                    } else if (rec.getValues()[idx].toDouble() > maxRecords[idx].getValues()[idx].toDouble()) {
                        maxRecords[idx] = rec;
                    }

                    // update minimum
                    if (minRecords[idx] == null) {
                        minRecords[idx] = rec;
                    } else if (rec.getValues()[idx].toDouble() < minRecords[idx].getValues()[idx].toDouble()) {
                        minRecords[idx] = rec;
                    }
                }
            }
        }

        // leave minimums and maximums undefined if there are less than 2 records
        if (records.size() <= 1) {
            // getMinRecords and getMaxRecords then return null itself rather than arrays holding
            // nulls, so callers must check the array.
            minRecords = null;
            maxRecords = null;
        }

        // calculate averages
        if (records.size() > 0) {
            for (ValueType vt : ValueType.values()) {
                int idx = vt.ordinal();
                // Each average divides by the number of kept periods, not the number of split
                // periods: totals of 300 over three kept periods give 100. With no records the
                // averages stay as new Money().
                averages[idx] = new Money(totals[idx].getCurrency(), totals[idx].toDouble() / records.size());
            }
        }
    }

    public DateRange getDateRange() {
        return range;
    }

    public Money[] getTotals() {
        return totals;
    }

    public Money getIncome() {
        return totals[ValueType.Income.ordinal()];
    }

    public Money getExpense() {
        return totals[ValueType.Expense.ordinal()];
    }

    public Money[] getAverages() {
        return averages;
    }

    public Record[] getMinRecords() {
        return minRecords;
    }

    public Record[] getMaxRecords() {
        return maxRecords;
    }

    public List<Record> getRecords() {
        return records;
    }

    /**
     * Bar x positions follow record indexes, and each BarEntry carries its Record as data so a bar
     * can be traced back to its period.
     */
    public BarData createBarData(Context context) {
        // create bar entries
        String[] xValues = new String[records.size()];
        ArrayList<BarEntry> incomeValues = new ArrayList<>();
        ArrayList<BarEntry> expenseValues = new ArrayList<>();

        for (int i = 0; i < records.size(); i++) {
            PeriodReport.Record r = records.get(i);
            xValues[i] = r.getShortLabel();
            incomeValues.add(new BarEntry(r.getIncome().toFloat(), i, r));
            // Expense is plotted by absolute value so its bars rise from the axis in the same
            // direction as income bars.
            expenseValues.add(new BarEntry(Math.abs(r.getExpense().toFloat()), i, r));
        }

        // add bars
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        // A data set is added only when the report total of that type is non-zero, so the chart
        // may hold zero, one or two sets.
        if (!getIncome().isZero()) {
            BarDataSet incomeDataSet = new BarDataSet(incomeValues, context.getString(R.string.title_tab_income));
            incomeDataSet.setColor(context.getResources().getColor(R.color.positive_budget_bar));
            dataSets.add(incomeDataSet);
        }

        if (!getExpense().isZero()) {
            BarDataSet expenseDataSet = new BarDataSet(expenseValues, context.getString(R.string.title_tab_expense));
            expenseDataSet.setColor(context.getResources().getColor(R.color.negative_budget_bar));
            dataSets.add(expenseDataSet);
        }

        return new BarData(xValues, dataSets);
    }

    public BarChart createBarChart(Context context) {
        BarChart mChart = new BarChart(context);

        BarData data = createBarData(context);
        mChart.setData(data);

        // The legend is drawn only when both the income and the expense set are present.
        mChart.setDrawLegend(data.getDataSetCount() > 1);
        mChart.setDrawXLabels(true);
        mChart.getXLabels().setPosition(XLabelPosition.BOTTOM);
        mChart.getXLabels().setCenterXLabelText(true);
        mChart.getXLabels().setSpaceBetweenLabels(0);

        mChart.setDrawYLabels(true);
        mChart.getYLabels().setPosition(YLabelPosition.LEFT);
        mChart.animateY(500);
        mChart.setDescription("");
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setDrawValuesForWholeStack(false);
        mChart.setDrawVerticalGrid(false);
        mChart.setDrawGridBackground(false);
        mChart.setDrawHighlightArrow(false);


        // draw values if not too many, or always on large screens
        if (data.getDataSetCount() > 0 && data.getDataSets().get(0).getEntryCount() < 6 ||
                ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            // Reached when the screen is large or bigger, whatever the data, since && binds
            // tighter than ||; otherwise the first set must have fewer than 6 entries, so 4
            // monthly bars show values and 12 do not.
            mChart.setDrawYValues(true);
        } else {
            mChart.setDrawYValues(false);
        }
        return mChart;
    }
}
