package com.ralmetro.emoney;

import android.content.DialogInterface;

            /**
             * Positive button of the row's delete dialog.
             */
            class CreditCardListAdapter$CreditCardView$1$1$1 implements DialogInterface.OnClickListener {
                final CreditCardListAdapter$CreditCardView$1$1 menuItemListener;

                CreditCardListAdapter$CreditCardView$1$1$1(CreditCardListAdapter$CreditCardView$1$1 menuItemListener) {
                    this.menuItemListener = menuItemListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result is ignored and the adapter is not changed here. The row is
                    // removed only through onRowChanged's DELETE case.
                    menuItemListener.menuButtonListener.cardView.creditCard.delete();
                }
            }
