package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.emoney.util.BillingHelper.BillingListener;

import java.util.Date;

@TargetApi(11)
public class SettingsActivity$AboutPreferenceFragment extends PreferenceFragment implements BillingListener {
    protected int tapCount = 0;
    protected Date lastTapTime = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);
        SettingsActivity.currentFragment = this;
        BillingHelper.addListener(this);
        setupAboutPreferences();
    }

    public void setupAboutPreferences() {
        Preference aboutWebsite = getPreferenceScreen().findPreference("about.website");
        if (aboutWebsite != null) {
            aboutWebsite.setSummary("http://www.moneyapp.example");
            aboutWebsite.setOnPreferenceClickListener(new SettingsActivity$AboutPreferenceFragment$1(this));
        }
        Preference versionName = getPreferenceScreen().findPreference("about.app_version");
        if (versionName != null) {
            String appName = getResources().getString(R.string.app_name);
            if (BillingHelper.isPremium()) {
                appName = appName + " Premium";
            }
            versionName.setTitle(appName);
            try {
                versionName.setSummary("v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            versionName.setOnPreferenceClickListener(new SettingsActivity$AboutPreferenceFragment$2(this));
        }
        Preference btnChangelog = getPreferenceScreen().findPreference("about.changelog");
        if (btnChangelog != null) {
            btnChangelog.setOnPreferenceClickListener(new SettingsActivity$AboutPreferenceFragment$3(this));
        }
        Preference btnRateApp = getPreferenceScreen().findPreference("about.rateapp");
        if (btnRateApp != null) {
            btnRateApp.setOnPreferenceClickListener(new SettingsActivity$AboutPreferenceFragment$4(this));
        }
        if (!BillingHelper.isPremium()) {
            Preference btnPremium = new Preference(getActivity());
            btnPremium.setKey("upgrade_premium");
            btnPremium.setTitle(R.string.title_upgrade_premium);
            btnPremium.setSummary(R.string.description_upgrade_premium);
            getPreferenceScreen().addPreference(btnPremium);
            btnPremium.setOnPreferenceClickListener(new SettingsActivity$AboutPreferenceFragment$5(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_about);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        BillingHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPremiumUpdated(boolean premiumChanged, boolean premiumStatus) {
        Preference versionName = getPreferenceScreen().findPreference("about.app_version");
        if (versionName != null) {
            String appName = getResources().getString(R.string.app_name);
            if (BillingHelper.isPremium()) {
                appName = appName + " Premium";
            }
            versionName.setTitle(appName);
        }
        Preference btnPremium = getPreferenceScreen().findPreference("upgrade_premium");
        if (btnPremium != null) {
            getPreferenceScreen().removePreference(btnPremium);
        }
    }

    @Override
    public void onPremiumChecked(boolean premiumChanged, boolean premiumStatus) {
    }
}
