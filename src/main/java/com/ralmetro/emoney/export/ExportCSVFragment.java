/*
 * Export page for the CSV format. On top of the shared file, data type, charset and filter
 * controls, it adds separator and quote spinners. It restores their positions from the saved or
 * argument format bundle. It writes them back into the format bundle, which is both kept with the
 * instance state and passed to the exporter.
 */
package com.ralmetro.emoney.export;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Database.ExportDataType;
import com.ralmetro.emoney.db.Database.ExportFileType;

public class ExportCSVFragment extends ExportFragment {

	protected Spinner separatorSpinner;
	protected Spinner quoteSpinner;

	public ExportCSVFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_export_csv, container, false);
	}

	@Override
	public ExportFileType getFileType() {
		return ExportFileType.CSV;
	}

	@Override
	protected void initCharset(View view, Bundle savedInstanceState) {
		// The parent sets up the charset spinner from the same format bundle first. The lookup
		// below repeats its rule that saved state wins over fragment arguments.
		super.initCharset(view, savedInstanceState);
		Bundle format = null;
		if (savedInstanceState != null && savedInstanceState.containsKey("format")) {
			format = savedInstanceState.getBundle("format");
		} else if (getArguments().containsKey("format")) {
			format = getArguments().getBundle("format");
		}
		separatorSpinner = (Spinner) view.findViewById(R.id.csvFormatSeparator);
		quoteSpinner = (Spinner) view.findViewById(R.id.csvFormatQuote);

		ArrayAdapter<CharSequence> separatorAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.csv_format_separator, android.R.layout.simple_spinner_item);
		separatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		separatorSpinner.setAdapter(separatorAdapter);

		if (format == null) {
			separatorSpinner.setSelection(0);
		} else {
			// Stored values are spinner positions in the resource arrays, not the separator
			// characters themselves, so reordering R.array.csv_format_separator changes what
			// existing saved settings select.
			separatorSpinner.setSelection(format.getInt("csv.separator"));
		}

		ArrayAdapter<CharSequence> quoteAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.csv_format_quote, android.R.layout.simple_spinner_item);
		quoteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quoteSpinner.setAdapter(quoteAdapter);
		if (format == null) {
			quoteSpinner.setSelection(0);
		} else {
			quoteSpinner.setSelection(format.getInt("csv.quote"));
		}
	}

	@Override
	public Bundle getFormatBundle() {
		Bundle format = super.getFormatBundle();
		format.putInt("csv.separator", separatorSpinner.getSelectedItemPosition());
		format.putInt("csv.quote", quoteSpinner.getSelectedItemPosition());
		// The suffix-table flag is put only when the full-data option is chosen; for any other
		// data type the key is absent rather than false.
		if (dataTypeSpinner.getSelectedItemPosition() == ExportDataType.ALL_DATA.ordinal()) {
			format.putBoolean("csv.include_suffix_table", true);
		}
		return format;
	}

	@Override
	public String getFileExtension() {
		return ".csv";
	}
}
