package com.ralmetro.emoney;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * Drives the contextual action bar while rows are checked. The title shows the checked count, and
 * actions apply to the checked rows.
 */
class ManageCategoriesActivity$CategoriesSectionFragment$1 implements AbsListView.MultiChoiceModeListener {
	
	final ManageCategoriesActivity$CategoriesSectionFragment fragment;
	
	ManageCategoriesActivity$CategoriesSectionFragment$1(ManageCategoriesActivity$CategoriesSectionFragment fragment) {
		this.fragment = fragment;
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

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		mode.setTitle(String.valueOf(fragment.getListView().getCheckedItemCount()));
		MenuItem editItem = mode.getMenu().findItem(R.id.action_edit);
		// Edit works on one category, so it is hidden unless exactly one row is checked.
		editItem.setVisible(fragment.getListView().getCheckedItemCount() == 1);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			fragment.confirmDelete();
			// Ends the action mode once the action has been handed off.
			mode.finish();
			return true;
		case R.id.action_edit:
			fragment.editCategory();
			mode.finish();
			return true;
		default:
			return false;
		}
	}
}
