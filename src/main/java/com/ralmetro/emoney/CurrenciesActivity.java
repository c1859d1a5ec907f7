/*
 * Lists each stored currency as a preference header, with the default currency placed first, and
 * opens a settings pane for the chosen one. Each header passes its currency code to
 * CurrencyPreferenceFragment under "currency_code". The fragment loads that Currency, fills each
 * preference from it, and attaches listeners that share the loaded object. Each listener writes
 * the new value to the Currency, saves it, updates the summary and the shown value itself, and
 * returns false. Because of that return value, the values are stored only through Currency.save()
 * and not in shared preferences.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.preference.ActionBarPreferenceActivity;
import android.view.Menu;

import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;

import java.util.List;

public class CurrenciesActivity extends ActionBarPreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_header_currencies);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.currencies, menu);
        return true;
    }

    @Override
    public boolean onIsMultiPane() {
        // Returning true forces the two-pane layout, so the header list and the selected
        // currency's pane are shown side by side.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
        // One header is built per stored currency; each header carries only the code, and the
        // fragment looks the currency up again.
        for (final Currency currency : Database.getCurrencies().getAll()) {
            final PreferenceActivity.Header header = new PreferenceActivity.Header();
            header.title = currency.toString();
            header.fragment = CurrencyPreferenceFragment.class.getName();
            header.fragmentArguments = new Bundle();
            header.fragmentArguments.putString("currency_code", currency.getCode());
            // Codes are compared, not objects. For example, with currencies A, B and C where B is
            // the default, the list becomes B, A, C: the matching header is inserted at index 0
            // and the others are appended in the order getAll returns them.
            if (currency.getCode().equals(Database.getCurrencies().getDefault().getCode())) {
                target.add(0, header);
            } else {
                target.add(header);
            }
        }
    }

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        // Only CurrencyPreferenceFragment may be opened by a header; any other fragment name is
        // refused.
        return CurrencyPreferenceFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CurrencyPreferenceFragment extends PreferenceFragment {

        /**
         * Set in onCreate before any listener is attached, and then read and changed by every
         * listener and by onResume.
         */
        protected Currency currency = null;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_currency);
            // The code comes from the arguments bundle filled in onBuildHeaders. getByCode's
            // result is used without a null check, so the code names a stored currency.
            final String code = this.getArguments().getString("currency_code");
            currency = Database.getCurrencies().getByCode(code);

            final PreferenceScreen root = getPreferenceScreen();

            final Preference code_pref = root.findPreference("currency.code");
            if (code_pref != null) {
                // The code is read-only. Disabling it blocks editing, while
                // setShouldDisableView(false) keeps it from being drawn greyed out.
                code_pref.setEnabled(false);
                code_pref.setShouldDisableView(false);
                code_pref.setSummary(currency.getCode());
                code_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // Any change to the code is rejected.
                        return false;
                    }
                });
            }

            final Preference symbol_pref = root.findPreference("currency.symbol");
            if (symbol_pref != null) {
                symbol_pref.setSummary(currency.getSymbol());
                // The dialog's box is filled from the preference's text when it opens, so that is what is set.
                ((EditTextPreference) symbol_pref).setText(currency.getSymbol());
                symbol_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        currency.setSymbol((String) newValue);
                        currency.save();
                        preference.setSummary(currency.getSymbol());
                        ((EditTextPreference) preference).setText(currency.getSymbol());
                        // Returning false stops the framework from storing the value. The save
                        // above is the only persistence, which is why the summary and text are set
                        // by hand.
                        return false;
                    }
                });
            }

            final Preference name_pref = root.findPreference("currency.name");
            if (name_pref != null) {
                name_pref.setSummary(currency.getCurrencyName());
                ((EditTextPreference) name_pref).setText(currency.getCurrencyName());
                name_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        currency.setCurrencyName((String) newValue);
                        currency.save();
                        preference.setSummary(currency.getCurrencyName());
                        ((EditTextPreference) preference).setText(currency.getCurrencyName());
                        return false;
                    }
                });
            }

            final Preference placement_pref = root.findPreference("currency.symbol_placement");
            if (placement_pref != null) {
                // The summary shows the sample amount -1234.56 formatted with the currency's
                // current settings, so the placement's effect is visible.
                placement_pref.setSummary(new Money(currency, -1234.56).toString());
                final ListPreference l = (ListPreference) placement_pref;
                final String[] entries = new String[4];
                final String[] values = new String[4];
                // Each of the four placements is applied in turn to render its own sample entry,
                // with values "0" to "3". The original placement is saved first and restored after
                // the loop; without that, the currency would be left at placement 3.
                final int place = currency.getPlacement();
                for (int i = 0; i < entries.length; i++) {
                    currency.setPlacement(i);
                    entries[i] = new Money(currency, -1234.56).toString();
                    values[i] = String.valueOf(i);
                }
                l.setEntries(entries);
                l.setEntryValues(values);
                currency.setPlacement(place);
                // Entry values equal their indexes, so the stored placement (0 to 3) selects its
                // own entry directly.
                l.setValueIndex(currency.getPlacement());
                placement_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // The list's values are strings, so the chosen index is parsed back to an
                        // int before it is stored.
                        currency.setPlacement(Integer.valueOf((String) newValue));
                        currency.save();
                        preference.setSummary(new Money(currency, -1234.56).toString());
                        ((ListPreference) preference).setValueIndex(currency.getPlacement());
                        return false;
                    }
                });
            }

            final Preference dp_pref = root.findPreference("currency.decimal_places");
            if (dp_pref != null) {
                final ListPreference l = (ListPreference) dp_pref;
                // Offers 0 to 4 decimal places. Entries and values are the same digit strings, so
                // index i means i places, and setValueIndex below works for a stored count of 0 to
                // 4.
                final String[] dplaces = new String[5];
                for (int i = 0; i < dplaces.length; i++) {
                    dplaces[i] = String.valueOf(i);
                }
                l.setEntries(dplaces);
                l.setEntryValues(dplaces);
                dp_pref.setSummary(String.valueOf(currency.getDecimalPlaces()));
                l.setValueIndex(currency.getDecimalPlaces());
                dp_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        currency.setDecimalPlaces(Integer.valueOf((String) newValue));
                        currency.save();
                        preference.setSummary(String.valueOf(currency.getDecimalPlaces()));
                        ((ListPreference) preference).setValueIndex(currency.getDecimalPlaces());
                        return false;
                    }
                });
            }

            final Preference ds_pref = root.findPreference("currency.decimal_separator");
            if (ds_pref != null) {
                final ListPreference l = (ListPreference) ds_pref;
                // The choices are a point, a comma or no separator at all. setValue selects the
                // entry whose value equals the currency's stored string.
                final String[] seps = new String[]{".", ",", ""};
                l.setEntries(seps);
                l.setEntryValues(seps);
                ds_pref.setSummary(currency.getDecimalSeparator());
                l.setValue(currency.getDecimalSeparator());
                ds_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        currency.setDecimalSeparator((String) newValue);
                        currency.save();
                        preference.setSummary(currency.getDecimalSeparator());
                        ((ListPreference) preference).setValue(currency.getDecimalSeparator());
                        return false;
                    }
                });
            }

            final Preference gs_pref = root.findPreference("currency.group_separator");
            if (gs_pref != null) {
                final ListPreference l = (ListPreference) gs_pref;
                // The group separator uses the same three choices and the same select-by-string
                // approach as the decimal separator.
                final String[] seps = new String[]{".", ",", ""};
                l.setEntries(seps);
                l.setEntryValues(seps);
                gs_pref.setSummary(currency.getGroupSeparator());
                l.setValue(currency.getGroupSeparator());
                gs_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        currency.setGroupSeparator((String) newValue);
                        currency.save();
                        preference.setSummary(currency.getGroupSeparator());
                        ((ListPreference) preference).setValue(currency.getGroupSeparator());
                        return false;
                    }
                });
            }
        }

        /**
         * The toolbar is reset on each resume, so the pane always shows the currencies title with
         * the current currency as the subtitle.
         */
        @Override
        public void onResume() {
            ((ActionBarPreferenceActivity) getActivity()).getToolbar().setTitle(R.string.pref_header_currencies);
            ((ActionBarPreferenceActivity) getActivity()).getToolbar().setSubtitle(currency.toString());
            super.onResume();
        }

    }

}
