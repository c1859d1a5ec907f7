package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.RecurringInfo;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.util.MessageDialogFragment;
import com.ralmetro.util.dlg.calculator.CalculatorDialog;

import java.util.Calendar;

/**
 * Records an income, an expense or a transfer, or edits the transaction whose id arrives in the
 * "tran_id" extra. A transfer is saved as two linked transactions. When "repeat" is checked, the
 * transaction also gets a recurrence rule.
 */
public class TransactionActivity extends ActionBarActivity {

	/**
	 * Subclasses may replace it after onCreate; the views are read into it only on save.
	 */
	protected Transaction transaction = null;
	/**
	 * Fixed for the life of the screen: Income and Expense set the sign of the amount, Transfer
	 * shows the target account.
	 */
	protected Category.Type type = null;
	protected Calendar date = null;

	protected EditText amountInput = null;
	protected Spinner accountSpinner = null;
	protected View targetAccountContainer = null;
	protected Spinner targetAccountSpinner = null;
	protected Spinner categorySpinner = null;
	protected Button dateButton = null;
	protected AutoCompleteTextView titleInput = null;
	protected EditText notesInput = null;
	protected CheckBox repeatCheckBox = null;
	protected View recurringContainer = null;
	protected EditText repeatPeriodInput = null;
	protected Spinner repeatPeriodTypeSpinner = null;
	protected Button nextDateButton = null;

	/**
	 * Request code 9. A null account lets the editor preset the first open account.
	 */
	public static void startInsert(FragmentActivity activity, Account account, Category.Type defaultType) {
		Intent intent = new Intent(activity, TransactionActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		if (defaultType != null) {
			// Passed by ordinal, decoded with the same enum order in onCreate.
			intent.putExtra("default_type", defaultType.ordinal());
		}
		if (account != null) {
			intent.putExtra("account_id", account.getId());
		}
		activity.startActivityForResult(intent, 9);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		amountInput = (EditText) findViewById(R.id.amount);
		accountSpinner = (Spinner) findViewById(R.id.account);
		targetAccountContainer = findViewById(R.id.targetAccountContainer);
		targetAccountSpinner = (Spinner) findViewById(R.id.targetAccount);
		categorySpinner = (Spinner) findViewById(R.id.category);
		dateButton = (Button) findViewById(R.id.date);
		titleInput = (AutoCompleteTextView) findViewById(R.id.title);
		notesInput = (EditText) findViewById(R.id.notes);
		repeatCheckBox = (CheckBox) findViewById(R.id.repeat);
		recurringContainer = findViewById(R.id.recurringContainer);
		repeatPeriodInput = (EditText) findViewById(R.id.tvRepeatPeriod);
		repeatPeriodTypeSpinner = (Spinner) findViewById(R.id.cbRepeatPeriodType);
		nextDateButton = (Button) findViewById(R.id.btnRepeatNextDate);

		// A missing or unknown id means insert mode.
		long id = getIntent().getLongExtra("tran_id", 0);
		if (id > 0)
			transaction = Transaction.findById(id);
		if (transaction != null) {
			type = transaction.isTransfer() ? Category.Type.Transfer : transaction.getCategoryType();
		} else {
			type = Category.Type.values()[getIntent().getIntExtra("default_type", Category.Type.Expense.ordinal())];
			// Without an account extra the first open account is preset. With no account at all the
			// placeholder only carries the default currency, and OK asks for an account.
			Account account = Account.findById(getIntent().getLongExtra("account_id", 0));
			if (account == null && Database.getAccounts().getOpenAccounts().length > 0)
				account = Database.getAccounts().getOpenAccounts()[0];
			transaction = new Transaction(account != null ? account : new Account());
			Category category = Settings.Transactions.getDefaultCategory(type);
			if (category != null)
				transaction.setCategory(category);
		}

		switch (type) {
			case Income:
				setTitle(R.string.title_tab_income);
				break;
			case Expense:
				setTitle(R.string.title_tab_expense);
				break;
			case Transfer:
				setTitle(R.string.title_tab_transfer);
				break;
		}

		accountSpinner.setAdapter(new AccountListAdapter(this, R.layout.account_dropdown_item));
		categorySpinner.setAdapter(new ManageCategoriesActivity.CategoriesAdapter(this, type, R.layout.category_dropdown_item, false));
		titleInput.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Database.getCategories().getTagNames()));
		if (type == Category.Type.Transfer) {
			targetAccountSpinner.setAdapter(new AccountListAdapter(this, R.layout.account_dropdown_item));
			selectItem(accountSpinner, transaction.getFromAccount());
			Account toAccount = transaction.getToAccount();
			// A new transfer starts with the first open account other than its source.
			if (transaction.getTranId() == 0)
				for (Account other : Database.getAccounts().getOpenAccounts())
					if (!other.equals(transaction.getFromAccount())) {
						toAccount = other;
						break;
					}
			selectItem(targetAccountSpinner, toAccount);
		} else {
			targetAccountContainer.setVisibility(View.GONE);
			selectItem(accountSpinner, transaction.getAccount());
		}
		selectItem(categorySpinner, transaction.getCategory());

