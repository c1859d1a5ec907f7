package com.ralmetro.emoney.db;

/**
 * Called once per 100 ms burst for each table. An empty name means the whole database changed.
 */
public interface Database$OnTableChangeListener
{
	public void onTableChanged(String table);
}
