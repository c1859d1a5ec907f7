/*
 * Asks the user whether to close or delete one account, identified by the id stored in the
 * fragment arguments. The dialog reloads the account, shows its name and icon as a custom title,
 * and makes the two radio buttons exclusive by hand. When the current balance is positive, it also
 * prepares a panel with a target account spinner and a Transfer-category spinner. On OK, closing
 * with funds first saves a transfer of the whole balance and closes the account only if that save
 * succeeds. Deleting just deletes, and with neither button checked the dialog simply dismisses.
 */
package com.ralmetro.emoney.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.AccountListAdapter;
import com.ralmetro.emoney.ManageCategoriesActivity;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transaction;

/**
 * A dialog that lets the user close or delete an account. When closing an
 * account that still holds funds, they are transferred to another account.
 */
public class DeleteAccountDialogFragment extends DialogFragment {
	protected RadioButton closeAccountButton;
	protected RadioButton deleteAccountButton;
	/**
	 * Both spinners are assigned only when the balance is positive and stay null otherwise.
	 */
	protected Spinner targetAccountSpinner;
	protected Spinner categorySpinner;
	protected View transferFundsContainer;

	/**
	 * Only the id goes into the arguments, so the fragment can be recreated from its Bundle and
	 * reload the account.
	 */
	public static DeleteAccountDialogFragment newInstance(Account account) {
		DeleteAccountDialogFragment f = new DeleteAccountDialogFragment();
		Bundle args = new Bundle();
		args.putLong("account_id", account.getId());
		f.setArguments(args);

		return f;
	}

	public static void show(FragmentActivity activity, Account account) {
		DeleteAccountDialogFragment dlg = DeleteAccountDialogFragment
				.newInstance(account);
	    dlg.show(activity.getSupportFragmentManager(), "confirm_delete_account");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Account account = Database
				.getAccounts().getById(getArguments().getLong("account_id"));
		View dialogTitle = getActivity().getLayoutInflater().inflate(
				R.layout.icon_picker_title, null);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_delete_account, null);
		ImageView icon = (ImageView) dialogTitle.findViewById(R.id.icon);
		TextView title = (TextView) dialogTitle.findViewById(R.id.title);
		closeAccountButton = (RadioButton) v.findViewById(R.id.closeAccount);
		deleteAccountButton = (RadioButton) v.findViewById(R.id.deleteAccount);
		transferFundsContainer = v.findViewById(R.id.transferFundsContainer);
		title.setText(account.toString());
		title.setTextAppearance(getActivity(),
				android.R.style.TextAppearance_Holo_DialogWindowTitle);
		// A color of 0 counts as no color, and the layout's own background is left.
		if (account.getColor() != 0)
			icon.setBackgroundColor(account.getColor());
		icon.setImageResource(account.getIcon());

		// The balance is read once, when the dialog is built. Both the visibility listener and the
		// OK handler use this value.
		final Money money = account.getCurrentBalance();
		// The transfer panel is wired only for a positive balance, because only then are there
		// funds to move.
		if (money.isPositive()) {
			TextView funds = (TextView) transferFundsContainer
					.findViewById(R.id.funds);
			targetAccountSpinner = (Spinner) transferFundsContainer
					.findViewById(R.id.targetAccount);
			categorySpinner = (Spinner) transferFundsContainer
					.findViewById(R.id.category);
			funds.setText(money.toString());
			targetAccountSpinner
					.setAdapter(new AccountListAdapter(
							getActivity(), R.layout.account_dropdown_item, account));
			categorySpinner
					.setAdapter(new ManageCategoriesActivity.CategoriesAdapter(
							getActivity(), Category.Type.Transfer, 
							R.layout.category_dropdown_item, false));
		}

		closeAccountButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The panel is shown only while "close" is checked and funds exist.
						// Checking "delete" unchecks "close", which fires this listener and hides
						// the panel again.
						if (isChecked && money.isPositive())
							transferFundsContainer.setVisibility(View.VISIBLE);
						else
							transferFundsContainer.setVisibility(View.GONE);
						if (isChecked)
							deleteAccountButton.setChecked(false);
					}
				});
		deleteAccountButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							closeAccountButton.setChecked(false);
					}
				});

		builder.setCustomTitle(dialogTitle)
				.setView(v)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (closeAccountButton.isChecked()) {
									// With no other open account to receive the funds, the account
									// closes as one without funds does.
									if (money.isPositive() && targetAccountSpinner.getSelectedItem() != null) {
										Account targetAccount = (Account) targetAccountSpinner
												.getSelectedItem();
										Category category = (Category) categorySpinner
												.getSelectedItem();
										// The whole current balance is moved from this account to
										// the target, under the chosen Transfer category.
										Transaction tran = new Transaction();
										tran.setCategory(category);
										tran.setAmount(money);
										tran.createTransfer(account,
												targetAccount);
										// A failed save leaves the account open, and the dialog
										// still dismisses without any message.
										if (tran.saveWithCounterpart()) {
											account.close();
										}
									}
									else {
										account.close();
									}
								}
								else if (deleteAccountButton.isChecked()) {
									account.delete();
								}
								// Reached on every OK path, including when neither radio button is
								// checked and nothing changes.
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		return builder.create();
	}
}
