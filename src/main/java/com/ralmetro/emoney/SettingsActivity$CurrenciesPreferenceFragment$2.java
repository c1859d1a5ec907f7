package com.ralmetro.emoney;

import android.content.Intent;
import android.preference.Preference;

class SettingsActivity$CurrenciesPreferenceFragment$2 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$CurrenciesPreferenceFragment fragment;

    SettingsActivity$CurrenciesPreferenceFragment$2(SettingsActivity$CurrenciesPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(this.fragment.getActivity(), CurrenciesActivity.class);
        this.fragment.getActivity().startActivity(intent);
        return true;
    }
}
