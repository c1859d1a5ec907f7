/*
 * Shows the saved recurring rules as transaction rows, each dated at its rule's next occurrence,
 * and lets the user open, edit, select or delete them. reload turns each rule that has a
 * transaction into one row and hands the rows to a TransactionListAdapter; the checked-row helpers
 * map rows back to rules through getRecurringInfo. A multi-choice action mode offers delete, edit
 * and select all over the checked rows. The fragment is registered with Database while attached
 * and reloads when the transaction table or an empty table name is reported.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.RecurringInfo;
import com.ralmetro.emoney.db.Transaction;
import com.ralmetro.emoney.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class RecurringTransactionListFragment extends BaseListFragment implements Database.OnTableChangeListener
{
    /**
     * Row source; created in onViewCreated before the first reload, which uses it.
     */
    protected TransactionListAdapter adapter = null;
    /**
     * Rules from the last reload. Rules with no transaction get no row, so row positions need not
     * match indexes here.
     */
    protected List<RecurringInfo> recurringInfos;
    protected ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Report that this fragment would like to participate in populating
        // the options menu by receiving a call to
        // onCreateOptionsMenu(Menu, MenuInflater) and related handlers.
        setHasOptionsMenu(true);
    }

    @Override
    /**
     * Initial creation of the user interface.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recurring_transaction_list_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        adapter = new TransactionListAdapter(getActivity());
        getListView().setAdapter(adapter);

        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The action mode title is the number of checked rows.
                mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                boolean handled = true;
                switch (item.getItemId())
                {
                    // Delete and edit read the checked rows before mode.finish, since finishing
                    // the action mode clears the checks; select all leaves the mode open.
                    case R.id.action_delete:
                        confirmDelete();
                        mode.finish();
                        break;
                    case R.id.action_edit:
                        editChecked();
                        mode.finish();
                        break;
                    case R.id.action_selectall:
                        checkAll();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.transactions_context, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return true;
            }
        });

        // First fill, made only once the adapter is in place.
        reload();
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Registered from attach to detach, so a reported table change can call reload at any time
        // while the fragment is attached.
        Database.addTableChangeListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        Database.removeTableChangeListener(this);
        super.onDetach();
    }

    protected void reload()
    {
        recurringInfos = Database.getRecurringInfos();
        List<Transaction> transactions = new ArrayList<>();
        for (RecurringInfo info : recurringInfos)
        {
            Transaction trans = info.getTransaction();
            // For a transfer, the side with a negative amount is swapped for its counterpart, so
            // such a rule is listed from its other side.
            if (trans != null && trans.isTransfer() && trans.getAmount().isNegative())
            {
                trans = trans.getCounterpart();
            }
            if (trans != null)
            {
                // The row's date is overwritten with the rule's next date, so the list shows when
                // each rule will apply next; this changes the transaction object the rule
                // returned.
                trans.setDate(info.getNextDate());
                transactions.add(trans);
            }
        }
        adapter.showTransactions(transactions, null, 7);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.recurring_transaction_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
        super.onListItemClick(list, view, position, id);

        // Opens the editor for the clicked template, the rule of the row itself (infos without a
        // transaction have no row). The list refreshes through onTableChanged, not through the
        // activity result.
        RecurringInfo info = ((Transaction) list.getItemAtPosition(position)).getRecurringInfo();
        Intent intent = new Intent(getActivity(), RecurringTransactionActivity.class);
        intent.putExtra("repeat_id", info.getId());

        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public RecurringInfo getFirstCheckedInfo()
    {
        // Null when no checked row has a rule; getCheckedInfos itself returns an empty list, never
        // null.
        List<RecurringInfo> infos = getCheckedInfos();
        return infos != null && infos.size() != 0 ? infos.get(0) : null;
    }

    public List<RecurringInfo> getCheckedInfos()
    {
        ListView listView = getListView();
        // Walks adapter positions and keeps those the list reports as checked. Checked rows whose
        // transaction has no rule are left out, so the result can be shorter than the checked
        // count.
        int count = adapter.getCount();
        SparseBooleanArray isChecked = listView.getCheckedItemPositions();
        List<RecurringInfo> rec = new ArrayList<>();
        for (int i = 0; i < count; ++i)
        {
            if (isChecked.get(i))
            {
                RecurringInfo info = adapter.get(i).getRecurringInfo();
                if (info != null)
                {
                    rec.add(info);
                }
            }
        }
        return rec;
    }

    public void checkAll()
    {
        ListView listView = getListView();
        // The footer views that BaseListFragment adds are not rows to tick.
        int count = listView.getCount() - listView.getFooterViewsCount();
        for (int i = 0; i < count; ++i)
        {
            listView.setItemChecked(i, true);
        }
    }

    public void confirmDelete()
    {
        // The checked rules are captured when the dialog is built, because the caller finishes the
        // action mode right after, and that clears the checks.
        final List<RecurringInfo> infos = getCheckedInfos();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.title_delete_recurring_transaction)
                .setMessage(R.string.message_delete_recurring_transactions)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Each rule is deleted on its own and no reload is done here; the list is
                        // rebuilt only when onTableChanged reports the change.
                        for (RecurringInfo info : infos)
                        {
                            info.delete();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });
        MessageDialogFragment.newInstance(builder).show(getFragmentManager(),
                "confirm_delete_recurring_transaction");
    }

    public void editChecked()
    {
        // One checked row opens the rule editor, and several open the bulk editor with the
        // template transactions' ids. The branch follows the checked row count, so the id list can
        // be shorter when some rows have no rule, and nothing starts when none of them has one.
        if (getListView().getCheckedItemCount() == 1)
        {
            RecurringInfo info = getFirstCheckedInfo();
            if (info != null)
            {
                RecurringTransactionActivity.startEditing(getActivity(), info);
            }
        }
        else if (getListView().getCheckedItemCount() > 1)
        {
            Intent intent = new Intent(getActivity(), ChangeTransactionsActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            List<RecurringInfo> infos = getCheckedInfos();
            if (infos.size() > 0)
            {
                long[] ids = new long[infos.size()];
                int i = 0;
                for (RecurringInfo info : infos)
                {
                    // Ids come from each rule's own transaction, which for a transfer is the side
                    // the rule holds, not the counterpart shown in the row.
                    ids[i] = info.getTransaction().getTranId();
                    i++;
                }
                intent.putExtra("tran_ids", ids);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onTableChanged(String table)
    {
        // An empty table name triggers a reload just as the transaction table does; changes to any
        // other table are ignored.
        if (table.isEmpty() || table.equals("tran"))
        {
            reload();
        }
    }
}
