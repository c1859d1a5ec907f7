package com.ralmetro.emoney;

import android.content.DialogInterface;

    /**
     * Negative button. It does nothing, because the dialog closes itself.
     */
    class CreditCardActivity$2 implements DialogInterface.OnClickListener {
        final CreditCardActivity activity;

        CreditCardActivity$2(CreditCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
