package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This class represents currency attributes contained in a single record of the "currency" table.
 */
public class Currency implements Comparable
{
    /* Data */
    protected long id = 0;

    /** Three-letter currency code as defined by ISO 4217 (LOCKED) */
    protected String code = "";

    /**
     * Currency symbol
     */
    protected String symbol = "";

    /**
     * Currency name (optional)
     */
    protected String currencyName = "";

    /** Currency position */
    protected int placement = 0;

    /** Whether this is the default currency (<code>true</code> or <code>false</code>) */
    protected boolean isDefault = false;

    /** Number of decimal places for currency values */
    protected int decimalPlaces = 0;

    /** Character to be used as a decimal separator */
    protected String decimalSeparator = "";

    /** Character to be used as a group separator for large currency values */
    protected String groupSeparator = "";

    /**
     * Default constructor. Constructs a new, uninitialized Currency (value is empty).
     */
    public Currency()
    {
    }

    /**
     * Constructs a new Currency populated with data from the given cursor.
     *
     * @param cursor Cursor to read data from; usually a query on the currency table.
     */
    public Currency(Cursor cursor)
    {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        code = cursor.getString(cursor.getColumnIndex("currency_code"));
        symbol = cursor.getString(cursor.getColumnIndex("currency_symbol"));
        currencyName = cursor.getString(cursor.getColumnIndex("name"));
        // placement is stored as text and parsed, so a non-numeric value throws
        // NumberFormatException.
        placement = Integer.valueOf(cursor.getString(cursor.getColumnIndex("placement")));
        // Only "Y" or "y" marks the default; any other value reads as false.
        isDefault = cursor.getString(cursor.getColumnIndex("is_default")).compareToIgnoreCase("Y") == 0 ? true : false;
        decimalPlaces = cursor.getInt(cursor.getColumnIndex("decimal_places"));
        decimalSeparator = cursor.getString(cursor.getColumnIndex("decimal_separator"));
        groupSeparator = cursor.getString(cursor.getColumnIndex("group_separator"));
    }

    /**
     * @return currency code followed by its name, if any; example "USD - US Dollars", "EUR - Euro", etc.
     */
    @Override
    public String toString()
    {
        // For example, "EUR" when no name is set and "EUR - Euro" otherwise.
        if (currencyName == null || currencyName.isEmpty())
            return code;

        return code + " - " + currencyName;
    }

    /**
     * @return <code>true</code> if the currency code matches that of the given <code>Currency</code> object.
     *
     * @param other Currency to compare this one to.
     */
    @Override
    public boolean equals(Object other)
    {
        // Currencies are equal when their codes match. A null argument gives false.
        Currency currency = (Currency) other;

        if (currency != null)
            return code.equals(currency.code);
        else
            return code.equals(other);
    }

    /**
     * @param isoCurrencyCode Three-character currency code specified in ISO 4217.
     * @return Currency object associated with the given currency code, or <code>null</code> if not found.
     */
    public static Currency findByCode(String isoCurrencyCode)
    {
        return Database.getCurrencies().getByCode(isoCurrencyCode);
    }

    /**
     * Save the currency to the database by inserting a new record or updating the existing one.
     * This method updates the value of the <code>id</code> property if the record is inserted.
     */
    public void save()
    {
        SQLiteDatabase db = Database.getDatabase();
        ContentValues values = new ContentValues();

        values.put("currency_code", code);
        values.put("currency_symbol", symbol);
        values.put("name", currencyName);
        // placement is written back as text, matching how the constructor parses it.
        values.put("placement", String.valueOf(placement));
        values.put("is_default", isDefault ? "Y" : "N");
        values.put("decimal_places", decimalPlaces);
        values.put("decimal_separator", decimalSeparator);
        values.put("group_separator", groupSeparator);

        // ID 0 means not saved yet. The insert's row ID becomes the ID, or -1 if the insert fails.
        if (id == 0)
        {
            // Insert a new currency
            id = db.insert("currency", null, values);

            // Notify listeners
            Database.notifyChange(Database.Method.INSERT, "currency", id);

            if (isDefault())
            {
                // Saving a default currency also posts an update for the tran table with ID 0.
                Database.notifyChange(Database.Method.UPDATE, "tran", 0L);
            }
        }
        else
        {
            // Update existing currency
            String where = "_id = ?";
            String[] whereArgs = new String[] { String.valueOf(id) };

            db.update("currency", values, where, whereArgs);

            // Notify listeners
            Database.notifyChange(Database.Method.UPDATE, "currency", id);

            if (isDefault())
            {
                Database.notifyChange(Database.Method.UPDATE, "tran", 0L);
            }
        }
    }

