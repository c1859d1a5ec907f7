package com.ralmetro.emoney;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.CreditCard;

	/**
	 * Holds the views of one list row and fills them from one card.
	 */
	public class CreditCardListAdapter$CreditCardView {
        final CreditCardListAdapter adapter;

		CreditCard creditCard;
		ViewGroup detailsContainer;
		View showDetailsContainer;
		View numberContainer;
		View ownerContainer;
		View descriptionContainer;
		View expiresContainer;
		View creditLimitContainer;
		View pinContainer;
		View validationCodeContainer;
		View notesContainer;
		ImageButton menuButton;
		ImageView iconView;
		TextView nameView;
		TextView cardNumberView;
		TextView ownerView;
		TextView descriptionView;
		TextView pinView;
		TextView validationCodeView;
		TextView expiresView;
		TextView creditLimitView;
		TextView notesView;
		ImageView showDetailsIcon;
		ImageView hideDetailsIcon;

		public CreditCardListAdapter$CreditCardView(final CreditCardListAdapter adapter, View view, CreditCard creditCard) {
            this.adapter = adapter;
			ButterKnife.inject(this, view);
			this.creditCard = creditCard;
			iconView.setImageResource(creditCard.getIconResource());
			nameView.setText(creditCard.getName());
			setFieldText(numberContainer, cardNumberView, creditCard.getCardNumber());
			setFieldText(ownerContainer, ownerView, creditCard.getOwner());
			setFieldText(descriptionContainer, descriptionView, creditCard.getDescription());
			setFieldText(pinContainer, pinView, creditCard.getPin());
			setFieldText(validationCodeContainer, validationCodeView, creditCard.getValidationCode());
			// Each value that is null or empty hides its whole container.
			setFieldText(expiresContainer, expiresView, creditCard.getExpiresText(adapter.getContext()));
			// A zero credit limit counts as empty, so it is hidden like a missing one.
			setFieldText(creditLimitContainer, creditLimitView, creditCard.getCreditLimit() != null && !creditCard.getCreditLimit().isZero() ? creditCard.getCreditLimit().toString() : "");
			setFieldText(notesContainer, notesView, creditCard.getNotes());
			// Rows always start collapsed, even when the view is recycled.
			detailsContainer.setVisibility(View.GONE);
			// Number and owner are not in this check, so they never make the details toggle
			// appear. The toggle is hidden when every detail container is empty.
			if (descriptionContainer.getVisibility() == View.GONE &&
				pinContainer.getVisibility() == View.GONE &&
				validationCodeContainer.getVisibility() == View.GONE &&
				expiresContainer.getVisibility() == View.GONE &&
				creditLimitContainer.getVisibility() == View.GONE &&
				notesContainer.getVisibility() == View.GONE) {
				showDetailsContainer.setVisibility(View.GONE);
			} else {
				showDetailsContainer.setVisibility(View.VISIBLE);
			}
			// Follows adapter.menuVisible as it was when this row was built.
			menuButton.setVisibility(adapter.menuVisible ? View.VISIBLE : View.GONE);
			menuButton.setOnClickListener(new CreditCardListAdapter$CreditCardView$1(this, adapter));
			showDetailsContainer.setOnClickListener(new CreditCardListAdapter$CreditCardView$2(this, adapter));
		}

		/**
		 * When hidden, the previous text stays in the view, but it is not shown.
		 */
		void setFieldText(View container, TextView view, String value) {
			if (value == null || value.isEmpty()) {
				container.setVisibility(View.GONE);
			} else {
				container.setVisibility(View.VISIBLE);
				view.setText(value);
			}
		}
	}
