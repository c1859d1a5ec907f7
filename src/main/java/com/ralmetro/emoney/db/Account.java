package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

/**
 * A single account row, cached by Accounts. An id of 0 means the account has not been inserted
 * yet.
 */
public class Account {

	/**
	 * An enumeration of all types of accounts. 
	 */
	public static enum AccountType {
		/**
		 * Types are stored by ordinal in the "type" column, so new constants go at the end;
		 * reordering them remaps saved accounts.
		 */
		Other,
		Checking,
		Savings,
		Deposit,
		MoneyMarket,
		IndividualRetirement,
		Cash;
	};

	protected long id = 0;
	protected String name = "";
	protected String description = "";
	protected AccountType type;
	protected Bank bank = null;
	protected Money startBalance = null;
	protected Date createDate = new Date();
	protected Date closedDate = null;
	protected Money monthlyBudget = null;
	protected Currency currency = null;
	protected int color = 0;
	protected int icon = 0;
	protected int position = -1;
	
	/**
	 * Kept encrypted in memory as well; the getters decrypt on each call.
	 */
	protected String number; // encrypted...
	protected String iban;
	protected String owner;
	protected String notes;
	
	/**
	 * Instantiates a new account with sensible default values. 
	 */
	public Account() {
		type = AccountType.Checking;
		currency = Database.getCurrencies().getDefault();
		icon = Icons.getCurrencyIcon(Icons.IconSet.Account);
		startBalance = new Money(currency, 0.0);
	}
	
	/**
	 * Instantiates a new account from the specified database cursor.
	 * 
	 * @param cursor The database cursor with all required fields.
	 */
	public Account(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		// The stored ordinal indexes AccountType.values() directly, so it must lie within the
		// enum's range.
		this.type = AccountType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		// Only the bank name is stored. An unknown name creates an unsaved Bank in the Banks
		// cache, while a null or empty name leaves bank null.
		this.bank = Database.getBanks().getByName(cursor.getString(cursor.getColumnIndex("bank")));
		this.description = cursor.getString(cursor.getColumnIndex("description"));
		this.currency = Currency.findByCode(cursor.getString(cursor.getColumnIndex("currency")));
		this.startBalance = new Money(currency,  cursor.getDouble(cursor.getColumnIndex("start_balance")));
		this.createDate = new Date(cursor.getLong(cursor.getColumnIndex("create_date")));
		this.monthlyBudget = new Money(currency,  cursor.getDouble(cursor.getColumnIndex("monthly_budget")));
		this.color = cursor.getInt(cursor.getColumnIndex("color"));
		// The column holds an index into the account icon set, not a resource id; save() converts
		// back with indexOf().
		this.icon = new Icons(Icons.IconSet.Account).getIcon(cursor.getInt(cursor.getColumnIndex("icon")));
		this.position = cursor.getInt(cursor.getColumnIndex("position"));
		// A NULL closed_date marks an open account; Accounts uses this to pick the open or closed
		// set.
		if (cursor.isNull(cursor.getColumnIndex("closed_date"))) {
			this.closedDate = null;
		} else {
			this.closedDate = new Date(cursor.getLong(cursor.getColumnIndex("closed_date")));
		}
		// Load encrypted values as they are
		this.number = cursor.getString(cursor.getColumnIndex("number"));
		this.iban = cursor.getString(cursor.getColumnIndex("iban"));
		this.owner = cursor.getString(cursor.getColumnIndex("owner"));
		this.notes = cursor.getString(cursor.getColumnIndex("notes"));
	}

	/**
	 * Finds an account by its unique ID.
	 */
	public static Account findById (long id) {
		return Database.getAccounts().getById(id);
	}

	@Override
	public String toString() {
		if ( (getBankName() != null) && !getBankName().isEmpty()) {
			return getBankName() + " - " + getName();
		}
		return getName();
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality is by id alone, so two unsaved accounts (both id 0) are equal.
		Account account = (Account) object;
		return (account != null) && (getId() == account.getId()); 
	}
	
	/**
	 * @return the ID (primary key)
	 */
	public long getId() {
		return id;
	}

