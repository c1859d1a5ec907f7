package com.ralmetro.emoney;

import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange$RangeType;

public class Settings$Report$ByCategory {
    /**
     * The stored value is matched against enum names. An unknown or renamed value falls back to
     * LAST_12MONTHS instead of throwing.
     */
    public static DateRange$RangeType getDefaultPeriod() {
        String string = Settings.preferences.getString("reports.bycategory.default_period", "LAST_12MONTHS");
        DateRange$RangeType[] values = DateRange$RangeType.values();
        int length = values.length;
        int i = 0;
        while (i < length) {
            DateRange$RangeType rangeType = values[i];
            if (rangeType.toString().equals(string)) {
                return rangeType;
            }
            i++;
        }
        return DateRange$RangeType.LAST_12MONTHS;
    }

    public static DateRange getDefaultDateRange() {
        return new DateRange(getDefaultPeriod());
    }
}
