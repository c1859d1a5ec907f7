/*
 * Holds the criteria for a transaction list and turns them into an SQLite query. The criteria are
 * a date range, type and search bit flags, account and category lists, a search text, amount
 * bounds and sort bits. query() asks buildSelection() for a WHERE clause plus its positional
 * arguments, then buildOrderBy() for the sort, and runs both against the "tran" table or
 * "tran_view". toBundle() and the Bundle constructor round-trip the same fields under matching
 * keys. clone() gives an independent copy and describe() gives a short label.
 */
package com.ralmetro.emoney.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Filter {
    /**
     * Stays null only after the no-argument constructor; every setDateRange call leaves a non-null
     * range.
     */
    protected DateRange dateRange = null;
    /**
     * Bits 1, 2 and 4 pick income, expense and transfer rows, so 7 keeps every type. Bit 8 selects
     * templates instead of normal rows, 0x10 makes the search exact, and 0x20 and 0x40 extend the
     * search to account and category.
     */
    protected int flags = 7;
    /**
     * A one-element list is what getAccount() and getAccountId() report; any other size makes them
     * return null or 0.
     */
    protected List<Account> accounts = null;
    protected List<Category> categories = null;
    /**
     * Only used while categories is non-null; buildSelection then also matches each listed
     * category's subcategories.
     */
    protected boolean includeCategoryChilds = false;
    protected String search = null;
    /**
     * Amount bounds are kept as strings and bound unchanged as query arguments; null means no
     * bound.
     */
    protected String amountMin = null;
    protected String amountMax = null;
    /**
     * Sort bits are 1 date, 2 title, 4 category, 8 account and 0x10 amount, with 0x100 making
     * every chosen key descending; the default comes from Settings.
     */
    protected int orderBy = Settings.Transactions.getOrderByFlags();

    /**
     * Leaves dateRange null, which clone() relies on before copying the source's range.
     */
    public Filter() {}

    /**
     * A null range becomes an open start ending at the end of today.
     */
    public Filter(int flags) {
        setFlags(flags);
        setDateRange(null);
    }

    public Filter(DateRange.RangeType type) {
        setDateRange(new DateRange(type));
    }

    public Filter(DateRange range) {
        setDateRange(range);
    }

    /**
     * An id of 0 or less adds no account restriction; an id findById cannot resolve also clears it
     * through setAccount(null).
     */
    public Filter(long accountId, DateRange range) {
        if (accountId > 0)
            setAccount(Account.findById(accountId));
        setDateRange(range);
    }

    public Filter(long accountId, Calendar start, Calendar end) {
        if (accountId > 0)
            setAccount(Account.findById(accountId));
        setDateRange(new DateRange(start, end));
    }

    // Create filter based on category
    public Filter(Category category) {
        setCategory(category);
        setDateRange(null);
    }

    // Create filter from saved settings
    public Filter(Bundle bundle) {
        // Missing keys fall back to all three types (7) and date-only ascending order (1).
        setFlags(bundle.getInt("flags", 7));
        setOrderBy(bundle.getInt("orderby", 1));
        setDateRange(new DateRange(bundle.getBundle("date_range")));

        if (bundle.containsKey("search"))
            setSearch(bundle.getString("search"));

        if (bundle.containsKey("accounts")) {
            // Ids that no longer resolve are dropped, so a list whose accounts were all deleted
            // becomes empty and then matches no rows.
            long ids[] = bundle.getLongArray("accounts");

            List<Account> accounts = new ArrayList<>();
            for (long id : ids) {
                Account account = Account.findById(id);
                if (account != null)
                    accounts.add(account);
            }
            setAccounts(accounts);
        }

        if (bundle.containsKey("categories")) {
            // toBundle writes negative ids for type-wide category entries; any id for which
            // findById returns null is skipped here.
            long ids[] = bundle.getLongArray("categories");

            List<Category> categories = new ArrayList<>();
            for (long id : ids) {
                Category category = Category.findById(id);
                if (category != null)
                    categories.add(category);
            }
            setCategories(categories, bundle.getBoolean("include_category_childs", false));
        }

        if (bundle.containsKey("amount_min"))
            setAmountMin(bundle.getString("amount_min"));

        if (bundle.containsKey("amount_max"))
            setAmountMax(bundle.getString("amount_max"));
    }

    /**
     * Lists are copied into new ArrayLists, so adding or removing entries in the clone leaves this
     * filter untouched, though both share the same Account and Category objects.
     * includeCategoryChilds is copied only with a category list; otherwise it stays false.
     */
    @Override
    public Object clone() {
        Filter filter = new Filter();
        filter.flags = flags;
        filter.orderBy = orderBy;
        if (dateRange != null)
            filter.dateRange = (DateRange) dateRange.clone();

        if (accounts != null) {
            filter.accounts = new ArrayList<>();
            filter.accounts.addAll(accounts);
        }

        if (categories != null) {
            filter.categories = new ArrayList<>();
            filter.categories.addAll(categories);
            filter.includeCategoryChilds = includeCategoryChilds;
        }

        if (search != null)
            filter.search = new String(search);

        if (amountMin != null)
            filter.amountMin = new String(amountMin);

        if (amountMax != null)
            filter.amountMax = new String(amountMax);

        return filter;
    }

    /**
     * Returns a type label, a single account or category name, "all transactions" or "custom
     * filter". Example: flags 2 with no account or category list gives the Expense entry of
     * transaction_type_plural.
     */
    public String describe(Context context) {
        String text = null;

        // A search term, an amount limit, or both accounts and categories make it a "custom filter"
        boolean isCustom = (getSearch() != null) ||
                (getAmountMin() != null) ||
                (getAmountMax() != null) ||
                (getAccounts() != null && getCategories() != null);

        if (!isCustom) {
            if (getAccounts() == null && getCategories() == null) {
                // Masking with 7 ignores the template and search bits; only a single type bit
                // gives a type label, so 0, 3, 5, 6 and 7 all fall through to "all transactions".
                if ((getFlags() & 7) == 1) {
                    text = context.getResources().getStringArray(R.array.transaction_type_plural)[Category.Type.Income.ordinal()];
                } else if ((getFlags() & 7) == 2) {
                    text = context.getResources().getStringArray(R.array.transaction_type_plural)[Category.Type.Expense.ordinal()];
                } else if ((getFlags() & 7) == 4) {
                    text = context.getResources().getStringArray(R.array.transaction_type_plural)[Category.Type.Transfer.ordinal()];
                } else {
                    text = context.getString(R.string.all_transactions);
                }
            } else if (getAccounts() != null) {
                Account account = getAccount();
                text = account != null ? account.toString() : null;
            } else if (getCategories() != null) {
                // A category list that does not hold exactly one entry cannot be named, so it is
                // labelled as custom below.
                Category category = getCategory();
                if (category != null)
                    text = category.toString();
                else
                    isCustom = true;
            }
        }

        if (isCustom)
            text = context.getString(R.string.custom_filter);

        return text;
    }

    /**
     * Keys and defaults here must stay in step with the Bundle constructor, which reads them back.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("flags", flags);
        bundle.putInt("orderby", orderBy);

        if (dateRange != null)
            bundle.putBundle("date_range", dateRange.toBundle());

        if (search != null)
            bundle.putString("search", search);

        if (accounts != null) {
            long ids[] = new long[accounts.size()];
            int index = 0;
            for (Account account : accounts)
                ids[index++] = account.getId();
            bundle.putLongArray("accounts", ids);
        }

        if (categories != null) {
            long ids[] = new long[categories.size()];
            int index = 0;
            for (Category category : categories) {
                if (category.getId() == 0)      //If we have an "All Categories" item, use the type as its id instead
                    ids[index++] = -(category.getType().ordinal() + 1);
                else
                    ids[index++] = category.getId();
            }
            bundle.putLongArray("categories", ids);
            bundle.putBoolean("include_category_childs", includeCategoryChilds);
        }

        if (amountMin != null)
            bundle.putString("amount_min", amountMin);
        if (amountMax != null)
            bundle.putString("amount_max", amountMax);

        return bundle;
    }


    /**
     * Uses the full row and the filter's own selection only.
     */
    public Cursor query() {
        return query(null, null);
    }

    public Cursor query(String[] projection) {
        return query(projection, null);
    }

    /**
     * Extra selectionString is ANDed in parentheses but adds no arguments, so it must not contain
     * ? placeholders or the argument count would not match.
     */
    public Cursor query(String[] projection, String selectionString) {
        SQLiteDatabase db = Database.getDatabase();
        String table = "tran";

        //If searching, or ordering by category or account, we need to query the tran_view table instead
        if ((search != null && !search.isEmpty()) || (orderBy & 4) != 0 || (orderBy & 8) != 0)
            table += "_view";

        List<String> args = new ArrayList<>();
        String selection = buildSelection(args);
        // Converted only after buildSelection has finished, so the array holds one value per
        // placeholder in order.
        String where[] = args.toArray(new String[0]);

        if (selectionString != null && !selectionString.isEmpty()) {
            if (selection.isEmpty())
                selection = selectionString;
            else
                selection += " AND (" + selectionString + ')';
        }

        return db.query(table, projection, selection, where, null, null, buildOrderBy());
    }


    /**
     * Appends one argument to args for each ? it writes, in the same order. It expects args to
     * start empty, since query turns the list straight into the argument array. The result is
     * never empty because the template clause always comes first.
     */
    public String buildSelection(List<String> args) {
        String selection = "";

        // If we're not searching for templates, ignore templates.  If we are searching
        // for templates, ignore regular transactions
        if ((flags & 8) != 0)
            selection = "status = 'Template'";
        else
            selection = "status <> 'Template'";

        // Use date filters
        if (dateRange != null && dateRange.getStart() != null) {
            if (!selection.isEmpty())
                selection += " AND ";
            selection += "tran_date >= ?";
            // Dates are compared as epoch milliseconds, and both ends of the range are inclusive.
            args.add(String.valueOf(dateRange.getStart().getTime().getTime()));
        }
        if (dateRange != null && dateRange.getEnd() != null) {
            if (!selection.isEmpty())
                selection += " AND ";
            selection += "tran_date <= ?";
            args.add(String.valueOf(dateRange.getEnd().getTime().getTime()));
        }

        // If we're not searching for all transaction types, include/exclude transactions based on the
        // type (Income/Expense/Transfer).
        if ((flags & 7) != 7) {
            String where = "";
            if ((flags & 1) != 0) {
                if (getAccountId() != 0)
                    where += "(amount > 0)";
                else
                    where += "(amount > 0 AND status <> 'Transfer')";
            }
            if ((flags & 2) != 0) {
                if (!where.isEmpty())
                    where += " OR ";
                if (getAccountId() != 0)
                    where += "(amount < 0)";
                else
                    where += "(amount < 0 AND status <> 'Transfer')";
            }
            if ((flags & 4) != 0) {
                if (!where.isEmpty())
                    where += " OR ";
                where += "(status = 'Transfer')";
            }

            if (!where.isEmpty())
                selection += (!selection.isEmpty() ? " AND " : "") + '(' + where + ')';
        }

        // If we have a list of allowed accounts or categories, add additional selections.  A null
        // value means there are no exclusions so everything is allowed; an empty list allows nothing
        if (accounts != null) {
            String where = "";
            for (Account account : accounts) {
                if (!where.isEmpty())
                    where += " OR ";
                where += "account_id = ?";
                args.add(String.valueOf(account.getId()));
            }
            // An empty account list yields "(0)", a condition that is false for every row.
            selection += (!selection.isEmpty() ? " AND " : "") + '(' + (where.isEmpty() ? "0" : where) + ')';
        }

        // Categories filters
        if (categories != null) {
            String where = "";
            for (Category category : categories) {

                // Id 0 stands for an "All categories" entry, matched by transaction type rather
                // than by category_id.
                if (category.getId() == 0) {
                    if (category.getType() != null) {
                        if (where.length() > 0)
                            where += " OR ";
                        String typeSelection = null;
                        if (category.getType() != null) {
                            switch (category.getType()) {
                                case Income:
                                    typeSelection = "(amount > 0 and status <> 'Transfer')";
                                    break;
                                case Expense:
                                    typeSelection = "(amount < 0 and status <> 'Transfer')";
                                    break;
                                case Transfer:
                                    typeSelection = "(status = 'Transfer')";
                                    break;
                            }
                        }

                        if (typeSelection != null)
                            where += typeSelection;
                    }
                } else {
                    if (!where.isEmpty())
                        where += " OR ";
                    where += "category_id = ?";
                    args.add(String.valueOf(category.getId()));
                }

                // Runs for every listed entry, type-wide ones included, adding each subcategory as
                // one more category_id alternative with its own argument.
                if (includeCategoryChilds) {
                    List<Category> categories = category.getSubcategories(true);
                    for (Category child : categories) {
                        if (!where.isEmpty())
                            where += " OR ";
                        where += "category_id = ?";
                        args.add(String.valueOf(child.getId()));
                    }
                }
            }

            selection += (!selection.isEmpty() ? " AND " : "") + '(' + (where.isEmpty() ? "0" : where) + ')';
        }

        // Text search
        if (this.search != null) {
            String where = "";
            // Exact mode compares with =, otherwise LIKE with % on both sides. Example: "tea"
            // matches a title "Green tea". Rows with an empty title are matched on their category
            // instead.
            final boolean exactSearch = (flags & 0x10) != 0;

            String titleFilter = "";
            if (exactSearch) {
                titleFilter = "(title = ? or (title == '' and category = ?))";
                args.add(this.search);
                args.add(this.search);
            } else {
                titleFilter = "(title like ? or (title == '' and category like ?))";
                args.add('%' + this.search + '%');
                args.add('%' + this.search + '%');
            }

            String accountFilter = null;
            // 0x20 and 0x40 widen the search; each adds one argument right after the title pair to
            // match its placeholder.
            if ((flags & 0x20) != 0) {
                if (exactSearch) {
                    accountFilter = "(account = ?)";
                    args.add(this.search);
                } else {
                    accountFilter = "(account like ?)";
                    args.add('%' + this.search + '%');
                }
            }

            String categoryFilter = null;
            if ((flags & 0x40) != 0) {
                if (exactSearch) {
                    categoryFilter = "(category = ?)";
                    args.add(this.search);
                } else {
                    categoryFilter = "(category like ?)";
                    args.add('%' + this.search + '%');
                }
            }

            where = titleFilter;
            if (accountFilter != null)
                where += " or " + accountFilter;
            if (categoryFilter != null)
                where += " or " + categoryFilter;

            // The search alternatives are ORed with each other, and the group is ANDed with the
            // rest of the selection.
            selection += (!selection.isEmpty() ? " AND " : "") + '(' + where + ')';
        }

        // Amount filters
        if (amountMin != null) {
            // Both bounds are inclusive and are ANDed without parentheses; each is a single
            // comparison.
            String where = "amount >= ?";
            args.add(this.amountMin);
            selection += (!selection.isEmpty() ? " AND " : "") + where;
        }

        if (amountMax != null) {
            String where = "amount <= ?";
            args.add(this.amountMax);
            selection += (!selection.isEmpty() ? " AND " : "") + where;
        }
        return selection;
    }

    /**
     * Keys are added in a fixed order: date, title, category, account, amount. Example: orderBy
     * 0x112 gives "title DESC, amount DESC, tran_date".
     */
    protected String buildOrderBy() {
        String order = "";
        if ((orderBy & 1) != 0) {
            if (!order.isEmpty())
                order += ", ";
            order += "tran_date";
            if ((orderBy & 0x100) != 0)
                order += " DESC";
        }
        if ((orderBy & 2) != 0) {
            if (!order.isEmpty())
                order += ", ";
            order += "title";
            if ((orderBy & 0x100) != 0)
                order += " DESC";
        }
        if ((orderBy & 4) != 0) {
            if (!order.isEmpty())
                order += ", ";
            order += "category";
            if ((orderBy & 0x100) != 0)
                order += " DESC";
        }
        if ((orderBy & 8) != 0) {
            if (!order.isEmpty())
                order += ", ";
            order += "account";
            if ((orderBy & 0x100) != 0)
                order += " DESC";
        }
        if ((orderBy & 0x10) != 0) {
            if (!order.isEmpty())
                order += ", ";
            order += "amount";
            if ((orderBy & 0x100) != 0)
                order += " DESC";
        }

        // Always fall back to ordering by date
        if ((orderBy & 1) == 0) {
            // The fallback date key is always ascending, even when 0x100 is set.
            if (!order.isEmpty())
                order += ", ";
            order += "tran_date";
        }
        return order;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    /**
     * The range is cloned, so later changes to the caller's object do not reach this filter. A
     * null range keeps an open start and ends at the end of the current day.
     */
    public void setDateRange(DateRange range) {
        Calendar end = DateRange.endOfDay(Calendar.getInstance());
        if (range == null)
            this.dateRange = new DateRange(null, end);
        else
            this.dateRange = (DateRange) range.clone();
    }

    /**
     * Returns 0 when there is no account list, when it holds several accounts or when its only
     * entry is null; buildSelection reads this to decide how transfers count.
     */
    public long getAccountId() {
        return accounts != null && accounts.size() == 1 && accounts.get(0) != null ? accounts.get(0).getId() : 0;
    }

    public Account getAccount() {
        return accounts != null && accounts.size() == 1 ? accounts.get(0) : null;
    }

    /**
     * A null account removes the account restriction rather than leaving an empty list that
     * matches nothing.
     */
    public void setAccount(Account account) {
        if (account == null)
            accounts = null;
        else {
            accounts = new ArrayList<>();
            accounts.add(account);
        }
    }

    /**
     * The list is stored by reference, so the caller's later edits change this filter's results.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public Category getCategory() {
        // Returns null unless exactly one category is set; describe() treats that null as a custom
        // filter.
        return categories != null && categories.size() == 1 && categories.get(0) != null ? categories.get(0) : null;
    }

    public void setCategory(Category category) {
        this.setCategory(category, false);
    }

    public void setCategories(List<Category> categories) {
        this.setCategories(categories, false);
    }

    public void setCategory(Category category, boolean includeChilds) {
        // Clearing the category also stores includeChilds, which has no effect while the list is
        // null.
        if (category == null)
            this.setCategories(null, includeChilds);
        else {
            List<Category> categories = new ArrayList<>();
            categories.add(category);
            this.setCategories(categories, includeChilds);
        }
    }

    /**
     * The list is stored by reference, as in setAccounts.
     */
    public void setCategories(List<Category> categories, boolean includeChilds) {
        this.categories = categories;
        this.includeCategoryChilds = includeChilds;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        // An empty string is turned into null, so query() and describe() treat it as no search at
        // all.
        if (search == null || search.isEmpty())
            this.search = null;
        else
            this.search = search;
    }

    public void setSearch(String search, boolean exactSearch) {
        // Bit 0x10 is set or cleared before the text is stored, so exact mode is kept even when
        // the search is cleared.
        if (exactSearch)
            flags |= 0x10;
        else
            flags &= ~0x10;

        if (search == null || search.isEmpty())
            this.search = null;
        else
            this.search = search;
    }

    public String getAmountMin() {
        return amountMin;
    }

    /**
     * Passed through unchanged; null removes the bound from the selection.
     */
    public void setAmountMin(String amount) {
        this.amountMin = amount;
    }

    public String getAmountMax() {
        return amountMax;
    }

    public void setAmountMax(String amount) {
        this.amountMax = amount;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOrderBy(int flags) {
        this.orderBy = flags;
    }

    public int getOrderBy() {
        return this.orderBy;
    }

    /**
     * With no account list, it gathers the currencies of open accounts and then of
     * getAccounts(true). The TreeSet merges duplicates and sorts by Currency's natural ordering.
     * With an account list, null entries are skipped, and an empty list gives an empty set.
     */
    public Set<Currency> getCurrencies() {
        Set<Currency> set = new TreeSet<>();
        if (accounts == null) {
            for (Account account : Database.getAccounts().getOpenAccounts())
                set.add(account.getCurrency());
            for (Account account : Database.getAccounts().getAccounts(true))
                set.add(account.getCurrency());
        } else {
            for (Account account : this.accounts)
                if (account != null)
                    set.add(account.getCurrency());
        }
        return set;
    }

    /**
     * Callback through which a component hands back the filter a user picked.
     */
    public interface OnFilterSelected {
        void onFilterSelected(Filter filter);
    }
}
