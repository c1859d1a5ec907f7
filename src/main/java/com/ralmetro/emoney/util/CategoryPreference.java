/*
 * Provides a settings entry whose value is one category of a single type, stored as that
 * category's id (a long). The category type comes from the XML attributes, and the matching
 * categories are loaded once, when the preference is built. Tapping a row in the dialog commits at
 * once. The tap goes through the positive-click path, so onDialogClosed maps the row index back to
 * a category id, asks the change listener, and then persists the id and shows the category's name
 * as the summary. When the preference is not persistent, the selected id also survives through
 * SavedState.
 */
package com.ralmetro.emoney.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ralmetro.emoney.ManageCategoriesActivity;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;

/**
 * A preference that lets the user pick a category of a given type from a
 * dialog and persists the id of the selected category.
 * <p>
 * The category type is read from the {@code categoryType} attribute.
 * </p>
 */
public class CategoryPreference extends DialogPreference {
	/**
	 * Loaded once in readAttributes; every index used by selectedIndex and the lookup methods
	 * refers to this array.
	 */
	private Category[] categories;
	private Category category;
	private Category.Type categoryType;
	/**
	 * Makes the first setCategory call always persist and set the summary, even before any change
	 * is seen.
	 */
	private boolean hasValue;
	/**
	 * Is -1 when the current category is not in categories; the list click overwrites it with the
	 * tapped row.
	 */
	int selectedIndex;

	public CategoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public CategoryPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		final String TEMPLATE_NAMESPACE = "http://ralmetro.com/android";

		String type = getStringAttribute(attrs, TEMPLATE_NAMESPACE,
				"categoryType", null);
		if (type != null) {
			// The match is by the enum's toString. A missing or unmatched attribute leaves
			// categoryType null, and that null is passed on as is to getArrayByType and the
			// adapter.
			for (Category.Type item : Category.Type.values()) {
				if (type.equals(item.toString())) {
					categoryType = item;
					break;
				}
			}
		}

		// The Database has to be usable when the preference is inflated, because this runs in the
		// constructor.
		categories = Database.getCategories().getArrayByType(categoryType);
	}

	private String getStringAttribute(AttributeSet attrs, String namespace,
			String name, String defaultValue) {
		String val = attrs.getAttributeValue(namespace, name);
		if (val == null)
			val = defaultValue;

		return val;
	}

	public Category getCategory() {
		return category;
	}

	/**
	 * Sets the value of the preference.
	 * 
	 * @param newValue
	 *            The Category to set.
	 */
	public void setCategory(Category newValue) {
		// newValue must be non-null, or equals throws here. Setting an equal category again after
		// the first time does nothing at all.
		boolean changed = !newValue.equals(category);
		if (changed || !hasValue) {
			category = newValue;
			hasValue = true;

			// Persisted before notifyChanged, so anything that reacts to the change already reads
			// the new id.
			persistLong(category.getId());
			if (changed)
				notifyChanged();

			setSummary(category.toString());
		}
	}

	public void setCategoryById(long id) {
		// An id that no category in the array has is ignored, and the previous value stays.
		int index = indexOfCategoryId(id);
		if (index >= 0)
			setCategory(categories[index]);
	}

	public int indexOfCategory(Category c) {
		if (c != null && categories != null) {
			// Scans from the end, so when there are duplicates the highest index wins. A null
			// argument or a null array gives -1.
			for (int i = categories.length - 1; i >= 0; --i) {
				if (categories[i].equals(c))
					return i;
			}
		}
		return -1;
	}

	public int indexOfCategoryId(long id) {
		if (categories != null) {
			for (int i = categories.length - 1; i >= 0; --i) {
				if (categories[i].getId() == id)
					return i;
			}
		}
		return -1;
	}

	private int indexOfCurrentCategory() {
		return indexOfCategory(category);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		if (categories == null)
			throw new IllegalStateException(
					"CategoryPreference requires an entries array and an entryValues array.");

		selectedIndex = indexOfCurrentCategory();

		ManageCategoriesActivity.CategoriesAdapter adapter = new ManageCategoriesActivity.CategoriesAdapter(
				getContext(), categoryType, R.layout.category_dropdown_item,
				false);

		// Forwarding the tap as BUTTON_POSITIVE marks the result as positive in DialogPreference.
		// The dismiss that follows then leads to onDialogClosed(true) with selectedIndex already
		// set.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				CategoryPreference.this.onClick(dialog,
						DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button is needed, because a tap on a row is the commit.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && selectedIndex >= 0 && categories != null) {
			// Boxed as a Long so that the change listener gets the same type that
			// onGetDefaultValue produces.
			Long value = categories[selectedIndex].getId();
			if (callChangeListener(value))
				setCategoryById(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A category id, as onSetInitialValue and the persisted value take it
		return Long.valueOf(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the fallback is the current id, or 0 when nothing is set yet. That 0
		// only changes the value if some category has id 0.
		setCategoryById(restoreValue ? getPersistedLong(category == null ? 0
				: category.getId()) : ((Long) defaultValue).longValue());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its value back from storage through onSetInitialValue, so
		// only the base state is kept here.
		if (isPersistent())
			return superState; // no need to save instance state since it's
								// persistent

		final SavedState myState = new SavedState(superState);
		myState.selectedCategoryId = getCategory() == null ? 0 : getCategory()
				.getId();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class is checked, so any other state, a subclass of SavedState included, is
		// handed to the base class unchanged.
		if (state != null && state.getClass().equals(SavedState.class)) {
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			setCategoryById(myState.selectedCategoryId);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/*
	 * Persist the id of the selected category.
	 */
	static class SavedState extends BaseSavedState {
		long selectedCategoryId;

		public SavedState(Parcel source) {
			super(source);
			// Reads in the same order writeToParcel writes: first the base state, then the id.
			this.selectedCategoryId = source.readLong();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeLong(this.selectedCategoryId);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	};
}
