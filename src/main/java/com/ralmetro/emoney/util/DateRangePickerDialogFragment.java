/*
 * Shows a dialog with two spinner-style date pickers for the start and end of a date range. It
 * prefills them from the "start_date" and "end_date" millisecond arguments, and uses the current
 * time when a key is absent. On OK it turns the two picked days into Calendars that cover them
 * from the first to the last millisecond, and hands them to the listener. That listener is the
 * host activity, unless one was assigned before attach. Arguments must be set before the dialog is
 * created, since getArguments() is dereferenced without a check.
 */
package com.ralmetro.emoney.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.ralmetro.emoney.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that allows picking a range of dates.
 */
public class DateRangePickerDialogFragment extends DialogFragment {
	/**
	 * Stays null if nothing sets it, and in that case OK just dismisses. onAttach fills it from
	 * the activity only while it is still null.
	 */
	protected OnPickDateRangeListener listener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.date_range_picker, null);
		final DatePicker startDatePicker = (DatePicker) v
				.findViewById(R.id.startDate);
		final DatePicker endDatePicker = (DatePicker) v
				.findViewById(R.id.endDate);

		// Hides the calendar view so that only the spinner fields show.
		startDatePicker.setCalendarViewShown(false);
		endDatePicker.setCalendarViewShown(false);

		Calendar startCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		// Each Calendar's own current time is the default, so a missing argument opens the picker
		// on today.
		startCalendar.setTime(new Date(getArguments().getLong("start_date",
				startCalendar.getTimeInMillis())));
		endCalendar.setTime(new Date(getArguments().getLong("end_date",
				endCalendar.getTimeInMillis())));

		startDatePicker.init(startCalendar.get(Calendar.YEAR),
				startCalendar.get(Calendar.MONTH),
				startCalendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
					}
				});
		endDatePicker.init(endCalendar.get(Calendar.YEAR),
				endCalendar.get(Calendar.MONTH),
				endCalendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
					}
				});

		builder.setTitle(R.string.title_date_range_picker)
				.setView(v)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// getInstance starts at the current moment. Every date and time
								// field that matters is then overwritten below.
								Calendar startDate = Calendar.getInstance();
								Calendar endDate = Calendar.getInstance();
								startDate.set(Calendar.YEAR, startDatePicker.getYear());
								startDate.set(Calendar.MONTH, startDatePicker.getMonth());
								startDate.set(Calendar.DAY_OF_MONTH, startDatePicker.getDayOfMonth());
								endDate.set(Calendar.YEAR, endDatePicker.getYear());
								endDate.set(Calendar.MONTH, endDatePicker.getMonth());
								endDate.set(Calendar.DAY_OF_MONTH, endDatePicker.getDayOfMonth());
								// Taking the start at 00:00:00.000 and the end at 23:59:59.999
								// makes the range inclusive of whole days. For example, picking
								// the 3rd to the 5th gives the 3rd at 00:00:00.000 to the 5th at
								// 23:59:59.999.
								startDate.set(Calendar.HOUR_OF_DAY, 0);
								startDate.set(Calendar.MINUTE, 0);
								startDate.set(Calendar.SECOND, 0);
								startDate.set(Calendar.MILLISECOND, 0);
								endDate.set(Calendar.HOUR_OF_DAY, 23);
								endDate.set(Calendar.MINUTE, 59);
								endDate.set(Calendar.SECOND, 59);
								endDate.set(Calendar.MILLISECOND, 999);
								if (listener != null)
									listener.onPickDateRange(startDate, endDate);
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A listener set earlier, for example by a subclass, is kept rather than replaced by
			// the activity.
			if (listener == null)
				listener = (OnPickDateRangeListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name, so the failure shows which host lacks the
			// interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnPickDateRangeListener");
		}
	}

	public interface OnPickDateRangeListener {
		void onPickDateRange(Calendar startDate, Calendar endDate);
	}
}
