package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.util.BillingHelper;

import java.util.Date;

class SettingsActivity$AboutPreferenceFragment$2 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AboutPreferenceFragment fragment;

    SettingsActivity$AboutPreferenceFragment$2(SettingsActivity$AboutPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Ten taps less than a second apart toggle the premium state
        if (this.fragment.lastTapTime == null) {
            this.fragment.lastTapTime = new Date();
        }
        Date now = new Date();
        if (now.getTime() - this.fragment.lastTapTime.getTime() < 1000) {
            this.fragment.tapCount++;
        } else {
            this.fragment.tapCount = 0;
        }
        this.fragment.lastTapTime = now;
        if (this.fragment.tapCount >= 10) {
            if (BillingHelper.isPremium()) {
                BillingHelper.deactivatePremium();
            } else {
                BillingHelper.activatePremium();
            }
        }
        return true;
    }
}
