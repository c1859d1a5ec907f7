/*
 * Keeps the app's database state in static fields: open() stores the context, getDatabase() opens
 * the SQLite file lazily through DatabaseOpenHelper, and the get methods cache currencies,
 * categories, accounts, banks and credit cards until close() clears them. notifyChange posts row
 * notifications at once and table notifications debounced per table, both through one shared
 * Handler. Backup and restore copy the database file, directly for local files or through cloud
 * storage with progress-dialog listeners, and a restore closes the database, replaces its file and
 * notifies listeners. Export drives a CSV or XML exporter one table at a time.
 */
package com.ralmetro.emoney.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.Settings.Backup;
import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.db.CSVDatabaseExporter;
import com.ralmetro.util.db.DatabaseExporter;
import com.ralmetro.util.db.XMLDatabaseExporter;
import com.ralmetro.util.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Database
{
	/**
	 * Set by open(); getDatabase() and getDatabaseFile() both use it, so open() must run before
	 * either of them.
	 */
	protected static Context context = null;
	protected static DatabaseOpenHelper openHelper = null;
	protected static SQLiteDatabase database = null;
	protected static Currencies currencies = null;
	protected static Categories categories = null;
	protected static Accounts accounts = null;
	protected static Banks banks = null;
	protected static CreditCards creditCards = null;
	/**
	 * Created when the first listener of either kind is added and dropped only when both listener
	 * lists are null; every notification is posted through it, so listeners run on the thread
	 * whose Looper the Handler() constructor bound.
	 */
	protected static Handler handler = null;
	protected static List<OnTableChangeListener> tableChangeListeners = null;
	protected static List<OnRowChangeListener> rowChangeListeners = null;
	/**
	 * Maps a table name to the table notifier still waiting to run, so that a newer change to the
	 * same table can cancel it; TableChangeNotifier removes its own entry after running.
	 */
	protected static Map<String, Runnable> pendingNotifications = null;
	
	public static void addTableChangeListener(OnTableChangeListener listener)
	{
		if (tableChangeListeners == null)
			tableChangeListeners = new ArrayList<OnTableChangeListener>();
		// Listeners are compared by identity, so adding the same object twice keeps one entry;
		// addRowChangeListener does no such check.
		boolean listenerPresent = false;
		for (OnTableChangeListener l : tableChangeListeners)
			if (l == listener)
			{
				listenerPresent = true;
				break;
			}
		if (!listenerPresent)
			tableChangeListeners.add(listener);
		if (handler == null)
			handler = new Handler();
	}

	public static void removeTableChangeListener(OnTableChangeListener listener)
	{
		if (tableChangeListeners != null)
		{
			for (Iterator<OnTableChangeListener> i = tableChangeListeners.iterator();
				i.hasNext(); )
			{
				if (i.next() == listener)
				{
					i.remove();
					break;
				}
			}
			// An empty list is replaced by null, so notifyChange only has to test for null to know
			// whether anyone is listening.
			if (tableChangeListeners.size() == 0)
				tableChangeListeners = null;
		}
		if (tableChangeListeners == null && rowChangeListeners == null)
			handler = null;
	}

	public static void addRowChangeListener(OnRowChangeListener listener)
	{
		if (rowChangeListeners == null)
			rowChangeListeners = new ArrayList<OnRowChangeListener>();
		rowChangeListeners.add(listener);
		if (handler == null)
			handler = new Handler();
	}

	public static void removeRowChangeListener(OnRowChangeListener listener)
	{
		if (rowChangeListeners != null)
		{
			for (Iterator<OnRowChangeListener> i = rowChangeListeners.iterator();
				i.hasNext(); )
			{
				if (i.next() == listener)
				{
					i.remove();
					break;
				}
			}
			if (rowChangeListeners.size() == 0)
				rowChangeListeners = null;
		}
		if (tableChangeListeners == null && rowChangeListeners == null)
			handler = null;
	}

	public static void notifyChange(Method method, String table, long rowId)
	{
		// Each change with a row id above zero posts its own runnable, with no merging; an id of
		// 0, as sent by closeAndNotify and restoreFromFile, reaches table listeners only.
		if (rowId > 0 && rowChangeListeners != null)
			handler.post(new RowChangeNotifier(method, table, rowId));
		if (tableChangeListeners != null)
		{
			// Table notifications are debounced per table: a notifier still pending for this table
			// is cancelled and a new one posted 100 ms later, so ten inserts into "account" 50 ms
			// apart give one onTableChanged("account") about 100 ms after the last insert.
			if (pendingNotifications != null && pendingNotifications.containsKey(table))
			{
				Runnable runnable = pendingNotifications.get(table);
				handler.removeCallbacks(runnable);
			}
			TableChangeNotifier notifier = new TableChangeNotifier(table);
			if (pendingNotifications == null)
				pendingNotifications = new TreeMap<String, Runnable>();
			pendingNotifications.put(table, notifier);
			handler.postDelayed(notifier, 100);
		}
	}

	public static void open(Context context)
	{
		Database.context = context;
		Log.d("Database", "Opened database");
	}

	/**
	 * Drops the cached currencies, categories, accounts, banks and credit cards so that they are
	 * rebuilt after reopening. The context is kept, so getDatabase() can reopen later.
	 */
	public static void close()
	{
		if (database != null)
			database.close();
		if (openHelper != null)
			openHelper.close();
		openHelper = null;
		database = null;
		currencies = null;
		categories = null;
		accounts = null;
		banks = null;
		creditCards = null;
		Log.d("Database", "Closed database");
	}
	
	public static void closeAndNotify()
	{
		close();
		// An empty table name tells table listeners that data in general has changed rather than
		// one table.
		notifyChange(Method.UPDATE, "", 0);
	}
	
	public static SQLiteDatabase getDatabase()
	{
		// The helper and the database are created on first use and reused until close() sets them
		// back to null.
		if (openHelper == null)
		{
			openHelper = new DatabaseOpenHelper(context);
			Log.d("Database", "Created OpenHelper instance");
		}
		if (database == null)
		{
			// The file's modification time is read before opening and written back if opening
			// changed it, so opening alone, including any schema creation or upgrade, does not
			// make the file look modified.
			long modifiedTime = getDatabaseFile().lastModified();
			database = openHelper.getReadableDatabase();
			Log.d("Database", "Created instance");
			if (getDatabaseFile().lastModified() > modifiedTime)
				getDatabaseFile().setLastModified(modifiedTime);
		}
		return database;
	}

	public static Currencies getCurrencies()
	{
		// Unlike the other caches, currencies gets no load() call here.
		if (currencies == null)
			currencies = new Currencies();
		return currencies;
	}

	public static Categories getCategories()
	{
		if (categories == null)
		{
			categories = new Categories();
			// Each cached collection is loaded once and then served from memory until close()
			// clears it.
			categories.load();
		}
		return categories;
	}

	public static Accounts getAccounts()
	{
		if (accounts == null)
		{
			accounts = new Accounts();
			accounts.load();
		}
		return accounts;
	}

	public static Banks getBanks()
	{
		if (banks == null)
		{
			banks = new Banks();
			banks.load();
		}
		return banks;
	}

	public static CreditCards getCreditCards()
	{
		if (creditCards == null)
		{
			creditCards = new CreditCards();
			creditCards.load();
		}
		return creditCards;
	}

	public static List<RecurringInfo> getRecurringInfos()
	{
		// Fills the currency, category and account caches first, then builds one RecurringInfo for
		// every "repeat" row, ordered by next_date.
		if (currencies == null)
			getCurrencies();
		if (categories == null)
			getCategories();
		if (accounts == null)
			getAccounts();
		List<RecurringInfo> recurringInfos = new ArrayList<RecurringInfo>();
		Cursor cursor = getDatabase().query("repeat", null, null, null, null, null,
			"next_date");
		while (cursor.moveToNext())
			recurringInfos.add(new RecurringInfo(cursor));
		cursor.close();
		return recurringInfos;
	}

	public static int generatePendingRecurring()
	{
		// Preserve the database file modification time while generating
		// the pending recurring transactions
		File file = getDatabaseFile();
		long modifiedTime = file.lastModified();
		int count = 0;
		for (RecurringInfo recurringInfo : getRecurringInfos())
		{
			// Each recurring entry keeps generating occurrences while it is due; a null
			// transaction stops that entry and is not counted.
			while (recurringInfo.isDue())
			{
				Transaction transaction = recurringInfo.generateNextOccurrence();
				if (transaction != null)
					count++;
				else
					break;
			}
		}
		// The old modification time is restored only when something was generated: 3 generated
		// transactions return 3 and reset the time, while 0 leaves the file as it is.
		if (count > 0)
			file.setLastModified(modifiedTime);
		return count;
	}
	
	public static File getDatabaseFile()
	{
		// The file name is fixed; backup and restore copy this file directly rather than going
		// through SQLite.
		return context.getDatabasePath("emoney.db");
	}
	
	public static void backupToFile(File file) throws IOException
	{
		Storage.copy(getDatabaseFile(), file);
		// The last-backup time is saved only after the copy returns without throwing.
		Backup.saveLastBackupTime();
	}
	
	public static void backupToDefaultFile() throws IOException
	{
		// mkdirs creates the backup folder on first use, and its result is not checked.
		Backup.getBackupFolder().mkdirs();
		backupToFile(Backup.createBackupFile());
	}
	
	public static void backup(final Context context, final File file) throws IOException
	{
		// A local target is copied synchronously and confirmed with a toast; a cloud target is
		// copied with UploadProgressListener, which reports the outcome, and cancelling the dialog
		// cancels the drive transfers.
		if (!Storage.isCloud(file))
		{
			backupToFile(file);
			Toast.makeText(context, context.getString(R.string.message_backup_successful,
				file.getAbsolutePath()), Toast.LENGTH_LONG).show();
		}
		else
		{
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.message_title_uploading);
			progressDialog.setMessage(file.getAbsolutePath());
			DriveService driveService = Storage.serviceOf(file);
			if (driveService != null)
				progressDialog.setIcon(driveService.getIcon());
			// The dialog shows a percentage from 0 to 100, which the progress listener sets.
			progressDialog.setMax(100);
			progressDialog.setOnCancelListener(new UploadCancelListener(file));
			Storage.copy(getDatabaseFile(), file, new UploadProgressListener(context,
				progressDialog, file));
		}
	}
	
	public static void restoreFromFile(File file) throws IOException
	{
		// The database is closed, and the caches cleared, before its file is overwritten; open()
		// then keeps the context, and the next getDatabase() call opens the new file.
		close();
		Storage.copy(file, getDatabaseFile());
		open(context);
		notifyChange(Method.UPDATE, "", 0);
	}

	public static void restore(final Context context, final File file) throws IOException
	{
		if (!Storage.isCloud(file))
		{
			restoreFromFile(file);
			Toast.makeText(context, context.getString(R.string.message_restore_successful,
				file.getAbsolutePath()), Toast.LENGTH_LONG).show();
		}
		else
		{
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.message_title_downloading);
			progressDialog.setMessage(file.getAbsolutePath());
			DriveService driveService = Storage.serviceOf(file);
			if (driveService != null)
				progressDialog.setIcon(driveService.getIcon());
			progressDialog.setMax(100);
			progressDialog.setOnCancelListener(new DownloadCancelListener(file));
			// A cloud file is first downloaded to a temporary file in the cache directory;
			// DownloadProgressListener checks it and only then restores from it, so a failed
			// download leaves the current database untouched.
			File tmpFile = File.createTempFile("restore", null, context.getCacheDir());
			Storage.copy(file, tmpFile, new DownloadProgressListener(context,
				progressDialog, tmpFile, file));
		}
	}
	
	public static void export(ExportFileType fileType, ExportDataType dataType, File file,
		Bundle formatOptions) throws IOException
	{
		DatabaseExporter exporter;
		// The default branch returns without creating or closing an exporter.
		switch (fileType)
		{
			case CSV:
				exporter = new CSVDatabaseExporter(getDatabase(), file);
				break;
			case XML:
				exporter = new XMLDatabaseExporter(getDatabase(), file);
				break;
			default:
				return;
		}
		// The finally block closes the exporter even when configuring or exporting throws.
		try
		{
			// Configure the exporter
			exporter.configure(formatOptions.getBundle("format"));
			// Export the data
			switch (dataType)
			{
				case TRANSACTIONS:
					exportTransactions(exporter, new Filter(
						formatOptions.getBundle("filter")));
					break;
				case ACCOUNTS:
					exportAccounts(exporter);
					break;
				case CATEGORIES:
					exportCategories(exporter);
					break;
				case CURRENCIES:
					exportCurrencies(exporter);
					break;
				case ALL_DATA:
					// ALL_DATA writes four sections into the same exporter, in the order
					// transactions, accounts, categories, currencies.
					exportTransactions(exporter, new Filter(
						formatOptions.getBundle("filter")));
					exportAccounts(exporter);
					exportCategories(exporter);
					exportCurrencies(exporter);
					break;
			}
		}
		finally
		{
			// Finish exporting
			exporter.close();
		}
	}
	
	protected static void exportAccounts(DatabaseExporter exporter) throws IOException
	{
		// Each export method replaces the table, names, columns, selection and ordering on the
		// shared exporter before calling export(), so one section's settings don't leak into the
		// next.
		exporter.setTable("account");
		exporter.setExportName("accounts");
		exporter.setRecordTag("account");
		// Dates stored in milliseconds are divided by 1000 and turned into local dates by SQLite,
		// so 86400000 gives 1970-01-02 where local time is UTC.
		exporter.setColumns(new String[] { "_id as id", "bank", "name",
			"description", "start_balance",
			"date(create_date / 1000, 'unixepoch', 'localtime') as create_date",
			"monthly_budget", "currency", "color", "icon" });
		// Accounts with a closed_date are left out of the export.
		exporter.setSelection("closed_date is null", null);
		exporter.setOrderBy("position");
		exporter.export();
	}

	protected static void exportCategories(DatabaseExporter exporter) throws IOException
	{
		exporter.setTable("category");
		exporter.setExportName("categories");
		exporter.setRecordTag("category");
		exporter.setColumns(new String[] { "_id as id", "name", "description",
			"type", "parent_id", "color", "icon" });
		// A null selection clears the condition left by an earlier section during ALL_DATA.
		exporter.setSelection(null, null);
		exporter.setOrderBy("parent_id, name");
		exporter.export();
	}

	protected static void exportCurrencies(DatabaseExporter exporter) throws IOException
	{
		exporter.setTable("currency");
		exporter.setExportName("currencies");
		exporter.setRecordTag("currency");
		exporter.setColumns(new String[] { "_id as id", "currency_code",
			"currency_symbol", "placement", "decimal_places", "decimal_separator",
			"group_separator" });
		exporter.setSelection(null, null);
		exporter.setOrderBy("currency_code");
		exporter.export();
	}

	protected static void exportTransactions(DatabaseExporter exporter, Filter filter)
		throws IOException
	{
		exporter.setTable("tran_view");
		exporter.setExportName("transactions");
		exporter.setRecordTag("transaction");
		exporter.setColumns(new String[] { "_id as id",
			"date(tran_date / 1000, 'unixepoch', 'localtime') as date", "account",
			"category", "title", "remarks", "amount" });
		// Build the selection condition and its arguments from the filter
		List<String> args = new ArrayList<String>();
		// buildSelection appends its bound values to args, and those become the selection
		// arguments in the same order.
		exporter.setSelection(filter.buildSelection(args),
			args.toArray(new String[args.size()]));
		exporter.setOrderBy("tran_date");
		exporter.export();
	}

	protected static String getSetting(String name)
	{
		String value = null;
		Cursor cursor = getDatabase().query("settings", new String[] { "value" },
			"name = ?", new String[] { name }, null, null, null);
		// When several rows share the name the last one read wins; when none match, null is
		// returned.
		while (cursor.moveToNext())
			value = cursor.getString(0);
		cursor.close();
		return value;
	}
	
	protected static void putSetting(String name, String value)
	{
		SQLiteDatabase db = getDatabase();
		// A null value deletes the setting; otherwise an existing row is updated, and a missing
		// one is inserted together with its name.
		if (value == null)
			db.delete("settings", "name = ?", new String[] { name });
		else
		{
			ContentValues values = new ContentValues();
			values.put("value", value);
			Cursor cursor = db.query("settings", new String[] { "value" }, "name = ?",
				new String[] { name }, null, null, null);
			if (cursor.getCount() == 0)
			{
				cursor.close();
				values.put("name", name);
				db.insert("settings", null, values);
			}
			else
			{
				cursor.close();
				db.update("settings", values, "name = ?", new String[] { name });
			}
		}
	}

	public static Context getContext()
	{
		return context;
	}
	
	/**
	 * Kind of change passed to row listeners; table listeners receive only the table name.
	 */
	public enum Method
	{
		INSERT,
		UPDATE,
		DELETE
	}

	public interface OnRowChangeListener
	{
		public void onRowChanged(Method method, String table, long rowId);
	}

	public interface OnTableChangeListener
	{
		public void onTableChanged(String table);
	}

	public enum ExportDataType
	{
		ALL_DATA,
		TRANSACTIONS,
		ACCOUNTS,
		CATEGORIES,
		CURRENCIES
	}

	public enum ExportFileType
	{
		CSV,
		XML
	}
}
