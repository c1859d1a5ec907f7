/*
 * Posted by Database.notifyChange for one changed row; when run on the handler's thread it passes
 * the method, table and row id to every row listener registered at that time.
 */
package com.ralmetro.emoney.db;

final class RowChangeNotifier implements Runnable
{
	final Database.Method method;
	final String table;
	final long rowId;

	RowChangeNotifier(Database.Method method, String table, long rowId)
	{
		this.method = method;
		this.table = table;
		this.rowId = rowId;
	}
		
	@Override
	public void run()
	{
		for (Database.OnRowChangeListener listener : Database.rowChangeListeners)
			listener.onRowChanged(method, table, rowId);
	}

}
