/*
 * Hosts the settings headers and fragments and keeps sync off for users without premium. It
 * listens on the app's shared preferences: when sync.enable turns on without premium, it writes
 * false back and shows the premium dialog. Two static fields are shared with the fragments.
 * currentFragment is set by each fragment's onCreate. driveService is created by the data-sync
 * listeners, receives activity results here and is cleared in onDestroy.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.preference.ActionBarPreferenceActivity;

import com.ralmetro.emoney.export.ExportCSVFragment;
import com.ralmetro.emoney.export.ExportXMLFragment;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.util.cloud.drive.DriveService;

import java.util.List;

public class SettingsActivity extends ActionBarPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The most recently created fragment; used to pick the activity for the premium dialog, with
	 * this activity as the fallback when it is null.
	 */
	static PreferenceFragment currentFragment = null;
	/**
	 * Shared Drive client; while it is null, the next cloud action builds a new one.
	 */
	protected static DriveService driveService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cleared so that a later SettingsActivity starts with a new Drive client.
		driveService = null;
		Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("sync.enable")) {
			if (Settings.CloudStorage.isSyncEnabled()) {
				//-- Make sure that Premium purchase has been completed for sync
				if (!BillingHelper.isPremium()) {
					// commit writes synchronously, so the stored value is already false when the
					// dialog appears.
					sharedPreferences.edit().putBoolean("sync.enable", false).commit();
					BillingHelper.showPremiumDialog((currentFragment != null ? currentFragment.getActivity() : this));
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Registers again after creation; onCreate has already registered the same listener.
		Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Shows the two-pane layout on large screens unless single pane is forced.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this) && !isSinglePaneForced(this);
	}

	/**
	 * Helper method to determine if the device has a large or extra-large screen.
	 */
	private static boolean isLargeScreen(Context context) {
		// Masking screenLayout gives the size category; LARGE and XLARGE are both at least LARGE,
		// so both count as a large screen.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static boolean isSinglePaneForced(Context context) {
		// Always false, so multi-pane depends only on screen size and the headers are always
		// loaded.
		return false;
	}

	/**
	 * Loads the preference headers unless single pane is forced.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		if (!isSinglePaneForced(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * Pass activity result onto the cloud storage service if applicable
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        //-- Pass the activity result to the cloud storage service if necessary
		if (driveService != null) {
        	// Forwarded after the default handling, and only while a Drive client exists.
        	driveService.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * {@inheritDoc}
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these 13 class names may be loaded; on KitKat and later, PreferenceActivity checks
		// this before instantiating a fragment named in an intent.
		return (SettingsActivity$GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$AccountsPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$CategoriesPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$CurrenciesPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$DataSyncPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$ReportsPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$SyncPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$TransactionsPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$SecurityPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$AboutPreferenceFragment.class.getName().equals(fragmentName) ||
				SettingsActivity$NotifPreferenceFragment.class.getName().equals(fragmentName) ||
				ExportCSVFragment.class.getName().equals(fragmentName) ||
				ExportXMLFragment.class.getName().equals(fragmentName));
    }
}
