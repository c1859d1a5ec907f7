package com.ralmetro.emoney;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.Database;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

/**
 * The daily background work, run by the alarm that scheduleAlarm sets: it records the recurring
 * transactions that are due, reminds of expiring credit cards and takes the automatic backup.
 */
public class MainService extends IntentService {

	public MainService() {
		super("MainService");
	}

	/**
	 * Runs the service now and then about once a day. eMoneyApp calls it on start and whenever
	 * a backup or notification setting changes, so the new settings apply at once. The same
	 * request code and intent replace the alarm set before.
	 */
	public static void scheduleAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		PendingIntent schedule = PendingIntent.getService(context, 0,
				new Intent(context, MainService.class), PendingIntent.FLAG_IMMUTABLE);
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, schedule);
	}

	/**
	 * Runs on the IntentService worker thread. Each task logs its own failure, so one failing
	 * task does not stop the others.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("MainService", "Service started");
		try {
			postRecurringTransactions();
		} catch (Exception e) {
			Log.e("MainService", "Recurring transactions", e);
		}
		try {
			notifyExpiringCreditCards();
		} catch (Exception e) {
			Log.e("MainService", "Credit card expiry", e);
		}
		try {
			autoBackup();
		} catch (Exception e) {
			Log.e("MainService", "Automatic backup", e);
		}
	}

	/**
	 * Records every due occurrence of the recurring transactions, and tells the user how many when
	 * notify.recurring_transactions is on.
	 */
	protected void postRecurringTransactions() {
		int count = Database.generatePendingRecurring();
		Log.i("MainService", count + " recurring transactions recorded");
		if (count > 0 && Settings.Notifications.isRecurringTransactionsNotify()) {
			showNotification(null, 2, getString(R.string.title_recurring_notification),
					getString(R.string.description_recurring_notification, count));
		}
	}

	/**
	 * A card is valid through the last day of its expiry month. On that day (notify.expiry_credit_card)
	 * and on each reminder day before it (notify.impending_expiry_credit_card) the card gets a
	 * notification of its own. Cards without a month or a year are skipped.
	 */
	protected void notifyExpiringCreditCards() {
		Calendar today = Calendar.getInstance();
		for (CreditCard card : Database.getCreditCards().getAll()) {
			CreditCard.CardExpires expires = card.getExpires();
			if (expires != null && expires.getMonth() > 0 && expires.getYear() > 0) {
				Calendar expiry = Calendar.getInstance();
				expiry.clear();
				expiry.set(expires.getYear(), expires.getMonth() - 1, 1);
				expiry.set(Calendar.DAY_OF_MONTH, expiry.getActualMaximum(Calendar.DAY_OF_MONTH));
				for (Calendar date : Settings.Notifications.getImpendingExpiryDates(expiry)) {
					if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
						showNotification("expiry_credit_card", (int) card.getId(), getString(R.string.title_expiry_notification),
								getString(R.string.description_expiry_notification, card.getName(),
										DateUtils.formatDateTime(this, expiry.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE)));
						break;
					}
				}
			}
		}
	}

	/**
	 * auto_backup is the number of days between backups (0 = off). A due backup goes to the backup
	 * folder, and then only the newest keep_backups backup files are kept (0 = all).
	 */
	protected void autoBackup() throws IOException {
		int days = Settings.Backup.getAutoBackup();
		if (days > 0) {
			Calendar nextBackup = Settings.Backup.getLastBackupTime();
			nextBackup.add(Calendar.DATE, days);
			if (!Calendar.getInstance().before(nextBackup)) {
				Database.backupToDefaultFile();
				Log.i("MainService", "Automatic backup done");

				int keep = Settings.Backup.getKeepBackups();
				if (keep > 0)
					deleteOldBackups(keep);
			}
		}
	}

	protected void deleteOldBackups(int keep) {
		File[] backups = Settings.Backup.getBackupFolder().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().startsWith("backup-") && file.getName().endsWith(".db");
			}
		});
		if (backups != null && backups.length > keep) {
			// Newest first; everything after the first keep files is deleted.
			Arrays.sort(backups, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				}
			});
			for (int i = keep; i < backups.length; i++)
				backups[i].delete();
		}
	}

	/**
	 * Tapping the notification opens MainActivity.
	 */
	protected void showNotification(String tag, int id, String title, String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(tag, id, builder.build());
	}
}
