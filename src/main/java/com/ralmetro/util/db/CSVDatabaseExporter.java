/*
 * Writes a query result as a CSV file through opencsv's CSVWriter, filling the hooks that
 * DatabaseExporter.export calls in order: openTable, then writeRow for each row, then closeTable.
 * configure reads the separator, quote style, header line and per-table file name from a Bundle.
 * openTable creates the single writer lazily and closeTable closes it again. writeRow writes the
 * header line just before the first row.
 */
package com.ralmetro.util.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CSVDatabaseExporter extends DatabaseExporter {

	public static enum SeparatorType {
		COMMA, SEMICOLON, TABULATOR
	}
	
	public static enum QuoteType {
		NoQuote, DoubleQuotes, SingleQuotes
	}
	
	/**
	 * These field defaults are opencsv's own (comma and double quote). configure instead falls
	 * back to semicolon and no quoting when the Bundle lacks the keys.
	 */
	protected char separator = CSVWriter.DEFAULT_SEPARATOR;
	protected char quote = CSVWriter.DEFAULT_QUOTE_CHARACTER;
	protected boolean includeHeaders = true;
	protected boolean includeSuffixTable = false;
	
	protected CSVWriter writer;
	
	public CSVDatabaseExporter(SQLiteDatabase db, File file) {
		super(db, file);
	}
	
	/**
	 * Releases a writer still open if an export threw between openTable and closeTable.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	@Override
	public void configure(Bundle configuration) {
		super.configure(configuration);
		// The Bundle holds enum ordinals. An integer outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		setSeparator(SeparatorType.values()[configuration.getInt("csv.separator", SeparatorType.SEMICOLON.ordinal())]);
		setQuote(QuoteType.values()[configuration.getInt("csv.quote", QuoteType.NoQuote.ordinal())]);
		setIncludeHeaders(configuration.getBoolean("csv.include_headers", true));
		setIncludeSuffixTable(configuration.getBoolean("csv.include_suffix_table", false));
	}

	public void setSeparator(SeparatorType separator) {
		switch(separator) {
		case COMMA:
			this.separator = ',';
			break;
		case SEMICOLON:
			this.separator = ';';
			break;
		case TABULATOR:
			this.separator = '\t';
			break;
		}
	}
	
	public void setQuote(QuoteType quote) {
		switch (quote) {
		case DoubleQuotes:
			this.quote = '"';
			break;
		case NoQuote:
			this.quote = CSVWriter.NO_QUOTE_CHARACTER;
			break;
		case SingleQuotes:
			this.quote = '\'';
			break;
		}
	}
	
	public void setIncludeHeaders(boolean includeHeaders) {
		this.includeHeaders = includeHeaders;
	}
	
	public void setIncludeSuffixTable(boolean includeSuffixTable) {
		this.includeSuffixTable = includeSuffixTable;
	}

	@Override
	protected void openTable(String table, String[] headers) throws FileNotFoundException, UnsupportedEncodingException {
		// Only one writer exists at a time, and closeTable closes it. Each export therefore opens
		// the target again, and without the table suffix FileOutputStream truncates the same file.
		if (writer == null) {
			File outputFile = file;
			if (includeSuffixTable) {
				// Insert "-<table>" before the file extension
				String dir = outputFile.getParent();
				String fileName = outputFile.getName();
				int i = fileName.lastIndexOf('.');
				String name;
				String ext;
				if (i >= 0) {
					name = fileName.substring(0, i);
					ext = fileName.substring(i);
				} else {
					name = fileName;
					ext = "";
				}
				// For example, /sdcard/out.csv with table accounts becomes
				// /sdcard/out-accounts.csv, and /sdcard/out becomes /sdcard/out-accounts. Only the
				// file name is searched for a dot, not the directory.
				outputFile = new File(dir + File.separator + name + "-" + table + ext);
			}
			writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(outputFile), charsetName), separator, quote);
		}
	}

	@Override
	protected void closeTable(String table, String[] headers) throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
	
	@Override
	protected void writeRow(int rowNumber, String table, String[] headers, String[] row) {
		if (writer != null) {
			// writeRows pre-increments, so numbering starts at 1 and the header precedes only the
			// first row. The headers are the cursor's column names.
			if (rowNumber == 1 && includeHeaders) {
				writer.writeNext(headers);
			}
			writer.writeNext(row);			
		}
	}
	
	@Override
	public void close() {
		if (writer != null) {
			// An IOException on close is discarded, so this close never throws.
			try { writer.close(); } catch (IOException e) { }
			writer = null;
		}
	}	
}
