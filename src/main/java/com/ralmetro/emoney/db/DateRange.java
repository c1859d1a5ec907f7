/*
 * Models a reporting period as a start and end Calendar, plus a RangeType preset and an optional
 * GroupType granularity. Presets are turned into concrete bounds by applyRangeType, measured from
 * the current clock. Explicit bounds go the other way: inferRangeType classifies them back into a
 * preset when they line up on month or year boundaries, using getMonthCount and getMonthsSinceEnd.
 * A range can be saved to a Bundle and rebuilt, labelled for display, split into month, quarter or
 * year chunks, or stepped to the previous or next period of the same month length. Where a bound
 * is null, several methods fall back to Transactions.earliestDate() for the start and to now for
 * the end.
 */
package com.ralmetro.emoney.db;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.ralmetro.emoney.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateRange
{
    /**
     * Defaults to CUSTOM until a constructor overwrites it. Its ordinal is stored in a Bundle and
     * used to index R.array.periods, so the enum order carries meaning outside this class.
     */
    protected RangeType rangeType = RangeType.CUSTOM;
    /**
     * May be null. Where start is null, getMonthCount, inferRangeType and describe read it as the
     * earliest transaction date. Where end is null, getMonthCount, inferRangeType and
     * getMonthsSinceEnd read it as now.
     */
    protected Calendar start = null;
    protected Calendar end = null;
    /**
     * Stays null unless the year or month constructor, one of the presets that set it, or
     * inferRangeType assigns it. getPeriodName only looks at it when rangeType is CUSTOM.
     */
    protected GroupType groupType = null;
    
    /**
     * The given Calendars are stored by reference, so later changes to them by the caller show up
     * here. If both are null the range becomes ALL_TIME with computed bounds. If only one is null,
     * that field stays null while inferRangeType classifies the range using its fallbacks.
     */
    public DateRange(Calendar start, Calendar end)
    {
        rangeType = RangeType.CUSTOM;
        this.start = start;
        this.end = end;
        
        if ((this.start == null) && (this.end == null))
        {
            rangeType = RangeType.ALL_TIME;
            applyRangeType();
        }
        else
        {
            inferRangeType();
        }
    }
    
    /**
     * For any preset, the start and end arguments are ignored and the bounds are computed from
     * today. For CUSTOM, the arguments are kept even when both are null, and unlike the
     * two-argument constructor this never switches to ALL_TIME. inferRangeType may still replace
     * CUSTOM with a matching preset.
     */
    public DateRange(RangeType rangeType, Calendar start, Calendar end)
    {
        this.rangeType = rangeType;
        
        if (rangeType == RangeType.CUSTOM)
        {
            this.start = start;
            this.end = end;
            inferRangeType();
        }
        else
        {
            applyRangeType();
        }
    }
    
    public DateRange(RangeType rangeType)
    {
        this.rangeType = rangeType;
        applyRangeType();
    }
    
    /**
     * A null bundle gives the current month. The keys must match those written by toBundle.
     */
    public DateRange(Bundle bundle)
    {
        if (bundle == null)
        {
            rangeType = RangeType.CURRENT_MONTH;
            applyRangeType();
        }
        else
        {
            // A bundle without the key gives getInt's default of 0, which is CUSTOM. An ordinal
            // beyond the enum's size throws.
            rangeType = RangeType.values()[bundle.getInt("date_range_type")];
            
            // For CUSTOM, inferRangeType is not run, so rangeType stays CUSTOM and groupType stays
            // null after restoring. For a preset, the saved bounds are ignored and recomputed from
            // today, so a LAST_MONTH saved in March and restored in April covers March.
            if (rangeType == RangeType.CUSTOM)
            {
                long start = bundle.getLong("date_range_start");
                long end = bundle.getLong("date_range_end");
                
                // A missing long reads as 0, so 0 is taken as an absent bound and the field stays
                // null.
                if (start != 0)
                {
                    this.start = Calendar.getInstance();
                    this.start.setTime(new Date(start));
                }
                
                if (end != 0)
                {
                    this.end = Calendar.getInstance();
                    this.end.setTime(new Date(end));
                }
            }
            else
            {
                applyRangeType();
            }
        }
    }
    
    /**
     * Builds a whole calendar year, for example 2023 gives 1 Jan 2023 00:00:00.000 to 31 Dec 2023
     * 23:59:59.999. On a Gregorian calendar, getMaximum gives December and 31, and December always
     * has 31 days. Using CUSTOM with YEAR makes getPeriodName name the year relative to now.
     */
    public DateRange(int year)
    {
        rangeType = RangeType.CUSTOM;
        groupType = GroupType.YEAR;
        
        start = Calendar.getInstance();
        start.set(Calendar.YEAR, year);
        start.set(Calendar.DAY_OF_YEAR, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        end = (Calendar)start.clone();
        end.set(Calendar.MONTH, end.getMaximum(Calendar.MONTH));
        end.set(Calendar.DAY_OF_MONTH, end.getMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
    }
    
    /**
     * The month is Calendar's zero-based value. For example (2024, 1) gives 1 Feb 2024
     * 00:00:00.000 to 29 Feb 2024 23:59:59.999, because getActualMaximum respects leap years.
     */
    public DateRange(int year, int month)
    {
        rangeType = RangeType.CUSTOM;
        groupType = GroupType.MONTH;
        
        start = Calendar.getInstance();
        start.set(Calendar.YEAR, year);
        start.set(Calendar.MONTH, month);
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        end = (Calendar)start.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
    }
    
    /**
     * Does nothing for CUSTOM. For a preset, it clears both bounds, derives them from the current
     * clock, then moves start to 00:00:00.000 and end to 23:59:59.999. groupType is only assigned
     * for CURRENT_MONTH, CURRENT_YEAR, LAST_3MONTHS, LAST_MONTH and LAST_YEAR; the other presets
     * leave it as it was.
     */
    protected void applyRangeType()
    {
        if (rangeType != RangeType.CUSTOM)
        {
            start = null;
            end = null;

            switch(rangeType)
            {
                case ALL_TIME:
                    start = Transactions.earliestDate();
                    end = Calendar.getInstance();
                    break;
                // Covers the whole current month, including days that have not happened yet.
                case CURRENT_MONTH:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_MONTH, 1);

                    end = (Calendar)start.clone();
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    groupType = GroupType.MONTH;
                    break;
                case CURRENT_YEAR:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_YEAR, 1);

                    end = (Calendar)start.clone();
                    end.set(Calendar.MONTH, end.getMaximum(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_MONTH, end.getMaximum(Calendar.DAY_OF_MONTH));
                    groupType = GroupType.YEAR;
                    break;
                // The current month is excluded. On 15 Mar 2024 the range is 1 Mar 2023 to 29 Feb
                // 2024. The end steps back one month first, then takes that month's last day.
                case LAST_12MONTHS:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    start.add(Calendar.MONTH, -12);

                    end = Calendar.getInstance();
                    end.add(Calendar.MONTH, -1);
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                // Today is excluded. On 15 Mar 2024 the range is 14 Feb 2024 00:00 to 14 Mar 2024
                // 23:59:59.999; LAST_60DAYS and LAST_90DAYS work the same way with larger offsets.
                case LAST_30DAYS:
                    start = Calendar.getInstance();
                    start.add(Calendar.DAY_OF_MONTH, -30);

                    end = Calendar.getInstance();
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                // On 15 Mar 2024 the range is 1 Dec 2023 to 29 Feb 2024: three whole months before
                // the current one.
                case LAST_3MONTHS:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    start.add(Calendar.MONTH, -3);

                    end = Calendar.getInstance();
                    end.add(Calendar.MONTH, -1);
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

                    groupType = GroupType.QUARTER;
                    break;
                case LAST_60DAYS:
                    start = Calendar.getInstance();
                    start.add(Calendar.DAY_OF_MONTH, -60);

                    end = Calendar.getInstance();
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                case LAST_90DAYS:
                    start = Calendar.getInstance();
                    start.add(Calendar.DAY_OF_MONTH, -90);

                    end = Calendar.getInstance();
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                case LAST_6MONTHS:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    start.add(Calendar.MONTH, -6);

                    end = Calendar.getInstance();
                    end.add(Calendar.MONTH, -1);
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                // The start is snapped to the 1st before stepping back a month, and the end is
                // cloned from that start. On 31 Mar 2024 this gives 1 Feb to 29 Feb 2024.
                case LAST_MONTH:
                    start = Calendar.getInstance();
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    start.add(Calendar.MONTH, -1);

                    end = (Calendar)start.clone();
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    groupType = GroupType.MONTH;
                    break;
                // The year is stepped back before DAY_OF_YEAR is set, so on any day in 2024 this
                // gives 1 Jan 2023 to 31 Dec 2023.
                case LAST_YEAR:
                    start = Calendar.getInstance();
                    start.add(Calendar.YEAR, -1);
                    start.set(Calendar.DAY_OF_YEAR, 1);

                    end = (Calendar)start.clone();
                    end.set(Calendar.MONTH, end.getMaximum(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_MONTH, end.getMaximum(Calendar.DAY_OF_MONTH));
                    groupType = GroupType.YEAR;
                    break;
                case CUSTOM:
                    inferRangeType();
                    break;
            }

            // These null checks let normalization be skipped for a bound that was not produced.
            if (start != null)
            {
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
            }

            if (end != null)
            {
                end.set(Calendar.HOUR_OF_DAY, 23);
                end.set(Calendar.MINUTE, 59);
                end.set(Calendar.SECOND, 59);
                end.set(Calendar.MILLISECOND, 999);
            }
        }
    }
    
    /**
     * Changes rangeType and groupType only when the bounds line up with month boundaries.
     * Otherwise both keep their earlier values, which is CUSTOM in the constructors that call
     * this. The fields themselves are never assigned here.
     */
    protected void inferRangeType()
    {
        // These locals shadow the fields so that null bounds can be tested with the same fallbacks
        // used by getMonthCount and getMonthsSinceEnd.
        Calendar start = (this.start == null)? Transactions.earliestDate(): this.start;
        Calendar end = (this.end == null)? Calendar.getInstance(): this.end;
        Calendar now = Calendar.getInstance();

        // Start must fall on the 1st. End must either be its month's last day, or have today's
        // month and day with a 23:59:59 time; the year is not compared in that second test.
        if ((start.get(Calendar.DAY_OF_MONTH) == 1) && ((end.get(Calendar.DAY_OF_MONTH) == end.getActualMaximum(Calendar.DAY_OF_MONTH)) ||
            ((end.get(Calendar.MONTH) == now.get(Calendar.MONTH)) && (end.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) &&
             (end.get(Calendar.HOUR_OF_DAY) == 23) && (end.get(Calendar.MINUTE) == 59) && (end.get(Calendar.SECOND) == 59))))
        {//Range VALID for a month, 3 month, 6 month, year or custom
            // Example: 1 Jan 2024 to 31 Mar 2024 23:59:59.999 gives a month count of 3. If now is
            // 15 Apr, getMonthsSinceEnd is 1, so the range becomes LAST_3MONTHS; if now is 10 May
            // it is 2, so the range becomes CUSTOM. Counts of 1, 3 and 6 are matched before the
            // year test below.
            switch(getMonthCount())
            {
                case 1:
                    groupType = GroupType.MONTH;
                    switch(getMonthsSinceEnd())
                    {
                        case 0:
                            rangeType = RangeType.CURRENT_MONTH;
                            break;
                        case 1:
                            rangeType = RangeType.LAST_MONTH;
                            break;
                        default:
                            rangeType = RangeType.CUSTOM;
                            break;
                    }
                    break;
                case 3:
                    groupType = GroupType.QUARTER;
                    switch(getMonthsSinceEnd())
                    {
                        case 1:
                            rangeType = RangeType.LAST_3MONTHS;
                            break;
                        default:
                            rangeType = RangeType.CUSTOM;
                            break;
                    }
                    break;
                // Unlike the 1- and 3-month cases, groupType is left untouched here.
                case 6:
                    switch(getMonthsSinceEnd())
                    {
                        case 1:
                            rangeType = RangeType.LAST_6MONTHS;
                            break;
                        default:
                            rangeType = RangeType.CUSTOM;
                            break;
                    }
                    break;
                default:
                    int startMonth = start.get(Calendar.MONTH);
                    int endYear = end.get(Calendar.YEAR);
                    int endMonth = end.get(Calendar.MONTH);
                    int startYear = start.get(Calendar.YEAR);
                    int currentYear = now.get(Calendar.YEAR);
                    int currentMonth = now.get(Calendar.MONTH);

                    // Requires start and end in the same year, start in January, and end either in
                    // December or in the current month of the current year. The year is then named
                    // relative to now, for example CURRENT_YEAR for 1 Jan to 31 Dec of this year.
                    if ((startYear == endYear) && (startMonth == 0) && ((endMonth == end.getActualMaximum(Calendar.MONTH)) || ((endYear == currentYear) && (endMonth == currentMonth))))
                    {//Range VALID for current year, last year or custom
                        groupType = GroupType.YEAR;

                        if (startYear == currentYear)
                        {
                            rangeType = RangeType.CURRENT_YEAR;
                        }
                        else if (startYear == (currentYear - 1))
                        {
                            rangeType = RangeType.LAST_YEAR;
                        }
                        else
                        {
                            rangeType = RangeType.CUSTOM;
                        }
                    }
                    break;
            }
        }
    }
    
    //  Public methods
    
    public String getPeriodName(Context context)
    {
        // R.array.periods is indexed by RangeType ordinal, so its entries must follow the enum
        // order. The first two branches read start directly.
        String periodName;
        
        if ((rangeType == RangeType.CUSTOM) && (groupType == GroupType.YEAR))
        {
            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);
            int startYear = start.get(Calendar.YEAR);
            
            // Example: in 2024, a start year of 2024 uses the CURRENT_YEAR entry, 2023 uses
            // LAST_YEAR, and 2021 formats years_ago with 3.
            if (startYear == currentYear)
            {
                periodName = context.getResources().getStringArray(com.ralmetro.emoney.R.array.periods)[RangeType.CURRENT_YEAR.ordinal()];
            }
            else if (startYear == (currentYear - 1))
            {
                periodName = context.getResources().getStringArray(com.ralmetro.emoney.R.array.periods)[RangeType.LAST_YEAR.ordinal()];
            }
            else
            {
                periodName = context.getString(com.ralmetro.emoney.R.string.years_ago, (currentYear - startYear));
            }
        }
        else if ((rangeType == RangeType.CUSTOM) && (groupType == GroupType.MONTH))
        {
            Calendar now = Calendar.getInstance();
            Calendar iterator = (Calendar)start.clone();
            // Starting at -1 means the count is the number of whole month steps between start and
            // now. Example: start 1 Jan 2024 and now 15 Mar 2024 gives 0, 1, 2, so "2 months ago".
            // A start in the future leaves the count at -1, which is treated like the current
            // month.
            int monthCount = -1;
            
            while (iterator.before(now))
            {
                monthCount++;
                iterator.add(Calendar.MONTH, 1);
            }
            
            if (monthCount <= 0)
            {
                periodName = context.getResources().getStringArray(com.ralmetro.emoney.R.array.periods)[RangeType.CURRENT_MONTH.ordinal()];
            }
            else if (monthCount == 1)
            {
                periodName = context.getResources().getStringArray(com.ralmetro.emoney.R.array.periods)[RangeType.LAST_MONTH.ordinal()];
            }
            else
            {
                periodName = context.getString(com.ralmetro.emoney.R.string.months_ago, monthCount);
            }
        }
        else
        {
            // Presets use their own entry. A CUSTOM range with no groupType, or with QUARTER, gets
            // the CUSTOM entry.
            periodName = context.getResources().getStringArray(com.ralmetro.emoney.R.array.periods)[rangeType.ordinal()];
        }
        
        return periodName;
    }
    
    /**
     * Chooses the text from which bounds are present. For two month-aligned bounds, it prefers
     * month or year names over dates.
     */
    public String describe(Context context)
    {
        String description = "";
        
        if ((start == null) && (end == null))
        {
            // A range with no bounds is described from the earliest transaction date onward.
            description = context.getResources().getString(com.ralmetro.emoney.R.string.date_since, DateUtils.formatDateTime(context, Transactions.earliestDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        }
        else if ((start == null) && (end != null))
        {
            description = context.getResources().getString(com.ralmetro.emoney.R.string.date_until, DateUtils.formatDateTime(context, end.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        }
        else if ((start != null) && (end == null))
        {
            description = context.getResources().getString(com.ralmetro.emoney.R.string.date_since, DateUtils.formatDateTime(context, start.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        }
        else
        {
            Calendar now = Calendar.getInstance();
            
            int startMonth = start.get(Calendar.MONTH);
            int endMonth = end.get(Calendar.MONTH);

            // This is the same alignment test as inferRangeType, except the start day is compared
            // with getActualMinimum rather than a literal 1.
            if (//the day it must be the first day of the month
                (start.get(Calendar.DAY_OF_MONTH) == start.getActualMinimum(Calendar.DAY_OF_MONTH)) &&
                (// the day must be the last day in the month or be today
                 (end.get(Calendar.DAY_OF_MONTH) == end.getActualMaximum(Calendar.DAY_OF_MONTH)) ||
                    ((endMonth == now.get(Calendar.MONTH)) &&
                     (end.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) &&
                     (end.get(Calendar.HOUR_OF_DAY) == 23) &&
                     (end.get(Calendar.MINUTE) == 59) &&
                     (end.get(Calendar.SECOND) == 59))))
            {
                if ((startMonth == endMonth) && (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)))
                {
                    if (start.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
                    {
                        // "LLLL" is the standalone month name. The year is added only when the
                        // month is not in the current year. The first letter is then capitalised,
                        // because some locales return month names in lower case.
                        description = new SimpleDateFormat("LLLL", Locale.getDefault()).format(start.getTime());
                    }
                    else
                    {
                        description = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(start.getTime());
                    }

                    description = description.substring(0, 1).toUpperCase(Locale.getDefault()) + description.substring(1);
                }
                else if ((startMonth == start.getActualMinimum(Calendar.MONTH)) && (endMonth == end.getActualMaximum(Calendar.MONTH)) &&
                         (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)))
                {
                    description = new SimpleDateFormat("yyyy", Locale.getDefault()).format(start.getTime());
                }
                else
                {
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    int startYear = start.get(Calendar.YEAR);
                    int endYear = end.get(Calendar.YEAR);
                
                    // Years are left out only when both ends are in the current year. For example
                    // Jan to Mar 2024 in 2024 gives "January - March", while Nov 2023 to Feb 2024
                    // gives "November 2023 - February 2024".
                    if ((startYear == currentYear)&&(endYear == currentYear))
                    {
                        String startDate = new SimpleDateFormat("LLLL", Locale.getDefault()).format(start.getTime());
                        startDate = startDate.substring(0, 1).toUpperCase(Locale.getDefault()) + startDate.substring(1);
                        
                        String endDate = new SimpleDateFormat("LLLL", Locale.getDefault()).format(end.getTime());
                        endDate = endDate.substring(0, 1).toUpperCase(Locale.getDefault()) + endDate.substring(1);
                        
                        description = startDate + " - " + endDate;
                    }
                    else
                    {
                        String startDate = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(start.getTime());
                        startDate = startDate.substring(0, 1).toUpperCase(Locale.getDefault()) + startDate.substring(1);
                        
                        String endDate = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(end.getTime());
                        endDate = endDate.substring(0, 1).toUpperCase(Locale.getDefault()) + endDate.substring(1);
                        
                        description = startDate + " - " + endDate;
                    }
                }
            }
        }
        
        // The description is still empty only when both bounds exist but do not line up on month
        // boundaries. In that case the full dates are formatted as a range.
        if (description.isEmpty())
        {
            description = DateUtils.formatDateRange(context, start.getTimeInMillis(), end.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
        }
        
        return description;
    }
    
    /**
     * A null bound is left out. The Bundle constructor then reads the missing key as 0 and
     * restores the bound as null. For presets, the bounds are written but ignored on restore.
     */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("date_range_type", getRangeType().ordinal());
        
        if (getStart() != null)
        {
           bundle.putLong("date_range_start", getStart().getTimeInMillis());
        }
        
        if (getEnd() != null)
        {
            bundle.putLong("date_range_end", getEnd().getTimeInMillis());
        }
        
        return bundle;
    }

    //  Overrides
    
    @Override
    public Object clone()
    {
        Calendar start = null;
        Calendar end = null;
        
        if (this.start != null)
        {
            start = Calendar.getInstance();
            start.setTimeInMillis(this.start.getTimeInMillis());
        }
        
        if (this.end != null)
        {
            end = Calendar.getInstance();
            end.setTimeInMillis(this.end.getTimeInMillis());
        }
        
        return (new DateRange(rangeType, start, end));
    }
    
    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;
        
        try
        {
            if (obj != null)
            {
                DateRange other = (DateRange)obj;

                if ((rangeType == other.rangeType) && (rangeType == RangeType.CUSTOM))
                {
                    equals = start.equals(other.start) && end.equals(other.end);
                }
                else
                {
                    equals = (rangeType == other.rangeType);
                }
            }
        }
        catch(Exception ex){}
        
        return equals;
    }
    
    //  Getters
    
    public RangeType getRangeType(){return rangeType;}
    public Calendar getStart(){return start;}
    public Calendar getEnd(){return end;}
    
    //  Time calculation methods
    
    public long getDurationSeconds()
    {
        long duration = Long.MAX_VALUE;
        
        if ((start != null) && (end != null))
        {
            long startTime = start.getTimeInMillis();
            long endTime = end.getTimeInMillis();
            duration = Math.abs(endTime - startTime)/1000;
        }
        
        return duration;
    }
    
    /**
     * Integer division truncates, so the March example gives 743 hours and then 30 days. An open
     * range gives very large values rather than an error.
     */
    public long getDurationHours()
    {
        return getDurationSeconds()/3600;
    }
    
    public long getDurationDays()
    {
        return getDurationHours()/24;
    }
    
    /**
     * Counts one-month steps from start while still before end, so a partial month counts as a
     * whole one. Example: 15 Jan to 20 Feb steps from 15 Jan to 15 Feb, then stops at 15 Mar,
     * giving 2. An empty or inverted range gives 0. Start is cloned so the field is not moved; end
     * is only compared.
     */
    public int getMonthCount()
    {
        int i = 0;
        
        Calendar startIterator = (start == null)? Transactions.earliestDate(): (Calendar)start.clone();
        Calendar endIterator = (end == null)? Calendar.getInstance(): end;

        while(startIterator.before(endIterator))
        {
            ++i;
            startIterator.add(Calendar.MONTH, 1);
        }
        
        return i;
    }
    
    /**
     * Counts whole months between the first day of the month after end's month and now. An end in
     * the current month, or in the future, or a null end, gives 0. Example: end 31 Mar with now 15
     * Apr steps from 1 Apr once, giving 1.
     */
    public int getMonthsSinceEnd()
    {
        int i = 0;
        
        Calendar now = Calendar.getInstance();
        Calendar endIterator = (end == null)? Calendar.getInstance(): (Calendar)end.clone();
        endIterator.set(Calendar.DAY_OF_MONTH, 1);
        endIterator.set(Calendar.HOUR_OF_DAY, 0);
        endIterator.set(Calendar.MINUTE, 0);
        endIterator.set(Calendar.SECOND, 0);
        endIterator.set(Calendar.MILLISECOND, 0);
        endIterator.add(Calendar.MONTH, 1);
        
        while(endIterator.before(now))
        {
            ++i;
            endIterator.add(Calendar.MONTH, 1);
        }
        
        return i;
    }
    
    /**
     * Changes the given Calendar in place and returns that same object.
     */
    static Calendar endOfDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }
    
    /**
     * Needs both bounds to be non-null. Chunks begin at start's day rather than at a month start,
     * and each chunk runs to the end of its month, third month or year. The last chunk is not
     * clipped to end. Each chunk ends at 23:59:59.000 and is built through the two-argument
     * constructor, so inferRangeType labels it. Example: 1 Jan to 31 Mar 2024 with MONTH gives
     * three chunks.
     */
    public List<DateRange> split(GroupType group)
    {
        Calendar iterator = (Calendar)start.clone();
        // Recomputes every field from the time: after a set() such as set(DAY_OF_YEAR, 1) the month
        // field still holds the old month, which the chunk ends below would otherwise build on.
        iterator.setTimeInMillis(start.getTimeInMillis());
        List<DateRange> ranges = new ArrayList<>();
        
        while(iterator.compareTo(end) < 0)
        {
            Calendar groupStart = (Calendar)iterator.clone();
            Calendar groupEnd = (Calendar)groupStart.clone();
            
            switch(group)
            {
                case MONTH:
                    groupEnd.set(Calendar.DAY_OF_MONTH, groupEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case QUARTER:
                    // From a start on the 15th of January this lands on 31 March, and the next
                    // chunk then begins on 1 April.
                    groupEnd.add(Calendar.MONTH, 2);
                    groupEnd.set(Calendar.DAY_OF_MONTH, groupEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case YEAR:
                    groupEnd.set(Calendar.MONTH, groupEnd.getMaximum(Calendar.MONTH));
                    groupEnd.set(Calendar.DAY_OF_MONTH, groupEnd.getMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }
            
            iterator = (Calendar)groupEnd.clone();
            // The next chunk begins the day after this one ends. It carries the iterator's time of
            // day, and it is taken before the end time is pushed to 23:59:59.
            iterator.add(Calendar.DAY_OF_MONTH, 1);
            groupEnd.set(Calendar.HOUR_OF_DAY, 23);
            groupEnd.set(Calendar.MINUTE, 59);
            groupEnd.set(Calendar.SECOND, 59);
            groupEnd.set(Calendar.MILLISECOND, 0);
            ranges.add(new DateRange(groupStart, groupEnd));
        }
        
        return ranges;
    }
    
    /**
     * Returns null without a start, or when the whole new period would end before the earliest
     * transaction. The span is getMonthCount, with a minimum of 1. Example: 1 Apr to 30 Jun 2024
     * has a count of 3, so the result is 1 Jan to 31 Mar 2024.
     */
    public DateRange getPreviousRange()
    {
        DateRange range = null;
        
        if (start != null)
        {
            int monthCount = getMonthCount();
            monthCount = (monthCount == 0)? 1: monthCount;
            
            Calendar start = (Calendar)this.start.clone();
            start.add(Calendar.MONTH, -monthCount);
            // The start is snapped to the 1st before the end is derived from it, so the end is the
            // last day of the span's final month.
            start.set(Calendar.DAY_OF_MONTH, 1);

            Calendar end = (Calendar)start.clone();
            end.add(Calendar.MONTH, monthCount - 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);
            
            if (!end.before(Transactions.earliestDate()))
            {
                range = new DateRange(start, end);
            }
        }
        
        return range;
    }
    
    /**
     * Returns null without an end, or when the next period would start after now. A period
     * starting within the current month is still returned. Example: 1 Apr to 30 Jun 2024 has a
     * count of 3, so the result is 1 Jul to 30 Sep 2024.
     */
    public DateRange getNextRange()
    {
        DateRange range = null;
        
        if (end != null)
        {
            int monthCount = getMonthCount();
            monthCount = (monthCount == 0)? 1: monthCount;

            Calendar start = (Calendar)this.end.clone();
            // Snapping to the 1st and then adding a month always lands on the first day of the
            // month after end's month.
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, 1);

            Calendar end = (Calendar)start.clone();
            end.add(Calendar.MONTH, monthCount - 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);
            
            if (!start.after(Calendar.getInstance()))
            {
                range = new DateRange(start, end);
            }
        }
        
        return range;
    }

    /**
     * Sets the chunk size for split and selects the relative naming in getPeriodName.
     */
    public enum GroupType
    {
        MONTH,
        QUARTER,
        YEAR
    }

    /**
     * Ordinals are saved in Bundles and used as indexes into R.array.periods. Reordering or
     * inserting values changes how saved ranges are restored and which label each type gets.
     */
    public enum RangeType
    {
        CUSTOM, //0
        ALL_TIME, //1
        CURRENT_MONTH, //2
        LAST_MONTH, //3
        LAST_3MONTHS, //4
        LAST_6MONTHS, //5
        LAST_12MONTHS, //6
        LAST_30DAYS, //7
        LAST_60DAYS, //8
        LAST_90DAYS, //9
        CURRENT_YEAR, //10
        LAST_YEAR //11
    }
}
