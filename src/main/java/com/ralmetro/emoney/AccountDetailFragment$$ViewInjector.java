/*
 * Binds the view fields of an AccountDetailFragment to widgets in an inflated layout, and clears
 * them again. inject looks up each resource id on the given source through the ButterKnife Finder.
 * Where the field is typed narrower than View, it casts the result to that widget type, then
 * stores it on the target. reset sets the same fields back to null so the target keeps no widget
 * references. The fragment calls ButterKnife.inject on its root view in onViewCreated, so none of
 * these fields can be used before that point.
 */
package com.ralmetro.emoney;

import butterknife.ButterKnife;

/**
 * Holds only static methods; ButterKnife locates it by the target class name plus the
 * $$ViewInjector suffix.
 */
public class AccountDetailFragment$$ViewInjector {
  /**
   * findRequiredView throws when an id is absent from source, so every id here must exist in the
   * layout the fragment inflates. The quoted third argument is only the label used in that error
   * message.
   */
  public static void inject(ButterKnife.Finder finder, final com.ralmetro.emoney.AccountDetailFragment target, Object source) {
    // These fourteen container fields stay plain View because the fragment only toggles their
    // visibility and attaches click listeners to them.
    target.descriptionContainer = finder.findRequiredView(source, R.id.descriptionContainer, "field 'mDescriptionContainer'");
    target.accountNumberContainer = finder.findRequiredView(source, R.id.accountNumberContainer, "field 'mAccountNumberContainer'");
    target.ibanContainer = finder.findRequiredView(source, R.id.ibanContainer, "field 'mIbanContainer'");
    target.ownerContainer = finder.findRequiredView(source, R.id.ownerContainer, "field 'mOwnerContainer'");
    target.notesContainer = finder.findRequiredView(source, R.id.notesContainer, "field 'mNotesContainer'");
    target.bankBranchContainer = finder.findRequiredView(source, R.id.bankBranchContainer, "field 'mBankBranchContainer'");
    target.bankDescriptionContainer = finder.findRequiredView(source, R.id.bankDescriptionContainer, "field 'mBankDescriptionContainer'");
    target.bankAddressContainer = finder.findRequiredView(source, R.id.bankAddressContainer, "field 'mBankAddressContainer'");
    target.bankPhoneContainer = finder.findRequiredView(source, R.id.bankPhoneContainer, "field 'mBankPhoneContainer'");
    target.bankSwiftContainer = finder.findRequiredView(source, R.id.bankSwiftContainer, "field 'mBankSwiftContainer'");
    target.bankUrlContainer = finder.findRequiredView(source, R.id.bankUrlContainer, "field 'mBankUrlContainer'");
    target.bankUsernameContainer = finder.findRequiredView(source, R.id.bankUsernameContainer, "field 'mBankUsernameContainer'");
    target.bankPasswordContainer = finder.findRequiredView(source, R.id.bankPasswordContainer, "field 'mBankPasswordContainer'");
    target.bankNotesContainer = finder.findRequiredView(source, R.id.bankNotesContainer, "field 'mBankNotesContainer'");
    // Fields typed as TextView, ImageView or ImageButton are cast here. A layout widget of another
    // type therefore fails with ClassCastException at injection, not later when it is used.
    target.accountBank = (android.widget.TextView) finder.findRequiredView(source, R.id.account_bank, "field 'mAccountBank'");
    target.accountName = (android.widget.TextView) finder.findRequiredView(source, R.id.account_name, "field 'mAccountName'");
    target.accountType = (android.widget.TextView) finder.findRequiredView(source, R.id.account_type, "field 'mAccountType'");
    target.description = (android.widget.TextView) finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.icon = (android.widget.ImageView) finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.bankName = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_name, "field 'mBankName'");
    target.bankBranch = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_branch, "field 'mBankBranch'");
    target.bankDescription = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_description, "field 'mBankDescription'");
    target.bankAddress = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_address, "field 'mBankAddress'");
    target.goBankAddress = (android.widget.ImageButton) finder.findRequiredView(source, R.id.go_bank_address, "field 'mGoBankAddress'");
    target.bankPhone = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_phone, "field 'mBankPhone'");
    target.goBankPhone = (android.widget.ImageButton) finder.findRequiredView(source, R.id.go_bank_phone, "field 'mGoBankPhone'");
    target.bankSwift = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_swift, "field 'mBankSwift'");
    target.bankUrl = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_url, "field 'mBankUrl'");
    target.goBankUrl = (android.widget.ImageButton) finder.findRequiredView(source, R.id.go_bank_url, "field 'mGoBankUrl'");
    target.bankUsername = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_username, "field 'mBankUsername'");
    target.bankPassword = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_password, "field 'mBankPassword'");
    target.bankNotes = (android.widget.TextView) finder.findRequiredView(source, R.id.bank_notes, "field 'mBankNotes'");
    target.accountNumber = (android.widget.TextView) finder.findRequiredView(source, R.id.account_number, "field 'mAccountNumber'");
    target.accountIban = (android.widget.TextView) finder.findRequiredView(source, R.id.account_iban, "field 'mAccountIban'");
    target.accountOwner = (android.widget.TextView) finder.findRequiredView(source, R.id.account_owner, "field 'mAccountOwner'");
    target.accountNotes = (android.widget.TextView) finder.findRequiredView(source, R.id.account_notes, "field 'mAccountNotes'");
    // These are the three section containers and the card list. The fragment hides a whole section
    // when none of its rows has a value.
    target.accountDetailsContainer = finder.findRequiredView(source, R.id.accountDetailsContainer, "field 'mAccountDetailsContainer'");
    target.bankDetailsContainer = finder.findRequiredView(source, R.id.bankDetailsContainer, "field 'mBankDetailsContainer'");
    target.creditCardListContainer = finder.findRequiredView(source, R.id.creditCardListContainer, "field 'mCreditCardListContainer'");
    // A ViewGroup cast is needed because refreshCreditCards calls removeAllViews and addView on
    // this field.
    target.creditCardList = (android.view.ViewGroup) finder.findRequiredView(source, R.id.creditCardList, "field 'mCreditCardList'");
  }

  /**
   * Nulls exactly the set of fields that inject assigns. A field added to one method must be added
   * to the other, or reset leaves a widget reference behind.
   */
  public static void reset(com.ralmetro.emoney.AccountDetailFragment target) {
    target.descriptionContainer = null;
    target.accountNumberContainer = null;
    target.ibanContainer = null;
    target.ownerContainer = null;
    target.notesContainer = null;
    target.bankBranchContainer = null;
    target.bankDescriptionContainer = null;
    target.bankAddressContainer = null;
    target.bankPhoneContainer = null;
    target.bankSwiftContainer = null;
    target.bankUrlContainer = null;
    target.bankUsernameContainer = null;
    target.bankPasswordContainer = null;
    target.bankNotesContainer = null;
    target.accountBank = null;
    target.accountName = null;
    target.accountType = null;
    target.description = null;
    target.icon = null;
    target.bankName = null;
    target.bankBranch = null;
    target.bankDescription = null;
    target.bankAddress = null;
    target.goBankAddress = null;
    target.bankPhone = null;
    target.goBankPhone = null;
    target.bankSwift = null;
    target.bankUrl = null;
    target.goBankUrl = null;
    target.bankUsername = null;
    target.bankPassword = null;
    target.bankNotes = null;
    target.accountNumber = null;
    target.accountIban = null;
    target.accountOwner = null;
    target.accountNotes = null;
    target.accountDetailsContainer = null;
    target.bankDetailsContainer = null;
    target.creditCardListContainer = null;
    target.creditCardList = null;
  }
}
