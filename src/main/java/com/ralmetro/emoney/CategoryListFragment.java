/*
 * Shows the categories in a list whose adapter is rebuilt off the main thread whenever the date
 * range or the activate-on-click mode changes, or the category or transaction tables change. The
 * fragment registers as a table-change listener while attached and unregisters on detach, and
 * onTableChanged calls loadCategories, whose AsyncTask builds a CategoryListAdapter and swaps it
 * in. In multi-choice mode the action mode title shows how many rows are checked and its subtitle
 * shows their summed balance. Activating a row turns it into a Filter for filterListener, and the
 * context actions either delete the checked categories after a confirmation or open the first
 * checked one for editing.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment showing the categories, with multi-select actions
 * to delete or edit them.
 */
public class CategoryListFragment extends SummaryListFragment implements Database.OnTableChangeListener {

	/**
	 * Stays null until the first background load delivers an adapter; setActivatedPosition returns
	 * early while it is null.
	 */
	protected CategoryListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets onCreateOptionsMenu add R.menu.categories to the host's menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_category_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Each check change recomputes the count and the sum from scratch over every row, rather
		// than adjusting a running total.
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, boolean checked) {
				int size = 0;
				int itemCount = getListView().getCount();
				Money sum = new Money();

				// List positions include header views, so adapter indices are shifted by the
				// header count, and the second bound stops before positions past the adapter's
				// end. Example: with 1 header, 3 adapter rows and a list count of 5, i runs from 1
				// to 3 and reads adapter rows 0 to 2.
				for (int i = getListView().getHeaderViewsCount(); i < itemCount && i - getListView().getHeaderViewsCount() < adapter.getCount(); ++i) {
					if (getListView().isItemChecked(i)) {
						size++;
						// The result of add is assigned back to sum.
						sum = sum.add(adapter.getBalance(i - getListView().getHeaderViewsCount()));
					}
				}

				mode.setTitle(getResources().getString(R.string.selected_item_count, size));
                mode.setSubtitle(sum.toString());
		        // Edit works on a single category, so it is offered only when exactly one row is
		        // checked.
		        mode.getMenu().findItem(R.id.action_edit).setVisible(getListView().getCheckedItemCount() == 1);

                // headers and summary rows (id 0) cannot be checked
                if (position < getListView().getHeaderViewsCount() || adapter.getItem(position - getListView().getHeaderViewsCount()).getId() == 0)
                    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getListView().setItemChecked(position, false);
                            }
                        }, 10);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_delete:
						// The checked categories are read inside showDeleteConfirmation before
						// mode.finish() ends the action mode and clears the checks, so this order
						// must stay.
						showDeleteConfirmation();
						mode.finish();
						return true;
					case R.id.action_edit:
						// Like delete, the checked row is read before the mode is finished.
						editSelectedCategory();
						mode.finish();
						return true;
					default:
						break;
				}

				// Any other item is left unhandled.
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.manage_categories_context, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // Registering on attach and removing on detach keeps reloads tied to the time the fragment
        // has an activity.
        Database.addTableChangeListener(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

        Database.removeTableChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.categories, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
    protected void loadCategories() {
		// Without an activity there is no context for building the adapter.
		if (getActivity() == null)
			return;

        new AsyncTask<Void, Void, CategoryListAdapter>() {
            @Override
            protected void onPreExecute() {
                // The list is hidden with a progress indicator until the new adapter is set.
                setListShown(false);
                super.onPreExecute();
            }

            @Override
            protected CategoryListAdapter doInBackground(Void... params) {
                if (getActivity() == null)
                    return null;

                // The adapter is built on the background thread with the current click mode and
                // date range.
                return new CategoryListAdapter(getActivity(), activateOnItemClick, dateRange);
            }
            @Override
            protected void onPostExecute(CategoryListAdapter adapter) {
                // A load that finishes after the fragment was detached, or that produced nothing,
                // is dropped.
                if (getActivity() == null || adapter == null)
                    return;

                CategoryListFragment.this.adapter = adapter;
                setListAdapter(CategoryListFragment.this.adapter);
                setListShown(true);
                // After each reload in activating mode the first position is activated, which also
                // sends a filter and sets the subtitle.
                if(activateOnItemClick) setActivatedPosition(0);
                super.onPostExecute(adapter);
            }
        }.execute();
	}

    @Override
    public void onTableChanged(String table) {
        // An empty table name triggers a reload, as do changes to the category or transaction
        // tables.
        if (table.isEmpty() || table.equals("category") || table.equals("tran"))
            loadCategories();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Turns activate on item click on or off and reloads the categories.
     */
    @Override
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        super.setActivateOnItemClick(activateOnItemClick);
        loadCategories();
    }

    /**
     * Activates the given position, notifies the filter listener and
     * updates the action bar subtitle.
     */
    @Override
    protected void setActivatedPosition(int position) {
        super.setActivatedPosition(position);

        if (adapter == null)
            return;

        Category category = null;

        // Header positions, or a missing listener, send no filter and leave category null.
        if (position >= getListView().getHeaderViewsCount() && filterListener != null) {
			Filter filter = new Filter(dateRange);
            category = adapter.getItem(position - getListView().getHeaderViewsCount());
            // Summary rows (id 0) filter by their category type through a flag: 1 for Income, 2
            // for Expense, 4 for Transfer; other rows filter by the category itself.
            if (category.getId() == 0) {
                switch (category.getType()) {
                    case Income:
                        filter.setFlags(1);
                        break;
                    case Expense:
                        filter.setFlags(2);
                        break;
                    case Transfer:
                        filter.setFlags(4);
                        break;
                    default:
                        break;
                }
            } else
    			filter.setCategory(category, true);
			
	        filterListener.onFilterSelected(filter);
        }
        
        if (activateOnItemClick) {
	        // The subtitle is empty for an invalid position, shows the category when one was
	        // resolved, and otherwise shows the all-categories text.
	        if (position == ListView.INVALID_POSITION) 
	        	((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle("");
	        else if (category != null)
	        	((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(category.toString());
	        else
	        	((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.all_categories));
	        	
	        // A null category is passed when no row was resolved.
	        adapter.setSelected(category);
        }
    }

    @Override
    public void onPeriodSelected(DateRange period) {
		// The same period is ignored, so no reload happens.
		if (!period.equals(dateRange)) {
	   		super.onPeriodSelected(period);
	   		loadCategories();
		}
	}

	public List<Category> getCheckedCategories() {
		ListView listView = getListView();

		int itemCount = listView.getCount();
		SparseBooleanArray checked = listView.getCheckedItemPositions();

		List<Category> categories = new ArrayList<>();
		
		// Every position is scanned, headers included; rows whose item is null are skipped.
		for (int i = 0; i < itemCount; ++i) {
			if (checked.get(i)) {
				Category category = (Category) listView.getItemAtPosition(i);
				if (category != null)
					categories.add(category);
			}
		}

        return categories;
	}

    public Category getFirstCheckedCategory() {
        List<Category> categories = getCheckedCategories();
        // An empty selection gives null.
        if (categories == null || categories.size() == 0)
            return null;
        else
            return categories.get(0);
    }
	
	public void showDeleteConfirmation() {
		final FragmentActivity activity = getActivity();

		// The list is captured now, so the deletion uses the rows that were checked when the
		// dialog opened.
		final List<Category> categories = getCheckedCategories();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.setTitle(R.string.title_delete_category)
            .setMessage(R.string.message_delete_categories)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Each category is handed to CategoryActivity.confirmDelete with the activity
                	// captured before the dialog was shown.
                	for (Category category: categories)
                		CategoryActivity.confirmDelete(activity, category);
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });

        MessageDialogFragment.newInstance(alertDialog).show(getFragmentManager(), "confirm_delete_categories");
	}

	public void editSelectedCategory() {
		Category category = getFirstCheckedCategory();
		if (category == null)
			return;
		
		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// The category is passed by its id under "category_id", with request code 0.
		intent.putExtra("category_id", category.getId());
		startActivityForResult(intent, 0);
	}
}
