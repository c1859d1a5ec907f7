package com.ralmetro.emoney.db;

/**
 * Debounced table notification that is posted by Database.notifyChange.
 */
final class TableChangeNotifier implements Runnable
{
	final String table;
	
	TableChangeNotifier(String table)
	{
		this.table = table;
	}

	@Override
	public void run()
	{
		for (Database.OnTableChangeListener listener : Database.tableChangeListeners)
			listener.onTableChanged(table);
		// Clears the entry so that the next change to this table posts a fresh notifier.
		Database.pendingNotifications.remove(table);
	}

}