		amountInput.setText(transaction.getAmount().formatAmount());
		titleInput.setText(transaction.getTitle());
		notesInput.setText(transaction.getRemarks());

		// Picking a title suggestion selects the category tagged with that title.
		titleInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category category = Database.getCategories().getByTag(titleInput.getText().toString());
				if (category != null)
					selectItem(categorySpinner, category);
			}
		});

		findViewById(R.id.calculator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Account account = (Account) accountSpinner.getSelectedItem();
				CalculatorDialog dialog = new CalculatorDialog(TransactionActivity.this);
				dialog.setMemoryVisible(false);
				double value = 0.0;
				try {
					value = Double.valueOf(amountInput.getText().toString().replace(",", "."));
				} catch (Exception e) {
					// An empty or unreadable amount starts the calculator at 0
				}
				dialog.setDisplayValue(value);
				dialog.setResultListener(new CalculatorDialog.OnCalculatorResultListener() {
					@Override
					public void onResult(double result) {
						// A NaN result leaves the field unchanged.
						if (!Double.isNaN(result))
							amountInput.setText(new Money(account != null ? account.getCurrency() : transaction.getAmount().getCurrency(), result).formatAmount());
					}
				});
				dialog.show();
			}
		});

		date = (Calendar) transaction.getDate().clone();
		dateButton.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(TransactionActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
						// The time of day is kept.
						date.set(year, monthOfYear, dayOfMonth);
						dateButton.setText(DateUtils.formatDateTime(TransactionActivity.this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// Default rule: every 1 month, next one a month after the transaction date. The spinner
		// position plus 9 is RecurringInfo's repeat (9 days, 10 weeks, 11 months, 12 years).
		RecurringInfo recurringInfo = transaction.getRecurringInfo();
		Calendar nextDate;
		if (recurringInfo == null) {
			nextDate = (Calendar) date.clone();
			nextDate.add(Calendar.MONTH, 1);
			repeatPeriodInput.setText("1");
			repeatPeriodTypeSpinner.setSelection(Calendar.MONTH);
		} else {
			nextDate = (Calendar) recurringInfo.getNextDate().clone();
			repeatPeriodInput.setText(String.valueOf(recurringInfo.getRepeatParam()));
			repeatPeriodTypeSpinner.setSelection(recurringInfo.getRepeat() - 9);
		}
		// The tag holds the chosen next date, and saving reads it from there.
		nextDateButton.setTag(nextDate);
		nextDateButton.setText(DateUtils.formatDateTime(this, nextDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
		nextDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar current = (Calendar) nextDateButton.getTag();
				new DatePickerDialog(TransactionActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
						Calendar selectedDate = Calendar.getInstance();
						selectedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						selectedDate.set(Calendar.MILLISECOND, 0);
						nextDateButton.setTag(selectedDate);
						nextDateButton.setText(DateUtils.formatDateTime(TransactionActivity.this, selectedDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
					}
				}, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				recurringContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		repeatCheckBox.setChecked(recurringInfo != null);
		recurringContainer.setVisibility(recurringInfo != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Selects the spinner row equal to item; nothing changes when no row matches.
	 */
	protected static void selectItem(Spinner spinner, Object item) {
		SpinnerAdapter adapter = spinner.getAdapter();
		if (item != null)
			for (int i = 0; i < adapter.getCount(); ++i)
				if (item.equals(adapter.getItem(i))) {
					spinner.setSelection(i);
					break;
				}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transaction, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only a stored transaction can be deleted.
		menu.findItem(R.id.action_delete).setVisible(transaction.getTranId() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.action_ok:
				if (accountSpinner.getSelectedItem() == null || (type == Category.Type.Transfer && targetAccountSpinner.getSelectedItem() == null)) {
					Toast.makeText(this, R.string.toast_transaction_no_account, Toast.LENGTH_LONG).show();
					break;
				}
				if (type == Category.Type.Transfer && accountSpinner.getSelectedItem().equals(targetAccountSpinner.getSelectedItem())) {
					Toast.makeText(this, R.string.toast_transfer_same_account, Toast.LENGTH_LONG).show();
					break;
				}
				try {
					String action = (transaction.getTranId() == 0 ? Intent.ACTION_INSERT : Intent.ACTION_EDIT);
					saveFields();
					Intent intent = new Intent();
					intent.setAction(action);
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					// An unreadable amount or repeat period keeps the screen open.
					Log.e("TransactionActivity", "", e);
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.action_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.title_delete_transaction)
						.setMessage(R.string.message_delete_transaction)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Deleting either leg of a transfer also deletes the other one.
								if (transaction.delete()) {
									Intent data = new Intent();
									data.setAction(Intent.ACTION_DELETE);
									setResult(RESULT_OK, data);
								} else {
									setResult(RESULT_CANCELED);
								}
								finish();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				MessageDialogFragment.newInstance(builder).show(getSupportFragmentManager(), "confirm_delete_transaction");
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reads the views into transaction and saves it. The amount is typed without sign: an expense
	 * is stored negative, and a transfer becomes two legs through createTransfer (negative in the
	 * source account, positive in the target). A template (recurring editor) is saved through its
	 * rule, anything else with its counterpart. A missing or unreadable amount (or repeat period)
	 * throws before anything is stored.
	 */
	protected void saveFields() {
		Account account = (Account) accountSpinner.getSelectedItem();
		Money amount = new Money(account.getCurrency(), Double.valueOf(amountInput.getText().toString().replace(",", "."))).abs();
		int repeatParam = repeatCheckBox.isChecked() ? Integer.valueOf(repeatPeriodInput.getText().toString()) : 0;

		transaction.setAccount(account);
		transaction.setAmount(type == Category.Type.Expense ? amount.negate() : amount);
		transaction.setTitle(titleInput.getText().toString());
		transaction.setRemarks(notesInput.getText().toString());
		transaction.setDate(date);
		Category category = (Category) categorySpinner.getSelectedItem();
		if (category != null)
			transaction.setCategory(category);

		// createTransfer carries an existing rule over to both legs, so a plain transaction gets its
		// rule first. A template is copied by createTemplate, so it must be a transfer already.
		boolean template = transaction.getStatus() == Transaction.Status.Template;
		if (!template)
			applyRecurrence(repeatParam);
		if (type == Category.Type.Transfer)
			transaction.createTransfer(account, (Account) targetAccountSpinner.getSelectedItem());
		if (template)
			applyRecurrence(repeatParam);

		if (template && transaction.getRecurringInfo() != null)
			transaction.getRecurringInfo().save();
		else
			transaction.saveWithCounterpart();
		// The title is remembered for its category: it is suggested again and picks that category.
		if (type != Category.Type.Transfer && category != null && transaction.getTitle().length() > 0)
			Database.getCategories().setCategoryTag(category, transaction.getTitle());
	}

	/**
	 * Checked "repeat" gives the transaction a rule (a new template when it has none); unchecked
	 * detaches the rule, which itself stays in the recurring list.
	 */
	protected void applyRecurrence(int repeatParam) {
		RecurringInfo recurringInfo = transaction.getRecurringInfo();
		if (repeatCheckBox.isChecked()) {
			if (recurringInfo == null) {
				recurringInfo = RecurringInfo.createTemplate(transaction);
				transaction.setRecurringInfo(recurringInfo);
			} else {
				recurringInfo.setTransaction(transaction);
			}
			recurringInfo.setRepeat(repeatPeriodTypeSpinner.getSelectedItemPosition() + 9);
			recurringInfo.setRepeatParam(repeatParam);
			recurringInfo.setNextDate((Calendar) nextDateButton.getTag());
		} else {
			transaction.setRecurringInfo(null);
		}
	}
}
