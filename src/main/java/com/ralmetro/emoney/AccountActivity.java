package com.ralmetro.emoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Colors;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.emoney.util.DeleteAccountDialogFragment;
import com.ralmetro.emoney.util.IconPickerDialogFragment;
import com.ralmetro.util.dlg.InputDialog;

/**
 * Edits an existing account or creates one. A new account is saved at once so that it has an id,
 * and it is deleted in onDestroy unless OK confirmed it.
 */
public class AccountActivity extends ActionBarActivity implements
		Database.OnRowChangeListener,
		IconPickerDialogFragment.OnPickIconListener,
		InputDialog.OnInputDialogListener {
	/**
	 * Lets onDestroy relock the private database only if this activity was the one that unlocked
	 * it.
	 */
	protected boolean privateUnlockedOnCreate = false;
	protected Account account = null;
	protected boolean isNewAccount;		// false: edits an existing account; true: new account that is not saved yet
	protected boolean saved = false;
	ViewPager viewPager;

	public static void startInsert(FragmentActivity activity) {
		Intent intent = new Intent(activity, AccountActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		// The result intent carries "account_id" and the action this activity was started with.
		activity.startActivityForResult(intent, 2);
	}

	public static void startEditOrInsert(FragmentActivity activity, Account account) {
		if (account == null)
			startInsert(activity);
		else
		{
			Intent intent = new Intent(activity, AccountActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("account_id", account.getId());
			activity.startActivityForResult(intent, 5);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		setupActionBar();
		ButterKnife.inject(this);

		Database.addRowChangeListener(this);
		privateUnlockedOnCreate = PrivateDatabase.isUnlocked();
		long accountId = getIntent().getLongExtra("account_id", 0);
		// An id in the intent means edit mode. Otherwise an id from the saved state means the new
		// account from before recreation is reused instead of another being created.
		if (accountId > 0) {
			account = Account.findById(accountId);
			if (account == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else {
			if (savedInstanceState != null)
				accountId = savedInstanceState.getLong("account_id");
			if (accountId > 0) {
				account = Account.findById(accountId);
				if (account == null) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			} else {
				// Saved at once so the pages can refer to its id. An id of 0 after saving means
				// the save failed.
				account = new Account();
				account.setColor(new Colors(this).randomColor());
				account.save();
				if (account.getId() == 0) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			}

			// Also set after recreation, so the restored instance again deletes the account if it
			// is never confirmed.
			isNewAccount = true;
		}

		// Create the adapter that will return a fragment for each of the primary sections of the activity.
		SectionsPagerAdapter fragmentAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(fragmentAdapter);
		getSupportActionBar().setSubtitle(account.toString());
	}

	@Override
	protected void onDestroy() {
		Database.removeRowChangeListener(this);
		if (!privateUnlockedOnCreate && PrivateDatabase.isUnlocked())
			PrivateDatabase.lock();
		// Only an unconfirmed new account is removed, and only when this screen is closed for good:
		// a screen destroyed to be recreated hands it over. Edited accounts are never deleted here.
		if (account != null && account.getId() > 0 && !saved && isNewAccount && isFinishing()) {
			// Discard the new account that was never confirmed
			account.delete();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Hand the new account over to the recreated activity; onDestroy keeps it unless finishing
		if (isNewAccount) {
			outState.putLong("account_id", account.getId());
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is hidden while the account is still new.
		menu.findItem(R.id.action_delete).setVisible(account != null && account.getId() > 0 && !isNewAccount);
		menu.findItem(R.id.action_display_protected_data).setVisible(!PrivateDatabase.isUnlocked());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.action_ok:
				try {
					// Copies the page's fields into the account before validating. Any exception
					// becomes a toast and the activity stays open. An empty name is refused first,
					// as the account is the cached one the other screens show and Cancel keeps it.
					if (getAccountFragment().accountName.getText().length() == 0) {
						Toast.makeText(this, R.string.toast_title_empty, Toast.LENGTH_LONG).show();
						return true;
					}
					getAccountFragment().saveFields();
					if (saveAccount()) {
						Intent intent = new Intent();
						intent.setAction(getIntent().getAction());
						intent.putExtra("account_id", account.getId());
						setResult(RESULT_OK, intent);
						// Set before finish so that onDestroy keeps the new account.
						saved = true;
						finish();
					}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.action_delete:
				DeleteAccountDialogFragment.show(this, account);
				return true;
			case R.id.action_display_protected_data:
				PrivateDatabase.requestPasswordThen(this, new PrivateDatabase.OnPasswordEnteredListener() {
					@Override
					public void onPasswordEntered() {
					}
				});
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public Fragment getFragmentAt(int position) {
		Fragment fragment = null;
		if (viewPager != null && viewPager.getAdapter() != null) {
			// Matches the FragmentPagerAdapter tag format "android:switcher:<pager id>:<item id>".
			// Returns null until that page has been instantiated.
			String tag = String.format("android:switcher:%d:%d", viewPager.getId(), ((SectionsPagerAdapter) viewPager.getAdapter()).getItemId(position));
			fragment = getSupportFragmentManager().findFragmentByTag(tag);
		}
		return fragment;
	}

	public AccountFragment getAccountFragment() {
		return (AccountFragment) getFragmentAt(0);
	}

	@Override
	public void onRowChanged(Database.Method method, String table, long rowId) {
		// Another component deleted this account, for example the delete dialog. The caller
		// receives ACTION_DELETE instead of OK data.
		if (method == Database.Method.DELETE && table.equals("account") && account.getId() == rowId) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DELETE);
			intent.putExtra("account_id", account.getId());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Fails with a toast on an empty name, or when saving leaves the id at 0 or below.
	 */
	public boolean saveAccount() {
		boolean result = true;
		if (account.getName().isEmpty()) {
			Toast.makeText(this, R.string.toast_title_empty, Toast.LENGTH_LONG).show();
			result = false;
		} else {
			account.save();
			if (account.getId() <= 0)
				result = false;
		}
		return result;
	}

	/**
	 * Dropped if the account page does not exist yet.
	 */
	@Override
	public void onIconPicked(int icon, int color) {
		AccountFragment fragment = getAccountFragment();
		if (fragment != null)
			fragment.onIconPicked(icon, color);
	}

	@Override
	public void onInputConfirmed(InputDialog dialog, String parameter, String value) {
		AccountFragment fragment = getAccountFragment();
		if (fragment != null)
			fragment.onInputConfirmed(dialog, parameter, value);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private static class SectionsPagerAdapter extends FragmentPagerAdapter {
		final AccountActivity activity;

		public SectionsPagerAdapter(AccountActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			switch (position) {
				// Reads activity.account, so the account must be set before the adapter is attached.
				case 0: return AccountFragment.newInstance(activity.account);
				case 1: return CreditCardListFragment.newInstance(activity.account);
				default: return null;
			}
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return activity.getResources().getString(R.string.title_activity_account);
				case 1:
					return activity.getResources().getString(R.string.title_activity_credit_cards);
			}
			return null;
		}

		/**
		 * Uses resource ids as stable item ids, and getFragmentAt builds fragment tags from them.
		 * Positions beyond 1 keep the default id.
		 */
		@Override
		public long getItemId(int position) {
			long result = super.getItemId(position);
			switch (position) {
				case 0: result = R.id.account_fragment; break;
				case 1: result = R.id.listView_creditCards; break;
			}
			return result;
		}
	}
}
