package com.ralmetro.emoney;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife$Finder;

/**
 * Sets each row field from its layout id. The container views are kept as plain View, because only
 * their visibility is changed.
 */
public class CreditCardListAdapter$CreditCardView$$ViewInjector {
  public static void inject(ButterKnife$Finder finder, final com.ralmetro.emoney.CreditCardListAdapter$CreditCardView target, Object source) {
    target.detailsContainer = (ViewGroup) finder.a(source, R.id.detailsContainer, "field 'detailsContainer'");
    target.showDetailsContainer = finder.a(source, R.id.showDetailsContainer, "field 'showDetailsContainer'");
    target.numberContainer = finder.a(source, R.id.numberContainer, "field 'numberContainer'");
    target.ownerContainer = finder.a(source, R.id.ownerContainer, "field 'ownerContainer'");
    target.descriptionContainer = finder.a(source, R.id.descriptionContainer, "field 'descriptionContainer'");
    target.expiresContainer = finder.a(source, R.id.expiresContainer, "field 'expiresContainer'");
    target.creditLimitContainer = finder.a(source, R.id.creditLimitContainer, "field 'creditLimitContainer'");
    target.pinContainer = finder.a(source, R.id.pinContainer, "field 'pinContainer'");
    target.validationCodeContainer = finder.a(source, R.id.validationCodeContainer, "field 'validationCodeContainer'");
    target.notesContainer = finder.a(source, R.id.notesContainer, "field 'notesContainer'");
    target.menuButton = (ImageButton) finder.a(source, R.id.menu, "field 'menu'");
    target.iconView = (ImageView) finder.a(source, R.id.icon, "field 'icon'");
    // These ids have the same names as in the activity layout, but here they are looked up in the
    // row view.
    target.nameView = (TextView) finder.a(source, R.id.creditcard_name, "field 'name'");
    target.cardNumberView = (TextView) finder.a(source, R.id.creditcard_number, "field 'cardNumber'");
    target.ownerView = (TextView) finder.a(source, R.id.creditcard_owner, "field 'owner'");
    target.descriptionView = (TextView) finder.a(source, R.id.creditcard_description, "field 'description'");
    target.pinView = (TextView) finder.a(source, R.id.creditcard_pin, "field 'pin'");
    target.validationCodeView = (TextView) finder.a(source, R.id.creditcard_validation_code, "field 'validationCode'");
    target.expiresView = (TextView) finder.a(source, R.id.creditcard_expires, "field 'expires'");
    target.creditLimitView = (TextView) finder.a(source, R.id.creditcard_credit_limit, "field 'creditLimit'");
    target.notesView = (TextView) finder.a(source, R.id.creditcard_notes, "field 'notes'");
    // showDetails and hideDetails are toggled as a pair by CreditCardView$2.
    target.showDetailsIcon = (ImageView) finder.a(source, R.id.show_details, "field 'showDetails'");
    target.hideDetailsIcon = (ImageView) finder.a(source, R.id.hide_details, "field 'hideDetails'");
  }

  /**
   * Clears every field that inject sets. Keep this list in step with inject.
   */
  public static void reset(com.ralmetro.emoney.CreditCardListAdapter$CreditCardView target) {
    target.detailsContainer = null;
    target.showDetailsContainer = null;
    target.numberContainer = null;
    target.ownerContainer = null;
    target.descriptionContainer = null;
    target.expiresContainer = null;
    target.creditLimitContainer = null;
    target.pinContainer = null;
    target.validationCodeContainer = null;
    target.notesContainer = null;
    target.menuButton = null;
    target.iconView = null;
    target.nameView = null;
    target.cardNumberView = null;
    target.ownerView = null;
    target.descriptionView = null;
    target.pinView = null;
    target.validationCodeView = null;
    target.expiresView = null;
    target.creditLimitView = null;
    target.notesView = null;
    target.showDetailsIcon = null;
    target.hideDetailsIcon = null;
  }
}
