/*
 * Feeds a Spinner with DateRange items and keeps it in step with a chosen range. The static bind
 * methods build the adapter, attach it to the spinner, set the spinner field, select the starting
 * range and install a selection listener. By default the items are one DateRange per RangeType.
 * Picking the custom placeholder, a CUSTOM range with no start or end, opens a start-date picker
 * and then an end-date picker, and the result is selected through setSelectedRange.
 * setSelectedRange and getDropDownView both read the spinner field, so it must be set before
 * either runs, and a range with no equal item is appended to the list.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.RangeType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PeriodListAdapter extends ArrayAdapter<DateRange>
{
    public interface OnPeriodSelectedListener
    {
        /**
         * Receives a clone of the list item the user picked; the item-selected path calls it only
         * for items that are not the custom placeholder.
         */
        void onPeriodSelected(DateRange range);
    }

    /**
     * Last range passed to setSelectedRange, stored even when the spinner was not moved; it can be
     * a different object from the spinner's item even when the two are equal.
     */
    protected DateRange selectedRange;
    /**
     * Spinner this adapter drives; the constructor leaves it null and bindSpinnerWithItems sets
     * it, so setSelectedRange and getDropDownView throw a NullPointerException until it is
     * assigned.
     */
    protected Spinner spinner = null;
    protected boolean ignoreChanges = false;
    /**
     * Layout given to the constructor; getView compares it against known layouts to decide how a
     * row is built.
     */
    protected int layoutResId = 0;

    public PeriodListAdapter(Context context, int resource, List<DateRange> objects)
    {
        // The base adapter gets its own empty ArrayList instead of the caller's list, so later add
        // calls in setSelectedRange work even when the caller passed a fixed-size list, and they
        // never change that list.
        super(context, resource, new ArrayList<DateRange>());
        // Notification is off while the items are copied, so listeners see one change instead of
        // one per item; it is turned back on so later add calls refresh the spinner.
        setNotifyOnChange(false);
        addAll(objects);
        notifyDataSetChanged();
        setNotifyOnChange(true);
        layoutResId = resource;
    }

    public static void bindSpinner(Activity activity, Spinner spinner, DateRange range,
                                   OnPeriodSelectedListener changeListener)
    {
        // Uses the plain text row layout, so getView takes its last branch.
        bindSpinnerWithLayout(activity, spinner, range, R.layout.periods_text_spinner_item, changeListener);
    }

    public static void bindSpinnerWithLayout(Activity activity, Spinner spinner, DateRange range, int layoutId,
                                    OnPeriodSelectedListener changeListener)
    {
        List<DateRange> periods = new ArrayList<>();
        // One default item per RangeType, in the enum's declared order, which is the order the
        // spinner shows them.
        for (RangeType type : RangeType.values())
        {
            periods.add(new DateRange(type));
        }
        bindSpinnerWithItems(activity, spinner, periods, range, layoutId, changeListener);
    }

    public static void bindSpinnerWithItems(final Activity activity, final Spinner spinner, List<DateRange> items,
                                   DateRange range, final int layoutId, final OnPeriodSelectedListener changeListener)
    {
        final PeriodListAdapter adapter = new PeriodListAdapter(activity, layoutId, items);
        // The adapter is attached and its spinner field is set before setSelectedRange runs,
        // because that method reads the spinner's current item and calls setSelection on it.
        spinner.setAdapter(adapter);
        adapter.spinner = spinner;
        adapter.setSelectedRange(range);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // This is a reference comparison, not equals: the event is ignored only when the
                // spinner's item is the very object stored as the selected range.
                if (spinner.getSelectedItem() != adapter.getSelectedRange())
                {
                    // The item is cloned so the range handed on and stored as selected is not the
                    // object held in the list.
                    DateRange range = (DateRange)adapter.getItem(position).clone();
                    // A CUSTOM range with neither start nor end is the placeholder that asks for
                    // dates instead of naming a real period.
                    if (range.getRangeType() == RangeType.CUSTOM && range.getStart() == null && range.getEnd() == null)
                    {
                        // The pickers start on the range selected before the placeholder.
                        DateRange selected = adapter.getSelectedRange();
                        Calendar start = selected != null && selected.getStart() != null ?
                                selected.getStart() : Calendar.getInstance();
                        final Calendar end = selected != null && selected.getEnd() != null ?
                                selected.getEnd() : Calendar.getInstance();
                        DatePickerDialog startDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
                            {
                                // Starts from the current moment and overwrites only year, month
                                // and day, so the time of day stays that of when the date was set.
                                final Calendar currentStart = Calendar.getInstance();
                                currentStart.set(Calendar.YEAR, year);
                                currentStart.set(Calendar.MONTH, monthOfYear);
                                currentStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // The end picker is created and shown inside the start picker's
                                // callback, so the end date is asked for only after a start date
                                // is set.
                                DatePickerDialog endDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener()
                                {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                    {
                                        Calendar currentEnd = Calendar.getInstance();
                                        currentEnd.set(Calendar.YEAR, year);
                                        currentEnd.set(Calendar.MONTH, monthOfYear);
                                        currentEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        // Both calendars go into a new range, which
                                        // setSelectedRange appends to the list when no equal item
                                        // exists and then selects.
                                        DateRange newRange = new DateRange(currentStart, currentEnd);
                                        // Moving the spinner fires onItemSelected again with that
                                        // item. It is not a placeholder, so it reaches the branch
                                        // that stores it and calls the change listener.
                                        adapter.setSelectedRange(newRange);
                                    }
                                }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));

                                // Runs on every close of the end picker, cancelled or not. When
                                // the spinner's item is not the stored object, the stored range is
                                // selected again. After a cancel this moves the spinner off the
                                // placeholder back to the earlier range. When an equal item is
                                // already shown, setSelectedRange does nothing.
                                endDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        if (adapter.getSelectedRange() != spinner.getSelectedItem())
                                        {
                                            adapter.setSelectedRange(adapter.getSelectedRange());
                                        }
                                    }
                                });
                                endDialog.setTitle(R.string.end_date);
                                endDialog.show();
                            }
                        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

                        // Same restoring step for the start picker; a cancel here ends the flow
                        // with the spinner back on the previously selected range.
                        startDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                if (adapter.getSelectedRange() != spinner.getSelectedItem())
                                {
                                    adapter.setSelectedRange(adapter.getSelectedRange());
                                }
                            }
                        });
                        startDialog.setTitle(R.string.start_date);
                        startDialog.show();
                    }
                    else
                    {
                        // An ordinary period is stored and reported straight away, without any
                        // dialog.
                        adapter.setSelectedRange(range);
                        changeListener.onPeriodSelected(range);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is; only a missing one is inflated, always from the
        // dropdown layout whatever layoutResId is.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.periods_spinner_dropdown_item, parent, false);
        }

        DateRange range = getItem(position);
        RadioButton text = (RadioButton) convertView.findViewById(R.id.text);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        text.setText(range.getPeriodName(getContext()));
        // The placeholder shows only its name with an empty date line, since it has no dates to
        // describe.
        if (range.getRangeType() == RangeType.CUSTOM && range.getStart() == null && range.getEnd() == null)
        {
            date.setText("");
        }
        else
        {
            date.setText(range.describe(getContext()));
        }
        // The radio button marks the row equal to the spinner's current item, so this needs the
        // spinner field set.
        text.setChecked(range.equals(spinner.getSelectedItem()));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The row layout picks the branch. The dropdown layout reuses getDropDownView, two layouts
        // fill a name line and a date line, and any other layout is inflated with at most a name.
        if (layoutResId == R.layout.periods_spinner_dropdown_item)
        {
            return getDropDownView(position, convertView, parent);
        }
        else if (layoutResId == R.layout.periods_text_spinner_item2 || layoutResId == R.layout.report_period_spinner_item)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            DateRange range = getItem(position);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            text.setText(range.getPeriodName(getContext()));
            if (range.getRangeType() == RangeType.CUSTOM && range.getStart() == null && range.getEnd() == null)
            {
                date.setText("");
            }
            else
            {
                date.setText(range.describe(getContext()));
            }
            return convertView;
        }
        else
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResId, parent, false);

                // Only the plain text layout gets text, and only when the view is freshly
                // inflated; a recycled view comes back with the text it already holds, and other
                // layouts come back unfilled.
                if (layoutResId == R.layout.periods_text_spinner_item)
                {
                    ((TextView)convertView).setText(
                            getItem(position).getPeriodName(getContext()));
                }
            }
            return convertView;
        }
    }

    public void setSelectedRange(DateRange period)
    {
        // The range is stored first, even when the spinner is left where it is; a null period
        // throws on the equals call below.
        selectedRange = period;
        // Skips everything when the spinner already shows an equal item.
        if (!period.equals(spinner.getSelectedItem()))
        {
            // Linear search by equals for the first matching item; -1 means no match.
            int selectedIndex = -1;
            for (int i = 0; i < getCount(); ++i)
            {
                DateRange item = getItem(i);
                if (period.equals(item))
                {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex == -1)
            {
                // No item matches, so a clone is appended; with notification on, add refreshes the
                // spinner, and the new item sits at the last index. For example, with the default
                // list of one item per RangeType, a custom date range lands just after them, and
                // choosing an equal range later finds that item instead of adding another.
                DateRange range = (DateRange)period.clone();
                add(range);
                spinner.setSelection(getCount() - 1);
            }
            else
            {
                spinner.setSelection(selectedIndex);
            }
        }
    }

    public DateRange getSelectedRange() { return selectedRange; }
}
