package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.PopupMenu;

        /**
         * Handles the row's popup menu.
         */
        class CreditCardListAdapter$CreditCardView$1$1 implements PopupMenu.OnMenuItemClickListener {
            final CreditCardListAdapter$CreditCardView$1 menuButtonListener;

            CreditCardListAdapter$CreditCardView$1$1(CreditCardListAdapter$CreditCardView$1 menuButtonListener) {
                this.menuButtonListener = menuButtonListener;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean clicked = true;
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        // The adapter's context must be a FragmentActivity. Any other context
                        // makes this cast throw.
                        CreditCardActivity.startEdit((FragmentActivity) menuButtonListener.cardView.adapter.getContext(), menuButtonListener.cardView.creditCard);
                        break;
                    case R.id.action_delete:
                        // Deleting needs confirmation. The actual delete is in
                        // CreditCardView$1$1$1.
                        AlertDialog.Builder builder = new AlertDialog.Builder(menuButtonListener.cardView.adapter.getContext()).setIcon(android.R.drawable.ic_dialog_alert);
                        CreditCardListAdapter$CreditCardView$1$1$1 deleteListener = new CreditCardListAdapter$CreditCardView$1$1$1(this);
                        CreditCardListAdapter$CreditCardView$1$1$2 cancelListener = new CreditCardListAdapter$CreditCardView$1$1$2(this);
                        builder.setTitle(R.string.title_delete_creditcard)
                                .setMessage(R.string.message_delete_creditcard)
                                .setPositiveButton(android.R.string.yes, deleteListener)
                                .setNegativeButton(android.R.string.no, cancelListener);
                        builder.create().show();
                        break;
                    default:
                        // Returns false for other items so they are not treated as handled.
                        clicked = false;
                        break;
                }
                return clicked;
            }
        }
