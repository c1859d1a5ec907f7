/*
 * Base page of the export screen. It builds a form with the output file, data type, character set
 * and record filter, and hands it to Database.export when the export menu action is chosen. The
 * form is filled from instance state, or on first creation from shared preferences merged with
 * fragment arguments. Subclasses supply the layout, file type and extension, and may add to the
 * format bundle. onViewCreated runs setup in a fixed order: file and data type, then charset, then
 * filter. The data type listener reads filterContainer, which is assigned later, in initFilter.
 * After a successful export the current form is written to preferences, so the next visit starts
 * from it.
 */
package com.ralmetro.emoney.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralmetro.emoney.AccountListAdapter;
import com.ralmetro.emoney.ManageCategoriesActivity.CategoriesAdapter;
import com.ralmetro.emoney.PeriodListAdapter;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.Settings.Backup;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.ExportDataType;
import com.ralmetro.emoney.db.Database.ExportFileType;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;
import com.ralmetro.util.pref.Util;
import com.ralmetro.util.widget.MultiSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ExportFragment extends Fragment implements PeriodListAdapter.OnPeriodSelectedListener {

	/**
	 * Builds the page with no data type or filter. It then copies those two extras from the intent
	 * into its arguments, keeping the ordinal and bundle forms that ExportActivity.start wrote.
	 */
	public static ExportFragment createFromIntent(ExportFileType exportFileType, Intent intent) {
		ExportFragment exportFragment = create(exportFileType, null, null);
		if (intent.hasExtra("dataType")) {
			exportFragment.getArguments().putInt("dataType",
					intent.getIntExtra("dataType", ExportDataType.TRANSACTIONS.ordinal()));
		}
		if (intent.hasExtra("filter")) {
			exportFragment.getArguments().putBundle("filter", intent.getBundleExtra("filter"));
		}
		return exportFragment;
	}

	/**
	 * Returns null for a file type without a matching subclass. On both other paths the arguments
	 * bundle is set even when empty, so the init methods' getArguments() calls have a bundle to
	 * query.
	 */
	public static ExportFragment create(ExportFileType fileType, ExportDataType exportDataType, Filter filter) {
		Bundle args = new Bundle();
		if (exportDataType != null) {
			args.putInt("dataType", exportDataType.ordinal());
		}
		if (filter != null) {
			args.putBundle("filter", filter.toBundle());
		}
		ExportFragment fragment;
		switch (fileType) {
			case CSV:
				fragment = new ExportCSVFragment();
				break;
			case XML:
				fragment = new ExportXMLFragment();
				break;
			default:
				return null;
		}
		fragment.setArguments(args);
		return fragment;
	}

	protected EditText fileNameField;
	protected ImageButton browseButton;
	protected Spinner dataTypeSpinner;
	/**
	 * Starts as all time. It is replaced by the filter's range in initFilter and by each period
	 * picked in the date range spinner.
	 */
	protected DateRange dateRange = new DateRange(DateRange.RangeType.ALL_TIME);
	protected View filterContainer;
	protected Spinner charsetSpinner;
	protected Spinner dateRangeSpinner;
	protected AutoCompleteTextView titleField;
	protected MultiSpinner accountsSpinner;
	protected MultiSpinner categoriesSpinner;
	protected EditText amountStartField;
	protected EditText amountEndField;

	public ExportFragment() {
		// Required so that onCreateOptionsMenu is called and the export action appears in the
		// action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// A first creation has no instance state, so stored preferences merged with arguments
			// take its place for all three init steps.
			savedInstanceState = getSavedSettings();
		}
		initFileAndDataType(view, savedInstanceState);
		initCharset(view, savedInstanceState);
		initFilter(view, savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Keeps the soft keyboard hidden when the form first shows, even though it contains text
		// fields.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("file", fileNameField.getText().toString());
		// The parent folder is stored apart from the full path, so saveSettings can drop the file
		// name and still remember the folder.
		outState.putString("folder", new File(fileNameField.getText().toString()).getParent());
		outState.putInt("dataType", dataTypeSpinner.getSelectedItemPosition());
		outState.putBundle("format", getFormatBundle());
		outState.putBundle("filter", getFilter().toBundle());
		super.onSaveInstanceState(outState);
	}

	protected void initFileAndDataType(View view, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// Falls back to the raw arguments only when no settings bundle was supplied either.
			savedInstanceState = getArguments();
		}
		fileNameField = (EditText) view.findViewById(R.id.file);
		browseButton = (ImageButton) view.findViewById(R.id.browseFile);
		dataTypeSpinner = (Spinner) view.findViewById(R.id.dataType);
		if (savedInstanceState != null && savedInstanceState.containsKey("file")) {
			fileNameField.setText(savedInstanceState.getString("file"));
		} else if (savedInstanceState != null && savedInstanceState.containsKey("folder")) {
			// Example: a stored folder /sdcard/data on the CSV page yields
			// /sdcard/data/export.csv.
			fileNameField.setText(savedInstanceState.getString("folder") + "/export" + getFileExtension());
		} else {
			// The default location is the backup folder with the same export base name.
			fileNameField.setText(Backup.getBackupFolder() + "/export" + getFileExtension());
		}
		browseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				File file = new File(fileNameField.getText().toString()).getAbsoluteFile();
				OnHandleFileListener listener = new OnHandleFileListener() {

					@Override
					public void onFileHandled(File file) {
						fileNameField.setText(file.getAbsolutePath());
					}
				};
				FileDialog dialog = new FileDialog(getActivity(), FileOperation.SAVE, listener);
				dialog.setFilter(new String[] {
					getFileExtension()
				});
				// After getAbsoluteFile, getParentFile is null only for a root path; the dialog
				// then opens on that path itself.
				dialog.setCurrentDirectory(file.getParentFile() == null ? file : file.getParentFile());
				dialog.setFileName(file.getName());
				dialog.show();
			}
		});
		ArrayAdapter<CharSequence> dataTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.export_data_type, android.R.layout.simple_spinner_item);
		dataTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dataTypeSpinner.setAdapter(dataTypeAdapter);
		if (savedInstanceState != null && savedInstanceState.containsKey("dataType")) {
			dataTypeSpinner.setSelection(savedInstanceState.getInt("dataType"));
		} else {
			// With nothing stored or passed in, the second entry of R.array.export_data_type is
			// preselected.
			dataTypeSpinner.setSelection(1);
		}
		dataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The filter only applies to transaction and full exports
				filterContainer.setVisibility((position == ExportDataType.TRANSACTIONS.ordinal() || position == ExportDataType.ALL_DATA.ordinal()) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	protected void initCharset(View view, Bundle savedInstanceState) {
		Bundle format = null;
		if (savedInstanceState != null && savedInstanceState.containsKey("format")) {
			format = savedInstanceState.getBundle("format");
		} else if (getArguments().containsKey("format")) {
			format = getArguments().getBundle("format");
		}
		charsetSpinner = (Spinner) view.findViewById(R.id.formatCharset);


		ArrayAdapter<CharSequence> charsetAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.csv_format_charset, android.R.layout.simple_spinner_item);
		charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		charsetSpinner.setAdapter(charsetAdapter);
		if (format == null) {
			charsetSpinner.setSelection(0);
		} else {
			// The charset is stored as its position in R.array.csv_format_charset, an array shared
			// by both formats.
			charsetSpinner.setSelection(format.getInt("charset"));
		}
	}

	protected void initFilter(View view, Bundle savedInstanceState) {
		Filter filter;
		// Sources are tried in this order: saved state, then arguments, then a new filter built
		// only from the current date range.
		if (savedInstanceState != null && savedInstanceState.containsKey("filter")) {
			filter = new Filter(savedInstanceState.getBundle("filter"));
		} else if (getArguments().containsKey("filter")) {
			filter = new Filter(getArguments().getBundle("filter"));
		} else {
			filter = new Filter(dateRange);
		}
		// The field takes the restored range, so getFilter reproduces it unless the user picks
		// another period.
		dateRange = filter.getDateRange();
		filterContainer = view.findViewById(R.id.filterContainer);
		dateRangeSpinner = (Spinner) view.findViewById(R.id.date_range);
		titleField = (AutoCompleteTextView) view.findViewById(R.id.title);
		accountsSpinner = (MultiSpinner) view.findViewById(R.id.accounts);
		categoriesSpinner = (MultiSpinner) view.findViewById(R.id.categories);
		amountStartField = (EditText) view.findViewById(R.id.amount_start);
		amountEndField = (EditText) view.findViewById(R.id.amount_end);
		PeriodListAdapter.bindSpinnerWithLayout(getActivity(), dateRangeSpinner, filter.getDateRange(), R.layout.periods_text_spinner_item2, this);
		ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, Database.getCategories().getTagNames());
		titleField.setAdapter(searchAdapter);

		accountsSpinner.configureDefault(getString(R.string.spinner_all_selected), true);
		categoriesSpinner.configureDefault(getString(R.string.spinner_all_selected), true);
		accountsSpinner.setAdapterItems(new AccountListAdapter(getActivity(), R.layout.account_dropdown_item), false);
		categoriesSpinner.setAdapterItems(
				new CategoriesAdapter(getActivity(), null, R.layout.category_dropdown_item, false)
				, false);
		List<Account> accountList = filter.getAccounts();
		// A null or empty list leaves the spinner on the default configured above. Only a
		// non-empty list clears the selection and reselects its entries.
		if (accountList != null && accountList.size() > 0) {
			accountsSpinner.selectAll(false);
			for (Account account : accountList) {
				accountsSpinner.setSelected(account, true);
			}
		}
		List<Category> categoryList = filter.getCategories();
		if (categoryList != null && categoryList.size() > 0) {
			categoriesSpinner.selectAll(false);
			for (Category category : categoryList) {
				categoriesSpinner.setSelected(category, true);
			}
		}
		titleField.setText(filter.getSearch());
		amountStartField.setText(filter.getAmountMin());
		amountEndField.setText(filter.getAmountMax());

		// Once the fields are filled, any keyboard attached to the currently focused view is
		// dismissed.
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = getActivity().getCurrentFocus();
		if (currentFocus != null) {
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void onPeriodSelected(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.export, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public File getFile() {
		return new File(fileNameField.getText().toString());
	}

	public ExportDataType getDataType() {
		// Assumes the entries of R.array.export_data_type are in ExportDataType declaration order,
		// since the spinner position is used as the ordinal.
		return ExportDataType.values()[dataTypeSpinner.getSelectedItemPosition()];
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

			case R.id.action_export:
				try {
					// saveSettings runs only after export returns. If anything here throws, its
					// message is shown in a toast and later steps such as closing the page are
					// skipped.
					Database.export(getFileType(), getDataType(), getFile(), getExportArguments());
					saveSettings();
					// Inside a back stack the fragment pops itself; otherwise the whole activity
					// finishes.
					if (getFragmentManager().getBackStackEntryCount() > 0) {
						getFragmentManager().popBackStack();
					} else {
						getActivity().finish();
					}
					Toast.makeText(getActivity(), getActivity().getString(R.string.message_export_successful, getFile().getAbsolutePath()), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public Filter getFilter() {
		Filter filter = new Filter(dateRange);
		filter.setSearch(titleField.getText().toString());

		// An empty selection and a full selection both become a null account list. An explicit
		// list is built only for a partial selection, in spinner order.
		if (accountsSpinner.isNoneSelected() || accountsSpinner.isAllSelected()) {
			filter.setAccounts(null);
		} else {
			List<Account> accountList = new ArrayList<Account>();
			for (int i = 0; i < accountsSpinner.getCount(); i++) {
				Account account = (Account) accountsSpinner.getItemAtPosition(i);
				if (accountsSpinner.isSelected(i)) {
					accountList.add(account);
				}
			}
			filter.setAccounts(accountList);
		}

		if (categoriesSpinner.isNoneSelected() || categoriesSpinner.isAllSelected()) {
			filter.setCategories(null);
		} else {
			List<Category> categoryList = new ArrayList<Category>();
			for (int i = 0; i < categoriesSpinner.getCount(); i++) {
				Category category = (Category) categoriesSpinner.getItemAtPosition(i);
				if (categoriesSpinner.isSelected(i)) {
					categoryList.add(category);
				}
			}
			filter.setCategories(categoryList, true);
		}

		String amountStart = amountStartField.getText().toString();
		// Empty text is passed on as a null bound rather than an empty string.
		filter.setAmountMin(amountStart.isEmpty() ? null : amountStart);
		String amountEnd = amountEndField.getText().toString();
		filter.setAmountMax(amountEnd.isEmpty() ? null : amountEnd);
		return filter;
	}

	public Bundle getFormatBundle() {
		Bundle format = new Bundle();
		format.putInt("charset", charsetSpinner.getSelectedItemPosition());
		return format;
	}

	/**
	 * Filter and format are rebuilt from the widgets at call time, so the exporter receives what
	 * is currently on screen.
	 */
	public Bundle getExportArguments() {
		Bundle arguments = new Bundle();
		arguments.putBundle("filter", getFilter().toBundle());
		arguments.putBundle("format", getFormatBundle());
		return arguments;
	}

	// Stored settings, overridden by values passed in as fragment arguments
	protected Bundle getSavedSettings() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("export_settings", Context.MODE_PRIVATE);
		// Arguments replace stored values key by key. For example, a dataType argument overrides
		// the stored dataType, while the stored folder is kept.
		Bundle savedSettings = Util.readBundle(sharedPreferences);
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("filter")) {
				savedSettings.putBundle("filter", arguments.getBundle("filter"));
			}
			if (arguments.containsKey("dataType")) {
				savedSettings.putInt("dataType", arguments.getInt("dataType"));
			}
			if (arguments.containsKey("format")) {
				savedSettings.putBundle("format", arguments.getBundle("format"));
			}
		}
		return savedSettings;
	}

	// Persists the current state, except the file name and values passed in as fragment arguments
	protected void saveSettings() {
		Bundle bundle = new Bundle();
		// Reuses the instance-state snapshot, so stored settings use the same keys that
		// getSavedSettings and the init methods read.
		onSaveInstanceState(bundle);
		// Without the full path, the next visit builds the file name as folder + "/export" +
		// extension from the stored folder.
		bundle.remove("file");
		Bundle arguments = getArguments();
		// Keys supplied as arguments are removed, so a preset passed in by a caller is not written
		// back as the stored default.
		if (arguments != null) {
			if (arguments.containsKey("filter")) {
				bundle.remove("filter");
			}
			if (arguments.containsKey("dataType")) {
				bundle.remove("dataType");
			}
			if (arguments.containsKey("format")) {
				bundle.remove("format");
			}
		}
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("export_settings", Context.MODE_PRIVATE);
		Util.writeBundle(bundle, sharedPreferences, true);
	}

	/**
	 * Identifies the format passed to Database.export; each subclass returns its own constant.
	 */
	public abstract ExportFileType getFileType();

	/**
	 * Includes the leading dot. It is used both for the default file name and as the file dialog
	 * filter.
	 */
	public abstract String getFileExtension();
}
