package com.ralmetro.emoney;

import com.ralmetro.emoney.db.DateRange;

public class Settings$Report {
    /**
     * Report types without a case here get null, so callers have to handle a missing range.
     */
    public static DateRange getDateRange(ReportsActivity$ReportType reportType) {
        DateRange dateRange = null;
        switch (reportType) {
            case BY_PERIOD:
                dateRange = Settings$Report$ByPeriod.getDefaultDateRange();
                break;
            case BY_CATEGORY:
                dateRange = Settings$Report$ByCategory.getDefaultDateRange();
                break;
            case BALANCE:
                dateRange = Settings$Report$Balance.getDefaultDateRange();
                break;
        }
        return dateRange;
    }
}
