package com.ralmetro.emoney.db;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmetro.emoney.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The accounts class manages all accounts, open and closed. It loads the accounts from the database,
 * adjusts the account list if changes to the accounts are made and rearranges the accounts if
 * the order has changed in the preferences.
 */
public class Accounts implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The available orderings for the account lists.
	 */
	public static enum OrderBy {
		CUSTOM,
		NAME,
		BANK,
		BALANCE_ASC,
		BALANCE_DESC
	};
	
	protected Set<Account> openAccounts;
	protected Set<Account> closedAccounts;
	protected Map<Long, Account> accountsById;
	
	/**
	 * Returns 0 only for the same id. Equal positions or balances give 1, so the TreeSet keeps
	 * both accounts. The balance orders compute current balances on every comparison.
	 */
	public class AccountComparator implements java.util.Comparator<Account> {
		
		protected OrderBy orderBy;

		public AccountComparator(OrderBy orderBy) {
			this.orderBy = orderBy;
		}
		
		public int compareAccounts (Account a, Account b) {
			
			int result = -1;
			
			if (a.getId() == b.getId()) {
				return 0;
			}
			switch (orderBy) {
				case NAME:
					result = a.getName().compareToIgnoreCase(b.getName());
					break;
				case BANK:
					result = (a.getBankName() == null ? "" : a.getBankName()).compareToIgnoreCase(b.getBankName() == null ? "" : b.getBankName());
					// In case of equal bank names, compare account names
					if (result == 0) {
						result = a.getName().compareToIgnoreCase(b.getName());
					}
					break;
				case BALANCE_ASC:
					result = a.getCurrentBalance().toDouble() < b.getCurrentBalance().toDouble() ? -1 : 1;
					break;
				case BALANCE_DESC:
					result = a.getCurrentBalance().toDouble() > b.getCurrentBalance().toDouble() ? -1 : 1;
					break;
				case CUSTOM:
				default:
					result = a.getPosition() < b.getPosition() ? -1 : 1;
			}
			return result;
		}

		@Override
		public int compare(Account a, Account b) {
			return compareAccounts(a,  b);
		}
	}
	
	public Accounts() {
		// This listener is removed again in finalize().
		Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	/**
	 * Loads all accounts from the database. All existing accounts are removed from cache.
	 */
	public void load() {
		// Open accounts follow the configured order, while closed accounts are always sorted by
		// bank, then name.
		openAccounts = new TreeSet<Account>(new AccountComparator(getOrderBy()));
		closedAccounts = new TreeSet<Account>(new AccountComparator(OrderBy.BANK));
		accountsById = new HashMap<Long, Account>();
		SQLiteDatabase db = Database.getDatabase();
		Cursor cursor = db.query (
					"account", 
					null,
					null, 
					null, 
					null, 
					null, 
					"position");
		while (cursor.moveToNext()) {
			Account account = new Account(cursor);
			// Accounts with an empty name are removed from the database during loading.
			if (account.getName().isEmpty()) {
				account.delete();
				continue;
			}
			if (account.isClosed()) {
				closedAccounts.add(account);
			} else {
				openAccounts.add(account);
			}
			accountsById.put(account.getId(), account);
		}
		cursor.close();
	}

	public OrderBy getOrderBy() {
		return Settings.Accounts.getOrderBy();
	}
	
	/**
	 * @return An array of all open accounts.
	 */
	public Account[] getOpenAccounts() {
		return openAccounts.toArray(new Account[openAccounts.size()]);
	}
	
	/**
	 * @param closed If true, all closed accounts will be returned, otherwise all open accounts are returned.
	 * @return An array of all accounts matching the specified open/closed status.
	 */
	public Account[] getAccounts(boolean closed) {
		return closed ? closedAccounts.toArray(new Account[closedAccounts.size()]) : openAccounts.toArray(new Account[openAccounts.size()]);
	}
	
	/**
	 * @param currency Only accounts with the specified currency are returned.
	 * @return a list containing all open and closed accounts with the specified currency.
	 */
	public List<Account> getAccountsByCurrency(Currency currency) {
		List<Account> result = new ArrayList<Account>();
		for (Account account: openAccounts) {
			if (account.getCurrency().equals(currency)) {
				result.add(account);
			}
		}
		for (Account account: closedAccounts) {
			if (account.getCurrency().equals(currency)) {
				result.add(account);
			}
		}
		return result;
	}
	
	/**
	 * @param id The account ID.
	 * @return The account with the specified ID.
	 */
	public Account getById(long id) {
		return accountsById.get(id);
	}

	/**
	 * @return the total balance of all open accounts.
	 */
	public Money getTotalBalance() {
		return getTotalBalanceAt(null);
	}

	/**
	 * @param date The date for which the balance should be calculated. If null, today is assumed.
	 * @return the total balance of all open accounts, and of the closed ones for dates before today.
	 */
	public Money getTotalBalanceAt(Calendar date) {
		Money result = new Money();
		Calendar today = Calendar.getInstance();
		if (date == null) {
			date = today;
		}

		// A null date means today. Closed accounts are included only for dates before today.
		for (Account account: openAccounts) {
			result = result.add(account.getBalanceAt(date));
		}
		// Closed accounts only count if the calculated date is earlier than today
		if ((date != null) && date.before(today)) {
			for (Account account: closedAccounts) {
				result = result.add(account.getBalanceAt(date));
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the specified account to the internal list (open or closed, depending on the <code>closed</code>
	 * flag of the account object).
	 * @param account The account. Must not be null.
	 */
	public void add(Account account) {
		// The set is chosen from isClosed(), so callers update the closed state before calling
		// this.
		if (account.isClosed()) {
			closedAccounts.add(account);
		} else {
			openAccounts.add(account);
		}
		accountsById.put(account.getId(), account);
	}

	/**
	 * Removes the specified account from the internal lists of open and closed accounts.
	 * @param account The account. Must not be null.
	 */
	public void remove(Account account) {
		// Accounts are found by id through iteration, because the comparator may no longer locate
		// an account whose position or balance has changed.
		Iterator<Account> iter = openAccounts.iterator();
		while (iter.hasNext()) {
			Account listAccount = iter.next();
			if (listAccount.getId() == account.getId()) {
				iter.remove();
				break;
			}
		}
		iter = closedAccounts.iterator();
		while (iter.hasNext()) {
			Account listAccount = iter.next();
			if (listAccount.getId() == account.getId()) {
				iter.remove();
				break;
			}
		}
		accountsById.remove(account.getId());
	}
	
	/**
	 * Adjusts the position of the related account to the specified position. The order of all accounts might be
	 * changed. 
	 * @param account The account whose position should be changed.
	 * @param position The position in the list of open accounts.
	 */
	public void move(Account account, int position) {
		// This only works for custom order and open accounts; otherwise the call does nothing.
		if ((getOrderBy() == OrderBy.CUSTOM) && openAccounts.contains(account)) {
			openAccounts.remove(account);
			// A target position at or past the end appends the account, after the others are
			// renumbered 0..n-2 in their order.
			if (position >= openAccounts.size()) {
				int index = 0;
				for (Account otherAccount: openAccounts)
					otherAccount.setPosition(index++);
				account.setPosition(index);
				openAccounts.add(account);
			} else {
				// The set is rebuilt and every account is renumbered 0..n-1, and each setPosition
				// writes to the database. For example, with A0, B1, C2, moving C to 0 gives C0,
				// A1, B2.
				Set<Account> old = openAccounts;
				openAccounts = new TreeSet<Account>(new AccountComparator(OrderBy.CUSTOM));
				int index = 0;
				for (Account otherAccount: old) {
					if (index == position) {
						// Keep place for the account to move
						++index;
						account.setPosition(index - 1);
						openAccounts.add(account);
					}
					++index;
					otherAccount.setPosition(index - 1);
					openAccounts.add(otherAccount);
				}
			}
		}
	}
	
	/**
	 * Handles changed preferences. If the order of the accounts has changed the account lists will be reloaded;
	 * any change of an account preference is announced as a change of the accounts.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A changed order needs new comparators, so the sets are rebuilt.
		if (key.equals("accounts.orderby")) {
			load();
		}
		if (key.startsWith("accounts.")) {
			// An id of 0 announces a change to the accounts as a whole.
			Database.notifyChange(Database.Method.UPDATE, "account", 0);
		}
	}
	
	public Set<Currency> getCurrencies(boolean includeClosed) {
		// The default currency is always included, even when no account uses it.
		Set<Currency> result = new TreeSet<Currency>();
		
		result.add(Database.getCurrencies().getDefault());
		
		for (Account account: openAccounts) {
			result.add(account.getCurrency());
		}
		if (includeClosed) {
			for (Account account: closedAccounts) {
				result.add(account.getCurrency());
			}
		}
		
		return result;
	}
}
