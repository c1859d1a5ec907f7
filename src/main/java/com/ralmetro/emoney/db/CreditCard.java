package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmetro.emoney.R;

import java.util.Locale;

/**
 * A single credit card row of table "credit_card", cached by CreditCards. An id of 0 means the
 * card has not been inserted yet.
 */
public class CreditCard {

	/**
	 * The card types. Types are stored by ordinal in the "type" column and the spinner position
	 * is used as the ordinal, so the order must match R.array.credit_card_types.
	 */
	public static enum CardType {
		Other,
		Visa,
		MasterCard,
		AmericanExpress;
	};

	/**
	 * The expiry date of a card. The month is the month spinner position (1 = January, 0 = not
	 * set) and a year of 0 means not set.
	 */
	public static class CardExpires {
		protected int month;
		protected int year;

		public CardExpires(int month, int year) {
			this.month = month;
			this.year = year;
		}

		public int getMonth() {
			return month;
		}

		public int getYear() {
			return year;
		}
	}

	protected long id = 0;
	protected Account account = null;
	protected CardType type = CardType.Other;
	protected String name = "";
	protected String description = "";
	protected CardExpires expires = null;
	protected Money creditLimit = null;

	/**
	 * Kept encrypted in memory as well; the getters decrypt on each call.
	 */
	protected String number; // encrypted...
	protected String owner;
	protected String pin;
	protected String validationCode;
	protected String notes;

	/**
	 * Instantiates a new credit card without an account.
	 */
	public CreditCard() {
	}

	/**
	 * Instantiates a credit card from the specified database cursor.
	 * 
	 * @param cursor The database cursor with all required fields.
	 */
	public CreditCard(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		// An account id of 0 or NULL, or one that is not loaded, leaves the card without account.
		long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
		if (accountId > 0) {
			this.account = Account.findById(accountId);
		}
		this.type = CardType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		if (this.name == null) {
			this.name = "";
		}
		this.description = cursor.getString(cursor.getColumnIndex("description"));
		if (this.description == null) {
			this.description = "";
		}
		// Both columns NULL means no expiry date.
		if (!cursor.isNull(cursor.getColumnIndex("expiry_month")) || !cursor.isNull(cursor.getColumnIndex("expiry_year"))) {
			this.expires = new CardExpires(cursor.getInt(cursor.getColumnIndex("expiry_month")), cursor.getInt(cursor.getColumnIndex("expiry_year")));
		}
		// The limit is kept in the account's currency, or the default currency without account.
		if (!cursor.isNull(cursor.getColumnIndex("credit_limit"))) {
			this.creditLimit = new Money(getCurrency(), cursor.getDouble(cursor.getColumnIndex("credit_limit")));
		}
		// Load encrypted values as they are
		this.number = cursor.getString(cursor.getColumnIndex("number"));
		this.owner = cursor.getString(cursor.getColumnIndex("owner"));
		this.pin = cursor.getString(cursor.getColumnIndex("pin"));
		this.validationCode = cursor.getString(cursor.getColumnIndex("cvc"));
		this.notes = cursor.getString(cursor.getColumnIndex("notes"));
	}

	/**
	 * Finds a credit card by its unique ID.
	 * 
	 * @return the card, or null if no card has this ID.
	 */
	public static CreditCard findById(long id) {
		return Database.getCreditCards().getById(id);
	}

	/**
	 * @return the ID (primary key)
	 */
	public long getId() {
		return id;
	}

	/**
	 * Saves the card, inserts it into the database if not already there.
	 */
	public void save() {
		SQLiteDatabase database = Database.getDatabase();
		ContentValues values = new ContentValues();
		if (account != null) {
			values.put("account_id", account.getId());
		} else {
			values.putNull("account_id");
		}
		values.put("type", type.ordinal());
		values.put("name", name);
		values.put("description", description);
		if (expires != null) {
			values.put("expiry_month", expires.getMonth());
			values.put("expiry_year", expires.getYear());
		} else {
			values.putNull("expiry_month");
			values.putNull("expiry_year");
		}
		if (creditLimit == null) {
			values.putNull("credit_limit");
		} else {
			values.put("credit_limit", creditLimit.formatPlain());
		}
		// These fields are written in their encrypted form, as held.
		values.put("number", number);
		values.put("owner", owner);
		values.put("pin", pin);
		values.put("cvc", validationCode);
		values.put("notes", notes);

		if (id == 0) {
			// The list is loaded before the insert, so a first load cannot already hold the new
			// row when this card is added to it.
			CreditCards creditCards = Database.getCreditCards();
			this.id = database.insert ("credit_card", null, values);
			creditCards.add(this);
			Database.notifyChange(Database.Method.INSERT, "credit_card", this.id);
		} else {
			database.update ("credit_card", values, "_id = ?", new String[] {String.valueOf(id)});
			Database.notifyChange(Database.Method.UPDATE, "credit_card", this.id);
		}
	}

