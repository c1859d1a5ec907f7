/*
 * Binds each widget of the account form to its matching AccountFragment field, and can clear those
 * fields again. inject looks up every view by resource id inside source through the ButterKnife
 * Finder, casts it to the field's widget type and stores it on the target. reset sets the same
 * fields back to null. AccountFragment calls inject from onViewCreated, so its listeners and its
 * populate and save logic depend on these fields being set first.
 */
package com.ralmetro.emoney;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.ButterKnife.Finder;

public class AccountFragment$$ViewInjector {
  /**
   * findRequiredView fails rather than returning null when an id is missing from the inflated
   * layout, so after inject returns every field below is non-null. The quoted string only labels
   * the field in that failure. Each cast must agree with the widget type the layout uses for that
   * id, or a ClassCastException is thrown here.
   */
  public static void inject(Finder finder, final AccountFragment target, Object source) {
    target.accountName = (EditText) finder.findRequiredView(source, R.id.account_name, "field 'mAccountName'");
    target.accountTypeSpinner = (Spinner) finder.findRequiredView(source, R.id.account_type, "field 'mAccountType'");
    target.description = (EditText) finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.startBalance = (EditText) finder.findRequiredView(source, R.id.start_balance, "field 'mStartBalance'");
    target.monthlyBudget = (EditText) finder.findRequiredView(source, R.id.monthly_budget, "field 'mMonthlyBudget'");
    target.currencySpinner = (Spinner) finder.findRequiredView(source, R.id.currency, "field 'mCurrency'");
    target.iconView = (ImageView) finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.bankSpinner = (Spinner) finder.findRequiredView(source, R.id.bank, "field 'mBank'");
    target.bankName = (EditText) finder.findRequiredView(source, R.id.bank_name, "field 'mBankName'");
    target.bankBranch = (EditText) finder.findRequiredView(source, R.id.bank_branch, "field 'mBankBranch'");
    target.bankDescription = (EditText) finder.findRequiredView(source, R.id.bank_description, "field 'mBankDescription'");
    target.bankAddress = (EditText) finder.findRequiredView(source, R.id.bank_address, "field 'mBankAddress'");
    target.goBankAddressButton = (ImageButton) finder.findRequiredView(source, R.id.go_bank_address, "field 'mGoBankAddress'");
    target.bankPhone = (EditText) finder.findRequiredView(source, R.id.bank_phone, "field 'mBankPhone'");
    target.goBankPhoneButton = (ImageButton) finder.findRequiredView(source, R.id.go_bank_phone, "field 'mGoBankPhone'");
    target.bankSwift = (EditText) finder.findRequiredView(source, R.id.bank_swift, "field 'mBankSwift'");
    target.bankUrl = (EditText) finder.findRequiredView(source, R.id.bank_url, "field 'mBankUrl'");
    target.goBankUrlButton = (ImageButton) finder.findRequiredView(source, R.id.go_bank_url, "field 'mGoBankUrl'");
    target.bankUsername = (EditText) finder.findRequiredView(source, R.id.bank_username, "field 'mBankUsername'");
    target.bankPassword = (EditText) finder.findRequiredView(source, R.id.bank_password, "field 'mBankPassword'");
    target.bankNotes = (EditText) finder.findRequiredView(source, R.id.bank_notes, "field 'mBankNotes'");
    target.accountNumber = (EditText) finder.findRequiredView(source, R.id.account_number, "field 'mAccountNumber'");
    target.accountIban = (EditText) finder.findRequiredView(source, R.id.account_iban, "field 'mAccountIban'");
    target.accountOwner = (EditText) finder.findRequiredView(source, R.id.account_owner, "field 'mAccountOwner'");
    target.accountNotes = (EditText) finder.findRequiredView(source, R.id.account_notes, "field 'mAccountNotes'");
    target.addBankButton = (ImageButton) finder.findRequiredView(source, R.id.add_bank, "field 'mAddBank'");
    // The container keeps the plain View type with no cast, since the fragment only changes its
    // visibility.
    target.bankDetailsContainer = finder.findRequiredView(source, R.id.bank_details_container, "field 'mBankDetailsContainer'");
  }

  /**
   * Drops every view reference that inject took, in the same order, so the fragment no longer
   * holds the old view hierarchy. After this, any listener or populate or save call on the
   * fragment would meet null fields.
   */
  public static void reset(AccountFragment target) {
    target.accountName = null;
    target.accountTypeSpinner = null;
    target.description = null;
    target.startBalance = null;
    target.monthlyBudget = null;
    target.currencySpinner = null;
    target.iconView = null;
    target.bankSpinner = null;
    target.bankName = null;
    target.bankBranch = null;
    target.bankDescription = null;
    target.bankAddress = null;
    target.goBankAddressButton = null;
    target.bankPhone = null;
    target.goBankPhoneButton = null;
    target.bankSwift = null;
    target.bankUrl = null;
    target.goBankUrlButton = null;
    target.bankUsername = null;
    target.bankPassword = null;
    target.bankNotes = null;
    target.accountNumber = null;
    target.accountIban = null;
    target.accountOwner = null;
    target.accountNotes = null;
    target.addBankButton = null;
    target.bankDetailsContainer = null;
  }
}
