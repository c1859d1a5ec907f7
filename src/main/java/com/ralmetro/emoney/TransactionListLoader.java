package com.ralmetro.emoney;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.db.Transactions;

import java.util.List;

/**
 * Loads the filtered transaction list off the UI thread and caches the last result, so a later
 * start can deliver it again.
 */
public class TransactionListLoader extends AsyncTaskLoader<List<Transaction>> {
	
	List<Transaction> results = null;
	Filter filter = null;
	
	public TransactionListLoader(Context context, Filter filter) {
		super(context);
		// This keeps a reference to the filter, not a copy, so later changes to the same Filter
		// object affect later loads.
		this.filter = filter;
	}

	@Override
	public List<Transaction> loadInBackground() {
		return queryTransactions();
	}

	public List<Transaction> queryTransactions() {
	    List<Transaction> list = null;
		try {
			// Any exception gives a null result instead of reaching the loader framework, so the
			// fragment receives null.
			list = new Transactions(filter).loadTransactions();
		} catch (Exception e) {
			Log.e("TransactionListLoader", "", e);
			return null;
		}
		
		return list;
	}


    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<Transaction> data) {
        // Delivery goes through setResult so that caching happens in one place.
        setResult(data);
    }
	
	/**
     * Stores the {@code data} result and, if the Loader is
     * {@link #onStartLoading() started}, delivers it to the Loader's listener.
     * 
     * @param data The result of the load
     */
	public void setResult(List<Transaction> data) {
        // The Loader has been reset; release the result.
        if (isReset() && data != null) {
        	releaseResult(data);
        	return;
        }

        // The result is cached even while stopped, so onStartLoading can deliver it later.
        List<Transaction> oldResults = results;
        results = data;
        
        if (isStarted())
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);

        // The previous result is released, not the one just delivered.
        if (oldResults != null && oldResults != data)
            releaseResult(oldResults);
}
    
	/**
     * Releases the resources held by a result list. Transaction lists hold none,
     * so this does nothing.
     * 
     * @param data The result to release
     */
    protected void releaseResult(List<Transaction> data) {
    }
    
    /**
     * Starts an asynchronous load of the transaction list. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once. A new load follows only if the content changed or
        // nothing is cached. takeContentChanged also clears that flag.
        if (results != null)
        	setResult(results);

        if (takeContentChanged() || results == null)
            // If an underlying data change has been detected,
            // or if there are no results yet, we should perform a new query.
            forceLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Called when a previously created loader has been canceled.
     */
    @Override
    public void onCanceled(List<Transaction> data) {
        handleCanceled(data);
    }

    /**
     * Called when a previously created loader has been canceled.
     * @param data The data that was returned.
     */
    public void handleCanceled(List<Transaction> data) {
        super.onCanceled(data);

        // Release the result.
        releaseResult(data);
    }


    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the results.
        if (results != null) {
            releaseResult(results);
            // Clearing the cache makes the next start force a fresh load.
            results = null;
        }
    }
}