	/**
	 * Deletes the card from the database. The id is kept, so callers can still report it.
	 * @return true if the card has been deleted, false if it wasn't saved yet
	 */
	public boolean delete() {
		if (id > 0) {
			SQLiteDatabase database = Database.getDatabase();
			database.delete ("credit_card", "_id = ?", new String[] {String.valueOf(id)});
			Database.getCreditCards().remove(this);
			Database.notifyChange(Database.Method.DELETE, "credit_card", this.id);
			return true;
		}
		return false;
	}

	/**
	 * @return the account of the card (null if none)
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * @param account the account to set (null for none)
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * @return the currency of the credit limit: the account's, or the default one
	 */
	protected Currency getCurrency() {
		return (account == null ? Database.getCurrencies().getDefault() : account.getCurrency());
	}

	/**
	 * @return the card type
	 */
	public CardType getType() {
		return type;
	}

	/**
	 * @param type the card type to set
	 */
	public void setType(CardType type) {
		this.type = type;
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
	 * @return the expiry date (might be null)
	 */
	public CardExpires getExpires() {
		return expires;
	}

	/**
	 * @param expires the expiry date to set
	 */
	public void setExpires(CardExpires expires) {
		this.expires = expires;
	}

	/**
	 * @return the expiry date as "MM/YYYY", only the part that is set, or an empty string
	 */
	public String getExpiresText(Context context) {
		if (expires == null) {
			return "";
		}
		String text = "";
		if (expires.getMonth() > 0) {
			text = String.format(Locale.getDefault(), "%02d", expires.getMonth());
		}
		if (expires.getYear() > 0) {
			text += (text.isEmpty() ? "" : "/") + expires.getYear();
		}
		return text;
	}

	/**
	 * @return the credit limit (might be null)
	 */
	public Money getCreditLimit() {
		return creditLimit;
	}

	/**
	 * @param creditLimit the credit limit to set; null clears it
	 */
	public void setCreditLimit(Money creditLimit) {
		this.creditLimit = creditLimit;
	}

	/**
	 * @return the card number
	 */
	public String getCardNumber() {
		return PrivateDatabase.decrypt(number);
	}

	/**
	 * @param number the number to set
	 */
	public void setCardNumber(String number) {
		// While the private database is locked, the new value is ignored and the old encrypted
		// value stays.
		if (PrivateDatabase.isUnlocked()) {
			this.number = PrivateDatabase.encrypt(number);
		}
	}

	/**
	 * @return the owner of the card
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
	 * @return the PIN
	 */
	public String getPin() {
		return PrivateDatabase.decrypt(pin);
	}

	/**
	 * @param pin the PIN to set
	 */
	public void setPin(String pin) {
		if (PrivateDatabase.isUnlocked()) {
			this.pin = PrivateDatabase.encrypt(pin);
		}
	}

	/**
	 * @return the validation code (CVC)
	 */
	public String getValidationCode() {
		return PrivateDatabase.decrypt(validationCode);
	}

	/**
	 * @param validationCode the validation code to set
	 */
	public void setValidationCode(String validationCode) {
		if (PrivateDatabase.isUnlocked()) {
			this.validationCode = PrivateDatabase.encrypt(validationCode);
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
	 * @return the drawable of the card type
	 */
	public int getIconResource() {
		switch (type) {
			case Visa:
				return R.drawable.ic_creditcard_visa;
			case MasterCard:
				return R.drawable.ic_creditcard_mastercard;
			case AmericanExpress:
				return R.drawable.ic_creditcard_american_express;
			default:
				return R.drawable.icon_account_credit_card;
		}
	}

}
