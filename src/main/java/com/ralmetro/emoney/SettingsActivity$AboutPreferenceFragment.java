/*
 * Builds the About settings screen and keeps it in step with the premium state. onCreate loads the
 * XML, registers with BillingHelper and calls setupAboutPreferences. That method fills the
 * website, version, changelog and rate entries and, for non-premium users, adds an upgrade entry
 * in code. Each click listener is a static nested class that holds the fragment and reaches the
 * activity through it at click time. BillingHelper calls onPremiumUpdated to refresh the title and
 * drop the upgrade entry, and the registration is undone in onDestroy. tapCount and lastTapTime
 * are read and written only by the version listener.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.emoney.util.BillingHelper.BillingListener;
import com.ralmetro.util.app.ChangelogActivity;

import java.util.Date;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity$AboutPreferenceFragment extends PreferenceFragment implements BillingListener {
    /**
     * Number of consecutive quick taps on the version entry; set back to 0 when a tap comes a
     * second or more after the previous one.
     */
    protected int tapCount = 0;
    /**
     * Time of the previous tap on the version entry; null until the first tap.
     */
    protected Date lastTapTime = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);
        // Records this fragment as the active one; SettingsActivity uses it to choose the activity
        // for its premium dialog.
        SettingsActivity.currentFragment = this;
        // Paired with removeListener in onDestroy, so BillingHelper stops calling back into this
        // fragment once it is destroyed.
        BillingHelper.addListener(this);
        setupAboutPreferences();
    }

    public void setupAboutPreferences() {
        // Each entry is looked up by key and wired only when the XML contains it; the website
        // summary set here is also the URL the click listener opens.
        Preference aboutWebsite = getPreferenceScreen().findPreference("about.website");
        if (aboutWebsite != null) {
            aboutWebsite.setSummary("http://www.moneyapp.example");
            aboutWebsite.setOnPreferenceClickListener(new WebsiteClickListener(this));
        }
        Preference versionName = getPreferenceScreen().findPreference("about.app_version");
        if (versionName != null) {
            // The title is the app name with " Premium" appended for premium users;
            // onPremiumUpdated repeats this logic and has to stay in step with it.
            String appName = getResources().getString(R.string.app_name);
            if (BillingHelper.isPremium()) {
                appName = appName + " Premium";
            }
            versionName.setTitle(appName);
            try {
                // The summary is "v" followed by the installed versionName; if the package lookup
                // fails, the summary from the XML is left unchanged.
                versionName.setSummary("v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            versionName.setOnPreferenceClickListener(new VersionTapListener(this));
        }
        Preference btnChangelog = getPreferenceScreen().findPreference("about.changelog");
        if (btnChangelog != null) {
            btnChangelog.setOnPreferenceClickListener(new ChangelogClickListener(this));
        }
        Preference btnRateApp = getPreferenceScreen().findPreference("about.rateapp");
        if (btnRateApp != null) {
            btnRateApp.setOnPreferenceClickListener(new RateAppClickListener(this));
        }
        // The upgrade entry exists only in code, under the key upgrade_premium, so
        // onPremiumUpdated can find it by that key and remove it.
        if (!BillingHelper.isPremium()) {
            Preference btnPremium = new Preference(getActivity());
            btnPremium.setKey("upgrade_premium");
            btnPremium.setTitle(R.string.title_upgrade_premium);
            btnPremium.setSummary(R.string.description_upgrade_premium);
            getPreferenceScreen().addPreference(btnPremium);
            btnPremium.setOnPreferenceClickListener(new PremiumClickListener(this));
        }
    }

    @Override
    public void onResume() {
        // Sets the activity title on each resume, because every settings fragment sets its own
        // title.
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
        // Every result is handed to BillingHelper first and then to the default handling.
        BillingHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPremiumUpdated(boolean premiumChanged, boolean premiumStatus) {
        // Neither argument is read. The title is rebuilt from BillingHelper.isPremium(), and the
        // upgrade entry is removed whenever it is present.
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

    private static class WebsiteClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AboutPreferenceFragment fragment;

        WebsiteClickListener(SettingsActivity$AboutPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens the summary text as a URL with ACTION_VIEW; the cast needs the summary to be a
            // String, as setupAboutPreferences sets it.
            this.fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) preference.getSummary())));
            return true;
        }
    }

    private static class VersionTapListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AboutPreferenceFragment fragment;

        VersionTapListener(SettingsActivity$AboutPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Ten taps less than a second apart toggle the premium state
            if (this.fragment.lastTapTime == null) {
                // On the very first tap the gap is zero, so that tap counts and tapCount goes from
                // 0 to 1.
                this.fragment.lastTapTime = new Date();
            }
            Date now = new Date();
            // A gap under 1000 ms adds one. A longer gap resets the count to 0 without counting
            // that tap, so after a pause it takes 11 quick taps to reach 10.
            if (now.getTime() - this.fragment.lastTapTime.getTime() < 1000) {
                this.fragment.tapCount++;
            } else {
                this.fragment.tapCount = 0;
            }
            this.fragment.lastTapTime = now;
            // tapCount is not reset here, so once it is 10 or more, each further quick tap flips
            // the state again.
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

    private static class ChangelogClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AboutPreferenceFragment fragment;

        ChangelogClickListener(SettingsActivity$AboutPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Shows the changelog defined in R.xml.changelog, using the hosting activity.
            ChangelogActivity.launch(this.fragment.getActivity(), R.xml.changelog);
            return true;
        }
    }

    private static class RateAppClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AboutPreferenceFragment fragment;

        RateAppClickListener(SettingsActivity$AboutPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            eMoneyApp.openPlayStoreListing(this.fragment.getActivity());
            return true;
        }
    }

    private static class PremiumClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AboutPreferenceFragment fragment;

        PremiumClickListener(SettingsActivity$AboutPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            BillingHelper.purchasePremium(this.fragment.getActivity());
            return true;
        }
    }
}
