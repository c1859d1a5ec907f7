package com.ralmetro.emoney;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class AccountActivity$SectionsPagerAdapter extends FragmentPagerAdapter {
    final AccountActivity activity;

    public AccountActivity$SectionsPagerAdapter(AccountActivity activity, FragmentManager fm) {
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
