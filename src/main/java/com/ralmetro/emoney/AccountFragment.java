/*
 * Edits one Account and its optional Bank on a form screen. onCreate loads the account named by
 * the account_id argument and registers for password events. onViewCreated binds the widgets,
 * fills the type, currency and bank spinners, wires the click and selection listeners and then
 * calls populateFields to copy the account into the form. saveFields, run from the OK menu action,
 * copies the form back into the account and the selected bank. The icon picker, the new-bank input
 * dialog and the password prompt report back through the three listener methods, which update the
 * form.
 */
package com.ralmetro.emoney;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Bank;
import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.emoney.util.IconPickerDialogFragment;
import com.ralmetro.util.dlg.InputDialog;
import com.ralmetro.util.dlg.InputDialogFragment;

public class AccountFragment extends Fragment implements
        PrivateDatabase.OnPasswordEnteredListener,
        IconPickerDialogFragment.OnPickIconListener,
        InputDialog.OnInputDialogListener {
    /**
     * These views are not private because AccountFragment$$ViewInjector, in the same package,
     * assigns them directly. They stay null until onViewCreated runs the injection.
     */
    EditText accountName;
    Spinner accountTypeSpinner;
    EditText description = null;
    EditText startBalance = null;
    EditText monthlyBudget = null;
    Spinner currencySpinner = null;
    ImageView iconView = null;

    Spinner bankSpinner;
    EditText bankName;
    EditText bankBranch;
    EditText bankDescription;
    EditText bankAddress;
    ImageButton goBankAddressButton;
    EditText bankPhone;
    ImageButton goBankPhoneButton;
    EditText bankSwift;
    EditText bankUrl;
    ImageButton goBankUrlButton;
    EditText bankUsername;
    EditText bankPassword;
    EditText bankNotes;
    EditText accountNumber;
    EditText accountIban;
    EditText accountOwner;
    EditText accountNotes;
    ImageButton addBankButton;
    View bankDetailsContainer;

    /**
     * Loaded in onCreate from the account_id argument; it stays null when the fragment was created
     * without an account.
     */
    protected Account account = null;
    /**
     * Holds the current icon choice. populateFields seeds it from the account, it is handed to the
     * picker as the starting value, onIconPicked replaces it, and saveFields writes it back. A
     * color of 0 makes populateFields skip the background.
     */
    protected int iconColor = 0;
    protected int iconResId = 0;

    /**
     * Only the account id goes into the arguments, so onCreate reloads the account through
     * Account.findById instead of keeping the passed object. A null account leaves the bundle
     * empty.
     */
    public static AccountFragment newInstance(Account account) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        if (account != null) {
            args.putLong("account_id", account.getId());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public AccountFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey("account_id")) {
                long accountId = getArguments().getLong("account_id");
                account = Account.findById(accountId);
            }
        }

        // Paired with the removal in onDestroy, so PrivateDatabase stops calling onPasswordEntered
        // once this fragment is destroyed.
        PrivateDatabase.addPasswordListener(this);
    }

    @Override
    public void onDestroy() {
        PrivateDatabase.removePasswordListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before anything below, because every widget field is null until the injector
        // fills it.
        ButterKnife.inject(this, getView());

        // populateFields and saveFields use spinner positions directly as Account.AccountType
        // ordinals, so the account_types array has to list the types in the enum's order.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.account_types));
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        accountTypeSpinner.setAdapter(adapter);

        // populateFields finds the account's currency by index in a second getAll() call. That
        // lookup works only if getAll() returns the currencies in the same order both times.
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, Database.getCurrencies().getAll());
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        currencySpinner.setAdapter(adapter);

        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Position 0 is a placeholder Bank labelled none, so real banks start at position 1. The
        // selection listener hides the details for the placeholder, and saveFields turns it into
        // no bank.
        adapter.add(new Bank(getString(R.string.none)));
        adapter.addAll(Database.getBanks().getAll());
        bankSpinner.setAdapter(adapter);

        final FragmentActivity activity = getActivity();

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconPickerDialogFragment dialog = IconPickerDialogFragment.newInstance(iconColor, iconResId);
                dialog.show(activity.getSupportFragmentManager(), "account_icon_picker");
            }
        });

        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Selecting position 0 hides the details panel and leaves the text fields as they
                // were. Any other position shows the panel and copies that bank into the fields.
                bankDetailsContainer.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                if (position > 0) {
                    Bank bank = (Bank) bankSpinner.getAdapter().getItem(position);
                    bankName.setText(bank.getName());
                    bankDescription.setText(bank.getDescription());
                    bankSwift.setText(bank.getSwift());
                    bankBranch.setText(bank.getBranch());
                    bankAddress.setText(bank.getAddress());
                    bankPhone.setText(bank.getPhone());
                    bankUrl.setText(bank.getUrl());
                    // While the private database is locked, the three secret fields show a fixed
                    // mask instead of the stored values.
                    bankUsername.setText(PrivateDatabase.isUnlocked() ? bank.getUsername() : "********");
                    bankPassword.setText(PrivateDatabase.isUnlocked() ? bank.getPassword() : "********");
                    bankNotes.setText(PrivateDatabase.isUnlocked() ? bank.getNotes() : "********");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nop
            }
        });

        addBankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "NewBank" tag is what onInputConfirmed checks to route the result back here.
                InputDialogFragment dialog = InputDialogFragment.newInstance("NewBank", R.string.bank_name, 0, 0, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                dialog.show(activity.getSupportFragmentManager(), "new_bank_dialog");
            }
        });

        goBankAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty address does nothing. Otherwise the text is URL-encoded into a geo:
                // query with 0,0 coordinates, so a maps app searches for the address.
                if (!bankAddress.getText().toString().isEmpty()) {
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(bankAddress.getText().toString()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(gmmIntentUri);
                    // startActivity would throw ActivityNotFoundException if no app handles the
                    // intent, so in that case the tap is ignored.
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        });

        goBankPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bankPhone.getText().toString().isEmpty()) {
                    // The number goes into a tel: URI without encoding. It has the same
                    // empty-field and no-handler guards as the address button.
                    Uri gmmIntentUri = Uri.parse("tel:" + bankPhone.getText().toString());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(gmmIntentUri);
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        });

        goBankUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bankUrl.getText().toString().isEmpty()) {
                    // The URL text is parsed as typed, so it needs its own scheme for an app to
                    // match it; otherwise resolveActivity finds nothing and the tap does nothing.
                    Uri gmmIntentUri = Uri.parse(bankUrl.getText().toString());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(gmmIntentUri);
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        });

        // Runs last so the adapters and the bank listener exist when the texts and selections are
        // set.
        populateFields();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.action_ok:
                saveFields();
                // The save happens here, but returning false lets the menu event continue to other
                // handlers, such as the hosting activity.
                handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onIconPicked(int color, int resId) {
        iconColor = color;
        iconResId = resId;
        // The picked color always replaces the background here, even 0, unlike populateFields,
        // which skips a zero color.
        iconView.setBackgroundColor(iconColor);
        iconView.setImageResource(iconResId);
    }

    /**
     * Copies the loaded account into the form. It reads account without a null check, so onCreate
     * must have loaded one.
     */
    protected void populateFields() {
        accountName.setText(account.getName());
        accountTypeSpinner.setSelection(account.getType().ordinal());
        description.setText(account.getDescription());
        if (account.getStartBalance() != null) {
            // For a negative balance, a '-' is placed in front of the formatted amount.
            if (account.getStartBalance().isNegative()) {
                startBalance.setText("-" + account.getStartBalance().formatAmount());
            } else {
                startBalance.setText(account.getStartBalance().formatAmount());
            }
        }
        // A missing start balance, or one that formats to empty text, shows 0 so the field is not
        // blank.
        if (startBalance.getText().toString().isEmpty()) {
            startBalance.setText("0");
        }
        // A null budget leaves the field empty, and saveFields reads an empty field back as no
        // budget.
        if (account.getMonthlyBudget() != null) {
            monthlyBudget.setText(account.getMonthlyBudget().formatAmount());
        } else {
            monthlyBudget.setText("");
        }
        iconColor = account.getColor();
        iconResId = account.getIcon();
        if (iconColor != 0) {
            iconView.setBackgroundColor(iconColor);
        }
        iconView.setImageResource(account.getIcon());
        Currency[] currencies = Database.getCurrencies().getAll();
        // Stops at the first equal currency; if none matches, the spinner keeps its current
        // selection.
        for (int i = 0; i < currencies.length; i++) {
            if (currencies[i].equals(account.getCurrency())) {
                currencySpinner.setSelection(i);
                break;
            }
        }
        // The currency can be changed only for a new account (id 0) or one whose current balance
        // is zero. For example, an account with id 5 and a balance of 12.00 gets a disabled
        // spinner.
        currencySpinner.setEnabled(account.getId() == 0 ||
                account.getCurrentBalance().isZero());

        if (account.getBank() != null) {
            SpinnerAdapter adapter = bankSpinner.getAdapter();
            // The scan includes the placeholder at 0 and stops at the first entry equal to the
            // account's bank. Without a match the selection is left unchanged.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).equals(account.getBank())) {
                    bankSpinner.setSelection(i);
                    break;
                }
            }
        }
        accountNumber.setText(account.getNumber());
        accountIban.setText(account.getIban());
        accountOwner.setText(account.getOwner());
        accountNotes.setText(account.getNotes());

        // Sets editability from the current lock state. That method also rewrites the same account
        // texts and the selected bank's secret fields.
        setBankFieldsEnabled(PrivateDatabase.isUnlocked());
    }

    /**
     * Writes the form values only into the in-memory account and bank objects; nothing in this
     * method stores them.
     */
    protected void saveFields() {
        account.setName(accountName.getText().toString());
        account.setType(Account.AccountType.values()[accountTypeSpinner.getSelectedItemPosition()]);
        account.setDescription(description.getText().toString());
        account.setCurrency((Currency) currencySpinner.getSelectedItem());
        // The currency is set first because the start balance and the budget are built in it.
        // Commas become dots, so "12,50" parses as 12.5.
        account.setStartBalance(new Money(account.getCurrency(), Double.valueOf(startBalance.getText().toString().replace(',', '.'))));
        try {
            // An empty budget and one that Double.valueOf cannot parse, such as "abc", both end as
            // no budget.
            if (monthlyBudget.getText().toString().isEmpty()) {
                account.setMonthlyBudget(null);
            } else {
                account.setMonthlyBudget(new Money(account.getCurrency(), Double.valueOf(monthlyBudget.getText().toString().replace(',', '.'))));
            }
        } catch (Exception e) {
            account.setMonthlyBudget(null);
        }
        account.setColor(iconColor);
        account.setIcon(iconResId);

        // Position 0 is the placeholder and maps to no bank. A real bank gets every detail field
        // copied in, but it is still dropped if its name was cleared to empty.
        Bank bank = (bankSpinner.getSelectedItemPosition() == 0 ? null : (Bank) bankSpinner.getSelectedItem());
        if (bank != null) {
            bank.setName(bankName.getText().toString());
            bank.setDescription(bankDescription.getText().toString());
            bank.setBranch(bankBranch.getText().toString());
            bank.setSwift(bankSwift.getText().toString());
            bank.setAddress(bankAddress.getText().toString());
            bank.setPhone(bankPhone.getText().toString());
            bank.setUrl(bankUrl.getText().toString());
            bank.setUsername(bankUsername.getText().toString());
            bank.setPassword(bankPassword.getText().toString());
            bank.setNotes(bankNotes.getText().toString());
            if (bank.getName().isEmpty()) {
                bank = null;
            }
        }
        account.setBank(bank);
        account.setNumber(accountNumber.getText().toString());
        account.setIban(accountIban.getText().toString());
        account.setOwner(accountOwner.getText().toString());
        account.setNotes(accountNotes.getText().toString());
    }

    /**
     * Enables or disables the bank secrets and the account detail fields, and reloads their text
     * from the selected bank and the account. It then invalidates the activity's options menu so
     * the menu is rebuilt for the new state.
     */
    protected void setBankFieldsEnabled(boolean enabled) {
        Bank bank = (Bank) bankSpinner.getSelectedItem();
        bankUsername.setEnabled(enabled);
        bankUsername.setText(bank.getUsername());
        bankPassword.setEnabled(enabled);
        bankPassword.setText(bank.getPassword());
        bankNotes.setEnabled(enabled);
        bankNotes.setText(bank.getNotes());

        accountNumber.setEnabled(enabled);
        accountNumber.setText(account.getNumber());
        accountIban.setEnabled(enabled);
        accountIban.setText(account.getIban());
        accountOwner.setEnabled(enabled);
        accountOwner.setText(account.getOwner());
        accountNotes.setEnabled(enabled);
        accountNotes.setText(account.getNotes());

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onInputConfirmed(InputDialog dialog, String tag, String value) {
        // Handles only results tagged NewBank, the tag set by the add-bank button. The new bank is
        // appended after the existing entries and selected. With the placeholder and two banks,
        // for example, it lands at index 3, and the selection listener then shows its details.
        if (tag.equals("NewBank")) {
            ArrayAdapter<Bank> adapter = (ArrayAdapter) bankSpinner.getAdapter();
            adapter.add(new Bank(value));
            bankSpinner.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onPasswordEntered() {
        // Called after a password entry; it re-applies editability and the field texts for the
        // current lock state.
        setBankFieldsEnabled(PrivateDatabase.isUnlocked());
    }
}
