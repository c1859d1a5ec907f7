package com.ralmetro.emoney;

import android.view.View;

class ManageCategoriesActivity$CategoriesSectionFragment$2 implements
		View.OnClickListener {
	
	final ManageCategoriesActivity$CategoriesSectionFragment fragment;
	
	ManageCategoriesActivity$CategoriesSectionFragment$2(ManageCategoriesActivity$CategoriesSectionFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Opens the insert screen preset to this page's type, so the new category belongs to the
		// current tab.
		CategoryActivity.startInsert(fragment.getActivity(), fragment.getCategoryType());
	}
}
