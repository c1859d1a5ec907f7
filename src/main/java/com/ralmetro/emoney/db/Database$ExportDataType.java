package com.ralmetro.emoney.db;

/**
 * Scope of an export. ALL_DATA writes transactions, accounts, categories and currencies, in that
 * order.
 */
public enum Database$ExportDataType
{
	ALL_DATA,
	TRANSACTIONS,
	ACCOUNTS,
	CATEGORIES,
	CURRENCIES
}
