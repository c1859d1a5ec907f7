/*
 * Application object that sets up process-wide services once at launch: crash reporting with a
 * custom sender, settings, the backup manager, the database with its change listeners, the app
 * lock, the alarms and the currency update schedule. Any table change marks data for backup. An
 * account insert or update in a currency other than the default starts the currency conversion
 * service. Preference changes reschedule alarms or rework automatic sync. Static helpers request a
 * cloud sync through the content resolver and open the app's market listing.
 */
package com.ralmetro.emoney;

import android.accounts.Account;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.Method;
import com.ralmetro.emoney.db.Database.OnRowChangeListener;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.sync.CurrencyConversionService;
import com.ralmetro.emoney.util.AdViewHelper;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.util.acra.PostSender;
import com.ralmetro.util.cloud.sync.FileSync.ConflictMode;
import com.ralmetro.util.passcodelock.AppLockManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the fields listed in customReportContent.
 */
@ReportsCrashes(
		formKey = "",
		mailTo = "support@mail.example",
		customReportContent =
		{
				ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL, ReportField.STACK_TRACE, ReportField.LOGCAT,
		}
)
public class eMoneyApp
		extends Application
		implements SharedPreferences.OnSharedPreferenceChangeListener,
				   OnRowChangeListener,
				   OnTableChangeListener
{
	// Static so the helpers can reach it; null until onCreate runs.
	protected static ContentResolver contentResolver = null;
	protected BackupManager backupManager = null;
	protected AdViewHelper adViewHelper = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		ErrorReporter errorReporter = ACRA.getErrorReporter();
		// Crash reports are delivered through PostSender.
		errorReporter.setReportSender(new PostSender());

		adViewHelper = new AdViewHelper(this);

		// Settings must hold the preferences before the database opens and before the listener
		// below is registered on them.
		Settings.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		backupManager = new BackupManager(this);

		// Open the sqlite database
		Database.open(this);
		// Registered after backupManager exists, because onTableChanged calls it at once.
		Database.addTableChangeListener(this);
		Database.addRowChangeListener(this);

		Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
		contentResolver = getContentResolver();

		AppLockManager.getInstance().init(this);

		// Schedule the background alarms and the currency update every three hours
		MainService.scheduleAlarm(this);
		CurrencyConversionService.schedule(this, 10800000L, 10800000L);
	}

	@Override
	public void onTerminate()
	{
		// Undoes the registrations from onCreate before closing the database.
		Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		Database.removeTableChangeListener(this);
		Database.removeRowChangeListener(this);

		Database.close();
		super.onTerminate();
	}

	@Override
	public void onTableChanged(String tableName)
	{
		Log.d("eMoneyApp", "Data changed");
		// Fires for every table, whatever changed.
		backupManager.dataChanged();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Backup and notification settings change what has to be scheduled
		if (key.equals("auto_backup") || key.equals("keep_backups") ||
				key.equals("notify.recurring_transactions") ||
				key.equals("notify.expiry_credit_card") ||
				key.equals("notify.impending_expiry_credit_card"))
			MainService.scheduleAlarm(this);
		else if (key.equals("sync.enable") || key.equals("sync.auto") || key.equals("sync.frecuency"))
		{
			// Sync keys only rework sync; other keys are ignored.
			updateAutoSync();
		}
	}

	public static void requestSyncNow()
	{
		// A null conflict mode adds no "conflictMode" extra.
		requestSync(null);
	}

	public static void requestSync(ConflictMode conflictResolution)
	{
		// Does nothing unless sync is enabled and an account is configured.
		if (Settings.CloudStorage.isSyncEnabled())
		{
			Account account = Settings.CloudStorage.getAccount();
			if (account != null)
			{
				Bundle syncParams = new Bundle();
				if (conflictResolution != null)
					syncParams.putInt("conflictMode", conflictResolution.ordinal());

				ContentResolver.requestSync(account, "com.ralmetro.emoney.sync.provider", syncParams);
			}
		}
	}

	public void updateAutoSync()
	{
		// For non-premium users nothing is changed, so any existing sync setup stays as it is.
		final boolean enableSyncWhenConfigured = BillingHelper.isPremium();

		if (enableSyncWhenConfigured)
		{
			try
			{
				final boolean enableSync = Settings.CloudStorage.isSyncEnabled() && Settings.CloudStorage.isAutoSyncEnabled();
				final Account account = Settings.CloudStorage.getAccount();

				if (account != null)
				{
					final Bundle syncParams = new Bundle();
					// Called with false as well, so turning sync off also stops automatic sync.
					ContentResolver.setSyncAutomatically(account, "com.ralmetro.emoney.sync.provider", enableSync);

					if (enableSync)
					{
						// The frequency setting is in minutes, e.g. 30 gives 1800 seconds.
						final int seconds = Settings.CloudStorage.getSyncFrequency() * 60;

						// Add the automatic synchronization schedule
						ContentResolver.addPeriodicSync(account, "com.ralmetro.emoney.sync.provider", syncParams, seconds);
						Log.d("eMoneyApp", "Automatic sync enabled every " + seconds + " seconds");

						// After enabling, a first sync is requested at once instead of waiting for
						// the first period.
						requestSyncNow();
					}
					else
					{
						ContentResolver.removePeriodicSync(account, "com.ralmetro.emoney.sync.provider", syncParams);
						Log.d("eMoneyApp", "Automatic sync disabled");
					}
				}
			}
			catch(Exception ex)
			{
				// Any failure is only logged, and preference handling goes on.
				Log.e("eMoneyApp", ex.getMessage() + "\n" + ex.getStackTrace());
			}
		}
	}

	@Override
	public void onRowChanged(Method operation, String tableName, long rowId)
	{
		// A new account in a foreign currency needs up to date conversion rates. The editor inserts
		// it in the default currency and sets its own on the update that follows.
		if (tableName.equals("account") && (operation == Method.INSERT || operation == Method.UPDATE))
		{
			com.ralmetro.emoney.db.Account account = Database.getAccounts().getById(rowId);
			// The conversion service is started only for an account whose currency differs from
			// the default currency.
			if (account != null && !account.getCurrency().equals(Database.getCurrencies().getDefault()))
			{
				this.startService(new Intent(this, CurrencyConversionService.class));
			}
		}
	}

	public static void openPlayStoreListing(Context context)
	{
		// The URI uses this app's package name, so the listing follows the installed package.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			// If no app can open the URI, nothing is shown.
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			// No market app installed
		}
	}
}
