/*
 * Shows a filtered list of transactions with start and end balance bars, a search box, sort
 * options and multi-select edit and delete. onCreate builds the Filter from the fragment arguments
 * and moves its type bits into typeFilter. onViewCreated wires the adapter and calls
 * reloadTransactions, which restarts loader 0; onCreateLoader builds a TransactionListLoader from
 * the current filter, and onLoadFinished hands its list to showLoadedTransactions, which fills the
 * adapter and then updateBalances. Sorting, period and filter selection, and Database change
 * callbacks all change or rebuild the filter and then call reloadTransactions again.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.export.ExportActivity;
import com.ralmetro.emoney.util.MessageDialogFragment;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives preference changes, loader results, period and filter picks, and Database row and table
 * notifications, and turns each into a reload, a rebuild of the adapter or a scroll.
 */
public class TransactionListFragment extends BaseListFragment implements 
	SharedPreferences.OnSharedPreferenceChangeListener,
	LoaderManager.LoaderCallbacks,	
	PeriodListAdapter.OnPeriodSelectedListener,
	Database.OnRowChangeListener, Database.OnTableChangeListener,
	Filter.OnFilterSelected  {

	/**
	 * Set from the inflated layout in onViewCreated; updateBalances writes these texts and hides a
	 * bar when its balance is null.
	 */
	protected TextView startBalanceView = null;
	protected TextView endBalanceView = null;
	protected View startBalanceBar = null;
	protected View endBalanceBar = null;
	
	/**
	 * Created in onViewCreated, so it is null before the view exists; reloadTransactions checks
	 * for that, but other callers assume it is set.
	 */
	protected TransactionListAdapter adapter = null;
	/**
	 * Null when the animation setting gives no adapter, and then the plain adapter is set on the
	 * list directly.
	 */
	protected AnimationAdapter animationAdapter = null;

	/**
	 * Holds every query setting except the type bits and is passed to each new loader;
	 * onFilterSelected and onTableChanged replace it, and onPeriodSelected changes it in place.
	 */
	protected Filter filter = null;
	/**
	 * Type filter taken from the low three bits of the filter flags, so it ranges 0 to 7. It is
	 * handed to the adapter with every loaded list.
	 */
	protected int typeFilter = 7;
	/**
	 * Set in onPrepareOptionsMenu; applyOrder sets its icon, so it relies on the menu having been
	 * prepared first.
	 */
	protected MenuItem orderByItem = null;
	
    /** {@inheritDoc}*/
	@Override
    public void onLoadFinished(Loader loader, Object data) {
    	// The loader returns null when its query throws, so the list passed on can be null.
    	showLoadedTransactions(loader, (List<Transaction>)data);
    }

	/** {@inheritDoc}*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The low three bits of the filter flags hold the type filter; move them out of the filter.
        filter = new Filter(getArguments().getBundle("filter"));
        // For example, flags 0x15 give typeFilter 5 and leave 0x10 in the filter. getArguments()
        // returns null if the fragment was created without arguments, so this line needs them to
        // be set.
        typeFilter = filter.getFlags() & 7;
        // Clearing the bits means the filter handed to the loader carries no type bits; the
        // adapter applies typeFilter instead.
        filter.setFlags(filter.getFlags() & ~7);
        
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
        
        // Paired with the unregister in onDestroy; the callback can fire when no view exists, so
        // onSharedPreferenceChanged checks getView first.
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/** {@inheritDoc}*/
	@Override
	public void onDestroy() {
        Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
		super.onDestroy();
	}
	
	
	/** {@inheritDoc}*/
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	/** {@inheritDoc}*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Return a new View for our list fragment
		View view = inflater.inflate(R.layout.transaction_list_content, container, false);
		
		return view;
	}

	/** {@inheritDoc}*/
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
        // These ids come from transaction_list_content, inflated in onCreateView.
        startBalanceView = (TextView)view.findViewById(R.id.start_balance);
        endBalanceView = (TextView)view.findViewById(R.id.end_balance);
        startBalanceBar = view.findViewById(R.id.start_balance_bar);
        endBalanceBar = view.findViewById(R.id.end_balance_bar);

        // Drives the contextual action bar while rows are checked in multi-choice mode.
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            	// List positions count header rows, so the loop starts after them and stops at the
            	// adapter's size; with one header, twelve list rows and ten transactions, i runs 1
            	// to 10 and reads adapter items 0 to 9, leaving footer rows out.
            	int count = getListView().getCount();
            	Money total = new Money();
            	int selectedCount = 0;
            	
            	// Calculate the total amount of all checked items and count the total 
            	// selected items.
                for(int i = getListView().getHeaderViewsCount(); 
                		i < count && (i - getListView().getHeaderViewsCount()) < adapter.getCount(); 
                		i++) {
                
                	if (getListView().isItemChecked(i)) {
                		selectedCount++;
                		
                		Transaction tran = adapter.getItem(i - getListView().getHeaderViewsCount());
                		// add returns a new Money that must be assigned back; the running total is
                		// not changed in place.
                		total = total.add(tran.getAmount());
                	}
                }
                
                // Set the title and subtitle of the mode.
                mode.setTitle(getResources().getString(R.string.selected_item_count, selectedCount));
                // The subtitle shows the sum of the checked amounts, recalculated on each check or
                // uncheck.
                mode.setSubtitle(total.toString());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.transactions_context, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean retVal = true;
                switch (item.getItemId()) {
                    case R.id.action_delete:
                    	// confirmDelete reads the checked rows before mode.finish ends the mode,
                    	// so the selection is captured while it still exists.
                    	confirmDelete();
                    	mode.finish();
                        break;
                    case R.id.action_edit:
                    	// As with delete, the checked rows are read before the mode is finished.
                    	editSelected();
                    	mode.finish();
                    	break;
                    case R.id.action_selectall:
                    	// The mode stays open after select all so the user can act on the new
                    	// selection.
                    	selectAll();
                    	break;               	
                    default:
                        // Returning false lets the item be handled elsewhere.
                        retVal = false;
                        break;
                }
                return retVal;
            }         
        });
		// The adapter is given the filter's account, which can be null when all accounts are
		// shown.
		adapter = new TransactionListAdapter(getActivity(), filter.getAccount());
		animationAdapter = Settings.Transactions.createAnimationAdapter(adapter);
		if (animationAdapter == null) 
			setListAdapter(adapter);
		else {
			// The animation adapter must know the list view before it is set as the list adapter.
			animationAdapter.setAbsListView(getListView());
			setListAdapter(animationAdapter);
		}
        
        
		// The adapter is now set, so the guard in reloadTransactions passes and the first load
		// starts.
		reloadTransactions();
	}
	
	/** {@inheritDoc}*/
	@Override
	public void onAttach(Activity activity) {
        // Database keeps these listeners until onDetach removes them, so notifications arrive only
        // while the fragment is attached.
        Database.addTableChangeListener(this);
        Database.addRowChangeListener(this);
		
		super.onAttach(activity);
	}

	/** {@inheritDoc}*/
	@Override
	public void onDetach() {
        Database.removeTableChangeListener(this);
        Database.removeRowChangeListener(this);
		
		super.onDetach();
	}
	
	
	////////////////////////////////////////////////////////////////////
	//
	// Events and callbacks
	//
	////////////////////////////////////////////////////////////////////	

	/** {@inheritDoc}*/
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItemAtPosition takes the list position, headers included, so no offset is needed
        // here.
        Transaction tran = (Transaction)l.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), TransactionActivity.class);
        intent.putExtra("tran_id", tran.getTranId());
        // Request code 0; onActivityResult only calls super, so changes made in the opened
        // activity reach the list through the Database callbacks.
        startActivityForResult(intent, 0);
    }

    /** {@inheritDoc}*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }

    
    ////////////////////////////////////////////////////////////////////
   	//
   	// Search
   	//
   	////////////////////////////////////////////////////////////////////	

    public void searchTransactions(String query) {
		// Hides the soft keyboard from the focused view before filtering starts.
		InputMethodManager inputManager =
		        (InputMethodManager) getActivity().
		            getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if (view != null)
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		// For large lists, hide the list until the filtering is complete.
		if (adapter.getTransactions().size() > 100) {
			// Above 100 transactions the list is hidden and the listener shows it again once
			// filtering completes; smaller lists are filtered without hiding.
			setListShown(false);
			adapter.createSearchFilter().filter(query, new android.widget.Filter.FilterListener() {
				@Override
				public void onFilterComplete(int count) {
					setListShown(true);
				}
				
			});
		}
		else
			adapter.createSearchFilter().filter(query);
    }

    
    /**
     * Needs the menu already inflated, since it looks up R.id.action_quick_search.
     */
    protected void setupSearchView(Menu menu) {
        final MenuItem quickSearchItem = menu.findItem(R.id.action_quick_search);
        final SearchView actionView = (SearchView)MenuItemCompat.getActionView(quickSearchItem);
        // The action view is null when the menu item has none, and then no search listeners are
        // set.
        if (actionView != null) {
            actionView.setQueryHint(getActivity().getString(R.string.hint_search_transaction));
	        
            SearchView.OnSuggestionListener onSuggestionListener = new SearchView.OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(int position) {
					return onSuggestionClick(position);
				}
				
				@Override
				public boolean onSuggestionClick(int position) {
					Cursor cursor = (Cursor)actionView.getSuggestionsAdapter().getItem(position);
					// Column 1 of the suggestion row is read as the query text, so the cursor from
					// createSuggestionAdapter must put the text there.
					String query = cursor.getString(1);
					// Passing false keeps setQuery from firing onQueryTextSubmit, so the search
					// below runs once.
					actionView.setQuery(query, false);
					searchTransactions(query);
					return true;
				}
			};
				
	        actionView.setOnSuggestionListener(onSuggestionListener);
	        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchTransactions(query);
					return true;
				}
	
				@Override
				public boolean onQueryTextChange(String query) {
		        	// A new suggestion adapter is built for each change of the typed text.
		        	actionView.setSuggestionsAdapter(adapter.createSuggestionAdapter(query));
					return true;
				}
	        	
			});
	        
	        MenuItemCompat.setOnActionExpandListener(quickSearchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
		        	// Opening the search box starts with suggestions built for a null query.
		        	actionView.setSuggestionsAdapter(adapter.createSuggestionAdapter(null));
		        	return true;
				}
	
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Closing the search box runs the adapter's filter with a null query.
					searchTransactions(null);
					return true;
				}
			});
        }
    }

    
    ////////////////////////////////////////////////////////////////////
	//
	// ActionBar Menu stuff
	//
	////////////////////////////////////////////////////////////////////	

	/** {@inheritDoc}*/
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		/**
         * Inflate the menu; this adds items to the action bar if it is present.
         */
        inflater.inflate(R.menu.transaction_list, menu);       

        // Runs after inflation because it looks up the quick search item in this menu.
        setupSearchView(menu);
         
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** {@inheritDoc}*/
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		orderByItem = menu.findItem(R.id.action_order_by);
		// In orderBy, bit 0x100 means descending and the low bits pick the column: 1 date, 2
		// title, 4 category, 8 account, 0x10 amount; 0x104, for example, is category descending.
		if ((filter.getOrderBy() & 0x100) != 0)
	        orderByItem.setIcon(R.drawable.ic_action_order_by_desc);
		else
	        orderByItem.setIcon(R.drawable.ic_action_order_by);
	        
		// The first set column bit wins; when no column bit is set, no order item is checked.
		if ((filter.getOrderBy() & 1) != 0)
			menu.findItem(R.id.action_order_by_date).setChecked(true);
		else if ((filter.getOrderBy() & 2) != 0)
			menu.findItem(R.id.action_order_by_title).setChecked(true);
		else if ((filter.getOrderBy() & 4) != 0)
			menu.findItem(R.id.action_order_by_category).setChecked(true);
		else if ((filter.getOrderBy() & 8) != 0)
			menu.findItem(R.id.action_order_by_account).setChecked(true);
		else if ((filter.getOrderBy() & 0x10) != 0)
			menu.findItem(R.id.action_order_by_amount).setChecked(true);
	}
	
	/** {@inheritDoc}*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_export:
	                // The export uses the current filter, so it covers the same rows as the list.
	                ExportActivity.start( getActivity(), null, Database.ExportDataType.TRANSACTIONS, filter);
	        	break;	        	
	        case R.id.action_order_by_date:
	        	// Each order item passes its column bit, matching the bits tested in
	        	// onPrepareOptionsMenu.
	        	applyOrder(1);
	        	item.setChecked(true);
	        	break;
	        case R.id.action_order_by_title:
	        	applyOrder(2);	        	
	        	item.setChecked(true);
	        	break;
	        case R.id.action_order_by_category:
	        	applyOrder(4);
	        	item.setChecked(true);
	        	break;
	        case R.id.action_order_by_account:
	        	applyOrder(8);
	        	item.setChecked(true);
	        	break;
	        case R.id.action_order_by_amount:
	        	applyOrder(16);
	        	item.setChecked(true);
	        	break;
	        default:
	        // Items not handled here go to the base class and its result is returned.
	        return super.onOptionsItemSelected(item);
	    }
	    return true; 
	}

	/**
	 * Picking a new column sets it ascending, and picking the current column again toggles the
	 * direction; from 1, picking date gives 0x101, date again gives 1, and title gives 2.
	 * setOrderBy replaces the whole value, so only one column bit is ever kept.
	 */
	protected void applyOrder(int orderFlag) {
		// If the order by option is different, change it and select the option.
		if ((filter.getOrderBy() & orderFlag) == 0) {
			filter.setOrderBy(orderFlag);
		}
		// If the order by column hasn't changed, then change the direction.
		else if ((filter.getOrderBy() & 0x100) == 0) {
			filter.setOrderBy(orderFlag | 0x100);
		}
		// Use the default direction.
		else {
			filter.setOrderBy(orderFlag);
		}
		
		// Keeps the toolbar icon in step with the new direction bit.
		if ((filter.getOrderBy() & 0x100) != 0)
	        orderByItem.setIcon(R.drawable.ic_action_order_by_desc);
		else
	        orderByItem.setIcon(R.drawable.ic_action_order_by);

		// Order changes only take effect when the loader runs again with the changed filter.
		reloadTransactions();
	}
	
	
    ////////////////////////////////////////////////////////////////////
	//
	// Reloading transactions and balance fields
	//
	////////////////////////////////////////////////////////////////////	
		
	@Override
	public void onPeriodSelected(final DateRange range) {
		// Changes the current filter in place, then reuses the filter path to reload.
		filter.setDateRange(range);
		
		onFilterSelected(filter);
	}

	/**
	 * Called with a new filter object, or from onPeriodSelected with the current one.
	 */
	@Override
	public void onFilterSelected(Filter filter) {
		// The filter object is replaced, but typeFilter stays as it was. The next loader is built
		// from this filter.
		this.filter = filter;
		
		reloadTransactions();
	}
	
	protected void reloadTransactions() {
		// Skips the reload when the fragment is detached or has no activity, adapter or view,
		// which happens for callbacks that arrive before onViewCreated or after teardown.
		if (isDetached() || getActivity() == null || adapter == null || getView() == null)
			return;
		
		setListShown(false);
		// For ranges of 60 days or less the list is still hidden but the progress indicator is not
		// shown.
		if (filter.getDateRange() != null && filter.getDateRange().getDurationDays() <= 60)
			progressContainer.setVisibility(View.GONE);
        // restartLoader drops any running load and calls onCreateLoader again, so the new loader
        // sees the current filter.
        getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * The range for the balances comes from the filter's dates, then from the first and last items
	 * of the list as ordered, then from the earliest and latest dates in Transactions.
	 */
	protected void updateBalances() {
    	List<Transaction> transactions = adapter.getTransactions();
    	
    	// Calculate the starting date to use when calculating the starting balance of
    	// the account.
    	Calendar firstDate = null;
    	if (filter.getDateRange() != null && filter.getDateRange().getStart() != null)
    		firstDate = filter.getDateRange().getStart();
    	else if (transactions.size() > 0)
    		firstDate = transactions.get(0).getDate();
    	Calendar lastDate = null;
    	if (filter.getDateRange() != null && filter.getDateRange().getEnd() != null)
    		lastDate = filter.getDateRange().getEnd();
    	else if (transactions.size() > 0)
    		lastDate = transactions.get(transactions.size() - 1).getDate();

    	// With no range and an empty list, the dates stored in Transactions are used.
    	if (firstDate == null)
    		firstDate = Transactions.earliestDate();
    	if (lastDate == null)
    		lastDate = Transactions.latestDate();
    	
    	// Format the dates shown with the balances.
    	String startDate = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(firstDate.getTime());
    	String endDate = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(lastDate.getTime());
        boolean forceShown = false;
        Money startBalance = null;
        Money endBalance = null;
        
    	if (!forceShown) {
        	// A null account means all accounts, so the total over all accounts is shown.
        	startBalance = filter.getAccount() == null ?
        			Database.getAccounts().getTotalBalanceAt(firstDate) :
        			filter.getAccount().getBalanceAt(firstDate);
    	}
    	if (!forceShown) {
	        // The date is cloned because add changes a Calendar in place, and lastDate can be the
	        // filter's own end date or a transaction's date.
	        Calendar lookupDate = (Calendar)lastDate.clone();
	        // The end balance is looked up one second past the last date, just after the end of
	        // the range.
	        lookupDate.add(Calendar.SECOND, 1);
        	endBalance = filter.getAccount() == null ?
        			Database.getAccounts().getTotalBalanceAt(lookupDate) :
        			filter.getAccount().getBalanceAt(lookupDate);
    	}
        
    	// A null balance hides its bar rather than showing empty text.
    	if (startBalance == null)
    		startBalanceBar.setVisibility(View.GONE);
    	else {
    		startBalanceBar.setVisibility(View.VISIBLE);
    		startBalanceView.setText(getActivity().getResources().
    				getString(R.string.start_balance, startDate, startBalance.toString()));
    	}
    	if (endBalance == null)
    		endBalanceBar.setVisibility(View.GONE);
    	else {
    		endBalanceBar.setVisibility(View.VISIBLE);
    		endBalanceView.setText(getActivity().getResources().
    				getString(R.string.end_balance, endDate, endBalance.toString()));
    	}
	}
	
	protected void setTypeFilter(int typeFilter) {
		// The adapter is told only when the value actually changes.
		if (this.typeFilter != typeFilter) {
			this.typeFilter = typeFilter;
			adapter.setTypeFilter(typeFilter);
		}
	}

	@Override
	public Loader<List<Transaction>> onCreateLoader(int id, Bundle args) {
		// The loader keeps a reference to this filter and runs its query on a background thread.
		return new TransactionListLoader(getActivity(), filter);
	}
	
	/**
	 * This method is called after the loader is done fetching transactions.
	 * @param loader The loader that was used to fetch the transactions.
	 * @param transactions Transactions.
	 */
	public void showLoadedTransactions(Loader<List<Transaction>> loader, 
			List<Transaction> transactions) {
		// A result can arrive after the fragment has left its activity; it is then dropped.
		if (isDetached() || getActivity() == null)
			return;

		// The loaded list, the account and the type filter go to the adapter together, which is
		// where typeFilter gets applied.
		adapter.showTransactions(transactions, filter.getAccount(), typeFilter);
		if (animationAdapter != null)
			animationAdapter.setShouldAnimateFromPosition(0);
		
		// Runs after showTransactions because the balances read the adapter's new list.
		updateBalances();
		
		// Animate the list in only when the fragment is resumed, otherwise show it at once.
		if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(Loader loader) {
        // The old loader's data is no longer valid, so the adapter is emptied.
        adapter.showTransactions(null, null, 0);
	}


	////////////////////////////////////////////////////////////////////
	//
	// Selection, edit and delete.
	//
	////////////////////////////////////////////////////////////////////
	

    public Transaction getFirstCheckedTransaction() {
    	List<Transaction> trans = getCheckedTransactions();
    	// Returns null when nothing is checked; the first item is the lowest checked position.
    	return trans == null || trans.size() == 0 ? null : trans.get(0);
    }

	public List<Transaction> getCheckedTransactions() {
		ListView view = getListView();
		
		int count = view.getCount();
		// The checked positions are list positions, headers included, matching getItemAtPosition
		// below.
		SparseBooleanArray checked = view.getCheckedItemPositions();
		List<Transaction> trans = new ArrayList<Transaction>();

		for (int i = 0; i < count; i++)
		{
			if (checked.get(i))
			{
				Transaction tran = (Transaction)view.getItemAtPosition(i);
 
				// Rows with no Transaction behind them, such as headers or footers, give null and
				// are skipped.
				if (tran != null)
					trans.add(tran);
			}
		}
		return trans;
	}
	
	public void selectAll() {
		ListView view = getListView();
		// The footer views that BaseListFragment adds are not rows to tick.
		int count = view.getCount() - view.getFooterViewsCount();
		for (int i = 0; i < count; i++)
			view.setItemChecked(i, true);
	}
	
    public void confirmDelete() {
		// The selection is captured now; the transactions are deleted only if the positive button
		// is pressed.
		final List<Transaction> list = getCheckedTransactions();
    	DialogInterface.OnClickListener positiveClicked =
        		new DialogInterface.OnClickListener() {
	      		public void onClick(DialogInterface dialog, int which) {
	      			for (Transaction tran : list)
	      				tran.delete();
      		    }
    	};
    	DialogInterface.OnClickListener negativeClicked =
        		new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Do nothing
      		}
    	};
		
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
    		.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.title_delete_transaction)
	    	.setMessage(R.string.message_delete_transactions)
	    	.setPositiveButton(android.R.string.yes, positiveClicked)
	    	.setNegativeButton(android.R.string.no, negativeClicked);
    	
    	// Showing the dialog through a fragment under this tag lets the fragment manager handle
    	// it.
    	MessageDialogFragment.newInstance(dialog)
			.show(getFragmentManager(), "confirm_delete_trans");
    } 	
    
    public void editSelected() {
    	// One checked row opens the single transaction editor; more than one opens the bulk editor
    	// with all their ids.
    	if (getListView().getCheckedItemCount() == 1) {
	    	Transaction tran = getFirstCheckedTransaction();
	    	if (tran != null) {
	            // Start an activity to create/edit a transaction.
	            Intent intent = new Intent(getActivity(), TransactionActivity.class);
	            intent.setAction(Intent.ACTION_EDIT);
	            intent.putExtra("tran_id", tran.getTranId());
	            startActivityForResult(intent, 0);
	    	}
	    }
		else if (getListView().getCheckedItemCount() > 1) {
			// Start an activity to edit the selected transactions.
            Intent intent = new Intent(getActivity(), ChangeTransactionsActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            List<Transaction> trans = getCheckedTransactions();
            if (trans.size() > 0) {
            	// The ids follow list order, one per checked transaction.
            	long tranIds[] = new long[trans.size()];
            	int i = 0;
	            for (Transaction tran : trans) {
            		tranIds[i++] = tran.getTranId();
	            }
	            intent.putExtra("tran_ids", tranIds);
	            startActivityForResult(intent, 0);
            }
		}	
    }
    
	
	////////////////////////////////////////////////////////////////////
	//
	// Notifications
	//
	////////////////////////////////////////////////////////////////////	

	@Override
	public void onTableChanged(String table) {
		// The transactions table changed, reload transactions.
		if (table.equals("tran")) {
			// Any change to the transaction table reloads the list with the current filter.
			reloadTransactions();
		}
		else if (table.equals("account")) {
			// Account changes are handled in onRowChanged().
		}
		// If the event pertains to the database in general, then reload the 
		// filters and the transactions.
		else if (table.isEmpty()) {
			// An empty table name means the whole database changed. The filter is rebuilt from the
			// fragment arguments, and as in onCreate its type bits stay with typeFilter.
			filter = new Filter(getArguments().getBundle("filter"));
			// typeFilter keeps the value set in onCreate.
			filter.setFlags(filter.getFlags() & ~7);
			reloadTransactions();
		}
	}

	@Override
	public void onRowChanged(Database.Method method, String table, long id) {
		// On an insert, the new row is found by id in the list adapter and scrolled into view.
		if (table.equals("tran")) {
			// If a transaction was added, scroll to show it.
			if (method == Database.Method.INSERT && getListAdapter() != null) {
				ListAdapter adapter = getListAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					Transaction tran = (Transaction)adapter.getItem(i);
					if (tran.getTranId() == id) {
        		        // Scroll the new transaction into view.
						ListView listView = getListView();
			        	// setSelection brings the row near the top; the lines below then check
			        	// whether the last visible child sticks out past the list's bottom.
			        	listView.setSelection(i);
			        	
			        	int firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			        	int lastVisibleIndex = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
			        	// last minus first visible index is the child index of the last visible
			        	// row.
			        	View view = listView.getChildAt(lastVisibleIndex - firstVisibleIndex);
			        	int viewTop = view.getTop();
			        	
			        	// For example, a list 800 high with that row's top at 760 and height 80
			        	// gives 40, so the list scrolls 40 pixels over 200 ms.
			        	int scrollBy = viewTop + view.getMeasuredHeight() - listView.getMeasuredHeight();
			        	if (scrollBy > 0)
			        		listView.smoothScrollBy(scrollBy, 200);
						break;
					}
				}
			}
		}
		else if (table.equals("account")) {
			if (method == Database.Method.UPDATE) {
				// Only an update to the filtered account reloads, since its balances can change.
				if (filter.getAccount() != null && filter.getAccount().getId() == id) {
					reloadTransactions();
				}
			}
			else if (method == Database.Method.DELETE) {
				// Deleting the shown account finishes the activity only when it is exactly
				// TransactionListActivity; other host activities stay open.
				if (filter.getAccount() != null && filter.getAccount().getId() == id &&
						getActivity() != null && getActivity().getClass() == TransactionListActivity.class) 
					getActivity().finish();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Preference changes can arrive while no view exists, and then the adapter is left as it
		// is.
		if (getView() == null)
			return;

		// Only the animation setting rebuilds the list adapter, using the same rule as
		// onViewCreated.
		if (key.equals("transactions.animation")) {
			animationAdapter = Settings.Transactions.createAnimationAdapter(adapter);
			if (animationAdapter == null) 	
				setListAdapter(adapter);
			else {
				animationAdapter.setAbsListView(getListView());
				setListAdapter(animationAdapter);
			}
		}
	}
	
	@Override
	public Account getAccount() {
		// Null before onCreate sets the filter, and also when the filter has no account.
		return filter != null ? filter.getAccount() : null;
	}
	
}
