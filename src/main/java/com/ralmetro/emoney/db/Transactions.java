package com.ralmetro.emoney.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Transactions can be filtered before fetched from the database. Because every transaction
 * can have a large number of attributes, the way to get only the ones desired is to define
 * a filter where conditions are applied prior to fetching the target transactions.
 *
 * @see Filter
 */
public class Transactions {

    protected Filter filter = null;

    public Transactions() {
        // default filter flags
        filter = new Filter( 7 );
    }

    public Transactions(Filter filter) {
        this.filter = filter;
    }

    public Cursor queryCursor() {
        return filter.query();
    }

    /**
     * After applying the filter retrieve the transactions loading them in to objects,
     * sums the preceding items to calculate the balance at the time of each on the set.
     *
     * @see Transaction#setBalance
     * @return the collection of all transactions matching the criteria (receives filter on constructor parameter)
     */
    public List<Transaction> loadTransactions() {
        List<Transaction> list = new ArrayList<>();

        Cursor cursor = queryCursor();
        Money priorBalance = null;

        while (cursor.moveToNext()) {
            Transaction transaction = new Transaction(cursor);
            // Without an account filter, only the non-negative leg of each transfer is listed, so
            // a transfer appears once instead of twice.
            if ((filter.getAccount() != null) || !transaction.isTransfer() || (!transaction.getAmount().isNegative()))
                list.add(transaction);
        }
        cursor.close();

        // running balances are only computed for the date ordering (flag 0x1), 0x100 means descending
        if ((list.size() > 0) && ((filter == null) || ((filter.getCategories() == null) && (filter.getSearch() == null)))
            && ((filter == null) || ((filter.getOrderBy() & 0x1) != 0))) {
            boolean ascending =  !((filter != null) && ((filter.getOrderBy() & 0x100) != 0));
            // The list is walked in chronological order whatever the sort direction: from the
            // front when ascending, from the back when descending.
            int startIx = ascending ? 0 : list.size() - 1; // ascending or descending
            int stopIx = ascending ? list.size() - 1 : 0; // last
            int stepValue = ascending ? +1 : -1;

            Transaction transaction;
            for (int ix = startIx; (ascending && ix <= stopIx) || (!ascending && ix >= stopIx); ix += stepValue) {
                transaction = list.get(ix);
                // The running balance starts from the balance just before the earliest listed
                // transaction.
                if (priorBalance == null)
                    priorBalance = balanceBefore(transaction);
                if (priorBalance != null) {
                    transaction.setPreviousBalance(priorBalance);
                    // Without an account filter, transfers do not change the total because their
                    // legs cancel out. For example, with a prior balance of 100 and an expense of
                    // -30, the balance becomes 70.
                    if ((filter.getAccount() != null) || (!transaction.isTransfer()))
                        priorBalance = priorBalance.add(transaction.getAmount());
                    transaction.setBalance(priorBalance);
                }
            }
        }

        return list;
    }

    public long getLimit() {
        // Returns the filtered account id, or 0 when there is no filter.
        return filter == null ? 0 : filter.getAccountId();
    }

