package com.ralmetro.emoney.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A Transaction holds the financial records:
 * <ul>
 * <li>Which is the account that holds the transaction.</li>
 * <li>The title and further details of the transaction.</li>
 * <li>The amount of the transaction.</li>
 * <li>The date when it occurred or is scheduled to occur.</li>
 * <li>The category which this transaction is assigned to.</li>
 * <li>The status of the transaction.</li>
 * </ul>
 * A Transfer is composed by a transaction that has a counterpart. That counterpart
 * is the transaction that moved to or from another account. A transfer transaction has a
 * status of {@link Status#Transfer}.
 */
public class Transaction {

    /**
     * Stored as text through toString() and read back with valueOf(), so renaming or removing a
     * constant makes existing rows fail to load.
     */
    public enum Status { Null, Compensated, Decompensated, Conciliated, Template, Transfer}

    /** The transaction identifier in the database. */
    protected long tranId = 0;
    /** The account in which the transaction belongs to. */
    protected long accountId = 0;
    /** The title describing the transaction. */
    protected String title = "";
    /** Any observation and remarks about the transaction. */
    protected String remarks = "";
    /** The amount of the transaction. */
    protected Money amount = null;
    /**
     * Neither balance field is stored in the database. Transactions.loadTransactions() fills them
     * while walking the list in date order.
     */
    protected Money previousBalance = null;
    protected Money balance = null;
    /** The date when the transaction occurs, occurred or is scheduled to occur. */
    protected Calendar date = Calendar.getInstance();
    /** The category which the transaction is assigned to. */
    protected long categoryId = 0;
    /** The status of the transaction. */
    protected Status status = Status.Decompensated;
    /** The recurring info parameters */
    protected RecurringInfo recurringInfo = null;
    /** Attached photo identifier */
    protected long photoId = 0;

    /** The Category object which the transaction is assigned to. */
    protected Category category = null;

    /** The account object that holds the transaction */
    protected Account account = null;

    /** When the transaction is a transfer then this is the Transfer object identifier. */
    protected long transferId = 0;
    /** When the transaction is a transfer then this is the counterpart transaction identifier. */
    protected long counterpartId = 0;
    /** The counterpart transaction object when the transaction is a transfer between accounts. */
    protected Transaction counterpart = null;

    /**
     * Creates a new instance of the Transaction object.
     */
    public Transaction() {
    }

    /**
     * Loads the transaction from the current row of the cursor, together with its transfer
     * link and recurrence rule.
     */
    public Transaction(Cursor cursor) {
        tranId = cursor.getLong(cursor.getColumnIndex("_id"));
        accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        remarks = cursor.getString(cursor.getColumnIndex("remarks"));
        // getAccount() looks the account up by accountId, so accountId must be read before this
        // line. Without an account, the default currency is used.
        amount = new Money(getAccount() == null ? Database.getCurrencies().getDefault() : getAccount().getCurrency(),
                cursor.getDouble(cursor.getColumnIndex("amount")));
        date.setTime(new Date(cursor.getLong(cursor.getColumnIndex("tran_date"))));
        categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
        // valueOf() throws when the stored text is not one of the enum names.
        status = Status.valueOf(cursor.getString(cursor.getColumnIndex("status")));
        photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
        // Only the first transfer row that references this id is used. The counterpart is
        // whichever side of that row is not this transaction.
        Cursor transferCursor = Database.getDatabase().query("transfer", new String[] { "_id", "origin_tran_id", "target_tran_id"}, "origin_tran_id = ? or target_tran_id = ?", new String[] { String.valueOf(tranId), String.valueOf(tranId)}, null, null, null);
        if (transferCursor.moveToFirst()) {
            transferId = transferCursor.getLong(0);
            long originId = transferCursor.getLong(1);
            long targetId = transferCursor.getLong(2);
            if (originId == tranId) {
                counterpartId = targetId;
            } else if (targetId == tranId) {
                counterpartId = originId;
            }
        }
        transferCursor.close();
        // A template's recurrence is looked up from the transaction itself, because save() always
        // writes repeat_id as NULL for templates.
        if (status != Status.Template) {
            long recurId = cursor.getLong(cursor.getColumnIndex("repeat_id"));
            if (recurId > 0) {
                recurringInfo = RecurringInfo.findById(recurId);
            }
        } else {
            recurringInfo = RecurringInfo.findByTransaction(this);
        }
    }

    /**
     * @param account parent account with the transaction
     */
    public Transaction(Account account) {
        this.accountId = account.getId();
        this.account = account;
        amount = new Money(account.getCurrency(), 0.0);
    }

    /**
     * Reads the transaction from the database and constructs a new Transaction object.
     *
     * @param id transaction id
     * @return the loaded transaction
     */
    public static Transaction findById(long id) {
        Cursor cursor = Database.getDatabase().query("tran", null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
        // Returns null when no row has this id.
        Transaction retval = cursor.moveToFirst()  ? new Transaction(cursor) : null;
        cursor.close();
        return retval;
    }

    /**
     * Persists the transaction (saving its recurrence rule first) and notifies the listeners
     * of the change.
     *
     * @return true when the transaction was stored
     */
    protected boolean save() {
        SQLiteDatabase db = Database.getDatabase();
        // The recurrence rule is saved before the row so that its id is available for repeat_id.
        // If that save fails, nothing is written.
        if (status != Status.Template) {
            if (recurringInfo != null)
                if (!recurringInfo.save())
                    return false;
        }
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("title", title);
        values.put("remarks", remarks);
        // The amount is stored as plain formatted text, and the date as epoch milliseconds.
        values.put("amount", amount.formatPlain());
        values.put("tran_date", date.getTime().getTime());
        values.put("category_id", categoryId);
        values.put("status", status.toString());
        if (photoId > 0) {
            values.put("photo_id", photoId);
        } else {
            values.putNull("photo_id");
        }
        // Templates never carry repeat_id; every other status gets the rule's id or NULL.
        if ((recurringInfo != null) && (status != Status.Template)) {
            values.put("repeat_id", recurringInfo.getId());
        } else {
            values.putNull("repeat_id");
        }

        // An id of zero means the row has not been stored yet, so it is inserted. Any other id
        // updates the existing row.
        if (tranId == 0) {
            tranId = db.insert("tran", null, values);
            if (tranId == -1) {
                tranId = 0;
                return false;
            }
            Database.notifyChange(Database.Method.INSERT, "tran", tranId);
        } else {
            if (db.update("tran", values, "_id = ?", new String[] { String.valueOf(tranId) } )
                    == 0) {
                return false;
            }
            Database.notifyChange(Database.Method.UPDATE, "tran", tranId);
        }
        return true;
    }

    /**
     * Writes the transaction and counterpart to the database.
     */
    public boolean saveWithCounterpart() {
        SQLiteDatabase db = Database.getDatabase();
        // Every write below happens inside one database transaction. Returning before
        // setTransactionSuccessful() rolls back the counterpart, this row and the link together.
        db.beginTransaction();

        // The counterpart is loaded when only its id is known, so an edited transfer also rewrites
        // its other leg.
        if ((counterpartId > 0) && (counterpart == null)) {
            counterpart = Transaction.findById(counterpartId);
        }
        // Both legs share the same recurrence rule.
        if ((counterpart != null) && (recurringInfo != null)) {
            counterpart.setRecurringInfo(recurringInfo);
        }
        // Both legs are saved before the link row, because the link needs both of their ids.
        if ((counterpart != null) && (!counterpart.save())) {
            db.endTransaction();
            return false;
        }
        if (!save()) {
            db.endTransaction();
            return false;
        }
        if (counterpart != null) {
            ContentValues values = new ContentValues();
            // The negative leg is the origin and the positive leg the target. For example, if this
            // leg is -50 and the counterpart +50, origin is this id and target is the
            // counterpart's id.
            values.put("origin_tran_id", getAmount().isNegative() ? getTranId() : counterpart.getTranId() );
            values.put("target_tran_id", getAmount().isPositive() ? getTranId() : counterpart.getTranId() );
            if (transferId == 0) {
                transferId = db.insert("transfer", null, values);
                if (transferId == -1) {
                    transferId = 0;
                    db.endTransaction();
                    return false;
                }
            } else {
                // An update rewrites the same link row and keeps its _id.
                values.put("_id", transferId);
                if (db.update("transfer", values, "_id = ?", new String[] { String.valueOf(transferId) } )
                        == 0) {
                    db.endTransaction();
                    return false;
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Removes the transaction from the database and notifies the listeners of the deletion.
     */
    public boolean delete() {
        boolean deleted = false;
        if (tranId > 0) {
            SQLiteDatabase db = Database.getDatabase();
            // Deleting either leg of a transfer removes the link row and the other leg as well.
            // Only this row's deletion is announced to listeners.
            if (transferId > 0) {
                db.delete("transfer", "_id = ?", new String[] { String.valueOf(transferId) });
                transferId = 0;
            }
            if (counterpartId > 0) {
                db.delete("tran", "_id = ?", new String[] { String.valueOf(counterpartId) });
                counterpartId = 0;
                counterpart = null;
            }
            db.delete("tran", "_id = ?", new String[] { String.valueOf(tranId) });
            Database.notifyChange(Database.Method.DELETE, "tran", tranId);
            tranId = 0;
            deleted = true;
        }

        // Returns false only when the transaction was never stored (tranId is 0).
        return deleted;
    }

    @Override
    public String toString() {
        return getDisplayTitle();
    }

    @Override
    protected Object clone() {
        // tranId, transferId and counterpartId are not copied, so saving the clone inserts new
        // rows. A counterpart object is cloned along with it.
        Transaction clone = new Transaction();
        clone.accountId = accountId;
        clone.title = title;
        clone.remarks = remarks;
        clone.amount = amount;
        clone.date = (Calendar)date.clone();
        clone.categoryId = categoryId;
        clone.category = category;
        clone.status = status;
        clone.recurringInfo = recurringInfo;
        clone.photoId = photoId;
        if (counterpart != null)
            clone.counterpart = (Transaction) counterpart.clone();
        return clone;
    }

    /**
     * Copies the values from <code>source</code> excluding identifiers (account, transfer and so on..).
     *
     * @param source the origin transaction to be copied
     */
    protected void copyFrom(Transaction source) {
        // Uses the display title, so an empty title becomes the category name in the copy. The
        // account and identifiers are left unchanged.
        setTitle(source.getDisplayTitle());
        setRemarks(source.getRemarks());
        setAmount((Money)source.getAmount().clone());
        setDate((Calendar)source.getDate().clone());
        setCategory(source.getCategory());
        setStatus(source.getStatus());
        setRecurringInfo(source.getRecurringInfo());
    }

    /**
     * @return The transaction identifier.
     */
    public long getTranId() {
        return tranId;
    }

    /**
     * @return the account which this transaction is owned by
     */
    public Account getAccount() {
        // Loaded on first use and cached afterwards. A later change to accountId through a field
        // does not reload it.
        if (account == null)
            account = Account.findById(accountId);
        return account;
    }

    /**
     * @param account to associate this transaction to
     */
    public void setAccount(Account account) {
        this.accountId = account.getId();
        this.account = account;
    }

    /**
     * @return the account from which the transaction started when it is a transfer, or the 'current' account
     *         when it is not a transfer.
     */
    public Account getFromAccount() {
        // For a transfer, the negative leg is the source. When this leg is positive, the source is
        // the counterpart's account. If the counterpart cannot be loaded, it falls back to this
        // account.
        if (isTransfer()) {
            if (amount.isNegative()) {
                return getAccount();
            } else {
                if (counterpart == null) {
                    counterpart = Transaction.findById(counterpartId);
                }
                return counterpart == null ? getAccount() : counterpart.getAccount();
            }
        } else {
            return getAccount();
        }
    }

    /**
     * @return the account to where the transaction was sent if it is a transfer
     * @see #getFromAccount
     */
    public Account getToAccount() {
        // Mirror of getFromAccount(): the positive leg is the destination.
        if (isTransfer()) {
            if (amount.isPositive()) {
                return getAccount();
            } else {
                if (counterpart == null) {
                    counterpart = Transaction.findById(counterpartId);
                }
                return counterpart == null ? getAccount() : counterpart.getAccount();
            }
        } else {
            return getAccount();
        }
    }

    /**
     * @return the title as entered
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the displayed title, if empty the category name to use instead
     */
    public String getDisplayTitle() {
        // The category name is used only when the title is null or empty and a category exists.
        // Otherwise the title is returned as is, including null.
        return (title == null || title.isEmpty()) && getCategory() != null ? getCategory().getName() : title;
    }

    /**
     * Changes the transaction description.
     * @param title the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Text with additional information about the transaction.
     * @return the information about the transaction
     */
    public String getRemarks() {
        return remarks;
    }

    /**
     * Changes the additional information about the transaction.
     * @param remarks the new text
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * The impact in terms of how much money the transaction caused.
     * @return the amount of money involved in this transaction
     */
    public Money getAmount() {
        return amount;
    }

    /**
     * The impact in terms of how much money the transaction caused.
     * @param amount the amount of money of this transaction
     */
    public void setAmount(Money amount) {
        // Stores a copy, so later changes to the caller's Money object do not affect this
        // transaction.
        this.amount = (Money)amount.clone();
    }

    /**
     * Which is the balance of the account at the time of this transaction. This
     * value is not stored in the database and is set programmatically by the
     * code from the amounts of the preceding transactions.
     *
     * @return the current balance after this transaction is accounted for.
     */
    public Money getBalance() {
        return balance;
    }

    public void setPreviousBalance(Money balance) { previousBalance = balance; }
    public void setBalance(Money balance) {
        this.balance = balance;
    }

    /**
     * Time when the transaction occurred or is scheduled to occur.
     * @return the transaction date
     */
    public Calendar getDate() { return date; }

    /**
     * Returns an date formatted to be displayed to the user with day and month tags.
     * @return the formatted date
     */
    public String getDateLabel() {
        // Produces text such as "5-Mar", with the month abbreviated in the default locale.
        return String.valueOf(date.get(Calendar.DATE)) + "-" +
               date.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * If the date is after the current time, the time of day of the transaction
     * is set to 08:00.
     *
     * @param date the date on which the transaction occurred
     */
    public void setDate(Calendar date) {
        // Only future dates are moved to 08:00. Seconds and milliseconds are kept, and past or
        // present dates keep their time of day.
        this.date = (Calendar)date.clone();
        if (this.date.after(Calendar.getInstance())) {
            this.date.set(Calendar.HOUR_OF_DAY, 8);
            this.date.set(Calendar.MINUTE, 0);
        }
    }

    /**
     * Each transaction belongs to a category which is a classification that users have
     * for their finances.
     *
     * @return the category associated with the transaction
     */
    public Category getCategory() {
        if (category == null)
            category = Category.findById(categoryId);
        return category;
    }

    /**
     * Assigns the transaction to a category.
     * @param category category to assign
     */
    public void setCategory(Category category) {
        // A category whose id is 0 or less is not cached; only its id is recorded.
        if (category.getId() > 0)
            this.category = category;
        this.categoryId = category.getId();
    }


    /**
     * The transaction has a status which is one of Null, Compensated, Decompensated, Conciliated, Template, Transfer.
     * @return the status of the transaction
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
    /**
     * Every transaction can be repeated to create a rule. When the transaction is not a rule this
     * method will return <code>null</code>.
     *
     * @return Parameters that define a rule for recurrence.
     */
    public RecurringInfo getRecurringInfo() {
        return recurringInfo;
    }

    /**
     * Applies a new rule of recurrence for the transaction. If <code>null</code> the recurrence
     * rule is removed.
     *
     * @param recurringInfo new rule to replace the existing one.
     */
    public void setRecurringInfo(RecurringInfo recurringInfo) {
        this.recurringInfo = recurringInfo;
    }

    /**
     * Transfers between accounts involve two transaction records linked by a transfer record.
     *
     * @return true when the transaction is one of two related to a money transfer.
     */
    public boolean isTransfer() {
        // transferId is set only when a transfer row is loaded or saved. A transaction prepared by
        // createTransfer() does not report itself as a transfer until saveWithCounterpart()
        // succeeds.
        return transferId > 0;
    }

    /**
     * The type of the category associated with the transaction depends if the transaction
     * is an expense (type Expense) or an income (type Income). If the amount is negative
     * then the category type is Expense, otherwise Income.
     *
     * @return the corresponding category type
     */
    public Category.Type getCategoryType() {
        return amount.isNegative() ? Category.Type.Expense : Category.Type.Income;
    }

    /**
     * Transfers are split on two records and this method returns the other side of the money
     * transfer operation.
     * @return the other transaction leg or null if the transaction is not a transfer
     */
    public Transaction getCounterpart() {
        if ((counterpartId > 0) && (counterpart == null)) {
            counterpart = Transaction.findById(counterpartId);
        }
        return counterpart;
    }

    /**
     * Transforms the transaction into a transfer between two accounts.
     *
     * @param from source account
     * @param to target account
     */
    public Transaction createTransfer(Account from, Account to) {
        // The other leg is the stored counterpart when one exists. Otherwise it is a fresh clone
        // with no ids.
        if (counterpart == null) {
            if (counterpartId > 0) {
                counterpart = Transaction.findById(counterpartId);
            } else {
                counterpart = (Transaction) clone();
            }
        }
        // Templates keep their Template status, so they remain rules instead of becoming
        // transfers.
        if (getStatus() != Status.Template)
            setStatus(Transaction.Status.Transfer);
        // The counterpart copies this leg before the signs are set. For example, with an amount of
        // 50, this leg becomes -50 in the source account and the counterpart becomes +50 in the
        // destination account.
        counterpart.copyFrom(this);
        setAmount(amount.negate());
        // The amount has already been negated at this point, so abs() is what makes the
        // counterpart positive.
        counterpart.setAmount(amount.abs());
        setAccount(from);
        counterpart.setAccount(to);
        if (getStatus() != Transaction.Status.Template) {
            RecurringInfo ri = getRecurringInfo();
            if (ri != null) {
                ri.setTransaction(this);
                ri.getTransaction().createTransfer(from, to);
                counterpart.setRecurringInfo(ri);
            } else {
                counterpart.setRecurringInfo(null);
            }
        }
        return counterpart;
    }

}
