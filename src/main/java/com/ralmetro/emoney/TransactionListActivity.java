/*
 * Hosts one TransactionsFragment in a container, built from the intent's "filter" bundle and
 * "show_by_category" flag (true by default), and relays period changes to whatever fragment fills
 * that container.
 */
package com.ralmetro.emoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.ralmetro.emoney.db.DateRange;

public class TransactionListActivity extends ActionBarActivity implements PeriodListAdapter.OnPeriodSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding another one would place a duplicate in the container.
        if (savedInstanceState == null) {
            TransactionsFragment f = new TransactionsFragment();
            Bundle extras = new Bundle();
            extras.putBundle("filter", getIntent().getBundleExtra("filter"));
            extras.putBoolean("show_by_category", getIntent().getBooleanExtra("show_by_category", true));
            f.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.transaction_list_container, f).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPeriodSelected(DateRange dateRange) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.transaction_list_container);
        // The fragment receives the range only if it implements the listener; otherwise the
        // selection is dropped.
        if (content != null && content instanceof PeriodListAdapter.OnPeriodSelectedListener) {
            ((PeriodListAdapter.OnPeriodSelectedListener)content).onPeriodSelected(dateRange);
        }
    }
}
