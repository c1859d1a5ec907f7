package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Banks are identified by name: equals, compareTo and the account's "bank" column all use the
 * name, not the id.
 */
public class Bank implements Comparable {
	
	protected long id = 0;
	protected String name = "";
	protected String description = "";
	protected String branch = "";
	protected String address = "";
	protected String phone = "";
	protected String swift = "";
	protected String url, username, password, notes; // username, password and notes are encrypted
	protected int color = 0;
	protected int icon = 0;

	@Override
	public int compareTo(Object o) {
		// Compares toString(), which is the name, so the Banks TreeSet holds one bank per name.
		return compareByName((Bank) o);
	}
	
	public Bank() {
		// Bank(String) skips this default, leaving icon 0, which is saved as NULL.
		icon = Icons.getCurrencyIcon(Icons.IconSet.Account);
	}
	
	public Bank(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.description = cursor.getString(cursor.getColumnIndex("description"));
		this.branch = cursor.getString(cursor.getColumnIndex("branch"));
		this.address = cursor.getString(cursor.getColumnIndex("address"));
		this.phone = cursor.getString(cursor.getColumnIndex("phone"));
		this.swift = cursor.getString(cursor.getColumnIndex("swift"));
		this.color = cursor.getInt(cursor.getColumnIndex("color"));
		this.icon = new Icons(Icons.IconSet.Account).getIcon(cursor.getInt(cursor.getColumnIndex("icon")));
		this.url = cursor.getString(cursor.getColumnIndex("url"));
		this.username = cursor.getString(cursor.getColumnIndex("username"));
		this.password = cursor.getString(cursor.getColumnIndex("password"));
		this.notes = cursor.getString(cursor.getColumnIndex("notes"));
	}
	
	/**
	 * This bank is unsaved (id 0) until save() is called.
	 */
	public Bank(String name) {
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the branch
	 */
	public String getBranch() {
		return branch;
	}

	/**
	 * @param branch the branch to set
	 */
	public void setBranch(String branch) {
		this.branch = branch;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the SWIFT
	 */
	public String getSwift() {
		return swift;
	}

	/**
	 * @param swift the swift to set
	 */
	public void setSwift(String swift) {
		this.swift = swift;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return PrivateDatabase.decrypt(username);
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		// While the private database is locked, the new value is ignored.
		if (PrivateDatabase.isUnlocked()) {
			this.username = PrivateDatabase.encrypt(username);
		}
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return PrivateDatabase.decrypt(password);
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		if (PrivateDatabase.isUnlocked()) {
			this.password = PrivateDatabase.encrypt(password);
		}
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return PrivateDatabase.decrypt(notes);
	}

	/**
	 * @param notes the notes to set
	 */
	public void setNotes(String notes) {
		if (PrivateDatabase.isUnlocked()) {
			this.notes = PrivateDatabase.encrypt(notes);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object object) {
		// A non-Bank argument makes the cast fail, which gives false.
		try {
			Bank bank = (Bank) object;
			return (bank != null) && getName().equals(bank.getName()); 
		} catch (Exception e) {
			return false;
		}
	}

	public void save() {
		SQLiteDatabase db = Database.getDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("branch", branch);
		values.put("address", address);
		values.put("phone", phone);
		values.put("swift", swift);
		if (color != 0) {
			values.put("color", color);
		} else {
			values.putNull("color");
		}
		if (icon != 0) {
			// The icon resource is stored as its index in the account icon set.
			values.put("icon", new Icons(Icons.IconSet.Account).indexOf(icon));
		} else {
			values.putNull("icon");
		}
		values.put("url", url);
		// These fields are written in their encrypted form, as held.
		values.put("username", username);
		values.put("password", password);
		values.put("notes", notes);
		
		if (id == 0) {
			this.id = db.insert ("bank", null, values);
			// A bank already cached by getOrCreate() is not added twice, since the set compares by
			// name.
			Database.getBanks().add(this);
			Database.notifyChange(Database.Method.INSERT, "bank", this.id);
		} else {
			db.update ("bank", values, "_id = ?", new String[] {String.valueOf(id)});
			Database.notifyChange(Database.Method.UPDATE, "bank", this.id);
		}
	}
	
	public int compareByName (Bank o) {
		return this.toString().compareTo(o.toString());
	}
	

}
