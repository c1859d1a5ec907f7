package com.ralmetro.emoney;

import android.content.DialogInterface;

/**
 * Negative button of the delete prompt. It does nothing, so no category is deleted.
 */
class ManageCategoriesActivity$CategoriesSectionFragment$4 implements
		DialogInterface.OnClickListener {
	
	final ManageCategoriesActivity$CategoriesSectionFragment fragment;
	
	ManageCategoriesActivity$CategoriesSectionFragment$4(ManageCategoriesActivity$CategoriesSectionFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
