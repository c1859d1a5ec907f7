package com.ralmetro.emoney;

import android.content.DialogInterface;

            /**
             * Negative button of the row's delete dialog.
             */
            class CreditCardListAdapter$CreditCardView$1$1$2 implements DialogInterface.OnClickListener {
                final CreditCardListAdapter$CreditCardView$1$1 menuItemListener;

                CreditCardListAdapter$CreditCardView$1$1$2(CreditCardListAdapter$CreditCardView$1$1 menuItemListener) {
                    this.menuItemListener = menuItemListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }
