package com.ralmetro.emoney;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralmetro.emoney.db.Filter;

/**
 * Base of the home-screen lists of MainActivity. A row tap activates its position, and the
 * subclasses turn the activated row into a filter for the host, which implements
 * Filter.OnFilterSelected.
 */
public class MainListFragment extends BaseListFragment
{
	/**
	 * True in two-pane layouts: the activated row stays marked and its filter fills the right pane.
	 */
	protected boolean activateOnItemClick = false;
	protected Filter.OnFilterSelected filterListener = null;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof Filter.OnFilterSelected)
			filterListener = (Filter.OnFilterSelected) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		filterListener = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The subclasses build their adapters here, so this must run once the view exists. The host
		// asks for activation through the "activate_on_item_click" argument.
		setActivateOnItemClick(getArguments().getBoolean("activate_on_item_click", false));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);
		setActivatedPosition(position);
	}

	public void setActivateOnItemClick(boolean activateOnItemClick)
	{
		this.activateOnItemClick = activateOnItemClick;
	}

	/**
	 * position is a list position, header views included; INVALID_POSITION clears the activation.
	 * The subclasses mark the row and report its filter to filterListener.
	 */
	protected void setActivatedPosition(int position)
	{
	}
}
