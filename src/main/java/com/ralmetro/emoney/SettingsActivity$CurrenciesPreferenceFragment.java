/*
 * Fills the default-currency list from the database and links the configure entry to
 * CurrenciesActivity. setupCurrencyPreferences, run from onCreate, copies all currencies into two
 * parallel arrays: display names become the entries and currency codes the entry values. A choice
 * therefore hands a code to DefaultCurrencyChangeListener, which stores it with setDefaultByCode.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity$CurrenciesPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_currencies);
        SettingsActivity.currentFragment = this;
        setupCurrencyPreferences();
    }

    public void setupCurrencyPreferences() {
        Preference btnDefaultCurrency = getPreferenceScreen().findPreference("currency.default");
        if (btnDefaultCurrency != null) {
            Currency[] currencies = Database.getCurrencies().getAll();
            // names[i] and values[i] describe the same currency; for example, index 0 shows
            // currencies[0].toString() and stores currencies[0].getCode(). With no currencies,
            // both arrays are empty.
            String[] names = new String[currencies.length];
            String[] values = new String[currencies.length];
            for (int i = 0; i < currencies.length; i++) {
                names[i] = currencies[i].toString();
                values[i] = currencies[i].getCode();
            }
            // currency.default has to be declared as a ListPreference in the XML, or this cast
            // throws ClassCastException.
            ListPreference btnDefCurrPref = (ListPreference) btnDefaultCurrency;
            btnDefCurrPref.setEntries(names);
            btnDefCurrPref.setEntryValues(values);
            Currency defaultCurrency = Database.getCurrencies().getDefault();
            // Without a default currency no value is set here, and the list keeps whatever value
            // it already had.
            if (defaultCurrency != null) {
                btnDefCurrPref.setValue(defaultCurrency.getCode());
            }
            btnDefCurrPref.setOnPreferenceChangeListener(new DefaultCurrencyChangeListener(this));
        }
        Preference btnConfigCurrencies = getPreferenceScreen().findPreference("currency.configure");
        if (btnConfigCurrencies != null) {
            btnConfigCurrencies.setOnPreferenceClickListener(new ConfigureCurrenciesClickListener(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_currencies);
        super.onResume();
    }

    private static class DefaultCurrencyChangeListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity$CurrenciesPreferenceFragment fragment;

        DefaultCurrencyChangeListener(SettingsActivity$CurrenciesPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Writes the chosen code to the database; returning true also lets the ListPreference
            // save and show the new value.
            Database.getCurrencies().setDefaultByCode((String) newValue);
            return true;
        }
    }

    private static class ConfigureCurrenciesClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$CurrenciesPreferenceFragment fragment;

        ConfigureCurrenciesClickListener(SettingsActivity$CurrenciesPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens CurrenciesActivity from the hosting activity, where the currencies themselves
            // are edited.
            Intent intent = new Intent(this.fragment.getActivity(), CurrenciesActivity.class);
            this.fragment.getActivity().startActivity(intent);
            return true;
        }
    }
}