	/**
	 * Saves the account, inserts it into the database if not already there.
	 */
	public void save() {
		SQLiteDatabase database = Database.getDatabase();
		// The bank is saved first so its row exists. The account row refers to it by name only.
		if (bank != null) {
			bank.save();
		}
		ContentValues values = new ContentValues();
		// A negative position means unset, so the account goes after the highest open position.
		// Positions 0, 1 and 4 give 5; with no open accounts it gets 0.
		if (this.position < 0) {
			Account[] openAccounts = Database.getAccounts().getOpenAccounts(); 
			int maxPos = -1;
			for (Account account: openAccounts) {
				maxPos = Math.max(maxPos, account.getPosition());
			}
			this.position = maxPos + 1;
		}
		values.put("name", name);
		values.put("description", description);
		values.put("type", this.type.ordinal());
		if ((getBankName() != null) && !getBankName().isEmpty()) {
			values.put("bank", getBankName());
		} else {
			values.putNull("bank");
		}
		if (startBalance == null) {
			values.put("start_balance", "0");
		} else {
			values.put("start_balance", startBalance.formatPlain());
		}
		values.put("create_date", createDate.getTime());
		// A zero budget is stored as NULL, the same as having no budget.
		if ((monthlyBudget == null) || monthlyBudget.isZero()) {
			values.putNull("monthly_budget");
		} else {
			values.put("monthly_budget",  monthlyBudget.formatPlain());
		}
		values.put("currency",  currency.getCode());
		values.put("position", position);
		values.put("number", this.number);
		values.put("iban", this.iban);
		values.put("owner", this.owner);
		values.put("notes", this.notes);
		// Color 0 and icon 0 mean none and are stored as NULL.
		if (color != 0) {
			values.put("color", color);
		} else {
			values.putNull("color");
		}
		if (icon != 0) {
			values.put("icon", new Icons(Icons.IconSet.Account).indexOf(icon));
		} else {
			values.putNull("icon");
		}
		
		// The new row id is assigned before adding to the cache, because Accounts keys its map by
		// id.
		if (id == 0) {
			this.id = database.insert ("account", null, values);
			Database.getAccounts().add(this);
			Database.notifyChange(Database.Method.INSERT, "account", this.id);
		} else {
			database.update ("account", values, "_id = ?", new String[] {String.valueOf(id)});
			Database.notifyChange(Database.Method.UPDATE, "account", this.id);
		}
	}
	
	/**
	 * Changes the position of the account to the specified value.
	 */
	public void setPosition(int position) {
		this.position = position;
		// An unsaved account only keeps the value in memory until save(). Callers take the account
		// out of a position-ordered set before changing it, as Accounts.move does.
		if (id > 0) {
			SQLiteDatabase database = Database.getDatabase();
			ContentValues values = new ContentValues();
			values.put("position", position);
			database.update ("account", values, "_id = ?", new String[] {String.valueOf(id)});
			Database.notifyChange(Database.Method.UPDATE, "account", this.id);
		}
	}

	/**
	 * Deletes the account from the database. This also removes all related credit cards and transactions.
	 * @return true if the account has been deleted, false if it wasn't saved yet
	 */
	public boolean delete() {
		if (id > 0) {
			SQLiteDatabase database = Database.getDatabase();
			// First delete all transactions
			Filter filter = new Filter();
			filter.setAccount(this);
			filter.setFlags(4);
			Transactions transactions = new Transactions(filter);
			for (Transaction transaction: transactions.loadTransactions()) {
				transaction.delete();
			}
			database.delete ("tran", "account_id = ?", new String[] {String.valueOf(id)});
			// Credit cards go before the account row itself.
			CreditCard[] creditCards = getCreditCards();
			for (CreditCard creditcard: creditCards) {
				creditcard.delete();
			}
			database.delete ("account", "_id = ?", new String[] {String.valueOf(id)});
			Database.getAccounts().remove(this);
			Database.notifyChange(Database.Method.DELETE, "account", this.id);
			return true;
		}
		return false;
	}
	
