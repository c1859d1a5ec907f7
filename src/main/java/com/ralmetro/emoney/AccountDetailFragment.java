/*
 * Shows one account's details, its bank's details and its credit cards, hiding each row and
 * section that has no value. The account id travels in the arguments bundle from newInstance to
 * onCreate, which loads the Account. onViewCreated then injects the views, wires the click
 * handlers and calls refreshDetails, which fills every field and redraws the cards. From onCreate
 * to onDestroy the fragment stays registered with Database and PrivateDatabase, re-rendering on
 * row changes for its account, its bank or any credit card, and after a password is entered. While
 * the private database is locked, protected rows and a menu action ask for the password.
 */
package com.ralmetro.emoney;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Bank;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.PrivateDatabase;

public class AccountDetailFragment
    extends Fragment
    implements Database.OnRowChangeListener, PrivateDatabase.OnPasswordEnteredListener
{
    /**
     * Row containers whose visibility setFieldValue toggles; the protected ones also open the
     * password prompt when tapped.
     */
    View descriptionContainer;
    View accountNumberContainer;
    View ibanContainer;
    View ownerContainer;
    View notesContainer;
    View bankBranchContainer;
    View bankDescriptionContainer;
    View bankAddressContainer;
    View bankPhoneContainer;
    View bankSwiftContainer;
    View bankUrlContainer;
    View bankUsernameContainer;
    View bankPasswordContainer;
    View bankNotesContainer;

    /**
     * Widgets filled by refreshDetails; all are assigned by ButterKnife.inject in onViewCreated.
     */
    TextView accountBank;
    TextView accountName;
    TextView accountType;
    TextView description;
    ImageView icon;
    TextView bankName;
    TextView bankBranch;
    TextView bankDescription;
    TextView bankAddress;
    ImageButton goBankAddress;
    TextView bankPhone;
    ImageButton goBankPhone;
    TextView bankSwift;
    TextView bankUrl;
    ImageButton goBankUrl;
    TextView bankUsername;
    TextView bankPassword;
    TextView bankNotes;
    TextView accountNumber;
    TextView accountIban;
    TextView accountOwner;
    TextView accountNotes;
    View accountDetailsContainer;
    View bankDetailsContainer;
    View creditCardListContainer;
    ViewGroup creditCardList;
    /**
     * Loaded in onCreate and read by every render path without a null check, so the fragment needs
     * an account_id that resolves to an account.
     */
    private Account account;

    public static AccountDetailFragment forAccount(final Account account)
    {
        // A null account yields no fragment, so callers must handle a null return.
        return account == null ? null : newInstance(account.getId());
    }

    public static AccountDetailFragment newInstance(final long accountId)
    {
        AccountDetailFragment fragment = new AccountDetailFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putLong("account_id", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Registered here and removed in onDestroy, so callbacks span the whole fragment lifetime
        // rather than only the view's.
        PrivateDatabase.addPasswordListener(this);
        Database.addRowChangeListener(this);

        if (getArguments().containsKey("account_id"))
        {
            account = Database.getAccounts().getById(getArguments().getLong("account_id"));
        }
    }

    @Override
    public void onDestroy()
    {
        PrivateDatabase.removePasswordListener(this);
        Database.removeRowChangeListener(this);
        PrivateDatabase.lock();

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Guards against a detached fragment; the cast requires the host to be an
        // ActionBarActivity.
        if (getActivity() != null)
        {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(account.toString());
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        // Must run first, because every field used below is null until injection.
        ButterKnife.inject(this, view);

        // Shared by the seven protected rows. Once the database is unlocked, a tap on these rows
        // does nothing.
        View.OnClickListener passwordListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!PrivateDatabase.isUnlocked())
                {
                    PrivateDatabase.requestPassword(getActivity());
                }
            }
        };

        accountNumberContainer.setOnClickListener(passwordListener);
        ibanContainer.setOnClickListener(passwordListener);
        ownerContainer.setOnClickListener(passwordListener);
        notesContainer.setOnClickListener(passwordListener);

        bankUsernameContainer.setOnClickListener(passwordListener);
        bankPasswordContainer.setOnClickListener(passwordListener);
        bankNotesContainer.setOnClickListener(passwordListener);

        bankAddressContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty address is ignored. Otherwise the address is URI-encoded into a geo
                // query, for example "1 Main St" becomes q=1%20Main%20St, with 0,0 as the
                // coordinates so the query drives the search.
                if (!bankAddress.getText().toString().isEmpty())
                {
                    Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(bankAddress.getText().toString()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(mapUri);
                    // resolveActivity returns null when no installed app handles the intent.
                    // Starting it anyway would throw ActivityNotFoundException, so the tap is
                    // dropped instead.
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        startActivity(mapIntent);
                    }
                }
            }
        });
        bankPhoneContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!bankPhone.getText().toString().isEmpty())
                {
                    // Create the call Intent object and add data.
                    Uri telUri = Uri.parse("tel:" + bankPhone.getText().toString());
                    // The phone text goes into the tel: URI unencoded and gets the same resolve
                    // check as the address handler.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW);
                    callIntent.setData(telUri);
                    if (callIntent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        startActivity(callIntent);
                    }
                }
            }
        });
        bankUrlContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!bankUrl.getText().toString().isEmpty())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The stored text is parsed as-is. A value without a scheme may resolve to no
                    // app, and then nothing opens.
                    intent.setData(Uri.parse(bankUrl.getText().toString()));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        startActivity(intent);
                    }
                }
            }
        });

        // Runs after injection and listener setup, filling the views from the account loaded in
        // onCreate.
        refreshDetails();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A null or empty value hides the container, so a row whose value is "" disappears. A
     * non-empty value shows the row and sets its text. Hiding does not clear the previous text,
     * which stays out of sight while the row is GONE.
     */
    protected void setFieldValue(View container, TextView textView, String value)
    {
        if (value == null || value.isEmpty())
        {
            container.setVisibility(View.GONE);
        }
        else
        {
            container.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    protected void refreshDetails()
    {
        // accountBank serves as its own container, so the bank-name line disappears when the name
        // is empty.
        setFieldValue(accountBank, accountBank, account.getBankName());

        accountName.setText(account.getName());
        // Indexes the account_types array by enum ordinal, so the array must list the types in
        // enum declaration order; for example, ordinal 1 picks the second string.
        accountType.setText(getResources().getStringArray(R.array.account_types)[account.getType().ordinal()]);
        setFieldValue(descriptionContainer, description, account.getDescription());
        icon.setBackgroundColor(account.getColor());
        icon.setImageResource(account.getIcon());

        setFieldValue(accountNumberContainer, accountNumber, account.getNumber());
        setFieldValue(ibanContainer, accountIban, account.getIban());
        setFieldValue(ownerContainer, accountOwner, account.getOwner());
        setFieldValue(notesContainer, accountNotes, account.getNotes());
        // The section is shown when at least one of its four rows has a value and hidden when all
        // four are empty.
        if (accountNumberContainer.getVisibility() == View.VISIBLE ||
            ibanContainer.getVisibility() == View.VISIBLE ||
            ownerContainer.getVisibility() == View.VISIBLE ||
            notesContainer.getVisibility() == View.VISIBLE)
        {
            accountDetailsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            accountDetailsContainer.setVisibility(View.GONE);
        }

        Bank bank = account.getBank();
        // Without a bank, the whole section is hidden and the individual bank rows are left
        // untouched.
        if (bank == null)
        {
            bankDetailsContainer.setVisibility(View.GONE);
        }
        else
        {
            bankDetailsContainer.setVisibility(View.VISIBLE);

            bankName.setText(bank.getName());
            setFieldValue(bankDescriptionContainer, bankDescription, bank.getDescription());
            setFieldValue(bankSwiftContainer, bankSwift, bank.getSwift());
            setFieldValue(bankBranchContainer, bankBranch, bank.getBranch());
            setFieldValue(bankAddressContainer, bankAddress, bank.getAddress());
            setFieldValue(bankPhoneContainer, bankPhone, bank.getPhone());
            setFieldValue(bankUrlContainer, bankUrl, bank.getUrl());
            setFieldValue(bankUsernameContainer, bankUsername, bank.getUsername());
            setFieldValue(bankPasswordContainer, bankPassword, bank.getPassword());
            setFieldValue(bankNotesContainer, bankNotes, bank.getNotes());
            // Even with a bank, the section is hidden again when all nine optional rows are empty,
            // which also hides the bank name.
            if (bankDescriptionContainer.getVisibility() == View.VISIBLE ||
                bankSwiftContainer.getVisibility() == View.VISIBLE ||
                bankBranchContainer.getVisibility() == View.VISIBLE ||
                bankAddressContainer.getVisibility() == View.VISIBLE ||
                bankPhoneContainer.getVisibility() == View.VISIBLE ||
                bankUrlContainer.getVisibility() == View.VISIBLE ||
                bankUsernameContainer.getVisibility() == View.VISIBLE ||
                bankPasswordContainer.getVisibility() == View.VISIBLE ||
                bankNotesContainer.getVisibility() == View.VISIBLE)
            {
                bankDetailsContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                bankDetailsContainer.setVisibility(View.GONE);
            }
        }

        // Cards are redrawn on every details refresh, so onRowChanged and onPasswordEntered redraw
        // them too.
        refreshCreditCards();
    }

    @Override
    public void onPasswordEntered()
    {
        refreshDetails();
        // Rebuilds the menu so onPrepareOptionsMenu re-evaluates whether the
        // display-protected-data action is shown.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onRowChanged(final Database.Method method, final String table, final long id)
    {
        // An UPDATE refreshes only for this account's row or its bank's row. Any change on
        // credit_card redraws the cards, and every other change is ignored.
        if (method == Database.Method.UPDATE)
        {
            // The null check on the bank comes before getId, because an account without a bank has
            // no bank id to compare.
            if ((table.equals("account") && id == account.getId()) ||
                (table.equals("bank") && account.getBank() != null && account.getBank().getId() == id))
            {
                refreshDetails();
            }
        }
        // This check does not look at the method, so any kind of change to any credit card row
        // redraws the list, whether or not the card belongs to this account.
        if (table.equals("credit_card"))
        {
            refreshCreditCards();
        }
    }

    protected void refreshCreditCards()
    {
        // Cleared first so repeated calls replace the rows instead of appending duplicates.
        creditCardList.removeAllViews();

        // A fresh adapter is built on each call, so it reflects the account's current cards. Its
        // per-row menu is switched off, and its views are added straight into creditCardList
        // instead of being bound to a list view.
        CreditCardListAdapter adapter = new CreditCardListAdapter(getActivity(), account);
        adapter.setMenuVisible(false);
        if (adapter.getCount() == 0)
        {
            creditCardListContainer.setVisibility(View.GONE);
        }
        else
        {
            for (int i = 0; i < adapter.getCount(); ++i)
            {
                // Passing null as convertView asks the adapter to build a new row, since the old
                // rows were just removed.
                View v = adapter.getView(i, null, creditCardList);
                creditCardList.addView(v);
            }
            creditCardListContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_detail, container, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.account_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // The action is visible only while the private database is locked; onPasswordEntered
        // invalidates the menu so this runs again.
        menu.findItem(R.id.action_display_protected_data).setVisible(!PrivateDatabase.isUnlocked());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.action_edit_account:
                AccountActivity.startEditOrInsert(getActivity(), account);
                handled = true;
                break;
            case R.id.action_display_protected_data:
                PrivateDatabase.requestPassword(getActivity());
                handled = true;
                break;
            default:
                // Unknown items go to the superclass, which returns false unless it handles them.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
