package com.ralmetro.emoney;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transaction;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the data a user already has, the screens the app starts, the drawer and the settings
 * pages, waiting for its loaders, and a clean Database between tests (it keeps its caches and listeners in statics).
 */
abstract class JobsTestBase {

    /** The Settings screen openPage opened last. */
    static ActivityController<SettingsActivity> settings;

    @After
    public void resetDatabase() throws Exception {
        Database.close();
        for (String name : new String[] {"banks", "creditCards", "tableChangeListeners", "rowChangeListeners",
                "pendingNotifications", "handler"}) {
            Field field = Database.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        setPaid(false);
    }

    static void setPaid(boolean paid) throws Exception {
        java.lang.reflect.Method method = Class.forName("com.ralmetro.stubs.billing.StoreBilling")
                .getDeclaredMethod("setPaid", boolean.class);
        method.setAccessible(true);
        method.invoke(null, paid);
    }

    static Account account(String name, double startBalance) {
        Account account = new Account();
        account.setName(name);
        account.setStartBalance(new Money(account.getCurrency(), startBalance));
        account.save();
        return account;
    }

    /** A transaction of today through the app's own editor path (saveWithCounterpart). */
    static Transaction tran(Account account, double amount, String category, String title) {
        return tran(account, amount, category, title, 0);
    }

    /** The same, on the same day monthsAgo months back. */
    static Transaction tran(Account account, double amount, String category, String title, int monthsAgo) {
        Transaction transaction = new Transaction(account);
        transaction.setAmount(new Money(account.getCurrency(), amount));
        transaction.setCategory(category(category));
        transaction.setTitle(title);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -monthsAgo);
        transaction.setDate(date);
        transaction.saveWithCounterpart();
        return transaction;
    }

    static Category category(String name) {
        for (Category category : Database.getCategories().getAll())
            if (category.getName().equals(name))
                return category;
        throw new AssertionError("no category " + name);
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static ListView accountList(MainActivity activity) {
        return ((AccountListFragment) activity.getSupportFragmentManager().findFragmentByTag("left_container"))
                .getListView();
    }

    /** Taps the drawer row of itemId, as a user would. */
    static void drawer(MainActivity activity, int itemId) {
        ListView menu = (ListView) activity.findViewById(R.id.menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == itemId) {
                menu.performItemClick(null, i, itemId);
                settle();
                return;
            }
        throw new AssertionError("no drawer row " + itemId);
    }

    /** Settings from the drawer of main, then the header of page (e.g. "SecurityPreferenceFragment"): its fragment. */
    static PreferenceFragment openPage(MainActivity main, String page) {
        drawer(main, R.id.action_settings);
        settings = next(main, SettingsActivity.class);
        ListView headers = settings.get().getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getItemAtPosition(i)).fragment.endsWith("$" + page)) {
                headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
            }
        }
        settle();
        Fragment shown = settings.get().getFragmentManager().getFragments().get(0);
        assertTrue(shown.getClass().getName().endsWith("$" + page));
        return (PreferenceFragment) shown;
    }

    /** Taps the row of the preference key on the page. */
    static void tap(PreferenceFragment page, String key) {
        Preference preference = page.findPreference(key);
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        settle();
    }

    /** Starts the activity that activity asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The started activity finishes: its result goes back to caller, as Android would deliver it. */
    static void returnResult(Activity caller, ActivityController<? extends Activity> callee) {
        Activity activity = callee.get();
        settle();
        assertTrue("still open", activity.isFinishing());
        callee.pause().stop().destroy();
        shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        settle();
    }

    /** Lets posted work (the 100 ms table notifications) and background loaders finish. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            sleep(20);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (loaders, AsyncTasks, the stand-in server's answers) finish while the main looper runs. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
        idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The shown row at list position (header rows count). */
    static View row(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " not shown", row != null);
        return row;
    }

    /** Taps an item of the list's action mode (started by ticking a row). */
    static void actionItem(ListView list, int id) {
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue("no action mode", mode != null);
        assertTrue("no item", mode.getMenu().findItem(id).isVisible());
        mode.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The rows of a query, columns joined by |. */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = Database.getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
