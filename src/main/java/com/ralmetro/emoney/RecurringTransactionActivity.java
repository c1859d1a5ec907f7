/*
 * Edits or creates a recurring rule by reusing the TransactionActivity editor on the rule's
 * template transaction. Callers start it through startEditing with the rule's id, or through
 * startInserting with an optional account and default type. onCreate looks up an existing rule and
 * puts its transaction id into the intent before the base class is created, and only afterwards
 * wraps a new transaction in a template. The date field and repeat checkbox are hidden, and the
 * delete menu item removes the rule after a confirmation and reports the removed id back.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category.Type;
import com.ralmetro.emoney.db.RecurringInfo;
import com.ralmetro.emoney.util.MessageDialogFragment;

public class RecurringTransactionActivity extends TransactionActivity
{
    /**
     * Rule being edited; after onCreate it holds either the loaded rule or a new template built
     * from the base class's transaction.
     */
    protected RecurringInfo recurringInfo = null;

    public static void startEditing(final FragmentActivity activity, RecurringInfo info)
    {
        Intent intent = new Intent(activity, RecurringTransactionActivity.class);
        intent.putExtra("repeat_id", info.getId());
        intent.setAction(Intent.ACTION_EDIT);
        // Request code 4 is used for editing and 1 for inserting, so the caller can tell the two
        // results apart.
        activity.startActivityForResult(intent, 4);
    }

    public static void startInserting(FragmentActivity activity, Account account, Type defaultType)
    {
        Intent intent = new Intent(activity, RecurringTransactionActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        if (defaultType != null)
        {
            // The type is passed as its enum ordinal, so it follows the declaration order of
            // Category.Type; it is left out when no default is given.
            intent.putExtra("default_type", defaultType.ordinal());
        }
        if (account != null)
        {
            intent.putExtra("account_id", account.getId());
        }
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A missing extra reads as 0, and only positive ids are looked up.
        long recurringId = getIntent().getLongExtra("repeat_id", 0);
        if (recurringId > 0)
        {
            recurringInfo = RecurringInfo.findById(recurringId);
            // If no rule exists for the id, recurringInfo stays null and a new template is made
            // after the base onCreate.
            if (recurringInfo != null && recurringInfo.getTransaction() != null)
            {
                // Added before super.onCreate so the id is already in the intent while the base
                // class handles it.
                getIntent().putExtra("tran_id", recurringInfo.getTransaction().getTranId());
            }
        }

        super.onCreate(savedInstanceState);

        if (recurringInfo == null)
        {
            // Runs after super.onCreate because it needs the transaction field the base class
            // sets; the editor then works on the template's transaction.
            recurringInfo = RecurringInfo.createTemplate(transaction);
            transaction = recurringInfo.getTransaction();
        }

        findViewById(R.id.dateContainer).setVisibility(View.GONE);
        // The repeat box is kept ticked but hidden, so it cannot be turned off on this screen.
        repeatCheckBox.setChecked(true);
        repeatCheckBox.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(RecurringTransactionActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.title_delete_recurring_transaction)
                        .setMessage(R.string.message_delete_recurring_transaction)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The id is read before delete so the result can still report
                                // which rule was removed.
                                long recurringId = recurringInfo.getId();
                                // On success the caller gets RESULT_OK with ACTION_DELETE and the
                                // id, and on failure RESULT_CANCELED; the activity finishes either
                                // way.
                                if (recurringInfo.delete())
                                {
                                    Intent data = new Intent();
                                    data.setAction(Intent.ACTION_DELETE);
                                    data.putExtra("repeat_id", recurringId);
                                    setResult(Activity.RESULT_OK, data);
                                }
                                else
                                {
                                    setResult(Activity.RESULT_CANCELED);
                                }
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });
                MessageDialogFragment.newInstance(builder).show(getSupportFragmentManager(),
                        "confirm_delete_recurring_transaction");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
