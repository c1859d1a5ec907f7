package com.ralmetro.emoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralmetro.emoney.db.Category.Type;

import java.util.Locale;

public class ManageCategoriesActivity$SectionsPagerAdapter
		extends FragmentPagerAdapter {
			final ManageCategoriesActivity activity;
			
			public ManageCategoriesActivity$SectionsPagerAdapter(ManageCategoriesActivity activity, FragmentManager fm) {
				super(fm);
				this.activity = activity;
			}

			@Override
			public Fragment getItem(int position) {
				// getItem is called to instantiate the fragment for the given page.
				// Return a CategoriesSectionFragment with the page number as its
				// category type argument.
				Fragment fragment = new ManageCategoriesActivity$CategoriesSectionFragment();
				Bundle args = new Bundle();
				// The page index doubles as the Category$Type ordinal, so page order follows the
				// enum's declaration order.
				args.putInt("category_type", position);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				// One page per category type.
				return Type.values().length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Stays null for a type the switch does not cover, which gives an untitled tab.
				String title = null;
				// Titles are upper-cased with the default locale's casing rules.
				Locale l = Locale.getDefault();
				Type type = Type.values()[position];

				switch (type) {
				case Income:
					title = activity.getString(R.string.title_tab_income)
					.toUpperCase(l);
					break;
				case Expense:
					title = activity.getString(R.string.title_tab_expense)
					.toUpperCase(l);
					break;
				case Transfer:
					title = activity.getString(R.string.title_tab_transfer)
					.toUpperCase(l);
					break;
				}

				return title;
			}
		}
