/*
 * Checks that a Robolectric start brings up the eMoney application with its database open. It also
 * checks that MainActivity shows the account list in its left container.
 */
package com.ralmetro.emoney;

import android.widget.TextView;

import com.ralmetro.emoney.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheAccountsHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof eMoneyApp);
        assertTrue(Database.getDatabase().isOpen());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("left_container") instanceof AccountListFragment);
        // The total shown on screen must be exactly the text form of the database's total balance,
        // so any formatting difference fails.
        assertEquals(Database.getAccounts().getTotalBalance().toString(),
                ((TextView) activity.findViewById(R.id.total_balance)).getText().toString());
    }
}
