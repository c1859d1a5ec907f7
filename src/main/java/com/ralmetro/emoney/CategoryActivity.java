/*
 * Shows a form that creates or edits one category: its name, description, transaction type,
 * parent, color and icon. startInsert and startEdit launch it with an insert or edit action and
 * either a default type ordinal or a category id. onCreate either loads that row or builds a new
 * category, then fills the widgets. Changing the type rebuilds the parent list. The OK action
 * copies the widgets back into the category and saves it. Deletion goes through confirmDelete. The
 * screen closes on a finished delete through the row-change listener registered in onCreate and
 * removed in onDestroy.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Colors;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.util.IconPickerDialogFragment;
import com.ralmetro.emoney.util.MessageDialogFragment;

public class CategoryActivity extends ActionBarActivity implements Database.OnRowChangeListener,
		IconPickerDialogFragment.OnPickIconListener {
	protected ImageView iconView = null;
	protected EditText nameEdit = null;
	protected EditText descriptionEdit = null;
	protected Spinner typeSpinner = null;
	protected Spinner parentSpinner = null;
	protected int color = 0;
	protected int iconResId = 0;
	
	protected Category category = null;
	
	/**
	 * The type travels as its enum ordinal, and the caller sees request code 6 for inserts and 3
	 * for edits in its activity result.
	 */
	public static void startInsert(FragmentActivity from, Category.Type defaultType) {
		Intent intent = new Intent(from, CategoryActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("default_type", defaultType.ordinal());
		from.startActivityForResult(intent, 6);
	}
	
	public static void startEdit(FragmentActivity from, Category category) {
		Intent intent = new Intent(from, CategoryActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("category_id", category.getId());
		from.startActivityForResult(intent, 3);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		iconView = (ImageView) findViewById(R.id.icon);
		nameEdit = (EditText) findViewById(R.id.name);
		descriptionEdit = (EditText) findViewById(R.id.description);
		typeSpinner = (Spinner) findViewById(R.id.type);
		parentSpinner = (Spinner) findViewById(R.id.parent);
		
		// With no id extra the default 0 selects the new-category branch. An id whose row no
		// longer exists finishes at once with RESULT_CANCELED.
		long id = getIntent().getLongExtra("category_id", 0);
		if (id > 0) {
			category = Category.findById(id);
			if (category == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		else {
			category = new Category();
			category.setColor(new Colors(this).randomColor());
			// The extra must be a valid Category.Type ordinal, as startInsert writes it. Without
			// the extra, the new category keeps its own default type.
			category.setType(Category.Type.values()[
					getIntent().getIntExtra("default_type", category.getType().ordinal())]);
		}
		
		nameEdit.setText(category.getName());
		descriptionEdit.setText(category.getDescription());
		
		ArrayAdapter<CharSequence> transactionTypesAdapter = ArrayAdapter.createFromResource(
				this, R.array.transaction_type, android.R.layout.simple_spinner_dropdown_item);
		transactionTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(transactionTypesAdapter);
		// Spinner position doubles as the Type ordinal here and again on save, so the entries of
		// R.array.transaction_type must follow the enum order.
		typeSpinner.setSelection(category.getType().ordinal());
		
		color = category.getColor();
		iconResId = category.getIconId();
		// A color of 0 counts as unset and leaves the view's own background.
		if (color != 0)
			iconView.setBackgroundColor(color);
		iconView.setImageResource(iconResId);
		iconView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The picker starts from the current color and icon, and its choice comes back
				// through onIconPicked.
				DialogFragment f = IconPickerDialogFragment.newInstance(color, iconResId);
				f.show(getSupportFragmentManager(), "account_icon_picker");
			}
		});
		
		// Android also fires this for the initial selection, so the parent list is first built
		// here rather than directly in onCreate.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
				ArrayAdapter<Category> adapter = new ManageCategoriesActivity.CategoriesAdapter(CategoryActivity.this, 
						Category.Type.values()[pos], 
						R.layout.category_dropdown_item, true);
				
				// Only a saved category can appear in its own candidate list. For it, itself and
				// every descendant are dropped so no parent loop can be chosen.
				if (category.getId() > 0) {
					// Remove this category from this list because we can't link
					// a category as its own parent and we don't allow hierarchical loop.
					for (int i = 0; i < adapter.getCount(); i++) {
						Category c = adapter.getItem(i);
						if (c.equals(category) || c.isDescendantOf(category)) {
							adapter.remove(c);
							// Stepping back after a removal re-checks the item that shifted into
							// slot i.
							i--;
						}
					}
				}
				
				parentSpinner.setAdapter(adapter);
				
				// If the current parent is not in the new type's list, the selection stays where
				// the fresh adapter puts it.
				if (category.getParentId() > 0) {
					// Select the current parent of this category
					Category parent = category.getParent();
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).equals(parent)) {
							parentSpinner.setSelection(i);
							break;
						}
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> spinner) {
				
			}
		});
		
		// This listener lets onRowChanged close the screen once this category is deleted,
		// including a delete started from its own menu.
		Database.addRowChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Database.removeRowChangeListener(this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.category, menu);
		
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// A category that has not been saved yet (id 0) has nothing to delete.
		menu.findItem(R.id.action_delete).setVisible(category.getId() > 0);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        case R.id.action_cancel:
				setResult(RESULT_CANCELED);
	    		finish();
	    		return true;
	        case R.id.action_ok:
	        	try {
					// An empty name keeps the screen open with focus on the field, and nothing is
					// written.
					if (nameEdit.getText().toString().isEmpty()) {
						Toast.makeText(this, R.string.toast_title_empty, Toast.LENGTH_LONG).show();
						nameEdit.requestFocus();
						return true;
					}
					
					// Every field is applied after beginEdit and before save(). Any exception from
					// these steps is shown as a toast and the screen stays open.
					Database.getCategories().beginEdit(category);
					category.setName(nameEdit.getText().toString());
					category.setDescription(descriptionEdit.getText().toString());
					category.setType(Category.Type.values()[typeSpinner.getSelectedItemPosition()]);
					Category parent = (Category) parentSpinner.getSelectedItem();
					// The root entry is recognised by its id 0 and means "no parent".
					if (parent.getId() == 0)
						category.setParent(null);
					else
						category.setParent(parent);
					category.setColor(color);
					category.setIconId(iconResId);
				
					// The action is read before save(): a new category has id 0 only until then,
					// and the check below treats any positive id as success.
					String action = (category.getId() == 0 ? 
							Intent.ACTION_INSERT : Intent.ACTION_EDIT);
					category.save();
					
	    			if (category.getId() > 0) {
	    				Intent intent = new Intent();
						intent.setAction(action);
						intent.putExtra("category_id", category.getId());
	    				// When hosted inside a parent activity, the result has to go to that
	    				// parent to reach the original caller.
	    				if (getParent() == null)
	    					setResult(RESULT_OK, intent);
	    				else
	    					getParent().setResult(RESULT_OK, intent);
	    			}
	    			else {
	    				// An id still 0 after save means nothing was stored, so the caller gets a
	    				// cancel.
	    				setResult(RESULT_CANCELED);
	    			}
					finish();
	        	}
	        	catch (Exception e) {
	        		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	        	}
				return true;
	        case R.id.action_delete:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.title_delete_category)
					.setMessage(R.string.message_delete_category)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The screen is not finished here; it closes from onRowChanged
								// when the delete reaches the database.
								confirmDelete(CategoryActivity.this, category);
							}
						})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				DialogFragment f = MessageDialogFragment.newInstance(builder);
				f.show(getSupportFragmentManager(), "confirm_delete_category");
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onIconPicked(int color, int resId) {
		this.color = color;
		this.iconResId = resId;
		iconView.setBackgroundColor(color);
		iconView.setImageResource(resId);
	}
	
	/**
	 * Deletes a category, first resolving transactions filed under it. With none, the category is
	 * deleted at once. Otherwise the dialog offers three choices: delete those transactions too,
	 * keep everything, or move them to another category of the same type before deleting. For
	 * example, 5 transactions put the name and 5 into the message.
	 */
	public static void confirmDelete(final FragmentActivity activity, final Category category) {
		final Transactions transactions = new Transactions(new Filter(category));
		int count = transactions.countAll();
		if (count > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(category.getName())
				.setMessage(activity.getResources().getString(
						R.string.message_delete_category_with_transactions, 
						category.getName(), count))
				.setPositiveButton(R.string.button_delete_transactions, 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// deleteAll's return value is logged as the number of removed
							// transactions before the category itself goes.
							Log.i("eMoney", "Deleted "+transactions.deleteAll()+" transactions");
							category.delete();
						}
					})
				.setNegativeButton(R.string.button_no_delete_category, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				.setNeutralButton(R.string.button_change_category, new DialogInterface.OnClickListener() {
					@SuppressWarnings("unchecked")
					public void onClick(DialogInterface dialog, int whichButton) {
						ListView list = new ListView(activity);
						ManageCategoriesActivity.CategoriesAdapter adapter = new ManageCategoriesActivity.CategoriesAdapter(activity, 
								category.getType(), 
								R.layout.category_dropdown_item, false);
						// The category being deleted is dropped so its transactions cannot be
						// moved onto it.
						adapter.remove(category);
						list.setAdapter(adapter);
						
						final DialogFragment f = MessageDialogFragment.newInstance(
								new AlertDialog.Builder(activity)
									.setTitle(R.string.title_pick_category)
									.setView(list));
						
						// The listener is attached after the dialog fragment exists so it can
						// dismiss that dialog once a category is picked.
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@SuppressWarnings("unchecked")
							public void onItemClick(AdapterView<?> list, View item, int position, long id) {
								Category selectedCategory = (Category)list.getItemAtPosition(position);
								
								// Every transaction is re-filed and saved with saveWithCounterpart
								// before the category is deleted.
								for (Transaction trans: transactions.loadTransactions()) {
									trans.setCategory(selectedCategory);
									trans.saveWithCounterpart();
								}
								category.delete();
								f.dismiss();
							}
						});
						
						f.show(activity.getSupportFragmentManager(), "pick_category");
					}
				});
				DialogFragment f = MessageDialogFragment.newInstance(builder);
				f.show(activity.getSupportFragmentManager(), "confirm_delete_category_with_transactions");
		}
		else
			category.delete();
	}
	
	@Override
	public void onRowChanged(Database.Method method, String tableName, long rowid) {
		// Only a delete of this exact category row closes the screen. It reports ACTION_DELETE
		// with the id, and all other changes are ignored.
		if (tableName.equals("category")) {
			if (method == Database.Method.DELETE && rowid == category.getId()) {
	            Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DELETE);
	            intent.putExtra("category_id", category.getId());
	            setResult(RESULT_OK, intent);
	            finish();
			}
		}
	}
}
