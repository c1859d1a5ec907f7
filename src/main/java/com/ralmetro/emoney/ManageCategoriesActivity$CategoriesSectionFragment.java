package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the category screen. It lists the categories of the type in its "category_type"
 * argument and reloads when the category table changes.
 */
public class ManageCategoriesActivity$CategoriesSectionFragment
		extends ListFragment implements OnTableChangeListener {

			public Type getCategoryType() {
				// The argument is an enum ordinal set by the pager adapter. A value outside
				// Category$Type's range throws.
				int ti = getArguments().getInt("category_type");
				return Type.values()[ti];
			}

			/**
			 * A new adapter is built on every reload, so the categories are read again from
			 * Database each time.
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
				View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
				return rootView;
			}

			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);

				// Set up the ListView.
				getListView().setMultiChoiceModeListener(new ManageCategoriesActivity$CategoriesSectionFragment$1(this));

				view.findViewById(R.id.actionAdd).setOnClickListener(new ManageCategoriesActivity$CategoriesSectionFragment$2(this));

				// Needs the list view, so it runs once the view exists rather than in
				// onCreateView.
				reloadAdapter();
			}

			@Override
			public void onAttach(Activity activity) {
				super.onAttach(activity);
				// The fragment is a listener only while attached, so table changes never reach a
				// fragment without an activity.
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
			 * The first checked category in list order, or null if none is checked.
			 */
			public Category getCheckedCategory() {
				List<Category> categories = getCheckedCategories();
				return categories == null || categories.size() == 0 ? null : categories.get(0);
			}

			/**
			 * Every position is tested, because the checked array can also hold false entries.
			 * Null items are skipped. The result is empty, never null.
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

			public void confirmDelete() {
				final FragmentActivity activity = getActivity();
				// The selection is captured now, because the caller finishes the action mode right
				// after, which clears the checks.
				final List<Category> categories = getCheckedCategories();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_delete_category)
				.setPositiveButton(android.R.string.yes,
						new ManageCategoriesActivity$CategoriesSectionFragment$3(this, categories, activity))
				.setNegativeButton(android.R.string.no,
						new ManageCategoriesActivity$CategoriesSectionFragment$4(this))
				.setMessage(R.string.message_delete_categories);

				MessageDialogFragment dialog = MessageDialogFragment.newInstance(builder);
				dialog.show(getFragmentManager(), "confirm_delete_categories");
			}

			public void editCategory() {
				Category c = getCheckedCategory();
				if (c == null)
					return;

				Intent intent = new Intent(getActivity(), CategoryActivity.class);
				intent.setAction(Intent.ACTION_EDIT);
				intent.putExtra("category_id", c.getId());
				startActivityForResult(intent, 0);
			}
			@Override
			public void onTableChanged(String table) {
				try {
					// An empty table name counts as a change to every table.
					if (table.isEmpty() || table.equals("category"))
						reloadAdapter();
				} catch (Exception e) {
				}
			}
		}
