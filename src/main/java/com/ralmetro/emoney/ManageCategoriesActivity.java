/*
 * Shows the app's categories on a tabbed screen with one swipeable list page per Category.Type,
 * and keeps the action bar tabs and the ViewPager in step in both directions by page index. Each
 * page is a CategoriesSectionFragment whose list is built by CategoriesAdapter from
 * Database.getCategories() for that type. The page rebuilds its list whenever the database reports
 * a change to the category table while the fragment is attached. A long-press multi-choice mode
 * offers delete, which goes through a confirmation dialog, and edit, which opens CategoryActivity.
 * The add button starts an insert for the page's type.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the TabListener for every tab added in onCreate, so a tab and a pager page share one
 * index, both counted from Type.values() through the adapter.
 */
public class ManageCategoriesActivity extends ActionBarActivity implements
		ActionBar.TabListener {
	/**
	 * Supplies both the pager pages and the tab titles, so the tab count always equals getCount().
	 */
	SectionsPagerAdapter sectionsAdapter;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each of the primary sections
		// of the activity.
		sectionsAdapter = new SectionsPagerAdapter(this,
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		pager = (ViewPager) findViewById(R.id.pager);
		// The pager and its adapter are set up before the tab loop because adding the first tab
		// can select it, and onTabSelected then calls pager.setCurrentItem.
		pager.setAdapter(sectionsAdapter);

		// When swiping between different sections, select the corresponding
		// tab.
		pager.setOnPageChangeListener(new TabSyncPageChangeListener(this, actionBar));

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
	 * Tab position and page index match one to one, so no lookup is needed.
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
	 * Only the super call is needed, because FragmentActivity forwards results to the fragment
	 * that called startActivityForResult, as editCategory does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds category rows in one of two modes: with a type, a flat list of that type's
	 * categories; with type null, a header row per Type followed by that type's categories.
	 * showRoot prepends a root row whose type is null.
	 */
	public static class CategoriesAdapter
			extends ArrayAdapter<Category> {

		protected Type type = null;
		protected int layoutResId = 0;
		/**
		 * True only in the type-null mode; it doubles the view type count so header and row
		 * layouts are never recycled into each other.
		 */
		protected boolean headersEnabled = false;

		public CategoriesAdapter(Context context,
				Type type, int resource, boolean showRoot) {
			super(context, resource, new ArrayList<Category>());
			this.layoutResId = resource;
			this.type = type;
			// Without this, each add and addAll would notify the list. The adapter is filled
			// quietly instead, with one notifyDataSetChanged at the end. The flag also stays off
			// afterwards.
			setNotifyOnChange(false);

			if (showRoot) { // Add a Category object with id = 0 as the root category.
				Category root = new Category();
				root.setName(context.getResources().getString(
						R.string.root_category));
				// A null type keeps the root out of the header branch of getView, so it renders as
				// a normal row with its icon hidden.
				root.setType(null);
				add(root);
			}

			// If this is the manage categories screen, create the sections for
			// the subcategories.
			if (type == null) {
				// Header titles are taken by enum ordinal, so this array needs an entry for
				// every Category.Type value, in the same order.
				String[] types = getContext().getResources().getStringArray(
						R.array.transaction_type_plural);
				// Indexes the string array in step with enum order, e.g. the third Type value
				// takes types[2].
				int i = 0;
				for (Type t : Type.values()) {
					Category c = new Category();
					c.setName(types[i]);
					c.setType(t);

					// Each header goes directly before its type's categories, so the list reads
					// header, its categories, then the next header.
					add(c);
					addAll(Database.getCategories().getListByType(t));
					i++;
				}

				headersEnabled = true;
			} else {
				addAll(Database.getCategories().getListByType(type));
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Category category = getItem(position);

			// Header rows are recognized by id 0 together with a non-null type; the root row (id
			// 0, type null) falls through to the row branch.
			if (category.getId() == 0 && category.getType() != null) {
				// Reusing convertView is only correct because getItemViewType gives headers and
				// rows different types, so a recycled view always has the matching layout.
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

				// The description view is optional in the row layout, and it is collapsed when the
				// text is empty so the name sits alone.
				if (description != null) {
					description.setText(category.getDescription());
					description.setVisibility(category.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
				}

				// INVISIBLE rather than GONE keeps the icon's space, so the root's name lines up
				// with the other rows.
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

						// Counts ancestors by walking getParent until null. For example, a
						// category whose parent also has a parent gets level 2, and with a 48 px
						// icon width that is a 96 px left margin.
						while ((parentCategory = parentCategory.getParent()) != null)
							level++;

						params.setMargins(level * icon.getLayoutParams().width, 0, 0, 0);
					} else {
						// The params object is changed in place on a possibly recycled view, so
						// margins left over from an indented row must be reset here.
						params.setMargins(0, 0, 0, 0);
					}
				}

				// A listener is attached only when the layout made the icon clickable. If the
				// parent is not a ListView, the cast throws and the row is left without an icon
				// listener.
				if (icon.isClickable()) {
					try {
						final ListView listView = (ListView) parent;
						// A listener is created on every bind, so a recycled view always carries
						// the position it currently shows.
						icon.setOnClickListener(new ToggleCheckedListener(this, listView, position));
					} catch (Exception e) {
					}
				}
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// The dropdown reuses the row rendering. Indentation is applied only when the given
			// parent is a ListView.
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

		/**
		 * Header rows are not disabled here; both methods defer to ArrayAdapter.
		 */
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return super.areAllItemsEnabled();
		}

		/**
		 * Lets a tap on a row's icon flip that row's checked state without going through the row
		 * click, which opens the editor.
		 */
		private static class ToggleCheckedListener implements android.view.View.OnClickListener {

			final ManageCategoriesActivity.CategoriesAdapter adapter;
			final ListView listView;
			final int position;

			ToggleCheckedListener(ManageCategoriesActivity.CategoriesAdapter adapter, ListView listView, int position) {
				this.adapter = adapter;
				this.listView = listView;
				this.position = position;
			}

			@Override
			public void onClick(View arg0) {
				// Reads the current state and sets its opposite, so a second tap undoes the first.
				listView.setItemChecked(position, !listView.isItemChecked(position));
			}
		}
	}

	private static class TabSyncPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		final ManageCategoriesActivity activity;
		final ActionBar actionBar;

		TabSyncPageChangeListener(ManageCategoriesActivity activity, ActionBar actionBar) {
			this.activity = activity;
			this.actionBar = actionBar;
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the tab at the same index keeps the tab strip in line with a swipe.
			actionBar.setSelectedNavigationItem(position);
		}
	}

	private static class SectionsPagerAdapter
			extends FragmentPagerAdapter {
		final ManageCategoriesActivity activity;

		public SectionsPagerAdapter(ManageCategoriesActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		/**
		 * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
		 * position yet, so each page is created once and then reused.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a CategoriesSectionFragment with the page number as its
			// category type argument.
			Fragment fragment = new CategoriesSectionFragment();
			Bundle args = new Bundle();
			// The page index doubles as the Category.Type ordinal, so page order follows the
			// enum's declaration order.
			args.putInt("category_type", position);
			// Putting the type in arguments rather than a field lets it survive fragment
			// recreation, where getCategoryType reads it back.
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
			// Maps the page index to a Type, then to a string resource shown in upper case for the
			// default locale. A Type with no case here leaves the title null.
			String title = null;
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

	/**
	 * One pager page. It listens for table changes from attach to detach, and each time its view
	 * is created it sets up the selection mode, the add button and the adapter.
	 */
	public static class CategoriesSectionFragment
			extends ListFragment implements OnTableChangeListener {

		public Type getCategoryType() {
			// The argument is an enum ordinal set by the pager adapter. A value outside
			// Category.Type's range throws.
			return Type.values()[getArguments().getInt("category_type")];
		}

		/**
		 * Every reload builds a fresh adapter from the database rather than updating the old one,
		 * so the list always mirrors current data. The false argument leaves out the root row.
		 */
		public void reloadAdapter() {
			// Set up the adapter with the categories of this section's type.
			Type cType = getCategoryType();
			getListView().setAdapter(
					new ManageCategoriesActivity.CategoriesAdapter(getActivity(), cType, R.layout.category_item, false));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// ListFragment's getListView requires this layout to contain a ListView with the id
			// android.R.id.list. The code below also needs a view with the id actionAdd.
			View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Set up the ListView.
			getListView().setMultiChoiceModeListener(new SelectionModeListener(this));

			view.findViewById(R.id.actionAdd).setOnClickListener(new AddClickListener(this));

			// The adapter is loaded last, after the selection listener and add button are set up
			// on the new view.
			reloadAdapter();
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Registration spans attach to detach, which outlasts the view. A change reported
			// after the view is destroyed makes getListView throw, and onTableChanged absorbs
			// that.
			Database.addTableChangeListener(this);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			Database.removeTableChangeListener(this);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			Category category = (Category) getListView().getItemAtPosition(position);
			CategoryActivity.startEdit(getActivity(), category);
		}

		/**
		 * Returns the first checked category in list order, or null when nothing is checked.
		 */
		public Category getCheckedCategory() {
			List<Category> categories = getCheckedCategories();
			return categories == null || categories.size() == 0 ? null : categories.get(0);
		}

		/**
		 * Scans every list position in order. For example, with 5 rows and positions 1 and 3
		 * checked, it returns those two categories in that order. Null items are skipped.
		 */
		public List<Category> getCheckedCategories() {
			ListView listView = getListView();
			int count = listView.getCount();
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			Category c;
			List<Category> checkedCats = new ArrayList<Category>();

			for (int i = 0; i < count; i++) {
				if (checked.get(i)) {
					c = (Category) listView.getItemAtPosition(i);
					if (c != null)
						checkedCats.add(c);
				}
			}

			return checkedCats;
		}

		/**
		 * The checked categories and the activity are captured now because onActionItemClicked
		 * ends the action mode right after this call, which clears the checks before the user
		 * answers the dialog.
		 */
		public void confirmDelete() {
			final FragmentActivity activity = getActivity();
			final List<Category> categories = getCheckedCategories();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.title_delete_category)
			.setPositiveButton(android.R.string.yes,
					new DeleteClickListener(this, categories, activity))
			.setNegativeButton(android.R.string.no,
					new CancelClickListener(this))
			.setMessage(R.string.message_delete_categories);

			// The builder is shown through a MessageDialogFragment under a fixed tag rather than
			// as a bare AlertDialog.
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(builder);
			dialog.show(getFragmentManager(), "confirm_delete_categories");
		}

		/**
		 * Acts only on the first checked category; the edit action is visible only when exactly
		 * one row is checked. A row tap instead opens the editor through
		 * CategoryActivity.startEdit.
		 */
		public void editCategory() {
			Category c = getCheckedCategory();
			if (c == null)
				return;

			Intent intent = new Intent(getActivity(), CategoryActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("category_id", c.getId());
			// The result is delivered back to this fragment through the activity's
			// onActivityResult.
			startActivityForResult(intent, 0);
		}
		/**
		 * An empty table name counts as a change to every table, so it also triggers a reload.
		 */
		@Override
		public void onTableChanged(String table) {
			try {
				if (table.isEmpty() || table.equals("category"))
					reloadAdapter();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Drives the contextual action mode for multi-choice selection on a page's list, forwarding
	 * the menu actions to the owning fragment.
	 */
	private static class SelectionModeListener implements AbsListView.MultiChoiceModeListener {

		final CategoriesSectionFragment fragment;

		SelectionModeListener(CategoriesSectionFragment fragment) {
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
			// The title shows how many rows are checked, e.g. "3", and is refreshed on every check
			// or uncheck.
			mode.setTitle(String.valueOf(fragment.getListView().getCheckedItemCount()));
			MenuItem editItem = mode.getMenu().findItem(R.id.action_edit);
			editItem.setVisible(fragment.getListView().getCheckedItemCount() == 1);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// confirmDelete has already captured the checked categories, so ending the mode here
			// does not lose the selection.
			case R.id.action_delete:
				fragment.confirmDelete();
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

	private static class AddClickListener implements
			View.OnClickListener {

		final CategoriesSectionFragment fragment;

		AddClickListener(CategoriesSectionFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// The new category takes the type of the page whose add button was pressed.
			CategoryActivity.startInsert(fragment.getActivity(), fragment.getCategoryType());
		}
	}

	private static class DeleteClickListener implements
			DialogInterface.OnClickListener {

		final CategoriesSectionFragment fragment;
		final List<Category> categories;
		final FragmentActivity activity;

		DeleteClickListener(CategoriesSectionFragment fragment, List<Category> categories, FragmentActivity activity) {
			this.fragment = fragment;
			this.categories = categories;
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Runs CategoryActivity.confirmDelete once for each category captured when the dialog
			// was built, in list order.
			for (Category c : categories)
				CategoryActivity.confirmDelete(activity, c);
		}
	}

	/**
	 * The negative button needs no action of its own; AlertDialog dismisses the dialog on any
	 * button press.
	 */
	private static class CancelClickListener implements
			DialogInterface.OnClickListener {

		final CategoriesSectionFragment fragment;

		CancelClickListener(CategoriesSectionFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
