/*
 * Binds the widgets of one credit card row to a CreditCardListAdapter.CreditCardView and clears
 * them again. inject looks up each view by id inside source, the row's own view, so these ids only
 * need to be unique within the row layout. reset nulls every field so the holder no longer
 * references the row.
 */
package com.ralmetro.emoney;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class CreditCardListAdapter$CreditCardView$$ViewInjector {
  public static void inject(Finder finder, final com.ralmetro.emoney.CreditCardListAdapter.CreditCardView target, Object source) {
    // The details container is cast to ViewGroup. The containers below stay plain Views, because
    // the holder only toggles their visibility.
    target.detailsContainer = (ViewGroup) finder.findRequiredView(source, R.id.detailsContainer, "field 'detailsContainer'");
    target.showDetailsContainer = finder.findRequiredView(source, R.id.showDetailsContainer, "field 'showDetailsContainer'");
    target.numberContainer = finder.findRequiredView(source, R.id.numberContainer, "field 'numberContainer'");
    target.ownerContainer = finder.findRequiredView(source, R.id.ownerContainer, "field 'ownerContainer'");
    target.descriptionContainer = finder.findRequiredView(source, R.id.descriptionContainer, "field 'descriptionContainer'");
    target.expiresContainer = finder.findRequiredView(source, R.id.expiresContainer, "field 'expiresContainer'");
    target.creditLimitContainer = finder.findRequiredView(source, R.id.creditLimitContainer, "field 'creditLimitContainer'");
    target.pinContainer = finder.findRequiredView(source, R.id.pinContainer, "field 'pinContainer'");
    target.validationCodeContainer = finder.findRequiredView(source, R.id.validationCodeContainer, "field 'validationCodeContainer'");
    target.notesContainer = finder.findRequiredView(source, R.id.notesContainer, "field 'notesContainer'");
    // Each cast requires the row layout to use this widget type under the id; a mismatch throws
    // ClassCastException.
    target.menuButton = (ImageButton) finder.findRequiredView(source, R.id.menu, "field 'menu'");
    target.iconView = (ImageView) finder.findRequiredView(source, R.id.icon, "field 'icon'");
    // These ids match the edit screen's ids but are looked up only inside the row view, so the two
    // layouts do not clash.
    target.nameView = (TextView) finder.findRequiredView(source, R.id.creditcard_name, "field 'name'");
    target.cardNumberView = (TextView) finder.findRequiredView(source, R.id.creditcard_number, "field 'cardNumber'");
    target.ownerView = (TextView) finder.findRequiredView(source, R.id.creditcard_owner, "field 'owner'");
    target.descriptionView = (TextView) finder.findRequiredView(source, R.id.creditcard_description, "field 'description'");
    // PIN and validation code are bound like any other text field; CreditCardView decides what is
    // shown.
    target.pinView = (TextView) finder.findRequiredView(source, R.id.creditcard_pin, "field 'pin'");
    target.validationCodeView = (TextView) finder.findRequiredView(source, R.id.creditcard_validation_code, "field 'validationCode'");
    target.expiresView = (TextView) finder.findRequiredView(source, R.id.creditcard_expires, "field 'expires'");
    target.creditLimitView = (TextView) finder.findRequiredView(source, R.id.creditcard_credit_limit, "field 'creditLimit'");
    target.notesView = (TextView) finder.findRequiredView(source, R.id.creditcard_notes, "field 'notes'");
    // showDetails and hideDetails are toggled as a pair by DetailsToggleListener.
    target.showDetailsIcon = (ImageView) finder.findRequiredView(source, R.id.show_details, "field 'showDetails'");
    target.hideDetailsIcon = (ImageView) finder.findRequiredView(source, R.id.hide_details, "field 'hideDetails'");
  }

  public static void reset(com.ralmetro.emoney.CreditCardListAdapter.CreditCardView target) {
    // Fields are nulled in the order they were bound; using the holder after reset throws
    // NullPointerException.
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
