/*
 * Base for exporting one query result to a file, with the output format left to subclasses.
 * Callers fill the query fields through the setters, optionally set the charset, and then call
 * export. export runs either rawSql or a built query, then calls openTable, writeRows (which calls
 * writeRow once per row) and closeTable in that order. The cursor is closed afterwards; releasing
 * the output is left to close.
 */
package com.ralmetro.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public abstract class DatabaseExporter {

	public static enum CharsetType {
		UTF_8, UTF_16, ISO_8859_1
	}
	
	protected SQLiteDatabase database;
	protected File file;
	/**
	 * Subclasses pass this name to their OutputStreamWriter. It changes only through setCharset or
	 * configure.
	 */
	protected String charsetName = "UTF-8";
	
	protected String table;
	protected String exportName;
	protected String[] columns;
	protected String selection;
	protected String[] selectionArgs;
	protected String groupBy;
	protected String orderBy;
	protected String recordTag;
	/**
	 * When non-null, export runs this with selectionArgs instead of building a query from table,
	 * columns, selection, groupBy and orderBy.
	 */
	protected String rawSql;
		
	public DatabaseExporter(SQLiteDatabase db, File file) {
		this.database = db;
		this.file = file;
	}

	public void configure(Bundle configuration) {
		setCharset(CharsetType.values()[configuration.getInt("charset", CharsetType.UTF_8.ordinal())]);
	}
	
	public void setCharset(CharsetType charset) {
		switch (charset) {
		case ISO_8859_1:
			this.charsetName = "ISO-8859-1";
			break;
		case UTF_16:
			this.charsetName = "UTF-16";
			break;
		case UTF_8:
			this.charsetName = "UTF-8";
			break;
		}
	}
	
	public void setTable(String table) {
		this.table = table;
	}
	
	public void setExportName(String exportName) {
		this.exportName = exportName;
	}
	
	public void setRecordTag(String recordTag) {
		this.recordTag = recordTag;
	}
	
	public void setColumns(String[] columns) {
		this.columns = columns;
	}
	
	public void setSelection(String selection, String[] selectionArgs) {
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}
		
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	
	public void export() throws IOException {
		String tableName = this.table;
		// A non-empty exportName only relabels the output passed to the hooks. The query still
		// reads from table.
		if (exportName != null && !exportName.isEmpty()) {
			tableName = exportName;
		}
		Cursor cursor = null;
		try {
			if (rawSql != null) {
				cursor = database.rawQuery(rawSql, selectionArgs);
				if (cursor != null) {
					openTable(tableName, cursor.getColumnNames());
					writeRows(tableName, cursor);
					closeTable(tableName, cursor.getColumnNames());
				}
			}
			else {
				cursor = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
				if (cursor != null) {
					// Here the headers are the requested columns, which are null when all columns
					// are queried. writeRows still hands the cursor's column names to writeRow.
					openTable(tableName, columns);
					writeRows(tableName, cursor);
					closeTable(tableName, columns);
				}
			}
		}
		finally {
			// Runs even when a hook throws, so the cursor is closed on every path once it has been
			// obtained.
			if (cursor != null) {
				cursor.close();
			}
		}
	}	
	
	/**
	 * Every value is read with getString, so numbers arrive as text and SQL NULL arrives as null.
	 * Rows are numbered from 1, and an empty cursor produces no writeRow calls.
	 */
	public void writeRows(String table, Cursor cursor) throws IOException {
		int rowNumber = 0;
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i=0; i<cursor.getColumnCount(); i++) {
				row[i] = cursor.getString(i);
			}
			writeRow(++rowNumber, table, cursor.getColumnNames(), row);
		}		
	}

	/**
	 * The default does nothing. Subclasses override it to finish and release their output.
	 */
	public void close() throws IOException {
	}
	
	protected abstract void openTable(String table, String[] headers) throws IOException;
	protected abstract void closeTable(String table, String[] headers) throws IOException;
	protected abstract void writeRow(int rowNumber, String table, String[] headers, String[] row) throws IOException;
}
