package com.ralmetro.emoney.db;

/**
 * Called on the Handler's thread for each change whose row id is above 0.
 */
public interface Database$OnRowChangeListener
{
	public void onRowChanged(Database$Method method, String table, long rowId);
}
