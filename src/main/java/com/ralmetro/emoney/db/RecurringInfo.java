/*
 * Holds one row of the "repeat" table: a template transaction plus a schedule of next date, repeat
 * unit code, count and optional end date. Rows are loaded through the cursor constructors or the
 * finders, and save writes the template before the row so its transaction id exists.
 * generateNextOccurrence turns the template into a dated transaction, advances nextDate by the
 * unit and count, and then saves the row or deletes it once past the end date.
 */
package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

public class RecurringInfo
{
	/**
	 * Zero means not yet inserted: save inserts when zero, and delete refuses zero or less.
	 */
	protected long 			id;
	protected Transaction 	transaction;
	protected Calendar		nextDate;
	protected Calendar		endDate;
	protected int			repeat;
	protected int			repeatParam;
	
	
	protected RecurringInfo()
	{
		id = 0;
		transaction = null;
		nextDate = Calendar.getInstance();
		endDate = null;
		// Defaults to unit 11 with count 1, which generateNextOccurrence treats as every month.
		repeat = 11;
		repeatParam = 1;
	}
	
	

	protected void loadFromCursor (Cursor c, Transaction t)
	{
		id = c.getLong(c.getColumnIndex("_id"));
		nextDate.setTime(new Date(c.getLong(c.getColumnIndex("next_date"))));
		repeat = c.getInt(c.getColumnIndex("repeat"));
		repeatParam = c.getInt(c.getColumnIndex("repeat_param"));
		// A stored 0 means no end date.
		long date = c.getLong(c.getColumnIndex("end_date"));
		if (date != 0)
		{
			endDate = Calendar.getInstance();
			endDate.setTime(new Date(date));
		}
		else
		{
			endDate = null;
		}
		transaction = t;
	}


	/**
	 * The copy keeps id 0, so saving it inserts a new row; the template is cloned too, so the copy
	 * never shares it.
	 */
	@Override
	protected Object clone()
	{
		RecurringInfo ri = new RecurringInfo();

		ri.setNextDate((Calendar) getNextDate().clone());
		ri.setRepeat(getRepeat());
		ri.setRepeatParam(getRepeatParam());
		ri.setEndDate(getEndDate());
		
		ri.transaction = (Transaction) transaction.clone();

		return ri;
	}

	
	public RecurringInfo (Cursor c)
	{
		this();
		loadFromCursor(c, Transaction.findById(c.getLong(c.getColumnIndex("tran_id"))));
	}

	
	public RecurringInfo (Cursor c, Transaction t)
	{
		this();
		loadFromCursor(c, t);
	}


