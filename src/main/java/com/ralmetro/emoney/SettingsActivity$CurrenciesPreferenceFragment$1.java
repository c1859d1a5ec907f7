package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.db.Database;

class SettingsActivity$CurrenciesPreferenceFragment$1 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity$CurrenciesPreferenceFragment fragment;

    SettingsActivity$CurrenciesPreferenceFragment$1(SettingsActivity$CurrenciesPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Database.getCurrencies().setDefaultByCode((String) newValue);
        return true;
    }
}
