package com.ralmetro.emoney;

import android.view.View;

    /**
     * Shows or hides the row's details.
     */
    class CreditCardListAdapter$CreditCardView$2 implements View.OnClickListener {
        final CreditCardListAdapter$CreditCardView cardView;
        final CreditCardListAdapter adapter;

        CreditCardListAdapter$CreditCardView$2(CreditCardListAdapter$CreditCardView creditCardView, CreditCardListAdapter creditCardListAdapter) {
            this.cardView = creditCardView;
            this.adapter = creditCardListAdapter;
        }

        @Override
        public void onClick(View view) {
            // Visibility decides the direction. The show and hide icons are always set opposite to
            // each other.
            if (cardView.detailsContainer.getVisibility() == View.VISIBLE) {
                cardView.detailsContainer.setVisibility(View.GONE);
                cardView.showDetailsIcon.setVisibility(View.VISIBLE);
                cardView.hideDetailsIcon.setVisibility(View.GONE);
            } else {
                cardView.detailsContainer.setVisibility(View.VISIBLE);
                cardView.showDetailsIcon.setVisibility(View.GONE);
                cardView.hideDetailsIcon.setVisibility(View.VISIBLE);
            }
        }
    }
