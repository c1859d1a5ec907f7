package com.ralmetro.emoney.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * List of credit cards.
 */
public class CreditCards
{
    /* Data */
    protected List<CreditCard> cards;

    /**
     * Load credit cards from database.
     */
    public void load()
    {
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor;

        // Each load replaces the list. The list is null before the first load, so the other
        // methods need load() first.
        cards = new ArrayList<CreditCard>();

        cursor = Database.getDatabase().query(
                "credit_card",
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        while (cursor.moveToNext())
        {
            CreditCard card = new CreditCard(cursor);

            cards.add(card);
        }

        cursor.close();
    }

    /**
     * Get all credit cards.
     *
     * @return all loaded credit card records.
     */
    public CreditCard[] getAll()
    {
        // Returns a new array each call.
        return cards.toArray(new CreditCard[cards.size()]);
    }

    /**
     * Get credit cards linked to a particular account.
     *
     * @param account Account to get credit cards for.
     * @return credit cards linked to the specified account, or cards without an account if <code>account</code> is <code>null</code>.
     */
    public CreditCard[] getByAccount(Account account)
    {
        List<CreditCard> list = new ArrayList<CreditCard>();

        // A null account selects cards with no account. Otherwise the method selects cards whose
        // account equals the given one.
        for (CreditCard card: cards)
            if (card.getAccount() == null)
            {
                if (account == null) list.add(card);
            }
            else if (card.getAccount().equals(account))
                list.add(card);

        return list.toArray(new CreditCard[list.size()]);
    }

    /**
     * Get credit card with the given <code>id</code>.
     *
     * @param id ID of credit card to get.
     * @return credit card object with the given <code>id</code>.
     */
    public CreditCard getById(long id)
    {
        // Linear search. Returns null when no card has this ID.
        for (CreditCard card: cards)
            if (card.getId() == id) return card;

        return null;
    }

    /**
     * Add a credit card.
     *
     * @param card Credit card to add to the list.
     */
    public void add(CreditCard card)
    {
        // Changes the in-memory list only; nothing is written to the database.
        cards.add(card);
    }

    /**
     * Remove a credit card.
     *
     * @param card Credit card to remove from list.
     */
    public void remove(CreditCard card)
    {
        cards.remove(card);
    }
}
