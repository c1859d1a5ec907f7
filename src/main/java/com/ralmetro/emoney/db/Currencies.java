package com.ralmetro.emoney.db;

import android.database.Cursor;

import com.ralmetro.util.CurrencyConverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A collection of currency records found in the database.
 */
public class Currencies
{
    /* Data */
    protected Set<Currency> currencySet = new TreeSet<Currency>();
    /**
     * All three collections hold the same Currency instances. Code keys are case-sensitive. For a
     * repeated code, this map keeps the last row, while the code-ordered set keeps the first.
     */
    protected Map<Long, Currency> currenciesById = new HashMap<Long, Currency>();
    protected Map<String, Currency> currenciesByCode = new TreeMap<String, Currency>();
    protected Currency defaultCurrency = null;
    protected CurrencyConverter converter;

    /**
     * Default constructor. Loads all currency records from the database.
     */
    public Currencies()
    {
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor;

        cursor = Database.getDatabase().query(
                "currency",
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        while (cursor.moveToNext())
        {
            Currency currency = new Currency(cursor);

            currencySet.add(currency);
            currenciesById.put(currency.getId(), currency);
            currenciesByCode.put(currency.getCode(), currency);
            // When several rows are flagged as default, the last one read wins.
            if (currency.isDefault()) defaultCurrency = currency;
        }

        cursor.close();

        // If no currency set as default, then use system currency
        if (defaultCurrency == null)
        {
            // Falls back to the device locale's currency, or to the first currency of the table
            // when the locale's has no row, then marks it as default and saves it.
            defaultCurrency = getSystemDefault();
            if (defaultCurrency == null && !currencySet.isEmpty())
                defaultCurrency = getAll()[0];
            if (defaultCurrency != null)
                setDefault(defaultCurrency);
        }
    }

    /**
     * @return an array of currencies.
     */
    public Currency[] getAll()
    {
        return currencySet.toArray(new Currency[currencySet.size()]);
    }

    /**
     * @return currency object based on the given three-letter <code>currencyCode</code>.
     *
     * @param currencyCode 3-letter currency code.
     */
    public Currency getByCode(String currencyCode)
    {
        return currenciesByCode.get(currencyCode);
    }

    /**
     * Mark the given currency as<code>default</code>, or that the specified
     * <code>currency</code> be used as the default.
     */
    public void setDefault(Currency currency)
    {
        // Clear the 'default' flag of any currency marked as 'default'
        for (Currency cur: currenciesById.values())
        {
            // The comparison is by ID. Every other flagged currency is cleared and saved before
            // this one is saved.
            if (cur.getId() != currency.getId())
                if (cur.isDefault())
                {
                    cur.setDefault(false);
                    cur.save();
                }
        }

        // Now mark this one as 'default'
        defaultCurrency = currency;
        defaultCurrency.setDefault(true);
        defaultCurrency.save();
    }

    /**
     * Mark the currency with the specified <code>currencyCode</code> as default.
     */
    public void setDefaultByCode(String currencyCode)
    {
        Currency currency = getByCode(currencyCode);

        if (currency != null) setDefault(currency);
    }

    /**
     * @return the default currency for all monetary values.
     * If no currency is marked as default, the currency of the accounts is used instead.
     */
    public Currency getDefault()
    {
        Currency currency = defaultCurrency;

        if (currency == null)
        {
            // Check currency of database accounts
            for (Account account: Database.getAccounts().getOpenAccounts())
            {
                // This is a reference comparison. A mismatch resets the choice to null, and the
                // next account starts over, so accounts in USD, EUR, EUR give EUR.
                if (currency == null)
                    currency = account.getCurrency();
                else if (currency != account.getCurrency())
                {
                    currency = defaultCurrency;
                }
            }
        }

        return currency;
    }

    /**
     * @return the default currency for this system based on the locale of the device.
     */
    public Currency getSystemDefault()
    {
        // Currency.getInstance throws IllegalArgumentException for a locale without a country. The
        // result is null when that code has no row in the table.
        java.util.Currency systemCurrency = java.util.Currency.getInstance(Locale.getDefault());

        return getByCode(systemCurrency.getCurrencyCode());
    }

    /**
     * @return currency converter to be used to get and set currency exchange rates.
     */
    public CurrencyConverter getConverter()
    {
        // Created on first use and reused after that.
        if (converter == null)
            converter = new CurrencyConverter(Database.getContext(), 1);

        return converter;
    }
}
