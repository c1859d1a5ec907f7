package com.ralmetro.emoney.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Set;
import java.util.TreeSet;

/**
 * The banks class manages all banks. It loads the banks from the database and creates
 * missing banks on request by name.
 */
public class Banks {
	
	protected Set<Bank> banks;
	
	public Banks() {
	}

	/**
	 * Loads all banks from the database. All existing banks are removed from cache.
	 */
	public void load() {
		// Sorted and deduplicated by name through Bank.compareTo.
		banks = new TreeSet<Bank>();
		
		SQLiteDatabase db = Database.getDatabase();
		Cursor cursor = db.query (
					"bank", 
					null,
					null, 
					null, 
					null, 
					null, 
					null);
		while (cursor.moveToNext()) {
			Bank bank = new Bank(cursor);
			banks.add(bank);
		}
		cursor.close();
	}

	/**
	 * @return An array of all banks.
	 */
	public Bank[] getAll() {
		return banks.toArray(new Bank[banks.size()]);
	}
	
	/**
	 * For a non-empty name this never returns null; a bank that is not yet known is created and
	 * cached.
	 */
	public Bank getByName(String name) {
		return getOrCreate(name);
	}
	
	public Bank getOrCreate(String name) {
		Bank result = null;
		
		if ((name != null) && !name.isEmpty()) {
			for (Bank bank: banks) {
				// The name must match exactly, including case.
				if (bank.getName().equals(name)) {
					result = bank;
					break;
				}
			}
			if (result == null) {
				// The new bank is only cached, not saved; it is written when an account holding it
				// is saved.
				result = new Bank();
				result.setName(name);
				add(result);
			}
		}
		return result;
	}

	public void add(Bank bank) {
		banks.add(bank);
	}
}
