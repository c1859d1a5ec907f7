package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;

@TargetApi(11)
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
            String[] names = new String[currencies.length];
            String[] values = new String[currencies.length];
            for (int i = 0; i < currencies.length; i++) {
                names[i] = currencies[i].toString();
                values[i] = currencies[i].getCode();
            }
            ListPreference btnDefCurrPref = (ListPreference) btnDefaultCurrency;
            btnDefCurrPref.setEntries(names);
            btnDefCurrPref.setEntryValues(values);
            Currency defaultCurrency = Database.getCurrencies().getDefault();
            if (defaultCurrency != null) {
                btnDefCurrPref.setValue(defaultCurrency.getCode());
            }
            btnDefCurrPref.setOnPreferenceChangeListener(new SettingsActivity$CurrenciesPreferenceFragment$1(this));
        }
        Preference btnConfigCurrencies = getPreferenceScreen().findPreference("currency.configure");
        if (btnConfigCurrencies != null) {
            btnConfigCurrencies.setOnPreferenceClickListener(new SettingsActivity$CurrenciesPreferenceFragment$2(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_currencies);
        super.onResume();
    }
}
