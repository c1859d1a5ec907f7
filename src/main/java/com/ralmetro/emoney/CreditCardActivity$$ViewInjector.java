/*
 * Binds the credit card edit screen's widgets to the fields of CreditCardActivity and clears them
 * again. inject looks up each view by its layout id inside source and casts it to the field's
 * widget type, so it must run before the activity reads any of these fields. reset sets every
 * field back to null so the activity no longer holds the views.
 */
package com.ralmetro.emoney;

import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife.Finder;

public class CreditCardActivity$$ViewInjector {
  public static void inject(Finder finder, final com.ralmetro.emoney.CreditCardActivity target, Object source) {
    // findRequiredView fails if the id is absent from source; the quoted text only goes into that
    // error message and does not choose the field that is assigned.
    target.nameEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_name, "field 'mName'");
    target.cardNumberEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_number, "field 'mCardNumber'");
    // The casts require the layout to use these widget types; a different widget under the same id
    // throws ClassCastException here.
    target.cardTypeSpinner = (Spinner) finder.findRequiredView(source, R.id.creditcard_type, "field 'mCardType'");
    target.ownerEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_owner, "field 'mOwner'");
    target.descriptionEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_description, "field 'mDescription'");
    target.pinEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_pin, "field 'mPin'");
    target.validationCodeEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_validation_code, "field 'mValidationCode'");
    target.expiresMonthSpinner = (Spinner) finder.findRequiredView(source, R.id.creditcard_expires_month, "field 'mExpiresMonth'");
    target.expiresYearSpinner = (Spinner) finder.findRequiredView(source, R.id.creditcard_expires_year, "field 'mExpiresYear'");
    target.creditLimitEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_credit_limit, "field 'mCreditLimit'");
    target.notesEdit = (EditText) finder.findRequiredView(source, R.id.creditcard_notes, "field 'mNotes'");
  }

  public static void reset(com.ralmetro.emoney.CreditCardActivity target) {
    // Fields are nulled in the same order they were bound; any use of a widget after reset throws
    // NullPointerException.
    target.nameEdit = null;
    target.cardNumberEdit = null;
    target.cardTypeSpinner = null;
    target.ownerEdit = null;
    target.descriptionEdit = null;
    target.pinEdit = null;
    target.validationCodeEdit = null;
    target.expiresMonthSpinner = null;
    target.expiresYearSpinner = null;
    target.creditLimitEdit = null;
    target.notesEdit = null;
  }
}