	/**
	 * The template is a clone marked Template with its recurring link cleared, so the given
	 * transaction is left untouched.
	 */
	public static RecurringInfo createTemplate (Transaction t)
	{
		RecurringInfo ri = new RecurringInfo();
		ri.transaction = (Transaction) t.clone();
		ri.transaction.status = Transaction.Status.Template;
		ri.transaction.setRecurringInfo(null);
		return ri;
	}
	
	
	public static RecurringInfo findById (long id)
	{
		SQLiteDatabase db = Database.getDatabase();
		Cursor c = db.query("repeat", null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
		RecurringInfo ri = (c.moveToFirst()) ? new RecurringInfo(c) : null;
		c.close();
		return ri;
	}
	
	
	/**
	 * For a transfer with no row of its own the counterpart's row is used, but the given
	 * transaction is still attached; the first cursor is closed before the second query.
	 */
	public static RecurringInfo findByTransaction (Transaction t)
	{
		RecurringInfo ri = null;
		SQLiteDatabase db = Database.getDatabase();
		Cursor c = db.query("repeat", null, "tran_id = ?", new String[] {String.valueOf(t.getTranId())}, null, null, null);
		if (c.moveToFirst())
		{
			ri = new RecurringInfo(c, t);
		}
		else if (t.isTransfer())
		{
			Transaction counterpart = t.getCounterpart();
			if (counterpart != null)
			{
				c.close();
				c = db.query("repeat", null, "tran_id = ?", new String[] {String.valueOf(counterpart.getTranId())}, null, null, null);
				if (c.moveToFirst())
				{
					ri = new RecurringInfo(c, t);
				}
			}
		}
		c.close();
		return ri;
	}


	public boolean save()
	{
		if (transaction == null)
			return false;

		transaction.saveWithCounterpart();

		SQLiteDatabase db = Database.getDatabase();

		ContentValues v = new ContentValues();
		// The template has just been saved, so its transaction id is set.
		v.put("tran_id", transaction.getTranId());
		v.put("next_date", nextDate.getTime().getTime());
		v.put("repeat", repeat);
		v.put("repeat_param", repeatParam);
		if (endDate == null)
			v.putNull("end_date");
		else
			v.put("end_date", endDate.getTime().getTime());

		if (id == 0)
		{
			id = db.insert("repeat", null, v);
			return (id > 0);
		}
		else
		{
			return (db.update("repeat", v, "_id = ?", new String[] {String.valueOf(id)}) > 0);
		}
	}
	

	/**
	 * Also resets repeat_id on every transaction row pointing here and deletes the template; id
	 * goes back to 0 so a later save inserts again.
	 */
	public boolean delete()
	{
		if (id <= 0)
			return false;
		
		SQLiteDatabase db = Database.getDatabase();
		if (db.delete("repeat", "_id = ?", new String[] { String.valueOf(id) }) > 0)
		{
			ContentValues v = new ContentValues();
			v.put("repeat_id", 0);
			db.update("tran", v, "repeat_id = ?", new String[] { String.valueOf(id) });
			id = 0;
			if (transaction != null)
				transaction.delete();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public long getId()
	{
		return id;
	}


	public Transaction getTransaction()
	{
		return transaction;
	}
	

	/**
	 * Only copies into an existing template and re-marks it Template; with no template this does
	 * nothing.
	 */
	public void setTransaction(Transaction transaction)
	{
		if (this.transaction != null)
		{
			this.transaction.copyFrom(transaction);
			this.transaction.setStatus(Transaction.Status.Template);
		}
	}


	public Calendar getNextDate()
	{
		return nextDate;
	}


	/**
	 * Cut to midnight, while setEndDate rounds to 23:59:59.999, so a next date on the end day is
	 * still not after it.
	 */
	public void setNextDate(Calendar nextDate)
	{
		if (nextDate != null)
		{
			this.nextDate = (Calendar) nextDate.clone();
			this.nextDate.set(Calendar.HOUR_OF_DAY, 0);
			this.nextDate.set(Calendar.MINUTE, 0);
			this.nextDate.set(Calendar.SECOND, 0);
			this.nextDate.set(Calendar.MILLISECOND, 0);
		}
		else
		{
			this.nextDate = null;
		}
	}


	public Calendar getEndDate()
	{
		return endDate;
	}


	public void setEndDate(Calendar endDate)
	{
		if (endDate != null)
		{
			this.endDate = (Calendar) endDate.clone();
			this.endDate.set(Calendar.HOUR_OF_DAY, 23);
			this.endDate.set(Calendar.MINUTE, 59);
			this.endDate.set(Calendar.SECOND, 59);
			this.endDate.set(Calendar.MILLISECOND, 999);
		}
		else
		{
			this.endDate = null;
		}
	}


	public int getRepeat()
	{
		return repeat;
	}


	public void setRepeat(int repeat)
	{
		this.repeat = repeat;
	}


	public int getRepeatParam()
	{
		return repeatParam;
	}


	public void setRepeatParam(int repeatParam)
	{
		this.repeatParam = repeatParam;
	}


	/**
	 * True as soon as the current time passes midnight of nextDate.
	 */
	public boolean isDue()
	{
		return (Calendar.getInstance().after(nextDate));
	}
	
	
	public Transaction generateNextOccurrence()
	{
		if (transaction == null)
			return null;

		Transaction t = (Transaction) transaction.clone();

		t.setStatus(Transaction.Status.Decompensated);
		t.setDate((Calendar) nextDate.clone());
		// For a transfer the recurring link is cleared before createTransfer and set again
		// afterwards.
		if (transaction.isTransfer())
		{
			t.setRecurringInfo(null);
			t.createTransfer(transaction.getFromAccount(), transaction.getToAccount());
		}
		t.setRecurringInfo(this);

		if (t.saveWithCounterpart() == false)
			return null;

		int field;
		int number;

		// 9 = days, 10 = weeks, 11 = months, 12 = years
		switch (repeat)
		{
		case 9:
			field = Calendar.DATE;
			number = repeatParam;
			break;
		case 10:
			field = Calendar.DATE;
			number = repeatParam * 7;
			break;
		case 11:
			field = Calendar.MONTH;
			number = repeatParam;
			break;
		case 12:
			field = Calendar.YEAR;
			number = repeatParam;
			break;
		default:
			return null;
		}
		nextDate.add(field, number);

		// Past the end date the row and its template are deleted, but the new occurrence is still
		// returned.
		if ((endDate == null) || !nextDate.after(endDate))
			save();
		else
			delete();

		return t;
	}
}