	/**
	 * Closes the account.
	 * A closed account won't appear in the normal account lists.
	 * @return true when closed, false if the account wasn't saved yet
	 */
	public boolean close() {
		if (id > 0) {
			SQLiteDatabase database = Database.getDatabase();
			this.closedDate = new Date();
			ContentValues values = new ContentValues();
			values.put("closed_date", closedDate.getTime());
			database.update ("account", values, "_id = ?", new String[] {String.valueOf(id)});
			// Announced as DELETE because the account leaves the open lists; reopen() announces
			// INSERT for the reverse.
			Database.notifyChange(Database.Method.DELETE, "account", this.id);
			// Remove the account from the open accounts and then put it in the closed accounts
			Database.getAccounts().remove(this);
			Database.getAccounts().add(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Reopens the account.
	 * 
	 * @return true if reopened, false if the account hasn't been saved yet or isn't closed.
	 */
	public boolean reopen() {
		// Only a saved account that is currently closed can be reopened.
		if ((id > 0) && (closedDate != null)) {
			SQLiteDatabase database = Database.getDatabase();
			this.closedDate = null;
			ContentValues values = new ContentValues();
			values.putNull("closed_date");
			database.update ("account", values, "_id = ?", new String[] {String.valueOf(id)});
			Database.notifyChange(Database.Method.INSERT, "account", this.id);
			// Remove the account from the closed accounts and then put it in the open accounts
			Database.getAccounts().remove(this);
			Database.getAccounts().add(this);
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the account has been closed
	 */
	public boolean isClosed() {
		return closedDate != null;
	}
	
	/**
	 * @return the name (not null)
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
	 * @return the description (might be empty, but never null)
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
	 * @return the bankName
	 */
	public String getBankName() {
		// Returns an empty string, never null, when no bank is set.
		return (bank == null ? "" : bank.getName());
	}
	
	/**
	 * @return the bank
	 */
	public Bank getBank() {
		return bank;
	}

	/**
	 * @param bank the bank to set
	 */
	public void setBank(Bank bank) {
		this.bank = bank;
	}

	/**
	 * @return the startBalance
	 */
	public Money getStartBalance() {
		return startBalance;
	}


	/**
	 * @param startBalance the startBalance to set
	 */
	public void setStartBalance(Money startBalance) {
		this.startBalance = startBalance;
	}


	/**
	 * @return the createDate (never null)
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @return the monthly budget (might be null)
	 */
	public Money getMonthlyBudget() {
		return monthlyBudget;
	}
	/**
	 * @param monthlyBudget the monthlyBudget to set
	 */
	public void setMonthlyBudget(Money monthlyBudget) {
		this.monthlyBudget = monthlyBudget;
	}
	
	/**
	 * @return the currency (never null)
	 */
	public Currency getCurrency() {
		return currency;
	}


	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	

	/**
	 * @return the color to display the account
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * @return the icon
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	/**
	 * @return the position in which the account will be displayed. Negative if not set.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @return the account type
	 */
	public AccountType getType() {
		return type;
	}


	/**
	 * @param type the account type to set
	 */
	public void setType(AccountType type) {
		this.type = type;
	}

	/**
	 * @return the account number
	 */
	public String getNumber() {
		return PrivateDatabase.decrypt(number);
	}

	
	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		// While the private database is locked, the new value is ignored and the old encrypted
		// value stays.
		if (PrivateDatabase.isUnlocked()) {
			this.number = PrivateDatabase.encrypt(number);
		}
	}

	
	/**
	 * @return the iban
	 */
	public String getIban() {
		return PrivateDatabase.decrypt(iban);
	}

	
	/**
	 * @param iban the iban to set
	 */
	public void setIban(String iban) {
		if (PrivateDatabase.isUnlocked()) {
			this.iban = PrivateDatabase.encrypt(iban);
		}
	}

	
	/**
	 * @return the owner of the account
	 */
	public String getOwner() {
		return PrivateDatabase.decrypt(owner);
	}

	
	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		if (PrivateDatabase.isUnlocked()) {
			this.owner = PrivateDatabase.encrypt(owner);
		}
	}

	/**
	 * @return some private notes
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

	/**
	 * @return the current (today) balance of the account
	 */
	public Money getCurrentBalance() {
		return getBalanceAt(Calendar.getInstance());
	}
	
	/**
	 * Calculates the account's balance at a specified date.
	 * 
	 * @param date The date.
	 * @return the account's balance
	 */
	public Money getBalanceAt(Calendar date) {
		// The filter restricts the sum to this account's transactions up to the given date.
		return getTransactions(new Filter(id, null, date)).sumAll();
	}
	
	/**
	 * @param filter The filter to be applied.
	 * @return the transactions of the account, optionally matching the specified filter.
	 */
	public Transactions getTransactions(Filter filter) {
		// This changes the caller's filter object.
		filter.setAccount(this);
		Transactions transactions = new Transactions(filter);
		return transactions;
	}
	
	/**
	 * @return all credit cards related to the account.
	 */
	public CreditCard[] getCreditCards() {
		return Database.getCreditCards().getByAccount(this);
	}

}
