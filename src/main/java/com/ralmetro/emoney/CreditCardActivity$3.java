package com.ralmetro.emoney;

import com.ralmetro.emoney.db.PrivateDatabase.OnPasswordEnteredListener;

    /**
     * Runs after the password is accepted. It enables and refills the protected fields, which also
     * hides the unlock menu item.
     */
    class CreditCardActivity$3 implements OnPasswordEnteredListener {
        final CreditCardActivity activity;

        CreditCardActivity$3(CreditCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPasswordEntered() {
            activity.setProtectedFieldsEnabled(true);
        }
    }