    /**
     * @return the number of all transactions matching with the filter criteria
     */
    public int countAll() {
        int result = 0;
        Cursor cursor = filter.query( new String [] { "count(*)" } );
        if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
        }
        return result;
    }

    /**
     * @return the number of transactions which are to be credited into the account
     */
    public int countIncome() {
        int result = 0;
        // With an account filter, transfer legs count as income or expense for that account.
        // Without one, they are left out.
        Cursor cursor = filter.query( new String [] { "count(*)" },
                                      filter.getAccount() == null ? "amount > 0.0 and status <> 'Transfer'" :
                                                                    "amount > 0.0" );
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        return result;
    }

    /**
     * @return the number of expense records matching the criteria
     */
    public int countExpenses() {
        int result = 0;
        Cursor cursor = filter.query( new String [] { "count(*)" },
                                      filter.getAccount() == null ? "amount < 0.0 and status <> 'Transfer'" :
                                                                    "amount < 0.0" );
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        return result;
    }

    /**
     * Sums all transactions in the filter which meet the condition to be true.
     * Usually the condition is used to split the incomes from the expenses, but filters
     * can produce instances of {@link Transactions} that include both and
     * this method is necessary to separate incomes from expenses.
     *
     * @param whereClause SQL statement
     * @return sum of transactions which match the clause
     */
    protected Money sumWhere(String whereClause) {
        Money total;
        Currency currency;
        // if more than one currency then must sum the total per currency
        Set<Currency> currencies = filter.getCurrencies();

        // Amounts in different currencies are summed separately. Each recursion restricts a copy
        // of the filter to the accounts of one currency, so it takes the single-currency branch.
        if (currencies.size() > 1) {
            total = new Money(0.00);
            Filter filterCopy = (Filter)filter.clone();
            for (Currency c : currencies) {
                filterCopy.setAccounts( Database.getAccounts().getAccountsByCurrency(c) );
                Transactions transactions = new Transactions(filterCopy);
                total = total.add( transactions.sumWhere(whereClause) );
            }
        } else {
            String statusClause;
            boolean sumAll = (whereClause == null);

            // A filter on the Transfer category, or flags whose low three bits equal 4, sums only
            // transfers. An account limit together with flag 4 sums every status. All other cases
            // exclude transfers.
            if (((filter.getCategories() != null) && !filter.getCategories().isEmpty() && (((Category) filter.getCategories().get(0)).getType() == Category.Type.Transfer)) ||
                ((filter.getFlags() & 7) == 4)) {
                statusClause = "(status == 'Transfer')";
            } else if ((getLimit() != 0) && ((filter.getFlags() & 4) != 0)) {
                statusClause = "";
            } else {
                statusClause = "(status <> 'Transfer')";
            }

            // A null clause becomes the status clause alone, which may be empty.
            if (whereClause != null) {
                if (!statusClause.isEmpty())
                    whereClause = statusClause + " AND (" + whereClause + ")";
            } else {
                whereClause = statusClause;
            }
            currency = filter.getAccount() != null ? filter.getAccount().getCurrency() : null;
            if (currency == null)
                currency = Database.getCurrencies().getDefault();
            Cursor cursor = null;
            try {
                // SQLite's total() returns 0.0 rather than NULL when no rows match.
                cursor = filter.query(new String[]{"total(amount)"}, whereClause);
                if (cursor.moveToFirst()) {
                    total = new Money(currency, cursor.getDouble(0));
                } else {
                    total = new Money(currency, 0.00);
                }
                cursor.close();
            } catch (Exception e) {
                // A failed query is counted as zero.
                total = new Money(currency, 0.00);
                cursor.close();
            }

            // without a start date the starting balances of the accounts are included in the sum of all
            if (sumAll && (filter != null) && ((filter.getDateRange() == null) || (filter.getDateRange().getStart() == null))) {
                List<Account> accounts = filter.getAccounts();
                if (accounts == null) {
                    accounts = Database.getAccounts().getAccountsByCurrency(currency);
                }
                Date limitDate = null;
                if ((filter.getDateRange() != null) && (filter.getDateRange().getEnd() != null))
                    limitDate = filter.getDateRange().getEnd().getTime();
                // With an end date, only accounts created before it contribute their starting
                // balance.
                for (Account account : accounts) {
                    if ((limitDate == null) || (account.getCreateDate().before(limitDate)))
                        total = total.add(account.getStartBalance());
                }
            }

        }
        return total;
    }

    /** @return the accumulated income transactions matching the filter */
    public Money sumIncome() {
        return sumWhere("amount > 0.0");
    }

    /** @return the accumulated expenses transactions matching the filter */
    public Money sumExpenses() {
        return sumWhere("amount < 0.0");
    }

    /** @return the accumulated value from all transactions matching the filter */
    public Money sumAll() {
        return sumWhere( null );
    }

    /**
     * Retrieves the balance at a given time.
     * @param calendar the point in time before which the deposits and withdrawals are summed
     * @return the accumulated value of all transactions recorded before the given date
     */
    public Money balanceAt(Calendar calendar) {
        Calendar limit = (Calendar)calendar.clone();
        // The limit is moved one second earlier so that a record stamped at exactly the given
        // instant falls after it. For example, 10:00:00 becomes 09:59:59.
        limit.add(Calendar.SECOND, -1);
        Money total;
        if (filter.getAccounts() == null) {
            total = Database.getAccounts().getTotalBalanceAt(limit);
        } else {
            total = new Money();
            for (Account account : filter.getAccounts()) {
                total = total.add( account.getBalanceAt(limit) );
            }
        }
        return total;
    }

    /**
     * Sums all transactions before the date of the given transaction.
     *
     * @param transaction which is boundary of the set to sum
     * @return the resulting balance
     */
    public Money balanceBefore(Transaction transaction) {
        // Transactions stamped at the same instant as this one are not included in the balance.
        return balanceAt(transaction.getDate());
    }

    /**
     * The calendar instance will contain the start of the day of the minimum date found
     * for the transactions table, or of today when there are none.
     *
     * @return a calendar instance constructed from the earliest value
     * @see #latestDate
     */
    public static Calendar earliestDate() {
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = Database.getDatabase().query("tran",
                new String[]{"min(tran_date)"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            long time = cursor.getLong(0);
            // On an empty table, min() yields NULL, which is read here as 0. The result then falls
            // back to today.
            if (time == 0) {
                calendar.setTime(new java.util.Date());
            } else {
                calendar.setTime(new java.util.Date(time));
            }
        } else {
            calendar.setTime(new java.util.Date());
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        cursor.close();
        return calendar;
    }

    /**
     * Equivalent to {@link #earliestDate}, this method is used to find the maximum date value
     * found for existing transactions.
     *
     * @return a calendar instance
     * @see #earliestDate
     */
    public static Calendar latestDate() {
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = Database.getDatabase().query("tran",
                                                     new String[] { "max(tran_date)" },
                                                     null, null, null, null, null);
        if (cursor.moveToFirst()) {
            long time = cursor.getLong(0);
            if (time == 0) {
                calendar.setTime(new java.util.Date());
            } else {
                calendar.setTime(new java.util.Date(time));
            }
        } else {
            calendar.setTime(new java.util.Date());
        }
        // Set to the last millisecond of the latest day, so a range ending here includes that
        // whole day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        cursor.close();
        return calendar;
    }

    /**
     * Deletes transactions meeting the filter conditions, or even everything if the filter has no conditions.
     * @return the number of removed transactions
     */
    public int deleteAll() {
        SQLiteDatabase db = Database.getDatabase();
        List<String> args = new ArrayList<>();
        String where = filter.buildSelection(args);
        // Only rows in tran are deleted; transfer link rows are left unchanged. The notification
        // uses id 0 because many rows may be affected.
        int retval = db.delete("tran", where, args.toArray(new String[args.size()]));
        Database.notifyChange(Database.Method.DELETE, "tran", 0);
        return retval;
    }
}
