/*
 * Builds the schema from the XML resource and, on upgrade, keeps the default currency: it finds
 * the first currency row whose is_default equals "Y" ignoring case before the base upgrade runs,
 * and afterwards clears every "Y" and sets it on that row by id.
 */
package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmetro.emoney.R;
import com.ralmetro.util.db.SQLiteOpenHelperXml;

public class DatabaseOpenHelper extends SQLiteOpenHelperXml
{

	public DatabaseOpenHelper(Context context)
	{
		super(context, R.xml.db_schema);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Backup default currency information
		int defaultCurrencyId = 0;
		Cursor cursor = db.query("currency", null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			if (cursor.getString(cursor.getColumnIndex("is_default")).compareToIgnoreCase("Y") == 0)
			{
				defaultCurrencyId = cursor.getInt(cursor.getColumnIndex("_id"));
				break;
			}
		}
		cursor.close();
		// Upgrade the database according to the XML schema
		super.onUpgrade(db, oldVersion, newVersion);
		// Restore the default currency information
		if (defaultCurrencyId > 0)
		{
			// Skipped when no default was found (id 0); clearing all flags first means only the
			// saved row ends up marked "Y".
			ContentValues values = new ContentValues();
			values.put("is_default", "N");
			db.update("currency", values, "is_default = 'Y'", null);
			values.put("is_default", "Y");
			db.update("currency", values, "_id = ?", new String[] { String.valueOf(defaultCurrencyId) });
		}
	}
}
