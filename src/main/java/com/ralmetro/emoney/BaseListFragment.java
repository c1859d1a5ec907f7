/*
 * Base list fragment that switches between a progress panel and the list, with optional fades, and
 * wires an optional floating action menu whose income, expense and transfer buttons start new
 * entries. onViewCreated binds the optional views, adds footers under the list when the menu is
 * visible, and attaches the click listeners. Both show overrides route to animateListShown, which
 * tracks the current state.
 */
package com.ralmetro.emoney;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.util.Util;
import com.ralmetro.util.widget.fab.FloatingActionsMenu;

public class BaseListFragment extends ListFragment
{
	View progressContainer = null;
	View listContainer = null;
	TextView emptyView = null;
	/**
	 * Starts true, so a first request to show the list does nothing; only real changes are
	 * applied.
	 */
	private boolean listShown = true;

	@Override
	public void onPause()
	{
		// The action menu is optional; it is collapsed only if the layout has one.
		if(getView().findViewById(R.id.actionMenu) != null)
		{
			FloatingActionsMenu actionMenu = (FloatingActionsMenu)getView().findViewById(R.id.actionMenu);
			actionMenu.collapse();
		}

		super.onPause();
	}

	public Account getAccount()
	{
		// Returns null here, so the add buttons pass no account unless a subclass overrides this.
		return null;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        ButterKnife.inject(this, view);
        
        // The empty view is optional; when present, the list shows it whenever it has no items.
        if(emptyView != null)
        	getListView().setEmptyView(emptyView);
        
        View actionMenu = view.findViewById(R.id.actionMenu);
        if(actionMenu != null && actionMenu.getVisibility() == View.VISIBLE)
        {
        	// Both footers are added as not selectable, so taps on them do nothing, and the list's
        	// own footer dividers are turned off in favor of the added one.
        	getListView().setFooterDividersEnabled(false);
        	
        	// Footer divider and spacer leave room below the list for the action menu
        	View divider = new View(getActivity());
        	divider.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        	divider.setMinimumHeight((int)Util.dpToPx(1, getActivity()));
        	getListView().addFooterView(divider, null, false);
            
            View spacer = new View(getActivity());
            spacer.setMinimumHeight((int)Util.dpToPx(72, getActivity()));
            getListView().addFooterView(spacer, null, false);
        }
        
        final View addIncome = view.findViewById(R.id.actionAddIncome);
        if(addIncome != null)
        	addIncome.setOnClickListener(new IncomeClickListener(this, this));
        
        final View addExpense = view.findViewById(R.id.actionAddExpense);
        if(addExpense != null)
        	addExpense.setOnClickListener(new ExpenseClickListener(this, this));
        
        final View addTransfer = view.findViewById(R.id.actionAddTransfer);
        if(addTransfer != null)
        	addTransfer.setOnClickListener(new TransferClickListener(this, this));
    }
	
	@Override
	public void setListShown(boolean shown)
	{
		animateListShown(shown, true);
	}
	
	@Override
	public void setListShownNoAnimation(boolean shown)
	{
		animateListShown(shown, false);
	}

	protected void animateListShown(boolean shown, boolean animate)
	{
		// Nothing happens without both containers or when the requested state already holds.
		if (progressContainer != null && listContainer != null && listShown != shown)
		{
			listShown = shown;
			if(shown)
			{
				// Fades need an attached activity; otherwise both views drop any running animation
				// and change visibility directly.
				if(animate && getActivity() != null)
				{
					progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
					listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}
				else
				{
					progressContainer.clearAnimation();
					listContainer.clearAnimation();
				}
				progressContainer.setVisibility(View.GONE);
				listContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				if(animate && getActivity() != null)
				{
					progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
					listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}
				else
				{
					progressContainer.clearAnimation();
					listContainer.clearAnimation();
				}
				progressContainer.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void setEmptyText(CharSequence text)
	{
		if(emptyView != null)
			emptyView.setText(text);
	}
}
