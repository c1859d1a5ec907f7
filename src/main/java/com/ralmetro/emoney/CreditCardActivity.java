/*
 * Screen for creating or editing one credit card record. startInsert or startEdit launches it with
 * an account id or a card id, and onCreate loads or creates the CreditCard, sets up the spinner
 * adapters and calls populateViews to copy the record into the widgets. The OK action calls
 * saveFields, which copies the widgets back and saves, then returns the card id to the caller. The
 * card number, owner, PIN, validation code and notes are editable and saved only while
 * PrivateDatabase is unlocked. Entering the password through the menu enables them through
 * EnableProtectedFieldsListener.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.CreditCard.CardExpires;
import com.ralmetro.emoney.db.CreditCard.CardType;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.emoney.db.PrivateDatabase.OnPasswordEnteredListener;
import com.ralmetro.util.widget.MonthListAdapter;
import com.ralmetro.util.widget.YearListAdapter;

import java.util.Calendar;

public class CreditCardActivity extends ActionBarActivity {

	/**
	 * The record being edited, set once in onCreate and shared by populateViews, saveFields, the
	 * menu handlers and DeleteClickListener.
	 */
	protected CreditCard creditCard;

	EditText nameEdit;
	EditText cardNumberEdit;
	Spinner cardTypeSpinner;
	EditText ownerEdit;
	EditText descriptionEdit;
	EditText pinEdit;
	EditText validationCodeEdit;
	Spinner expiresMonthSpinner;
	Spinner expiresYearSpinner;
	EditText creditLimitEdit;
	EditText notesEdit;

	MonthListAdapter monthAdapter;
	YearListAdapter yearAdapter;
	protected boolean unlocked = false;

	/**
	 * Opens an existing card for editing under request code 8; onCreate finds it again by the id
	 * extra.
	 */
	public static void startEdit(FragmentActivity activity, CreditCard creditCard) {
		Intent intent = new Intent(activity, CreditCardActivity.class);
		intent.putExtra("creditcard_id", creditCard.getId());
        intent.setAction(Intent.ACTION_EDIT);
		activity.startActivityForResult(intent, 8);
	}

	/**
	 * Opens a blank card attached to the given account under request code 7.
	 */
	public static void startInsert(FragmentActivity activity, Account account) {
		Intent intent = new Intent(activity, CreditCardActivity.class);
		intent.putExtra("account_id", account.getId());
        intent.setAction(Intent.ACTION_INSERT);
		activity.startActivityForResult(intent, 7);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card);
		// The widget fields are null until this runs, so it must come before any widget access
		// below.
		ButterKnife.inject(this);
		unlocked = PrivateDatabase.isUnlocked();

		// A positive creditcard_id means edit; a missing extra reads as 0 and takes the new-card
		// branch. If no card has that id, the activity returns RESULT_CANCELED before any widget
		// is filled.
		long id = getIntent().getLongExtra("creditcard_id", 0);
		if (id > 0) {
			creditCard = CreditCard.findById(id);
			if (creditCard == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else {
			creditCard = new CreditCard();
			// Without a positive account_id the new card has no account, and saveFields then falls
			// back to the default currency for the credit limit.
			long account_id = getIntent().getLongExtra("account_id", 0);
			if (account_id > 0) {
				Account account = Account.findById(account_id);
				creditCard.setAccount(account);
			}
		}

        cardTypeSpinner.setAdapter(new CreditCardTypeListAdapter(this));
		expiresMonthSpinner.setAdapter(monthAdapter = new MonthListAdapter(this, R.string.month));
		// The year list starts at the earlier of the current year and the stored expiry year, so
		// an expired card still finds its year: expiry year Y before the current year gives a
		// range from Y to Y+50.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		if (creditCard.getExpires() != null && creditCard.getExpires().getYear() > 0) {
			thisYear = Math.min(creditCard.getExpires().getYear(), thisYear); // must include expire year
		}
		expiresYearSpinner.setAdapter(yearAdapter = new YearListAdapter(this, R.string.year, thisYear, thisYear+50));
        // Must follow the adapter setup, because populateViews selects spinner positions.
        populateViews();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.credit_card, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only for a card that already has a database id.
        menu.findItem(R.id.action_delete).setVisible(creditCard.getId() > 0);
        // The unlock item is hidden once the private data is unlocked; setProtectedFieldsEnabled
        // invalidates the menu so this is run again.
        menu.findItem(R.id.action_display_protected_data).setVisible(!PrivateDatabase.isUnlocked());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.action_ok:
				try {
					// An empty name keeps the screen open with focus on the name field; the break
					// skips saving.
					if (nameEdit.getText().toString().isEmpty()) {
						Toast.makeText(this, R.string.toast_title_empty, Toast.LENGTH_LONG).show();
						nameEdit.requestFocus();
						break;
					}
					// Read while a new card still has id 0; the id is checked again after
					// saveFields to decide the result.
					String action = (creditCard.getId() == 0 ? Intent.ACTION_INSERT : Intent.ACTION_EDIT);
					saveFields();
					// Only a card with a positive id after saving is reported as RESULT_OK with
					// its id; any other outcome is reported as cancelled.
					if (creditCard.getId() > 0) {
						Intent intent = new Intent();
						intent.setAction(action);
                        intent.putExtra("creditcard_id", creditCard.getId());
						setResult(RESULT_OK, intent);
					} else {
						setResult(RESULT_CANCELED);
					}
					finish();
				} catch (Exception e) {
					Log.e(getTitle().toString(), "", e);
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
            case R.id.action_delete:
                // The dialog only asks. Deleting and closing happen in DeleteClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert);
                // The activity is passed twice: once as the owner of the card to delete and once
                // as the activity to finish.
                DeleteClickListener deleteListener = new DeleteClickListener(this, this);
                CancelClickListener cancelListener = new CancelClickListener(this);
                builder.setTitle(R.string.title_delete_creditcard)
                        .setMessage(R.string.message_delete_creditcard)
                        .setPositiveButton(android.R.string.yes, deleteListener)
                        .setNegativeButton(android.R.string.no, cancelListener);
                builder.create().show();
                break;
            case R.id.action_display_protected_data:
                // Asks for the password; after a correct entry the listener enables and refills
                // the protected fields.
                PrivateDatabase.requestPasswordThen(this, new EnableProtectedFieldsListener(this));
                break;
			default:
				ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

    protected void populateViews() {
        // The spinner position is the CardType ordinal, and saveFields maps it back through
        // values(), so the adapter must list the types in enum order.
        cardTypeSpinner.setSelection(creditCard.getType().ordinal());
	    // An empty stored name shows a default name, which is saved as the name unless the user
	    // changes it.
	    nameEdit.setText(creditCard.getName().isEmpty() ? getString(R.string.default_creditcard_name) : creditCard.getName());
	    descriptionEdit.setText(creditCard.getDescription());
	    // The month's spinner position is stored as the month value and read back the same way by
	    // saveFields; a card without an expiry selects position 0.
	    expiresMonthSpinner.setSelection((creditCard.getExpires() != null ? creditCard.getExpires().getMonth() : 0));
	    // The stored year is turned into a position through yearAdapter; saveFields stores the
	    // selected item id as the year, not the position.
	    expiresYearSpinner.setSelection((creditCard.getExpires() != null && creditCard.getExpires().getYear() > 0 ? yearAdapter.positionOf(creditCard.getExpires().getYear()) : 0));
	    creditLimitEdit.setText(creditCard.getCreditLimit() != null ? creditCard.getCreditLimit().formatAmount() : "");
	    // Fills the protected widgets in every case but enables them only while the private data
	    // is unlocked.
	    setProtectedFieldsEnabled(PrivateDatabase.isUnlocked());
    }

	protected void saveFields() {
        creditCard.setType(CardType.values()[cardTypeSpinner.getSelectedItemPosition()]);
		creditCard.setName(nameEdit.getText().toString());
		creditCard.setDescription(descriptionEdit.getText().toString());
        creditCard.setExpires(new CardExpires(expiresMonthSpinner.getSelectedItemPosition(), (int)expiresYearSpinner.getSelectedItemId()));
        // Empty text stores no limit. Otherwise the amount uses the account's currency, or the
        // default currency for a card without an account; non-numeric text throws here and is
        // caught by the OK handler.
        creditCard.setCreditLimit(creditLimitEdit.getText().toString().isEmpty() ? null : new Money(creditCard.getAccount() == null ? Database.getCurrencies().getDefault() : creditCard.getAccount().getCurrency(), Float.valueOf(creditLimitEdit.getText().toString())));
		// While locked, the protected values on the record are left as they were instead of being
		// replaced by the disabled widgets' text.
		if (PrivateDatabase.isUnlocked()) {
			creditCard.setPin(pinEdit.getText().toString());
			creditCard.setValidationCode(validationCodeEdit.getText().toString());
			creditCard.setOwner(ownerEdit.getText().toString());
			creditCard.setCardNumber(cardNumberEdit.getText().toString());
			creditCard.setNotes(notesEdit.getText().toString());
		}
		// Saves once, after every setter has run.
		creditCard.save();
	}

    /**
     * Copies each protected value into its widget and sets whether it can be edited; the menu is
     * invalidated so onPrepareOptionsMenu can hide the unlock item.
     */
    protected void setProtectedFieldsEnabled(boolean enabled) {
        cardNumberEdit.setText(creditCard.getCardNumber());
        cardNumberEdit.setEnabled(enabled);
        ownerEdit.setText(creditCard.getOwner());
        ownerEdit.setEnabled(enabled);
        pinEdit.setText(creditCard.getPin());
        pinEdit.setEnabled(enabled);
        validationCodeEdit.setText(creditCard.getValidationCode());
        validationCodeEdit.setEnabled(enabled);
        notesEdit.setText(creditCard.getNotes());
        notesEdit.setEnabled(enabled);
        invalidateOptionsMenu();
    }

	/**
	 * Runs on the confirmation's yes button: deletes the card, reports ACTION_DELETE with its id
	 * if delete() returns true, otherwise RESULT_CANCELED, and closes the screen in both cases.
	 */
	private static class DeleteClickListener implements DialogInterface.OnClickListener {
		final CreditCardActivity creditCardActivity;
		final FragmentActivity activity;

		DeleteClickListener(CreditCardActivity creditCardActivity, FragmentActivity activity) {
			this.creditCardActivity = creditCardActivity;
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (creditCardActivity.creditCard.delete()) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DELETE);
				intent.putExtra("creditcard_id", creditCardActivity.creditCard.getId());
				this.activity.setResult(FragmentActivity.RESULT_OK, intent);
			} else {
				this.activity.setResult(FragmentActivity.RESULT_CANCELED);
			}
			this.activity.finish();
		}
	}

	/**
	 * The no button needs no action; the dialog closes itself.
	 */
	private static class CancelClickListener implements DialogInterface.OnClickListener {
		final CreditCardActivity activity;

		CancelClickListener(CreditCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Called by PrivateDatabase after the password is accepted.
	 */
	private static class EnableProtectedFieldsListener implements OnPasswordEnteredListener {
		final CreditCardActivity activity;

		EnableProtectedFieldsListener(CreditCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPasswordEntered() {
			activity.setProtectedFieldsEnabled(true);
		}
	}
}
