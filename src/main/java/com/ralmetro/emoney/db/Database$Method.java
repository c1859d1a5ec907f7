package com.ralmetro.emoney.db;

/**
 * Kind of write reported to row listeners. Whole-database changes are reported as UPDATE.
 */
public enum Database$Method
{
	INSERT,
	UPDATE,
	DELETE
}
