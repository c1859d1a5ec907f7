/*
 * Supplies list rows for transactions. showTransactions stores the full list in transactions, and
 * rebuildList copies into the adapter only the items that match the type mask. getView then fills
 * one row layout per item. The search filter and createSuggestionAdapter both read the stored full
 * list, and the filter's result goes back through rebuildList. A non-null account marks a
 * single-account view, which changes both which items match and how rows show accounts.
 */
package com.ralmetro.emoney;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Transaction;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TransactionListAdapter extends ArrayAdapter<Transaction> {
	
	protected Account account = null;
	protected boolean showYear = false;
	/**
	 * Bit mask with 1 for income, 2 for expense and 4 for transfers, so 7 keeps all three.
	 */
	protected int typeFilter = 7; // Income, Expense and Transfers
	/**
	 * Full unfiltered list; the adapter's own items are the subset that passes matchesFilter.
	 */
	protected List<Transaction> transactions = null;
	protected Context context;
	/**
	 * Cached suggestion terms; null makes the next createSuggestionAdapter call rebuild them.
	 */
	private Set<String> suggestionTerms = null;
	
	public TransactionListAdapter(Context context) {
		super(new ArrayList<Transaction>());
		this.context=context;
	}
	
	public TransactionListAdapter(Context context, Account account) {
		super(new ArrayList<Transaction>());
		this.context=context;
		this.account = account;
	}

	public Context getViewContext() {
		return context;
	}
	
	/**
	 * With a null list only clear runs and the account is set, so the stored list and showYear
	 * keep their old values.
	 */
	public void showTransactions(List<Transaction> transactions, Account account, int typeFilter) {
		clear();
		this.account = account;
		if(transactions != null) {
			this.transactions = transactions;
			// The suggestions are built again from the new list.
			suggestionTerms = null;
			setTypeFilter(typeFilter);
			
			// The years come from the first and last items left after filtering. With current year
			// Y and items spanning Y-1 to Y, startYear differs from Y, so showYear is true and
			// every row shows its year.
			if(getCount()>0) {
				int startYear = getItem(0).getDate().get(Calendar.YEAR);
				int endYear = getItem(getCount()-1).getDate().get(Calendar.YEAR);
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				showYear = (currentYear!=startYear) || (currentYear!=endYear);
			} else {
				showYear = false;
			}
		}
	}
	
	/**
	 * With no list stored yet, only the mask is saved.
	 */
	public void setTypeFilter(int typeFilter) {
		this.typeFilter = typeFilter;
		if(transactions!=null) {
			rebuildList(transactions);
		}
	}
	
	/**
	 * It takes a list argument so that search results can reuse it. Clearing first keeps items
	 * from doubling. Every item still passes matchesFilter, so a search never shows types the mask
	 * hides.
	 */
	protected void rebuildList(List<Transaction> transactions) {
		clear();
		
		for(Transaction t : transactions) {
			
			if(matchesFilter(t)) {
				add(t);
			}
		}
		
		notifyDataSetChanged();
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}
	
	/**
	 * Income and expense items that are transfers match the first two terms only in a
	 * single-account view. Example: mask 3 with account null and a transfer in an income category
	 * fails the first term because it is a transfer, and fails the third because bit 4 is clear,
	 * so it is hidden. With an account set, the same item passes the first term.
	 */
	public boolean matchesFilter(Transaction t) {
		return  ( t.getCategoryType() == Category.Type.Income && (account!=null || !t.isTransfer())  && ((typeFilter & 1) != 0) ) || 
				( t.getCategoryType() == Category.Type.Expense && (account!=null || !t.isTransfer()) && ((typeFilter & 2) != 0) ) ||
				( t.isTransfer() && ((typeFilter & 4) != 0) );
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		if (v == null) {
			LayoutInflater li = LayoutInflater.from(getViewContext());
			v = li.inflate(R.layout.transaction_item, parent, false);
		}

		Transaction t = getItem(position);
		
		// The row stays invisible until every view is filled. Any exception in the try is
		// swallowed and skips the line that shows the row again.
		v.setVisibility(View.INVISIBLE);
		
		// Find the child views.
		TextView date = (TextView) v.findViewById(R.id.date);
		TextView year = (TextView) v.findViewById(R.id.year);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView accountName = (TextView) v.findViewById(R.id.account);
		TextView targetAccountName = (TextView) v.findViewById(R.id.targetAccount);
		TextView category = (TextView) v.findViewById(R.id.category);
		TextView amount = (TextView) v.findViewById(R.id.amount);
		TextView balance = (TextView) v.findViewById(R.id.balance);
		ImageView categoryIcon = (ImageView) v.findViewById(R.id.category_icon);
		ImageView recurring = (ImageView) v.findViewById(R.id.recurring);
		ImageView transferIcon = (ImageView) v.findViewById(R.id.transferIcon);
		
		try{
			// Populate the child views.
			
			Category c = t.getCategory();

	    	// Title
	    	if(t.getTitle().isEmpty() && c!=null) {
	    		title.setText(t.getCategory().getName());
	    	} else {	
	    		title.setText(t.getTitle());
	    	}
	    	
	    	// Amount
			amount.setText(t.getAmount().toString());
			
	    	// Date
	    	date.setText(t.getDateLabel());
	    	
	    	// Category
    		if(c!=null) {
    			category.setVisibility(View.VISIBLE);
    			category.setText(c.toString());
    		}
    		else
    			category.setVisibility(View.GONE);
    		
    		// Year
    		if(showYear) {
    			year.setText(String.valueOf(t.getDate().get(Calendar.YEAR)));
    			year.setVisibility(View.VISIBLE);
    		}
    		else
    			year.setVisibility(View.GONE);

    		// Icon
    		categoryIcon.setBackgroundColor(c==null ? getViewContext().getResources().getColor(android.R.color.transparent) : t.getCategory().getColor());
            categoryIcon.setImageResource(c==null ? 0 : c.getIconId());
            
            // Balance
            if(t.getBalance()!=null) {
        		balance.setText(t.getBalance().toString());
        		balance.setVisibility(View.VISIBLE);
        	} else {
        		balance.setVisibility(View.GONE);
        	}
            
            // Account
            if(account!=null && !t.isTransfer()) {
            	accountName.setVisibility(View.GONE);
        		targetAccountName.setVisibility(View.GONE);
        		transferIcon.setVisibility(View.GONE);
            } else {
            	Account a = t.isTransfer()?t.getFromAccount():t.getAccount();
        		Account ta = t.isTransfer()?t.getToAccount():null;
        	
        		if(a!=null) {
					accountName.setVisibility(View.VISIBLE);
					accountName.setText(a.toString());
					
					// Colour 0 means the account has no colour, giving a transparent background
					// with main text colour; any other colour gets white text on it.
					if(a.getColor() == 0) {
						accountName.setBackgroundColor(
								getViewContext().getResources().getColor(android.R.color.transparent));
	    				accountName.setTextColor(getViewContext().getResources().getColor(R.color.main_text));
					} else {
						accountName.setBackgroundColor(a.getColor());
	    				accountName.setTextColor(getViewContext().getResources().getColor(android.R.color.white));
					}
				}
        		else 
        			accountName.setVisibility(View.GONE);
        		
        		if(ta!=null) {
        			targetAccountName.setVisibility(View.VISIBLE);
        			targetAccountName.setText(ta.toString());
        			
        			if(ta.getColor() == 0) {
        				targetAccountName.setBackgroundColor(
        						getViewContext().getResources().getColor(android.R.color.transparent));
        				targetAccountName.setTextColor(getViewContext().getResources().getColor(R.color.main_text));
        			} else {
        				targetAccountName.setBackgroundColor(ta.getColor());
        				targetAccountName.setTextColor(getViewContext().getResources().getColor(android.R.color.white));
        			}
        		}
        		else
        			targetAccountName.setVisibility(View.GONE);

        		// The transfer arrow shows only when both ends are known.
        		transferIcon.setVisibility(a!=null && ta != null ? View.VISIBLE : View.GONE);
            }
        	
        	// Color
        	if(account==null && t.isTransfer()) {
        		amount.setTextAppearance(getViewContext(), R.style.TransactionTransfer);
        	} else if(t.getCategoryType()==Category.Type.Expense) {			
        		amount.setTextAppearance(getViewContext(), R.style.TransactionExpense);
        	} else
        		amount.setTextAppearance(getViewContext(), R.style.TransactionIncome);
        	
        	// Recurring
        	recurring.setVisibility((t.getRecurringInfo()!=null && t.getStatus()!=Transaction.Status.Template) ? View.VISIBLE: View.GONE);
        	
        	View selectContainer = v.findViewById(R.id.selectContainer);
        	// The parent is cast to ListView. Because rows are recycled, the listener is set again
        	// on each bind so that it toggles the checked state of the current position.
        	final ListView listView = (ListView)parent;

        	selectContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.setItemChecked(position, !listView.isItemChecked(position));
				}
			});

			v.setVisibility(View.VISIBLE);
		}
		catch(Exception ex){
		}

		return v;
	}
	
	/**
	 * Decomposes accented letters and drops their combining marks, so "é" becomes "e" and searches
	 * ignore accents.
	 */
	public static String normalizeText(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	
	public Filter createSearchFilter() {
		return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence text) {
            	List<Transaction> list;

                // Empty text returns the full list, which rebuildList still narrows by the type
                // mask.
                if (text == null || text.length() == 0) {
                    list = transactions;
                } else {
                    list = new ArrayList<Transaction>();
                    // Both sides are lowercased and normalized, so matching is a case- and
                    // accent-insensitive substring test on the title, the account name or the
                    // category.
                    String filterString = normalizeText(text.toString().toLowerCase());
                    
                    for(Transaction item : transactions) {
                        if (normalizeText(item.getTitle().toLowerCase()).contains(filterString) ||
                        		(item.getAccount() != null && normalizeText(item.getAccount().toString().toLowerCase()).contains(filterString)) ||
                        		(item.getCategory() != null && normalizeText(item.getCategory().toString().toLowerCase()).contains(filterString))) {
                            list.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                
                filterResults.count = list.size();
                filterResults.values = list;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            	// Android's Filter calls this on the UI thread with the list that performFiltering
            	// produced.
            	rebuildList((List<Transaction>) results.values);
            }
        };
	}
	
	/**
	 * Returns null when no list has been shown. A null termFilter lists every term.
	 */
	protected CursorAdapter createSuggestionAdapter(String termFilter) {
		SimpleCursorAdapter sa = null;
		
		if(transactions!=null) {
			
			String[] columns = new String[]{BaseColumns._ID, "text"};
			MatrixCursor c = new MatrixCursor(columns);
			int id = 0;

			// Terms are built on the first call for a shown list and then reused. The TreeSet keeps them
			// sorted and without duplicates.
			if(suggestionTerms == null) {
				suggestionTerms = new TreeSet<String>();
				
				for(Transaction item : transactions) {
					// An item without an account throws at getIban, and the catch skips that
					// item's remaining terms; its title was added first and stays. An item without
					// a category still adds its account terms before throwing.
					try {
						suggestionTerms.add(item.getTitle());
						
						if(item.getAccount().getIban()!=null)
							suggestionTerms.add(item.getAccount().getIban()); // Iban
						
						suggestionTerms.add(item.getAccount().getNumber()); // Number
						suggestionTerms.add(item.getAccount().toString()); // Name
						suggestionTerms.add(item.getCategory().getName());
						suggestionTerms.add(item.getCategory().toString()); // Category
					} catch(Exception ex) {}
				}
			}
			
			String filterString = termFilter!=null ? normalizeText(termFilter.toLowerCase()) : null;
			
			for(String s : suggestionTerms) {
				if(filterString == null || normalizeText(s.toLowerCase()).contains(filterString)) {
					// Ids count only the matched rows, starting at 0, to fill the _ID column that
					// CursorAdapter requires.
					String[] row = new String[] {Integer.toString(id++), s};
					c.addRow(row);
				}
			}
			
			String[] from = new String[] {"text"};
			int[] to = new int[] { android.R.id.text1 }; 
			// The "text" column is bound to text1 of the platform dropdown row layout.
			sa = new SimpleCursorAdapter(getViewContext(), android.R.layout.simple_spinner_dropdown_item, c, from, to, 0);
		}
		
		return sa;
	}
}
