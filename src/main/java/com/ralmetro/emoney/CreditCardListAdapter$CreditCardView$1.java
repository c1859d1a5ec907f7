package com.ralmetro.emoney;

import android.view.View;
import android.widget.PopupMenu;

    /**
     * Opens the row's popup menu.
     */
    class CreditCardListAdapter$CreditCardView$1 implements View.OnClickListener {
        final CreditCardListAdapter$CreditCardView cardView;
        final CreditCardListAdapter adapter;

        CreditCardListAdapter$CreditCardView$1(CreditCardListAdapter$CreditCardView creditCardView, CreditCardListAdapter creditCardListAdapter) {
            this.cardView = creditCardView;
            this.adapter = creditCardListAdapter;
        }

        @Override
        public void onClick(View target) {
            // The popup is anchored to the tapped menu button, and a new item listener is made on
            // each tap.
            PopupMenu popup = new PopupMenu(cardView.adapter.getContext(), target);
            popup.inflate(R.menu.context_creditcard);
            popup.setOnMenuItemClickListener(new CreditCardListAdapter$CreditCardView$1$1(this));
            popup.show();
        }
    }
