package com.ralmetro.emoney.report;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transactions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Splits the filter's date range into periods of one GroupType and keeps a CategoryReport for
 * each period.
 */
public class PeriodCategoryReport {

    /**
     * One period of the report with its category report.
     */
    public static class Record {
        DateRange range;
        CategoryReport categoryReport;

        public Record(DateRange range, CategoryReport categoryReport) {
            this.range = range;
            this.categoryReport = categoryReport;
        }

        public DateRange getRange() {
            return range;
        }

        public CategoryReport getCategoryReport() {
            return categoryReport;
        }
    }

    protected Filter filter;
    protected GroupType groupType;
    protected Category.Type type;
    protected boolean includeSubcategories;

    List<Record> records;

    /**
     * Calculates at once. The filter is kept, and only clones of it are narrowed per period.
     *
     * @param includeSubcategories passed on to each CategoryReport
     */
    public PeriodCategoryReport(Filter filter, GroupType groupType, Category.Type type, boolean includeSubcategories) {
        this.filter = filter;
        this.groupType = groupType;
        this.type = type;
        this.includeSubcategories = includeSubcategories;
        calculate();
    }

    /**
     * Rebuilds the records. Periods that start after the newest transaction are skipped, as in
     * PeriodReport.
     */
    public void calculate() {
        records = new ArrayList<>();

        Calendar maxDate = Transactions.latestDate();

        for (DateRange r : filter.getDateRange().split(groupType)) {
            if (!r.getStart().after(maxDate)) {
                Filter periodFilter = (Filter) filter.clone();
                periodFilter.setDateRange(r);
                records.add(new Record(r, new CategoryReport(type, periodFilter, includeSubcategories)));
            }
        }
    }

    public List<Record> getRecords() {
        return records;
    }
}
