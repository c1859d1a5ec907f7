package com.ralmetro.emoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.Database;

import java.util.ArrayList;

/**
 * Hosts one tab per category type. The tab bar and the ViewPager are kept in step in both
 * directions, so tab i and page i always show the same type.
 */
public class ManageCategoriesActivity extends ActionBarActivity implements
		ActionBar.TabListener {
	ManageCategoriesActivity$SectionsPagerAdapter sectionsAdapter;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode has to be set before the loop below adds tabs to the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each of the primary sections
		// of the activity.
		sectionsAdapter = new ManageCategoriesActivity$SectionsPagerAdapter(this,
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(sectionsAdapter);

		// When swiping between different sections, select the corresponding
		// tab.
		pager.setOnPageChangeListener(new ManageCategoriesActivity$1(this, actionBar));

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < sectionsAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(sectionsAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_categories, menu);
		return true;
	}

	/**
	 * Tabs are added in adapter order, so a tab's position is also its page index.
	 */
	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	/**
	 * Calling super keeps the support library's routing of results to the fragment that called
	 * startActivityForResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists the categories of one type. With a null type it lists every type, with a header row before
	 * each group. Headers are id-0 categories with a non-null type. The optional root row is id 0 with
	 * a null type.
	 */
	public static class CategoriesAdapter
			extends ArrayAdapter<Category> {

		protected Type type = null;
		protected int layoutResId = 0;
		protected boolean headersEnabled = false;

		public CategoriesAdapter(Context context,
				Type type, int resource, boolean showRoot) {
			super(context, resource, new ArrayList<Category>());
			this.layoutResId = resource;
			this.type = type;
			// Adding rows sends no change events. The single notifyDataSetChanged at the end
			// sends one update.
			setNotifyOnChange(false);

			if (showRoot) { // Add a Category object with id = 0 as the root category.
				Category root = new Category();
				root.setName(context.getResources().getString(
						R.string.root_category));
				root.setType(null);
				add(root);
			}

			// If this is the manage categories screen, create the sections for
			// the subcategories.
			if (type == null) {
				// Header titles are taken by enum ordinal, so this array needs an entry for
				// every Category$Type value, in the same order.
				String[] types = getContext().getResources().getStringArray(
						R.array.transaction_type_plural);
				int i = 0;
				for (Type t : Type.values()) {
					Category c = new Category();
					c.setName(types[i]);
					c.setType(t);

					add(c);
					addAll(Database.getCategories().getListByType(t));
					i++;
				}

				// Turns on the second view type, so header views are never recycled as
				// category rows.
				headersEnabled = true;
			} else {
				addAll(Database.getCategories().getListByType(type));
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Category category = getItem(position);

			// Only headers use the header layout. The root row falls through to the category
			// layout, with its icon hidden below.
			if (category.getId() == 0 && category.getType() != null) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					convertView = inflater.inflate(R.layout.header_item,
							null);
				}

				TextView title = (TextView) convertView.findViewById(R.id.title);
				title.setText(category.getName());
			} else {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(layoutResId, null);
				}

				View container = convertView.findViewById(R.id.container);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView description = (TextView) convertView.findViewById(R.id.description);

				icon.setBackgroundColor(category.getColor());
				icon.setImageResource(category.getIconId());
				name.setText(category.getName());

				if (description != null) {
					description.setText(category.getDescription());
					description.setVisibility(category.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
				}

				if (category.getId() == 0)
					icon.setVisibility(View.INVISIBLE);
				else
					icon.setVisibility(View.VISIBLE);

				if (container != null && container.getLayoutParams() instanceof FrameLayout.LayoutParams) {
					// Encode the hierarchy depth into the container's layout margin as a poor
					// man's version of an indentation for child categories.
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container
							.getLayoutParams();

					if (parent instanceof ListView) { // Don't add the indentation for the category selection spinner.
						int level = 0;
						Category parentCategory = category;

						// Example: a category whose parent also has a parent gets level 2, so
						// it is indented by two icon widths.
						while ((parentCategory = parentCategory.getParent()) != null)
							level++;

						params.setMargins(level * icon.getLayoutParams().width, 0, 0, 0);
					} else {
						params.setMargins(0, 0, 0, 0);
					}
				}

				// Only icons whose layout marks them clickable get the check toggle.
				if (icon.isClickable()) {
					try {
						final ListView listView = (ListView) parent;
						icon.setOnClickListener(new ManageCategoriesActivity$CategoriesAdapter$1(this, listView, position));
					} catch (Exception e) {
					}
				}
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows are bound exactly like list rows.
			return getView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// The value must stay below getViewTypeCount(). Headers are type 0 and rows type 1 only
			// when headers are enabled; otherwise every row is type 0.
			return getItem(position).getId() == 0 && headersEnabled ? 0 : getViewTypeCount() - 1;
		}

		@Override
		public int getViewTypeCount() {
			return headersEnabled ? 2 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return super.areAllItemsEnabled();
		}

	}
}
