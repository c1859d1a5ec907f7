/*
 * Shows a list of currencies, each row with an amount field, and converts an accepted amount
 * asynchronously into every other listed currency. The set of listed currencies comes from the
 * saved instance state when the fragment is recreated, and otherwise from stored preferences,
 * falling back to the currencies the accounts store reports. It is written back to preferences on
 * pause. The inner adapter builds the rows and keeps a map from currency code to row view, which
 * the conversion callbacks use to find the row to update. A data-set observer rebuilds every row
 * in a plain view group whenever the adapter changes.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.util.CurrencyConverter;
import com.ralmetro.util.dlg.calculator.CalculatorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class CurrencyConverterFragment extends Fragment {
	/**
	 * Created in onViewCreated; onSaveInstanceState, onPause and the picker all use it and assume
	 * it is already set.
	 */
	public ListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_currency_converter, container, false);
		setHasOptionsMenu(true);
		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		adapter = new ListAdapter(this, getActivity());
		final ViewGroup group = (ViewGroup) view.findViewById(R.id.list);
		// Rows are rebuilt from scratch on each change, so every getView call re-registers its row
		// in viewsByCode and the map tracks the views currently shown.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				group.removeAllViews();
				for (int i = 0 ; i < adapter.getCount() ; i++) {
					View itemView = adapter.getView(i, null, group);
					if (itemView != null) {
						group.addView(itemView);
					}
				}
				super.onChanged();
			}
		});
		
		// A fresh start reads preferences; a recreation restores the exact list that
		// onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			loadDefaultCurrencies();
		} else {
			restoreCurrencies(savedInstanceState);
		}
		
		view.findViewById(R.id.actionAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCurrencyPicker();
			}
		});
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		ArrayList<CharSequence> currencies = new ArrayList<CharSequence>();
		for (int i = 0 ; i < adapter.getCount() ; i++) {
			currencies.add(adapter.getItem(i).getCode());
		}
		// The same key is used for the preference entry, but here the codes keep adapter order in
		// an ordered list.
		outState.putCharSequenceArrayList("CurrencyConverter.Currencies", currencies);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		// Persisting on every pause lets the next fresh start pick up currencies added or removed
		// in this session.
		saveCurrencies();
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.currency_converter, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public void loadDefaultCurrencies() {
		adapter.clear();
		
		// Codes go into a TreeSet, so they are sorted and duplicates collapse before they serve as
		// the preference default.
		final Set<Currency> defaultCurrencies = Database.getAccounts().getCurrencies(false);
		Set<String> defaultCurrenciesCodes = new TreeSet<String>();
		for (Currency currency : defaultCurrencies) {
			defaultCurrenciesCodes.add(currency.getCode());
		}
		
		// A stored set fully replaces the account currencies; the defaults are used only when
		// nothing has been stored yet.
		defaultCurrenciesCodes = Settings.getPreferences().getStringSet("CurrencyConverter.Currencies", defaultCurrenciesCodes);
		
		// A TreeSet of Currency needs Currency to be comparable and orders the rows by it; codes
		// the database does not know are dropped.
		Set<Currency> currencies = new TreeSet<Currency>();
		for (String code : defaultCurrenciesCodes) {
			Currency currency = Database.getCurrencies().getByCode(code);
			if (currency != null) {
				currencies.add(currency);
			}
		}
		adapter.addAll(currencies);
	}
	
	public void restoreCurrencies(Bundle savedInstanceState) {
		adapter.clear();
		ArrayList<CharSequence> currencies = savedInstanceState.getCharSequenceArrayList("CurrencyConverter.Currencies");
		Set<Currency> set = new TreeSet<Currency>();
		for (CharSequence code : currencies) {
			Currency currency = Database.getCurrencies().getByCode(code.toString());
			if (currency != null) {
				set.add(currency);
			}
		}
		adapter.addAll(set);
	}
	
	public void saveCurrencies() {
		// A set is needed because putStringSet stores a set; a repeated code is written once.
		Set<String> set = new TreeSet<String>();
		for (int i = 0 ; i < adapter.getCount() ; i++) {
			set.add(adapter.getItem(i).getCode());
		}
		SharedPreferences.Editor editor = Settings.getPreferences().edit();
		editor.putStringSet("CurrencyConverter.Currencies", set);
		// commit writes synchronously, so the list is on disk before onPause returns.
		editor.commit();
	}
	
	public void showCurrencyPicker() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(R.string.title_select_currency);
        dlg.setAdapter(
        		new ArrayAdapter<Currency>(
						getActivity(),
						android.R.layout.simple_list_item_1,
						Database.getCurrencies().getAll()
                    ),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index is mapped back through a second getAll call, which
						// assumes it returns currencies in the same order as the array given to
						// the list adapter.
						Currency currency = Database.getCurrencies().getAll()[which];
						addCurrency(currency);
					}
                });
        dlg.setPositiveButton(null, null);
        dlg.create().show();
	}
	
	public void addCurrency(Currency currency) {
		adapter.add(currency);
	}
	
	public class ListAdapter extends ArrayAdapter<Currency> {
		final CurrencyConverterFragment fragment;
		/**
		 * The last row view built for each code, read by conversion callbacks and the accept
		 * handler to reach other rows.
		 */
		protected Map<String, View> viewsByCode = new HashMap<String, View>();
		
		/**
		 * Routing the base remove through removeCurrency keeps viewsByCode in step with the
		 * adapter's items.
		 */
		@Override
		public void remove(Currency currency) {
			removeCurrency(currency);
		}
		
		public ListAdapter(CurrencyConverterFragment fragment, Context context) {
			super(context, R.layout.currency_converter_item);
			this.fragment = fragment;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored, which matches the
			// observer always passing null.
			View view = inflater.inflate(R.layout.currency_converter_item, null);
			
			final Currency currency = getItem(position);
			final TextView txtCode = (TextView) view.findViewById(R.id.currencyCode);
			final TextView txtAmount = (TextView) view.findViewById(R.id.amount);
			final TextView txtSymbol = (TextView) view.findViewById(R.id.currencySymbol);
			final ImageButton btnAccept = (ImageButton) view.findViewById(R.id.ok);
			final ImageButton btnRemove = (ImageButton) view.findViewById(R.id.remove);
			final ImageButton btnCalculator = (ImageButton) view.findViewById(R.id.calculator);
			
			txtCode.setText(currency.getCode());
			txtSymbol.setText(currency.getSymbol());
			
			viewsByCode.put(currency.getCode(), view);
			
			// Each new row starts idle: the spinner is hidden and the edit area is visible.
			view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.edit).setVisibility(View.VISIBLE);
			
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAccept.setVisibility(View.INVISIBLE);
					btnRemove.setVisibility(View.VISIBLE);
					
					InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					View focusedView = fragment.getActivity().getCurrentFocus();
					if (focusedView != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
					}
					
					// An empty or unparsable field yields 0, which is still sent for conversion.
					float amount = parseAmount(txtAmount);
					
					// Convert the entered amount into every other listed currency
					for (Entry<String, View> entry : viewsByCode.entrySet()) {
						if (!entry.getKey().equals(currency.getCode())) {
							View conversionView = entry.getValue();
							// While a request is pending, the target row shows its spinner in
							// place of its edit area.
							conversionView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
							conversionView.findViewById(R.id.edit).setVisibility(View.INVISIBLE);
							
							// A separate converter and listener is created for each target
							// currency, so the results arrive independently.
							CurrencyConverter converter = new CurrencyConverter(getContext(), 2);
							converter.convertAsync(currency.getCode(), entry.getKey(), amount, new CurrencyConverter.Listener() {
								@Override
								public void onRate(String currencyFrom, String currencyTo, float rate) {
									// The row is looked up again by code because it may have been
									// removed or rebuilt while the request ran; a missing row
									// drops the result.
									View conversionView = viewsByCode.get(currencyTo);
									if (conversionView != null) {
										TextView txtAmount = (TextView) conversionView.findViewById(R.id.amount);
										
										conversionView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
										conversionView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
										
										Currency targetCurrency = Database.getCurrencies().getByCode(currencyTo);
										// A non-null tag makes the text watcher skip its button
										// toggling for this programmatic update.
										txtAmount.setTag(new Boolean(false));
										// The value passed in as rate is formatted as the target
										// amount as is, without being multiplied by the entered
										// amount here.
										txtAmount.setText(new Money(targetCurrency, rate).formatAmount());
									}
								}
								
								@Override
								public void onError(String currencyFrom, String currencyTo, java.lang.Exception e) {
									View conversionView = viewsByCode.get(currencyTo);
									if (conversionView != null) {
										TextView txtAmount = (TextView) conversionView.findViewById(R.id.amount);
										
										conversionView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
										conversionView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
										
										txtAmount.setTag(new Boolean(false));
										txtAmount.setText(getContext().getString(R.string.error));
										
										Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				}
			});
			
			btnRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeCurrency(currency);
				}
			});
			
			txtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus shows accept only for a positive amount. Losing focus always
					// returns the row to the remove button.
					if (hasFocus) {
						if (parseAmount(txtAmount) > 0) {
							btnAccept.setVisibility(View.VISIBLE);
							btnRemove.setVisibility(View.INVISIBLE);
						}
					} else {
						btnAccept.setVisibility(View.INVISIBLE);
						btnRemove.setVisibility(View.VISIBLE);
					}
				}
			});
			
			txtAmount.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A non-null tag marks text set by a conversion result, not by the user
					if (txtAmount.getTag() == null) {
						// Zero covers both a blank field and text that does not parse.
						if (parseAmount(txtAmount) == 0) {
							btnAccept.setVisibility(View.INVISIBLE);
							btnRemove.setVisibility(View.VISIBLE);
						} else {
							btnAccept.setVisibility(View.VISIBLE);
							btnRemove.setVisibility(View.INVISIBLE);
						}
					}
					// The tag is cleared after every change, so only the one programmatic update
					// that set it is skipped.
					txtAmount.setTag(null);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			txtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            // Next and Done on the keyboard act exactly like tapping accept.
		            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
		            	btnAccept.performClick();
		                handled = true;
		            }
		            return handled;
		        }
			});
			
			btnCalculator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CalculatorDialog dialog = new CalculatorDialog(getContext());
					dialog.setMemoryVisible(false);
					dialog.setDecimalFormat(currency.getFormat());
					
					// Falls back to 0.0 when the field is empty or not a number; a comma is read
					// as the decimal point.
					double value = 0.0;
					try {
						value = Double.valueOf(txtAmount.getText().toString().replace(",", "."));
					} catch (Exception e) {
						// Do nothing...
					}
					
					dialog.setDisplayValue(value);
					dialog.setResultListener(new CalculatorDialog.OnCalculatorResultListener() {
						@Override
						public void onResult(double result) {
							// A NaN result leaves the field unchanged. Other results are set with
							// a null tag, so the watcher treats them as user input and shows
							// accept when the value is nonzero.
							if (!Double.isNaN(result)) {
								Money m = new Money(currency, result);
								txtAmount.setText(m.formatAmount());
							}
						}
					});
					dialog.show();
				}
			});
			
			
			return view;
		}

		public void removeCurrency(Currency currency) {
			// Unregistering the view first means late conversion callbacks for this code find
			// nothing and do nothing.
			viewsByCode.remove(currency.getCode());
			super.remove(currency);
		}
		
		/**
		 * Accepts a comma or a dot as the decimal separator and returns 0 on failure. For example,
		 * "12,5" gives 12.5, and both "" and "abc" give 0.
		 */
		float parseAmount(TextView textView) {
			float result = 0;
			try {
				result = Float.valueOf(textView.getText().toString().replace(',', '.'));
			} catch (Exception ex) {
				// Do nothing...
			}
			return result;
		}
		
	}
}
