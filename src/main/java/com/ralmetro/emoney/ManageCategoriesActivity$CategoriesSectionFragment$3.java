package com.ralmetro.emoney;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.ralmetro.emoney.db.Category;

import java.util.List;

/**
 * Positive button of the delete prompt. It deletes each category captured when the dialog was
 * built, not the current selection.
 */
class ManageCategoriesActivity$CategoriesSectionFragment$3 implements
		DialogInterface.OnClickListener {

	final ManageCategoriesActivity$CategoriesSectionFragment fragment;
	final List categories;
	final FragmentActivity activity;
	
	ManageCategoriesActivity$CategoriesSectionFragment$3(ManageCategoriesActivity$CategoriesSectionFragment fragment, List categories, FragmentActivity activity) {
		this.fragment = fragment;
		this.categories = categories;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (Category c : (List<Category>) categories)
			CategoryActivity.confirmDelete(activity, c);
	}
}
