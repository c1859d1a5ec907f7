package com.ralmetro.emoney;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

    /**
     * Positive button of the delete dialog. It closes the activity whether or not the delete
     * worked.
     */
    class CreditCardActivity$1 implements DialogInterface.OnClickListener {
        final CreditCardActivity creditCardActivity;
        final FragmentActivity activity;

        CreditCardActivity$1(CreditCardActivity creditCardActivity, FragmentActivity activity) {
            this.creditCardActivity = creditCardActivity;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On success the caller gets ACTION_DELETE with the card id. On failure it gets
            // RESULT_CANCELED.
            if (creditCardActivity.creditCard.delete()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DELETE);
                intent.putExtra("creditcard_id", creditCardActivity.creditCard.getId());
                this.activity.setResult(FragmentActivity.RESULT_OK, intent);
            } else {
                this.activity.setResult(FragmentActivity.RESULT_CANCELED);
            }
            this.activity.finish();
        }
    }
