/*
 * Builds and migrates an SQLite database from an XML resource: the database element's attributes
 * give the name and version, and its children describe tables, views and seed data. onCreate
 * creates every table and view and loads the data. onUpgrade adds only the tables and columns
 * whose version lies in the upgrade range, recreates views, and reloads data blocks in range.
 * Parsing walks the tree one level at a time. nextTag returns the next child's name, or null at an
 * end tag, and after each child is handled skipElement moves to that child's end tag so the next
 * nextTag reaches its sibling.
 */
package com.ralmetro.util.db;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SQLiteOpenHelperXml extends SQLiteOpenHelper {

	private static final String LOGTAG = "SQLiteOpenHelperXml";
	
	protected Context context;
	protected int xmlResId = 0;
	protected int version = 0;
	
	public SQLiteOpenHelperXml(Context context, int xmlResId) {
		// super() must run first, so the name and version are read from the resource before any
		// field is set. Each read parses the whole document anew.
		super(context, readDatabaseName(context, xmlResId), null, readVersion(context, xmlResId));
		this.context = context;
		this.xmlResId = xmlResId;
		this.version = readVersion(context, xmlResId);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each child of database is handled, and unknown tags are simply skipped by the
		// skipElement call that follows.
		XmlResourceParser xml = openXml();
		if (xml != null) {
			if (advanceToTag(xml, "database")) {	
				String tag;
				while (null != (tag = nextTag(xml))) {
					if (tag.equals("table")) {
						createTable(xml, db);
					}
					else if (tag.equals("view")) {
						createView(xml, db);
					}
					else if (tag.equals("data")) {
						seedData(xml, db);
					}
					skipElement(xml);
				} 
				skipElement(xml);
			}
			xml.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		XmlResourceParser xml = openXml();
		// This is read from the same resource value the constructor gave super, so it matches
		// newVersion.
		int toVersion = readVersion(context, xmlResId);
		if (xml != null) {
			if (advanceToTag(xml, "database")) {	
				String tag;
				while (null != (tag = nextTag(xml))) {
					if (tag.equals("table")) {
						upgradeTable(xml, db, oldVersion, toVersion);
					}
					else if (tag.equals("view")) {
						// Views are dropped and recreated on every upgrade, whatever their
						// version.
						createView(xml, db);
					}
					else if (tag.equals("data")) {
						reloadData(xml, db, oldVersion, toVersion);
					}
					skipElement(xml);
				} 
				skipElement(xml);
			}
			xml.close();
		}
	}
		
	/**
	 * Uses its own parser over the whole document. If several start tags match, the last one's
	 * value wins. Returns null when no tag has the attribute, or after a logged parse or read
	 * error.
	 */
	protected static String readAttribute(Context context, int xmlResId, String tagToSearch, String attribute) {
		XmlResourceParser xml = context.getResources().getXml(xmlResId);
		String result = null;
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xml.getName().equals(tagToSearch)) {
						result = xml.getAttributeValue(null, attribute);
					}
				}
				eventType = xml.next();
			}		
		} catch (XmlPullParserException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		}			
		finally {
			xml.close();
		}
		return result;
	}
	
	protected static String readDatabaseName(Context context, int xmlResId) {
		return readAttribute(context, xmlResId, "database", "name");
	}

	protected static int readVersion(Context context, int xmlResId) {
		String attrVersion = readAttribute(context, xmlResId, "database", "version");
		// Requires a numeric version attribute on database; otherwise Integer.valueOf throws
		// NumberFormatException.
		return Integer.valueOf(attrVersion);
	}
	
	/**
	 * The caller owns the returned parser and must close it. On failure it is closed here and null
	 * is returned.
	 */
	protected XmlResourceParser openXml() {
		XmlResourceParser xml = context.getResources().getXml(xmlResId);
		try {
			// Position the parser at the start of the document
			int eventType = xml.next();
			while (eventType != XmlPullParser.START_DOCUMENT) {
				eventType = xml.next();
			}
			return xml;
		} catch (XmlPullParserException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		}
		if (xml != null) {
			xml.close();
		}
		return null;
	}

	/**
	 * Skips text events. Returns null at the next end tag, which marks the end of the current
	 * element's children, at the end of the document, or after a logged error.
	 */
	protected String nextTag(XmlResourceParser xml) {
		try {
			int eventType = xml.next();
			while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
				if(eventType == XmlPullParser.START_TAG) {
					return xml.getName();
				}
				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Advances from the current event to the next end tag. If the parser already sits on an end
	 * tag, as after a handler has consumed its children, it does not move.
	 */
	protected void skipElement(XmlResourceParser xml) {
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		}
	}

	protected boolean advanceToTag(XmlResourceParser xml, String tag) {
		String t;
		// nextTag returns null at any end tag, so the search stops at the first end tag it meets
		// rather than scanning the whole document.
		while (null != (t = nextTag(xml))) {
			if (t.equals(tag))
				return true;
		}
		return false;
	}
	
	protected void createTable(XmlResourceParser xml, SQLiteDatabase db) {
		String tableName;
		String sql;
		
		tableName = xml.getAttributeValue(null, "name");
		sql = "";
		String tag;
		while (null != (tag = nextTag(xml))) {
			if (tag.equals("column")) {
				String columnName = xml.getAttributeValue(null, "name");
				String type = xml.getAttributeValue(null, "type");
				// null defaults to true, so a column is nullable unless it says null="false".
				boolean _null = xml.getAttributeBooleanValue(null, "null", true);
				if (!sql.isEmpty()) {
					sql += ", ";
				}
				sql += columnName + " " + type;
				if (_null) {
					sql += " null";
				}
				else {
					sql += " not null";
				}
			}
			skipElement(xml);
		}
		// Every table gets an _id key ahead of its listed columns. For example, name text and
		// amount real null="false" give CREATE TABLE t (_id integer primary key autoincrement,
		// name text null, amount real not null);
		String createSQL = "CREATE TABLE " + tableName + " (_id integer primary key autoincrement, " + sql + ");";
		db.execSQL(createSQL);
		Log.d(LOGTAG, createSQL);		
	}

	protected void insertRecord(XmlResourceParser xml, SQLiteDatabase db, String tableName, int fromVersion, int toVersion) {
		int attrCount = xml.getAttributeCount();
		String columns = "";
		String values = "";
		ArrayList<String> args = new ArrayList<String>();
		for (int i=0; i<attrCount; i++) {
			String attrName = xml.getAttributeName(i);
			String attrValue = xml.getAttributeValue(i);
			// Resolve resource references such as @string/... to their values
			if (attrValue.startsWith("@")) {
				int resId = xml.getAttributeResourceValue(i, 0);
				// A resId of 0 means the value is not a resource reference, so the literal text
				// stays. Resource types other than the four below also stay literal.
				if (resId > 0) {
					if (attrValue.indexOf("string/") >= 0) {
						attrValue = context.getResources().getString(resId);						
					}
					else if (attrValue.indexOf("color/") >= 0) {
						attrValue = String.valueOf(context.getResources().getColor(resId));						
					}
					else if (attrValue.indexOf("boolean/") >= 0) {
						attrValue = String.valueOf(context.getResources().getBoolean(resId));						
					}
					else if (attrValue.indexOf("integer/") >= 0) {
						attrValue = String.valueOf(context.getResources().getInteger(resId));						
					}
				}
			}
			if (attrName != null && attrValue != null) {
				if (!columns.isEmpty()) {
					columns += ", ";
				}
				if (!values.isEmpty()) {
					values += ", ";
				}
				columns += "'" + attrName + "'";
				// Every value goes in as a string parameter, so SQLite column affinity
				// decides how it is stored.
				values += "?";
				args.add(attrValue);
			}
		}
		String insertSQL = "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + values + ");";
		db.execSQL(insertSQL, args.toArray());
		Log.d(LOGTAG, insertSQL);
	}
	
	protected void upgradeTable(XmlResourceParser xml, SQLiteDatabase db, int fromVersion, int toVersion) {
		String tableName;
		String sql;
		
		tableName = xml.getAttributeValue(null, "name");
		int tableVersion = xml.getAttributeIntValue(null, "version", 1);
		// Existing table: only add the columns introduced in the upgrade range
		if (fromVersion >= tableVersion || toVersion < tableVersion) {
			String tag;
			while (null != (tag = nextTag(xml))) {
				if (tag.equals("column")) {
					String columnName = xml.getAttributeValue(null, "name");
					String type = xml.getAttributeValue(null, "type");
					boolean _null = xml.getAttributeBooleanValue(null, "null", true);
					int columnVersion = xml.getAttributeIntValue(null, "version", 1);
					if (fromVersion < columnVersion && toVersion >= columnVersion) {
						sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type;
						if (_null) {
							sql += " null";
						}
						else {
							sql += " not null";
						}
						db.execSQL(sql);
						Log.d(LOGTAG, sql);
					}
				}
				skipElement(xml);
			}
		}
		else {
			createTable(xml, db);
		}
	}
	
	protected void createView(XmlResourceParser xml, SQLiteDatabase db) {
		String viewName;
		String tableName;
		String viewColumns;
		String sql;
		
		viewName = xml.getAttributeValue(null, "name");
		tableName = xml.getAttributeValue(null, "table");
		
		viewColumns = "";
		String tag;
		while (null != (tag = nextTag(xml))) {
			if (tag.equals("column")) {
				String columnName = xml.getAttributeValue(null, "name");
				String query = xml.getAttributeValue(null, "query");
				if (!viewColumns.isEmpty()) {
					viewColumns += ", ";
				}
				if (query == null || query.isEmpty()) {
					viewColumns += columnName;
				}
				else {
					viewColumns += "(" + query + ") AS " + columnName;
				}
			}			
			skipElement(xml);
		}

		try {
			// Dropping a view that does not exist yet fails, as on first creation. The error is
			// ignored so that creation goes ahead.
			db.execSQL("DROP VIEW " + viewName + ";");
		}
		catch (Exception e) {
		}
		sql = "CREATE VIEW " + viewName + " AS SELECT " + viewColumns + " FROM " + tableName + ";";
		db.execSQL(sql);
		Log.d(LOGTAG, sql);
	}

	protected void seedData(XmlResourceParser xml, SQLiteDatabase db) {
		// A from-version of 0 loads every data block whose version is at most the current one,
		// since versions default to 1.
		reloadData(xml, db, 0, version);
	}

	protected void reloadData(XmlResourceParser xml, SQLiteDatabase db, int fromVersion, int toVersion) {
		String tableName = xml.getAttributeValue(null, "table");
		int tableVersion = xml.getAttributeIntValue(null, "version", 1);
		// A data element without a table attribute loads no records.
		if (tableName != null && !tableName.isEmpty()) {
			// A data block replaces the whole table only when its version falls in the range.
			// Otherwise the existing rows stay and its records are skipped.
			if (fromVersion < tableVersion && toVersion >= tableVersion) {
				db.execSQL("DELETE FROM " + tableName + ";");
			}
			String tag;
			while (null != (tag = nextTag(xml))) {
				if (tag.equals("record")) {
					if (fromVersion < tableVersion && toVersion >= tableVersion) {
						insertRecord(xml, db, tableName, fromVersion, toVersion);
					}
				}
				skipElement(xml);
			}
		}
	}
}
