package com.ralmetro.emoney.db;

import java.util.ArrayList;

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
		// A copy: a listener may add or remove listeners, e.g. a pager creating its pages
		for (Database.OnTableChangeListener listener : new ArrayList<Database.OnTableChangeListener>(Database.tableChangeListeners))
			listener.onTableChanged(table);
		// Clears the entry so that the next change to this table posts a fresh notifier.
		Database.pendingNotifications.remove(table);
	}

}
