/*
 * Builds a flat, two-view-type list summarising categories over a date range. For each transaction
 * type with a nonzero total, an unsaved Category named from R.array.transaction_type_plural acts
 * as a header row. Its subcategories follow depth-first, each level ordered by absolute balance,
 * largest first. balances and percentages run index-parallel to the adapter items, and each
 * percentage is relative to its type's total. getView picks the header or item layout from
 * getItemViewType, which tests for id 0, then fills in the balance and the selection mark.
 */
package com.ralmetro.emoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.util.widget.HStackedChartView;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	/**
	 * When false, setSelected is ignored and no selection indicator is touched.
	 */
	protected boolean selectable = false;
	protected Category selected = null;
	protected DateRange range = null;
	/**
	 * Index i of balances and percentages belongs to getItem(i). Header rows get a percentage of
	 * 0.
	 */
	protected List<Money> balances = new ArrayList<Money>();
	protected List<Double> percentages = new ArrayList<Double>();
	
	public CategoryListAdapter(Context context, boolean selectable, final DateRange range) {	
		super(context, R.layout.category_item_ex, new ArrayList<Category>());
		this.selectable = selectable;
		// Per-add notifications are off so reload can fill all three lists and notify only once at
		// the end.
		setNotifyOnChange(false);
		setRange(range);
	}
	
	public void reload() {
		clear();
		balances.clear();
		percentages.clear();
		
		Resources res = getContext().getResources();
		// Names are taken by enum position, so the array needs one entry per Category.Type in enum
		// order.
		String[] typeNames = res.getStringArray(R.array.transaction_type_plural);
		int pos = 0;
		for (Category.Type categoryType : Category.Type.values()) {
			Category category = new Category();
			category.setName(typeNames[pos++]);
			category.setType(categoryType);
			// This unsaved category keeps id 0, which is how getItemViewType and the chart loop
			// tell header rows apart.
			Money balance = category.getTransactions(range).sumAll();
			if (!balance.isZero()) {
				add(category);
				balances.add(balance);
				percentages.add(0d);
				double totalBalance = balance.toDouble();
				List<Money> childrenBalances = new ArrayList<Money>();
				List<Category> children = new ArrayList<Category>();
				addChildren(category, children, childrenBalances);
				balances.addAll(childrenBalances);
				addAll(children);
				for (int i = 0; i < childrenBalances.size(); i++) {
					// The isZero check above keeps the divisor nonzero. The sign carries through;
					// for example, a child at -25 under a -200 total gives 12.5.
					double percent = childrenBalances.get(i).toDouble()*100/totalBalance;
					percentages.add(percent);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	protected void addChildren(Category parent, List<Category> children, List<Money> childrenBalances) {
		// Recurses through the tree, filling children and childrenBalances in parallel and
		// skipping categories whose range balance is zero.
		for (Category child : parent.getSubcategories(false)) {
			Money balance = child.getTransactions(range).sumAll();
			if (!balance.isZero()) {
				double b = Math.abs(balance.toDouble());
				int i = 0;
				// Only siblings share a parent id, so the new child goes before the first sibling
				// with a smaller absolute balance. For example, siblings at 50 and 20 with a new
				// 30 give 50, 30, 20.
				for (i = 0; i < childrenBalances.size(); i++) {
					if (children.get(i).getParentId() == child.getParentId() && b > Math.abs(childrenBalances.get(i).toDouble())) {
						childrenBalances.add(i, balance);
						children.add(i, child);
						break;
					}
				}
				// No smaller sibling was found, so the child goes last.
				if (i >= childrenBalances.size()) {
					childrenBalances.add(balance);
					children.add(child);
				}
				
				List<Category> subChildren = new ArrayList<Category>();
				ArrayList<Money> subChildrenBalances = new ArrayList<Money>();
				addChildren(child, subChildren, subChildrenBalances);
				if (subChildren.size() > 0) {
					// The child's own subtree is spliced in right after it at i+1, keeping every
					// category directly followed by its descendants.
					if (i >=children.size()) {
						children.addAll(subChildren);
						childrenBalances.addAll(subChildrenBalances);
					}
					else {
						children.addAll(i+1, subChildren);
						childrenBalances.addAll(i+1, subChildrenBalances);
					}
				}
			}
		}
	}
	
	public void setRange(DateRange range) {
		this.range = range;
		reload();
	}
	
	public void setSelected(Category current) {
		if (selectable) {
			selected = current;
			notifyDataSetChanged();
		}
	}

	@SuppressLint({ "ViewHolder", "InflateParams", "CutPasteId" })
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View categoryView = convertView;
		if (categoryView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			categoryView = inflater.inflate(R.layout.category_header_item, null);
		}
		
		Category category = getItem(position);
		TextView name = (TextView) categoryView.findViewById(R.id.name);
		View separator = categoryView.findViewById(R.id.separator);
		// The first header needs no separator above it.
		separator.setVisibility((position == 0?View.GONE:View.VISIBLE));
		
		name.setText(category.getName());
		HStackedChartView chart = (HStackedChartView) categoryView.findViewById(R.id.chart);
		chart.clearBars();
		// The scan stops at the next header (id 0). Only top-level categories add bars, so nested
		// shares are not counted twice.
		for (int i = position+1; i < getCount(); i++) {
			Category currentCategory = getItem(i);
			if (currentCategory.getId() == 0)
				break;
			if (currentCategory.getParentId() == 0)
				chart.addBar(new HStackedChartView.Bar(
						currentCategory.getColor(), percentages.get(i).floatValue()));
		}
		return categoryView;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	public View getItemView(int position, View convertView, final ViewGroup parent) {
		View categoryView = convertView;
		if (categoryView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			categoryView = inflater.inflate(R.layout.category_item_ex, null);
		}
		
		Category category = getItem(position);
		// The row's view id becomes the category id, narrowed to int.
		categoryView.setId((int)category.getId());
		double percentage = percentages.get(position);
		ImageView icon = (ImageView) categoryView.findViewById(R.id.icon);
		TextView name = (TextView) categoryView.findViewById(R.id.name);
		TextView description = (TextView) categoryView.findViewById(R.id.description);
		TextView percent = (TextView) categoryView.findViewById(R.id.percentage);
		
		icon.setBackgroundColor(category.getColor());
		icon.setImageResource(category.getIconId());
		name.setText(category.getName());
		description.setText(category.getDescription());
		description.setVisibility((category.getDescription().isEmpty()?View.GONE:View.VISIBLE));
		// Shares of 0.9% or more show rounded whole numbers, for example 12.4 as "12%". Smaller
		// ones keep one decimal, for example 0.53 as "0.5%".
		if (percentage >= 0.9)
			percent.setText(String.format("%d%%", Math.round(percentage)));
		else
			percent.setText(String.format("%.1f%%", percentage));
		
		// Indent by the depth of the category in the hierarchy
		View container = categoryView.findViewById(R.id.container);
		if (container != null) {
			if (container.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
				if (parent instanceof ListView) {
					// Depth counts ancestors up to the root, and the indent is that many icon
					// widths. For example, a grandchild gets twice the icon width.
					int depth = 0;
					for (Category parentCategory = category.getParent(); 
							parentCategory != null; 
							parentCategory = parentCategory.getParent())
						depth++;
					params.setMargins(icon.getLayoutParams().width*depth, 0, 0, 0);
				}
				else
					params.setMargins(0, 0, 0, 0);
			}
		}
		
		// A parent that is not a ListView throws ClassCastException here. It is swallowed, so the
		// icon just gets no click handler.
		try {
			final ListView listView = (ListView) parent;
			// Checked positions in a ListView include its header views, so the adapter position is
			// shifted by their count.
			final int itemPos = listView.getHeaderViewsCount()+position;
			
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					listView.setItemChecked(itemPos, !listView.isItemChecked(itemPos));
				}
			});
		}
		catch (Exception ex) {
			// Not a listview
		}
			
		return categoryView;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = getItem(position);
		View categoryView = (getItemViewType(position) == 0?
				getHeaderView(position, convertView, parent) :
				getItemView(position, convertView, parent));
		
		if (categoryView != null) {
			TextView balanceView = (TextView) categoryView.findViewById(R.id.balance);
			balanceView.setText(balances.get(position).toString());
			// Header rows also carry a type, so their totals take the same style as their
			// children.
			switch (category.getType()) {
			case Expense:
				balanceView.setTextAppearance(getContext(), R.style.TransactionExpense);
				break;
			case Income:
				balanceView.setTextAppearance(getContext(), R.style.TransactionIncome);
				break;
			case Transfer:
				balanceView.setTextAppearance(getContext(), R.style.TransactionTransfer);
				break;
			}
			
			if (selectable) {
				View selectedIndicator = categoryView.findViewById(R.id.selectedIndicator);
				// With nothing selected (null), no row matches and every indicator is hidden.
				if (category.equals(selected)) {
					selectedIndicator.setVisibility(View.VISIBLE);
					selectedIndicator.setBackgroundColor(
							getContext().getResources().getColor(R.color.pressed_maintheme));
				}
				else
					selectedIndicator.setVisibility(View.INVISIBLE);
			}
		}
		else
			categoryView = null;

		return categoryView;
	}
	
	public int getItemViewType(int position) {
		Category category = getItem(position);
		// Only the synthetic type headers have id 0; getViewTypeCount's 2 covers both kinds.
		return (category.getId() == 0 ? 0 : 1);
	}
	
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * pos follows adapter positions, the same index as getItem.
	 */
	public Money getBalance(int pos) {
		return balances.get(pos);
	}
}
