/*
 * Writes query results as an indented XML document. A fixed root element holds one element per
 * export, named by the table label, and each row becomes a child element with one attribute per
 * column. The serializer and file writer are created lazily on the first openTable and kept across
 * exports. close ends the root and document and closes the file, so it must be called after the
 * last export.
 */
package com.ralmetro.util.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlSerializer;

public class XMLDatabaseExporter extends DatabaseExporter {

	protected XmlSerializer serializer;
	protected OutputStreamWriter writer;
	
	public XMLDatabaseExporter(SQLiteDatabase db, File file) {
		super(db, file);
	}

	@Override
	protected void openTable(String table, String[] headers) throws IOException {
		// The document is opened only once, so several exports through one exporter become sibling
		// elements under a single root.
		openDocument();
		serializer.startTag(null, table);
	}

	@Override
	protected void closeTable(String table, String[] headers) throws IOException {
		serializer.endTag(null, table);		
	}
	
	@Override
	protected void writeRow(int rowNumber, String table, String[] headers, String[] row) throws IOException {
		String recordTagName;
		if (recordTag != null && !recordTag.isEmpty()) {
			recordTagName = recordTag;
		}
		else {
			recordTagName = "record";
		}
		serializer.startTag(null, recordTagName);
		// Null and empty values are omitted, and the loop stops at the shorter array. For example,
		// headers [name, amount] with row ["Cash", null] yield a record element carrying only
		// name="Cash".
		for (int i=0; i<headers.length && i<row.length; i++) {
			if (row[i] != null && !row[i].isEmpty()) {
				serializer.attribute(null, headers[i], row[i]);
			}
		}
		serializer.endTag(null, recordTagName);		
	}
	
	public void openDocument() throws IOException {
		if (serializer == null) {
			serializer = Xml.newSerializer();
			writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);
			// The same charset names both the writer's encoding and the XML declaration, so the
			// two agree.
			serializer.startDocument(charsetName, true);
			serializer.startTag(null, "emoneydb");
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (serializer != null) {
				// Without this the file lacks its closing root tag. Errors reach the caller after
				// the writer below is closed.
				serializer.endTag(null, "emoneydb");
				serializer.endDocument();
				serializer.flush();
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
