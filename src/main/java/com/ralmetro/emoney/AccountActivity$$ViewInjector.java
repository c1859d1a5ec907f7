/*
 * Looks up the pager view by id and stores it on the activity; reset sets that field back to null.
 */
package com.ralmetro.emoney;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife.Finder;

public class AccountActivity$$ViewInjector {
    public static void inject(Finder finder, final AccountActivity target, Object source) {
        View view;
        // The description string names the field in the error findRequiredView raises when no view
        // has this id.
        view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
        target.viewPager = (ViewPager) view;
    }

    public static void reset(AccountActivity target) {
        target.viewPager = null;
    }
}