    /**
     * @return ID of currency record.
     */
    public long getId()
    {
        return id;
    }

    /**
     * @return three-letter currency code as defined by ISO 4217 (LOCKED)
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @return currency symbol as it will appear throughout the app.
     */
    public String getSymbol()
    {
        return symbol;
    }

    /**
     * Set currency symbol as will appear throughout the app.
     *
     * @param newSymbol New currency symbol value.
     */
    public void setSymbol(String newSymbol)
    {
        symbol = newSymbol;
    }

    /**
     * @return currency name (if any) for the currencyCode
     */
    public String getCurrencyName()
    {
        return currencyName;
    }

    /**
     * Set currency name (if any) for the currencyCode.
     *
     * @param newName New name for the currency.
     */
    public void setCurrencyName(String newName)
    {
        currencyName = newName;
    }

    /**
     * @return currency placement.
     */
    public int getPlacement()
    {
        return placement;
    }

    /**
     * Set currency placement.
     *
     * @param newPlacement New placement number.
     */
    public void setPlacement(int newPlacement)
    {
        placement = newPlacement;
    }

    /**
     * @return <code>true</code> if this currency is the default for use in transactions.
     */
    public boolean isDefault()
    {
        return isDefault;
    }

    /**
     * Set whether or not this currency is the default for use in transactions.
     *
     * @param flag <code>true</code> or <code>false</code>
     */
    public void setDefault(boolean flag)
    {
        isDefault = flag;
    }

    /**
     * @return number of decimal places for currency values
     */
    public int getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /**
     * Set the number of decimal places for currency values.
     *
     * @param newDecimalPlaces New number of decimal places
     */
    public void setDecimalPlaces(int newDecimalPlaces)
    {
        decimalPlaces = newDecimalPlaces;
    }

    /**
     * @return character to be used as a decimal separator
     */
    public String getDecimalSeparator()
    {
        return decimalSeparator;
    }

    /**
     * Set the decimal separator character in currency values.
     * @param newDecimalSeparator New decimal separator.
     */
    public void setDecimalSeparator(String newDecimalSeparator)
    {
        decimalSeparator = newDecimalSeparator;
    }

    /**
     * @return character used to separate digit groups in large currency values ("1,000", etc.)
     */
    public String getGroupSeparator()
    {
        return groupSeparator;
    }

    /**
     * Set the character used to separate digit groups in large currency values ("1,000", etc.)
     * @param newGroupSeparator New character.
     */
    public void setGroupSeparator(String newGroupSeparator)
    {
        groupSeparator = newGroupSeparator;
    }

    /**
     * Get a formatter configured to work with this currency object.
     * This method allows returning a properly formatted currency String.
     * Example, assuming amount = 1134.5:<br/>
     * String currencyString = currency.getFormat().format(amount);
     */
    public DecimalFormat getFormat()
    {
        // Starts from the default locale's number format, then replaces its separators.
        DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

        // Only the first character of each separator is used. Empty separators fall back to '.'
        // and ','. The monetary decimal separator follows the decimal one.
        if (decimalSeparator.isEmpty())
            symbols.setDecimalSeparator('.');
        else
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));

        if (groupSeparator.isEmpty())
            symbols.setGroupingSeparator(',');
        else
            symbols.setGroupingSeparator(groupSeparator.charAt(0));

        if (decimalSeparator.isEmpty())
            symbols.setMonetaryDecimalSeparator('.');
        else
            symbols.setMonetaryDecimalSeparator(decimalSeparator.charAt(0));

        symbols.setCurrencySymbol(symbol);

        // getDecimalFormatSymbols() returns a copy, so the changes must be applied back
        format.setDecimalFormatSymbols(symbols);

        // Shows up to decimalPlaces fraction digits and drops trailing zeros and a bare separator.
        // With 2 places, '.', ',' and groups of three: 1134.5 gives "1,134.5", 1134 gives "1,134"
        // and 1134.567 gives "1,134.57".
        format.setDecimalSeparatorAlwaysShown(false);
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(decimalPlaces);
        format.setMinimumFractionDigits(0);

        return format;
    }

    @Override
    public int compareTo(Object other)
    {
        // Ordering by code makes the TreeSet in Currencies keep one currency per code. Other
        // objects are compared by their toString() text.
        if (other instanceof Currency)
        {
            Currency otherCurrency = (Currency)other;

            return getCode().compareTo(otherCurrency.getCode());
        }
        else return toString().compareTo(other.toString());
    }
}
