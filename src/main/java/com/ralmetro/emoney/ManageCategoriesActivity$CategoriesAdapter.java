package com.ralmetro.emoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category$Type;
import com.ralmetro.emoney.db.Database;

import java.util.ArrayList;

/**
 * Lists the categories of one type. With a null type it lists every type, with a header row before
 * each group. Headers are id-0 categories with a non-null type. The optional root row is id 0 with
 * a null type.
 */
public class ManageCategoriesActivity$CategoriesAdapter
		extends ArrayAdapter<Category> {

			protected Category$Type type = null;
			protected int layoutResId = 0;
			protected boolean headersEnabled = false;

			public ManageCategoriesActivity$CategoriesAdapter(Context context,
					Category$Type type, int resource, boolean showRoot) {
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
					for (Category$Type t : Category$Type.values()) {
						Category c = new Category();
						c.setName(types[i]);
						c.setType(t);

						add(c);
						addAll(Database.getCategories().getCategoriesByType(t));
						i++;
					}

					// Turns on the second view type, so header views are never recycled as
					// category rows.
					headersEnabled = true;
				} else {
					addAll(Database.getCategories().getCategoriesByType(type));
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
				// The value must stay below getViewTypeCount(). Type 0 is returned only when
				// headers are enabled.
				return getItem(position).getId() == 0 && headersEnabled ? 0 : 1;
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
