package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.util.BillingHelper;

class SettingsActivity$AboutPreferenceFragment$5 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AboutPreferenceFragment fragment;

    SettingsActivity$AboutPreferenceFragment$5(SettingsActivity$AboutPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BillingHelper.purchasePremium(this.fragment.getActivity());
        return true;
    }
}
