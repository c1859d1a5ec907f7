package com.ralmetro.emoney.report;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transactions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Splits a date range into periods of one GroupType and keeps the balance at the end of each
 * period, for one account or for all accounts, plus the balance at the start of the range, the
 * average balance and the periods with the minimum and maximum balance.
 */
public class BalanceReport {

    /**
     * One period of the report with the balance at its end.
     */
    public static class Record extends PeriodReport.Record {
        Money balance;

        public Record(DateRange range, GroupType groupType, Money balance) {
            super(null, range, groupType, null);
            this.balance = balance;
        }

        /**
         * MONTH gives the month name and year, QUARTER gives the start and end months joined by
         * "-" and the year, and YEAR gives the year.
         */
        public String getFullLabel() {
            String value = "";
            switch (groupType) {
                case MONTH:
                    value = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(range.getStart().getTime());
                    break;
                case QUARTER:
                    value = new SimpleDateFormat("LLLL", Locale.getDefault()).format(range.getStart().getTime()) + "-" +
                            new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(range.getEnd().getTime());
                    break;
                case YEAR:
                    value = new SimpleDateFormat("yyyy", Locale.getDefault()).format(range.getStart().getTime());
                    break;
                default:
                    break;
            }
            return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1); // capitalize
        }

        /**
         * @return the balance at the end of the period
         */
        public Money getBalance() {
            return balance;
        }
    }

    protected Account account;
    protected DateRange range;
    protected GroupType groupType;

    Money startBalance;
    Money averageBalance;
    Record minRecord;
    Record maxRecord;

    List<Record> records;

    /**
     * Report of one account, calculated at once.
     */
    public BalanceReport(Account account, DateRange range, GroupType groupType) {
        this.account = account;
        this.range = range;
        this.groupType = groupType;
        calculate();
    }

    /**
     * Report of all accounts together, calculated at once.
     */
    public BalanceReport(DateRange range, GroupType groupType) {
        this(null, range, groupType);
    }

    /**
     * The balance of the account, or the total of all accounts, at the given time.
     */
    protected Money balanceAt(Calendar date) {
        if (account != null) {
            return account.getBalanceAt(date);
        }
        return Database.getAccounts().getTotalBalanceAt(date);
    }

    /**
     * Rebuilds every field. Periods that start after both today and the newest transaction are
     * skipped.
     */
    public void calculate() {
        records = new ArrayList<>();
        minRecord = null;
        maxRecord = null;

        // balance just before the range starts
        Calendar beforeStart = (Calendar) range.getStart().clone();
        beforeStart.add(Calendar.MILLISECOND, -1);
        startBalance = balanceAt(beforeStart);

        Calendar maxDate = Transactions.latestDate();
        Calendar now = Calendar.getInstance();
        if (now.after(maxDate)) {
            maxDate = now;
        }

        double sum = 0;
        for (DateRange r : range.split(groupType)) {
            if (!r.getStart().after(maxDate)) {
                Record rec = new Record(r, groupType, balanceAt(r.getEnd()));
                records.add(rec);
                sum += rec.getBalance().toDouble();

                // The comparisons are strict, so on a tie the earliest period keeps the slot.
                if (maxRecord == null || rec.getBalance().toDouble() > maxRecord.getBalance().toDouble()) {
                    maxRecord = rec;
                }
                if (minRecord == null || rec.getBalance().toDouble() < minRecord.getBalance().toDouble()) {
                    minRecord = rec;
                }
            }
        }

        // leave minimum and maximum undefined if there are less than 2 records
        if (records.size() <= 1) {
            minRecord = null;
            maxRecord = null;
        }

        if (records.size() > 0) {
            averageBalance = new Money(startBalance.getCurrency(), sum / records.size());
        } else {
            averageBalance = startBalance;
        }
    }

    public DateRange getDateRange() {
        return range;
    }

    /**
     * @return the balance at the start of the range
     */
    public Money getStartBalance() {
        return startBalance;
    }

    public Money getAverageBalance() {
        return averageBalance;
    }

    /**
     * @return the record with the lowest balance, or null with less than 2 records
     */
    public Record getMinRecord() {
        return minRecord;
    }

    /**
     * @return the record with the highest balance, or null with less than 2 records
     */
    public Record getMaxRecord() {
        return maxRecord;
    }

    public List<Record> getRecords() {
        return records;
    }

    /**
     * A line of the balance from the start of the range through the end of each period.
     */
    public View buildLineChart(Context context) {
        float[] values = new float[records.size() + 1];
        String[] labels = new String[records.size() + 1];
        values[0] = startBalance.toFloat();
        labels[0] = "";
        Money min = startBalance;
        Money max = startBalance;
        for (int i = 0; i < records.size(); i++) {
            Money balance = records.get(i).getBalance();
            values[i + 1] = balance.toFloat();
            labels[i + 1] = records.get(i).getShortLabel();
            if (balance.toDouble() < min.toDouble()) {
                min = balance;
            }
            if (balance.toDouble() > max.toDouble()) {
                max = balance;
            }
        }
        return new LineChartView(context, values, labels, min.toString(), max.toString());
    }

    /**
     * Draws the values as a line over evenly spaced points, scaled between their minimum and
     * maximum, with the zero line when it lies in between, the labels under the points and the
     * minimum and maximum texts at the left.
     */
    protected static class LineChartView extends View {
        final float[] values;
        final String[] labels;
        final String minText;
        final String maxText;
        final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int positiveColor;
        final int negativeColor;
        final float density;

        LineChartView(Context context, float[] values, String[] labels, String minText, String maxText) {
            super(context);
            this.values = values;
            this.labels = labels;
            this.minText = minText;
            this.maxText = maxText;
            density = context.getResources().getDisplayMetrics().density;
            int lineColor = context.getResources().getColor(R.color.balance_text);
            positiveColor = context.getResources().getColor(R.color.income_text);
            negativeColor = context.getResources().getColor(R.color.expense_text);
            linePaint.setColor(lineColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2 * density);
            fillPaint.setColor(lineColor);
            fillPaint.setAlpha(0x30);
            fillPaint.setStyle(Paint.Style.FILL);
            axisPaint.setColor(Color.GRAY);
            axisPaint.setStrokeWidth(density);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(10 * density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (values.length == 0 || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float textSize = textPaint.getTextSize();
            float left = Math.max(textPaint.measureText(minText), textPaint.measureText(maxText)) + 8 * density;
            float right = getWidth() - Math.max(8 * density, textPaint.measureText(labels[labels.length - 1]) / 2 + 2 * density);
            float top = textSize;
            float bottom = getHeight() - 2 * textSize;

            float min = values[0];
            float max = values[0];
            for (float value : values) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            if (max == min) {
                max += 1;
                min -= 1;
            }

            // axes, and the zero line if zero lies between the minimum and maximum
            canvas.drawLine(left, top, left, bottom, axisPaint);
            canvas.drawLine(left, bottom, right, bottom, axisPaint);
            if (min < 0 && max > 0) {
                canvas.drawLine(left, y(0, min, max, top, bottom), right, y(0, min, max, top, bottom), axisPaint);
            }

            // minimum and maximum texts
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(maxText, left - 4 * density, top + textSize / 2, textPaint);
            canvas.drawText(minText, left - 4 * density, bottom, textPaint);

            // filled area and line
            Path line = new Path();
            Path area = new Path();
            area.moveTo(x(0, left, right), bottom);
            for (int i = 0; i < values.length; i++) {
                float x = x(i, left, right);
                float y = y(values[i], min, max, top, bottom);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
                area.lineTo(x, y);
            }
            area.lineTo(x(values.length - 1, left, right), bottom);
            area.close();
            canvas.drawPath(area, fillPaint);
            canvas.drawPath(line, linePaint);

            // points and the labels that fit under them
            textPaint.setTextAlign(Paint.Align.CENTER);
            float lastLabelEnd = -Float.MAX_VALUE;
            for (int i = 0; i < values.length; i++) {
                float x = x(i, left, right);
                pointPaint.setColor(values[i] < 0 ? negativeColor : positiveColor);
                canvas.drawCircle(x, y(values[i], min, max, top, bottom), 3 * density, pointPaint);
                float width = textPaint.measureText(labels[i]);
                if (!labels[i].isEmpty() && x - width / 2 > lastLabelEnd) {
                    canvas.drawText(labels[i], x, bottom + 1.5f * textSize, textPaint);
                    lastLabelEnd = x + width / 2 + 4 * density;
                }
            }
        }

        float x(int index, float left, float right) {
            return values.length <= 1 ? (left + right) / 2 : left + (right - left) * index / (values.length - 1);
        }

        float y(float value, float min, float max, float top, float bottom) {
            return bottom - (value - min) / (max - min) * (bottom - top);
        }
    }
}
