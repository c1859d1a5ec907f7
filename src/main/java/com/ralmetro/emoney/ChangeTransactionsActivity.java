/*
 * Applies one change to several transactions at once: a new category, a new title and, for
 * template transactions, a new repeat period and next date. onCreate loads the transactions named
 * by the "tran_ids" long array extra, remembers the category type of the first one found, and
 * wires three checkboxes that show or hide their input sections. The category spinner and the
 * title field feed each other: picking a suggested title selects the category with that tag, and
 * picking a category fills an empty title. OK writes only the checked changes into each
 * transaction, saves the ones that changed and finishes with RESULT_OK, while the up button
 * finishes with RESULT_CANCELED.
 */
package com.ralmetro.emoney;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.RecurringInfo;
import com.ralmetro.emoney.db.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChangeTransactionsActivity extends ActionBarActivity {

    protected CheckBox changeCategoryCheck = null;
    protected CheckBox changeTitleCheck = null;
    protected Spinner categorySpinner = null;
    protected View categoryContainer = null;
    protected AutoCompleteTextView titleInput = null;
    protected ImageButton addCategoryButton = null;
    protected View changeRecurringContainer = null;
    protected View recurringContainer = null;
    protected CheckBox changeRecurringCheck = null;
    protected EditText repeatPeriodInput = null;
    protected Spinner repeatPeriodTypeSpinner = null;
    protected Button nextDateButton = null;
    /**
     * Created only when the first transaction is a template; it opens from the next-date button.
     */
    protected DatePickerDialog datePickerDialog = null;

    protected Category.Type type = null;            // category type of the first transaction; the category is only changed on transactions of this type

    /**
     * Holds only the ids that resolved to a transaction, in the order of the extra.
     */
    protected List<Transaction> transactions = new ArrayList<Transaction>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        RecurringInfo recurringInfo = null;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_transactions);

        Intent intent = getIntent();
        long ids[] = intent.getLongArrayExtra("tran_ids");
        // Ids with no matching transaction are skipped; the category type comes from the first one
        // found.
        for(long id: ids) {
            Transaction transaction = Transaction.findById(id);
            if (transaction != null) {
                if (type == null)
                    type = transaction.getCategoryType();
                transactions.add(transaction);
            }
        }

        refreshSubtitle();

        changeCategoryCheck = (CheckBox)findViewById(R.id.change_category);
        changeTitleCheck = (CheckBox)findViewById(R.id.change_title);
        categorySpinner = (Spinner)findViewById(R.id.category);
        titleInput = (AutoCompleteTextView)findViewById(R.id.title);
        addCategoryButton = (ImageButton)findViewById(R.id.add_category);
        categoryContainer = findViewById(R.id.categoryContainer);
        changeRecurringContainer = findViewById(R.id.changeRecurringContainer);
        recurringContainer = findViewById(R.id.recurringContainer);
        changeRecurringCheck = (CheckBox)findViewById(R.id.change_recurring);
        repeatPeriodInput = (EditText)findViewById(R.id.tvRepeatPeriod);
        repeatPeriodTypeSpinner = (Spinner)findViewById(R.id.cbRepeatPeriodType);
        nextDateButton = (Button)findViewById(R.id.btnRepeatNextDate);

        // Title suggestions are the category tag names, which the item-click listener maps back to
        // a category.
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Database.getCategories().getTagNames());
        titleInput.setAdapter(titleAdapter);

        // The spinner lists only categories of the first transaction's type.
        ManageCategoriesActivity.CategoriesAdapter categoryAdapter = new ManageCategoriesActivity.CategoriesAdapter(this, type, R.layout.category_dropdown_item, false);
        categorySpinner.setAdapter(categoryAdapter);

        changeCategoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                categorySpinner.setTag(new Category());         // setting dummy category to avoid onItemSelected from changing title
                if (isChecked)
                    categoryContainer.setVisibility(View.VISIBLE);
                else
                    categoryContainer.setVisibility(View.GONE);
            }
        });

        changeTitleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    titleInput.setVisibility(View.VISIBLE);
                else
                    titleInput.setVisibility(View.GONE);
            }
        });

        changeRecurringCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    recurringContainer.setVisibility(View.VISIBLE);
                else
                    recurringContainer.setVisibility(View.GONE);
            }
        });

        titleInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen suggestion is looked up as a tag, and the spinner moves only when it
                // names a different category. The selection this causes does not change the title,
                // because the title field is already filled.
                Category category = Database.getCategories().getByTag(titleInput.getText().toString());
                if (category != null && !category.equals(categorySpinner.getSelectedItem())) {
                    SpinnerAdapter adapter = categorySpinner.getAdapter();
                    for(int i = 0; i < adapter.getCount(); ++i)
                        if (category.equals(adapter.getItem(i))) {
                            categorySpinner.setSelection(i);
                            break;
                        }
                }
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // ignore the notification following a dummy tag to avoid changing title, also see changeCategoryCheck's listener
                if (categorySpinner.getTag() != null) {
                    categorySpinner.setTag(null);
                    return;
                }

                // A category fills the title only when the title is being changed, the category is
                // real (id not 0) and the field is empty.
                if (changeTitleCheck.isChecked()) {
                    Category category = (Category) categorySpinner.getItemAtPosition(position);
                    if (category != null && category.getId() != 0 && titleInput.getText().toString().isEmpty())
                        titleInput.setText(category.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new category comes back through onActivityResult, which reloads and selects
                // it.
                Intent intent = new Intent(ChangeTransactionsActivity.this, CategoryActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivityForResult(intent, 0);
            }
        });

        // Only the first transaction's status decides whether the recurring section is shown, so
        // at least one id must have resolved.
        if (transactions.get(0).getStatus() == Transaction.Status.Template) {
            Calendar recurringDate = null;
            // The first transaction's date is the fallback, and the scan stops at the first
            // transaction that already has recurring info.
            for (Transaction t: transactions) {
                if (recurringDate == null)
                    recurringDate = (Calendar) t.getDate().clone();
                if (t.getRecurringInfo() != null) {
                    recurringInfo = t.getRecurringInfo();
                    break;
                }
            }
            // With no existing info, the defaults are every 1 month, starting one month after the
            // fallback date; for example, a transaction dated March 10 proposes April 10.
            if (recurringInfo == null) {
                if (recurringDate == null)
                    recurringDate = Calendar.getInstance();
                repeatPeriodInput.setText("1");
                repeatPeriodTypeSpinner.setSelection(Calendar.MONTH);
                recurringDate.add(Calendar.MONTH, 1);
                nextDateButton.setText(DateUtils.formatDateTime(this, recurringDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
            } else {
                // The date is cloned so that moving it in the picker leaves the stored info
                // unchanged.
                recurringDate = (Calendar)recurringInfo.getNextDate().clone();
                repeatPeriodInput.setText(String.valueOf(recurringInfo.getRepeatParam()));
                // repeat values start at 9 for the spinner's first position
                repeatPeriodTypeSpinner.setSelection(recurringInfo.getRepeat() - 9);
                nextDateButton.setText(DateUtils.formatDateTime(this, recurringDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
            }
            // The button's tag holds the Calendar that OK writes into the recurring info.
            nextDateButton.setTag(recurringDate);
            datePickerDialog = new DatePickerDialog(ChangeTransactionsActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    // The picked day is stored at midnight, and the dialog opens on recurringDate.
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(Calendar.YEAR, year);
                    selectedDate.set(Calendar.MONTH, monthOfYear);
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    selectedDate.set(Calendar.HOUR_OF_DAY, 0);
                    selectedDate.set(Calendar.MINUTE, 0);
                    selectedDate.set(Calendar.SECOND, 0);
                    selectedDate.set(Calendar.MILLISECOND, 0);
                    nextDateButton.setText(DateUtils.formatDateTime(ChangeTransactionsActivity.this, selectedDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
                    nextDateButton.setTag(selectedDate);
                }
            }, recurringDate.get(Calendar.YEAR), recurringDate.get(Calendar.MONTH), recurringDate.get(Calendar.DAY_OF_MONTH));
            nextDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerDialog.show();
                }
            });
        } else
            changeRecurringContainer.setVisibility(View.GONE);
    }

    private void refreshSubtitle() {
        // This also sets up the action bar's up navigation, which onOptionsItemSelected handles as
        // cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.selected_item_count, transactions.size()));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.change_transactions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
                setResult(RESULT_CANCELED);
				finish();
				break;
            case R.id.action_ok:
            {
                int repeatParam;
                try {
                    // The period is parsed once for all transactions and is 0 when recurrence is
                    // not being changed.
                    repeatParam = changeRecurringCheck.isChecked() ? Integer.valueOf(repeatPeriodInput.getText().toString()) : 0;
                } catch (NumberFormatException e) {
                    // An empty or unreadable period keeps the screen open, with nothing changed.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                }
                for (Transaction transaction : transactions) {
                    boolean needsSave = false;

                    // A category is applied only to transactions of the same type as the first
                    // one, since the spinner lists only that type.
                    if (type == transaction.getCategoryType() && changeCategoryCheck.isChecked()) {
                        Category category = (Category) categorySpinner.getSelectedItem();
                        if (!category.equals(transaction.getCategory())) {
                            transaction.setCategory(category);
                            needsSave = true;
                        }
                    }

                    // The new title is compared with the display title, so a transaction that
                    // already shows it is left unchanged.
                    if (changeTitleCheck.isChecked() && !transaction.getDisplayTitle().equals(titleInput.getText().toString())) {
                        transaction.setTitle(titleInput.getText().toString());
                        needsSave = true;
                    }

                    // Any transaction without recurrence gets a new template. The period was read
                    // before the loop.
                    if (changeRecurringCheck.isChecked()) {
                        if (transaction.getRecurringInfo() == null) {
                            RecurringInfo recurringInfo = RecurringInfo.createTemplate(transaction);
                            // The spinner position plus 9 gives the repeat value, the reverse of
                            // the minus 9 in onCreate.
                            recurringInfo.setRepeat(repeatPeriodTypeSpinner.getSelectedItemPosition() + 9);
                            recurringInfo.setRepeatParam(repeatParam);
                            recurringInfo.setNextDate((Calendar)nextDateButton.getTag());
                            transaction.setRecurringInfo(recurringInfo);
                        } else {
                            RecurringInfo recurringInfo = transaction.getRecurringInfo();
                            // The existing info is linked back to this transaction before its
                            // fields are overwritten.
                            recurringInfo.setTransaction(transaction);
                            recurringInfo.setRepeat(repeatPeriodTypeSpinner.getSelectedItemPosition() + 9);
                            recurringInfo.setRepeatParam(repeatParam);
                            recurringInfo.setNextDate((Calendar)nextDateButton.getTag());
                        }
                        needsSave = true;
                    }

                    // A template with recurring info is saved through that info; anything else is
                    // saved together with its counterpart.
                    if (needsSave) {
                        if (transaction.getStatus() == Transaction.Status.Template && transaction.getRecurringInfo() != null)
                            transaction.getRecurringInfo().save();
                        else
                            transaction.saveWithCounterpart();
                    }
                }

                // The ACTION_EDIT result tells the caller that transactions may have been edited.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_EDIT);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a successful insert from CategoryActivity is handled here, and it expects a result
		// intent carrying an action.
		if (resultCode == RESULT_OK && data.getAction().equals(Intent.ACTION_INSERT)) {
			Category insertedCategory = Database.getCategories().getById(data.getLongExtra("category_id", 0));
			if (insertedCategory != null) {
				// A fresh adapter is built so the new category appears, limited to the same type
				// as before.
				ManageCategoriesActivity.CategoriesAdapter adapter = new ManageCategoriesActivity.CategoriesAdapter(this, type, R.layout.category_dropdown_item, false);
                categorySpinner.setAdapter(adapter);

                for (int i = 0; i < adapter.getCount(); ++i)
                    if (adapter.getItem(i).equals(insertedCategory)) {
                        // Selecting the new category can fill an empty title through the spinner's
                        // listener when the title is being changed.
                        categorySpinner.setSelection(i);
                        break;
                    }
			}
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}

}
