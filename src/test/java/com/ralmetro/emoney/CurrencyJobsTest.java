/*
 * Robolectric tests for currencies. They cover choosing the default currency and editing each
 * currency's format, and how Money text and home-screen totals follow those choices. They also
 * cover the converter screen reached from the drawer (typed amounts, the calculator dialog, adding
 * and removing rows, keeping rows across recreation), the rate service started by an alarm and by
 * saving a foreign account, and the rate cache kept in the "CurrencyConverterCache" preferences.
 * Rates come from the inherited fake server, which also logs requests. Conversions run off the
 * main thread, so the tests poll with waitFor. The helpers at the end query the database directly
 * and find converter rows by their currency code.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.sync.CurrencyConversionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26-J28 of the jobs list: the default currency and the formats, the currency converter, the rate refresh. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyJobsTest extends DataJobsBase {

    // ---- J26 ----

    @Test
    public void j26DefaultCurrencyAndItsFormatFromSettings() {
        // A EUR account makes the home-screen total show the effects of EUR becoming the default.
        account("Savings", "EUR", 1234.5);
        MainActivity main = startMain();
        PreferenceFragment currencies = openPage(main, "CurrenciesPreferenceFragment");
        // Before anything is chosen, the default row follows the device locale.
        assertEquals("USD", defaultCodeInDatabase());

        chooseEntry(currencies, "currency.default", "EUR");
        assertEquals("EUR", defaultCodeInDatabase());
        assertEquals("EUR - Euro", currencies.findPreference("currency.default").getSummary());

        tap(currencies, "currency.configure");
        CurrenciesActivity editor = next(currencies.getActivity(), CurrenciesActivity.class).get();
        settle();
        // The default currency heads the list of headers.
        assertEquals("EUR - Euro", header(editor, 0).title);
        assertEquals(Database.getCurrencies().getAll().length, editor.getListView().getCount());
        PreferenceFragment eur = shownFragment(editor);
        assertEquals("EUR", eur.findPreference("currency.code").getSummary());
        // the boxes show the stored texts
        assertEquals("\u20ac", type(eur, "currency.symbol", "E"));
        assertEquals("E", type(eur, "currency.symbol", "Eu"));
        assertEquals("Euro", type(eur, "currency.name", "Euro zone"));
        chooseEntry(eur, "currency.symbol_placement", "2");
        // The placement summary previews a sample amount with the new symbol placed after a space.
        assertEquals("-1,234.56 Eu", eur.findPreference("currency.symbol_placement").getSummary());
        chooseEntry(eur, "currency.decimal_separator", ",");
        chooseEntry(eur, "currency.group_separator", ".");
        // All six format columns are stored at once. Decimal places remain "2" because only the
        // separators and symbol changed.
        assertEquals(Arrays.asList("Eu", "Euro zone", "2", "2", ",", "."), row("SELECT currency_symbol, name, placement,"
                + " decimal_places, decimal_separator, group_separator FROM currency WHERE currency_code = ?", "EUR"));

        // the home screen follows at once: the account's row and the total
        settle();
        // 1234.5 is shown with two decimals, "." for groups and "," for decimals, and the symbol
        // after the amount.
        assertEquals("1.234,50 Eu", text(main, R.id.total_balance));
        assertTrue(texts(main.findViewById(R.id.left_container)).contains("1.234,50 Eu"));
        // fewer decimals for the account's currency: its cached balance still adds up
        chooseEntry(eur, "currency.decimal_places", "1");
        settle();
        // One decimal place turns the same balance into "1.234,5 Eu".
        assertEquals("1.234,5 Eu", text(main, R.id.total_balance));
    }

    @Test
    public void currencyEditorRules() {
        // Built on its own, without MainActivity, so the first database use picks the device's
        // default.
        CurrenciesActivity editor = Robolectric.buildActivity(CurrenciesActivity.class).setup().get();
        settle();
        // the default currency (the device's, USD, stored on first use) comes first; a tap shows another one
        assertEquals("USD - US Dollar", header(editor, 0).title);
        PreferenceFragment usd = shownFragment(editor);
        Preference code = usd.findPreference("currency.code");
        assertFalse(code.isEnabled());
        // the placement entries preview each placement and leave the stored one in force
        ListPreference placement = (ListPreference) usd.findPreference("currency.symbol_placement");
        // Entries 0 to 3 each render the sample amount in one placement, while the stored value
        // stays "0".
        assertEquals(Arrays.asList("-$1,234.56", "$ -1,234.56", "-1,234.56 $", "-1,234.56$"),
                Arrays.asList(placement.getEntries()));
        assertEquals("0", placement.getValue());
        assertEquals("$1,234.56", new Money(1234.56).toString());
        // fewer decimals round the amounts; no group separator, no grouping
        chooseEntry(usd, "currency.decimal_places", "0");
        chooseEntry(usd, "currency.group_separator", "");
        // Zero decimals round 1234.56 to 1235, and an empty group separator drops grouping.
        assertEquals("$1235", new Money(1234.56).toString());
        assertEquals("-$1235", new Money(-1234.56).toString());
        // formatAmount leaves out both the symbol and the minus sign.
        assertEquals("1235", new Money(-1234.56).formatAmount());

        ListView headers = editor.getListView();
        int jpy = -1;
        // Scans every header and keeps the position of the JPY one.
        for (int i = 0; i < headers.getCount(); i++) {
            if ("JPY - Japanese Yen".equals(header(editor, i).title)) jpy = i;
        }
        headers.performItemClick(null, jpy, jpy);
        settle();
        PreferenceFragment yen = shownFragment(editor);
        assertEquals("JPY", yen.findPreference("currency.code").getSummary());
        assertEquals("0", ((ListPreference) yen.findPreference("currency.decimal_places")).getValue());
        // The USD change from earlier in this test is still in the table after switching to JPY.
        assertEquals(Arrays.asList("0"), row("SELECT decimal_places FROM currency WHERE currency_code = ?", "USD"));
    }

    @Test
    public void defaultCurrencyRules() {
        // no row is marked default in a new database: the device's currency is, and is saved so
        assertEquals("USD", Database.getCurrencies().getDefault().getCode());
        // getDefault also marks that currency as default in the table.
        assertEquals("USD", defaultCodeInDatabase());
        // one default at a time; an unknown code changes nothing
        Database.getCurrencies().setDefaultByCode("GBP");
        Database.getCurrencies().setDefaultByCode("XYZ");
        assertEquals("GBP", defaultCodeInDatabase());
        // Only one row may carry is_default = 'Y' after two calls.
        assertEquals(Arrays.asList("1"), row("SELECT count(*) FROM currency WHERE is_default = ?", "Y"));
        // a new account takes the default currency; Money without a currency too
        assertEquals("GBP", new Account().getCurrency().getCode());
        // Whole amounts print without decimals, while 0.05 keeps two, as these assertions expect.
        assertEquals("£5", new Money(5).toString());
        assertEquals("£0.05", new Money(0.05).toString());

        // none marked and the device's currency (XOF) has no row: the table's first one is, and the app starts
        Database.getDatabase().execSQL("UPDATE currency SET is_default = ?", new Object[] {"N"});
        Database.close();
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "SN"));
        try {
            MainActivity main = startMain();
            assertEquals("AED", defaultCodeInDatabase());
            // The total is formatted with whichever currency became the default.
            assertEquals(new Money(0).toString(), text(main, R.id.total_balance));
        } finally {
            // Restored in finally so a failed assertion does not leave the next test under the
            // Senegal locale.
            Locale.setDefault(device);
        }
    }

    // ---- J27 ----

    @Test
    public void j27ConverterFromTheDrawerTypedAndWithTheCalculator() {
        account("Cash", "EUR", 10);
        MainActivity main = startMain();
        drawer(main, R.id.action_currency_converter);
        CurrencyConverterFragment converter = shownConverter(main);
        // the account currencies and the default one
        assertEquals(Arrays.asList("EUR", "USD"), codes(converter));

        converter.getView().findViewById(R.id.actionAdd).performClick();
        settle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker lists currencies in getAll order, so GBP's index in that array is the item to
        // click.
        shadowOf(picker).clickOnItem(Arrays.asList(Database.getCurrencies().getAll())
                .indexOf(Database.getCurrencies().getByCode("GBP")));
        settle();
        assertEquals(Arrays.asList("EUR", "USD", "GBP"), codes(converter));

        // typed: 100 USD
        View usd = rowOf(converter, "USD");
        ((TextView) usd.findViewById(R.id.amount)).setText("100");
        // A non-zero amount shows the convert button.
        assertEquals(View.VISIBLE, usd.findViewById(R.id.ok).getVisibility());
        usd.findViewById(R.id.ok).performClick();
        // With the fake server's rates, 100 USD becomes 80 GBP and 90 EUR. The row texts change
        // only after the background call returns, hence waitFor.
        waitFor(() -> amount(converter, "GBP").equals("80") && amount(converter, "EUR").equals("90"));

        // with the calculator: 25 x 4 = 100 EUR
        View eur = rowOf(converter, "EUR");
        eur.findViewById(R.id.calculator).performClick();
        settle();
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        // 2, 5, ×, 4 computes 100, and OK copies the result into the EUR row.
        for (String key : new String[] {"2", "5", "\u00d7", "4"}) {
            press(calculator, key);
        }
        calculator.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("100", amount(converter, "EUR"));
        assertEquals(View.VISIBLE, eur.findViewById(R.id.ok).getVisibility());
        eur.findViewById(R.id.ok).performClick();
        // 100 EUR through a rate of 0.9 per dollar gives 100 / 0.9 = 111.11 USD, and times 0.8
        // gives 88.89 GBP.
        waitFor(() -> amount(converter, "USD").equals("111.11") && amount(converter, "GBP").equals("88.89"));
        List<String> calls = server.requestLog();
        // Four requests in all, which matches two target rows in each of the two conversions.
        assertEquals(4, calls.size());
        assertTrue(calls.contains("POST /CurrencyConvertor.asmx"));
    }

    @Test
    public void converterRules() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        drawer(main, R.id.action_currency_converter);
        CurrencyConverterFragment converter = shownConverter(main);
        // Without accounts, only the default currency is listed.
        assertEquals(Arrays.asList("USD"), codes(converter));
        converter.addCurrency(Database.getCurrencies().getByCode("AED"));
        converter.addCurrency(Database.getCurrencies().getByCode("CHF"));
        settle();

        // nothing or zero typed offers remove, not convert; a comma is a decimal point
        View usd = rowOf(converter, "USD");
        TextView amount = (TextView) usd.findViewById(R.id.amount);
        amount.setText("0");
        // A zero amount hides convert and offers remove instead.
        assertEquals(View.INVISIBLE, usd.findViewById(R.id.ok).getVisibility());
        assertEquals(View.VISIBLE, usd.findViewById(R.id.remove).getVisibility());
        // "12,5" is read as 12.5.
        amount.setText("12,5");
        usd.findViewById(R.id.ok).performClick();
        // a currency the service does not know: "Error" in its row and the fault's message in a toast
        waitFor(() -> amount(converter, "CHF").equals("11") && amount(converter, "AED").equals("Error"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("AED"));

        // the calculator's Cancel leaves the amount alone
        rowOf(converter, "CHF").findViewById(R.id.calculator).performClick();
        settle();
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        press(calculator, "7");
        // Cancel drops the 7 just typed.
        calculator.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("11", amount(converter, "CHF"));

        // a removed row is gone; the list outlives a rotation (sorted by code) and is kept for the next visit
        rowOf(converter, "AED").findViewById(R.id.remove).performClick();
        settle();
        assertEquals(Arrays.asList("USD", "CHF"), codes(converter));
        // Recreating the activity keeps the rows but sorts them by code.
        main = controller.recreate().get();
        settle();
        assertEquals(Arrays.asList("CHF", "USD"), codes(shownConverter(main)));
        shownConverter(main).addCurrency(Database.getCurrencies().getByCode("JPY"));
        // Leaving and returning through the drawer keeps the row added after the rotation, in code
        // order.
        drawer(main, R.id.action_accounts);
        drawer(main, R.id.action_currency_converter);
        assertEquals(Arrays.asList("CHF", "JPY", "USD"), codes(shownConverter(main)));
    }

    /** J27 rule: the calculator goes on after C following an operator, and after a refused division by zero. */
    @Test
    public void j27CalculatorRules() {
        MainActivity main = startMain();
        drawer(main, R.id.action_currency_converter);
        CurrencyConverterFragment converter = shownConverter(main);
        // 5 + C starts over: + 4 = gives 4
        assertEquals("4", calculate(converter, "5", "+", "C", "+", "4", "="));
        // 8 ÷ 0 = is refused; another divisor follows
        assertEquals("2", calculate(converter, "8", "\u00f7", "0", "=", "4", "="));
        // 6 ÷ 0 + is refused too
        assertEquals("2", calculate(converter, "6", "\u00f7", "0", "+", "3", "="));
    }

    /** Opens the calculator of the USD row, taps the keys and OK; gives the amount the row then shows. */
    private static String calculate(CurrencyConverterFragment converter, String... keys) {
        // Always uses the USD row. The settle calls let the dialog open and the result reach the
        // row before it is read.
        rowOf(converter, "USD").findViewById(R.id.calculator).performClick();
        settle();
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String key : keys) {
            press(calculator, key);
        }
        calculator.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        return amount(converter, "USD");
    }

    // ---- J28 ----

    @Test
    public void j28RatesRefreshedForForeignAccountsAndTheTotalsChange() throws Exception {
        // eMoneyApp schedules the service every three hours
        Intent alarm = null;
        // Finds the scheduled alarm whose saved intent targets the rate service and keeps that
        // intent so the test can run it by hand later.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (CurrencyConversionService.class.getName().equals(intent.getComponent().getClassName())) {
                assertEquals(10800000L, scheduled.getIntervalMs());
                assertTrue(shadowOf(scheduled.operation).isServiceIntent());
                alarm = intent;
            }
        }
        assertTrue("no alarm for the service", alarm != null);

        // The server will quote 0.8 EUR per dollar, so the cached EUR to USD rate becomes 1 / 0.8
        // = 1.25.
        server.setRate("EUR", 0.8);
        account("Cash", "USD", 100);
        MainActivity main = startMain();
        // Starting with only a USD account must not start the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // the editor stores a new account in the default currency, then its own
        shadowOf(main).clickMenuItem(R.id.action_add_account);
        ActivityController<AccountActivity> editor = next(main, AccountActivity.class);
        settle();
        View form = editor.get().getAccountFragment().getView();
        setText(form, R.id.account_name, "Euros");
        TransactionJobsTest.select((Spinner) form.findViewById(R.id.currency), Database.getCurrencies().getByCode("EUR"));
        setText(form, R.id.start_balance, "1000");
        shadowOf(editor.get()).clickMenuItem(R.id.action_ok);
        returnResult(main, editor);
        // Saving an account in a foreign currency starts the rate service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CurrencyConversionService.class.getName(), started.getComponent().getClassName());
        // no rate yet: the EUR account counts 0 in dollars
        assertEquals("$100", text(main, R.id.total_balance));

        runService(started);
        assertEquals(1.25f, RuntimeEnvironment.getApplication().getSharedPreferences("CurrencyConverterCache", 0)
                .getFloat("EUR.USD.Rate", 0), 0f);
        // 100 + 1000 × 1.25 = 1350, and the EUR account's row shows $1,250.
        assertEquals("$1,350", text(main, R.id.total_balance));
        assertTrue(texts(main.findViewById(R.id.left_container)).contains("$1,250"));

        // the alarm's next run finds a new rate
        server.setRate("EUR", 0.5);
        runService(alarm);
        // A rate of 0.5 gives 1000 × 2 = 2000, plus 100, for $2,100.
        assertEquals("$2,100", text(main, R.id.total_balance));
        // A successful run records when it happened.
        assertTrue(Settings.getPreferences().getLong("last_currency_conversion", 0) > 0);
    }

    @Test
    public void rateCacheRules() throws Exception {
        com.ralmetro.util.CurrencyConverter online = new com.ralmetro.util.CurrencyConverter(
                RuntimeEnvironment.getApplication());
        // the same currency needs no call; a fetched rate is cached and reused for 6 hours
        assertEquals(1f, online.fetchRate("USD", "USD"), 0f);
        assertEquals(0.9f, online.fetchRate("USD", "EUR"), 1e-6f);
        server.setRate("EUR", 0.5);
        // The rate changed on the server, but the cached 0.9 is returned; the log still holds a
        // single request.
        assertEquals(0.9f, online.fetchRate("USD", "EUR"), 1e-6f);
        assertEquals(1, server.requestLog().size());
        // flag 2 always asks the service; flag 1 only reads the cache, whatever its age, 0 when empty
        assertEquals(0.5f, new com.ralmetro.util.CurrencyConverter(RuntimeEnvironment.getApplication(), 2)
                .fetchRate("USD", "EUR"), 1e-6f);
        // Backdates the cached time by 7 hours, past the 6-hour lifetime.
        RuntimeEnvironment.getApplication().getSharedPreferences("CurrencyConverterCache", 0).edit()
                .putLong("USD.EUR.Time", System.currentTimeMillis() - 7 * 3600000L).commit();
        // getCachedRate ignores age, and convert gives 0 for a pair that was never fetched.
        assertEquals(0.5f, Database.getCurrencies().getConverter().getCachedRate("USD", "EUR"), 1e-6f);
        assertEquals(0f, Database.getCurrencies().getConverter().convert("USD", "GBP", 10), 0f);
        server.setRate("EUR", 0.25);
        // The default converter sees the stale entry and fetches again, making the third request.
        assertEquals(0.25f, online.fetchRate("USD", "EUR"), 1e-6f);
        assertEquals(3, server.requestLog().size());
        // Money converts through the cache only
        assertEquals("€2.50", new Money(10).convertTo(Database.getCurrencies().getByCode("EUR")).toString());

        // the service does nothing without a network
        org.robolectric.shadows.ShadowConnectivityManager connectivity = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class));
        // With no active network, the service must send nothing and leave the timestamp at 0, even
        // though a GBP account needs a rate.
        connectivity.setActiveNetworkInfo(null);
        account("Pounds", "GBP", 1);
        runService(new Intent(RuntimeEnvironment.getApplication(), CurrencyConversionService.class));
        assertEquals(3, server.requestLog().size());
        assertEquals(0, Settings.getPreferences().getLong("last_currency_conversion", 0));
    }

    // ---- helpers ----

    private static Account account(String name, String code, double balance) {
        Account account = new Account();
        account.setName(name);
        account.setCurrency(Database.getCurrencies().getByCode(code));
        account.setStartBalance(new Money(account.getCurrency(), balance));
        account.save();
        return account;
    }

    /** Android runs the started IntentService: onHandleIntent on its worker thread, then stopSelf. */
    private static void runService(Intent intent) {
        // Creates the service and delivers the intent. Waiting for stopSelf means the worker has
        // finished, after which it is destroyed and pending UI work drains.
        ServiceController<CurrencyConversionService> service = Robolectric.buildService(
                CurrencyConversionService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        settle();
    }

    private static PreferenceActivity.Header header(PreferenceActivity activity, int position) {
        // The headers list holds PreferenceActivity.Header items in display order.
        return (PreferenceActivity.Header) activity.getListView().getItemAtPosition(position);
    }

    private static PreferenceFragment shownFragment(Activity activity) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Treats the last fragment in the manager as the one on screen.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    /** Opens the text preference's dialog, replaces the text it shows and taps OK; gives the text it showed. */
    private static String type(PreferenceFragment fragment, String key, String text) {
        tap(fragment, key);
        EditTextPreference pref = (EditTextPreference) fragment.findPreference(key);
        // Captured before the text is replaced so the caller can check what was stored.
        String shown = pref.getEditText().getText().toString();
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        return shown;
    }

    /** Taps the calculator key with that label. */
    private static void press(AlertDialog calculator, String label) {
        GridView grid = (GridView) calculator.findViewById(com.ralmetro.util.R.id.grdButtons);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each key view from the adapter and clicks the first one whose text equals the
            // label. Throws when no key matches.
            View key = grid.getAdapter().getView(i, null, grid);
            if (((TextView) key).getText().toString().equals(label)) {
                key.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private static CurrencyConverterFragment shownConverter(MainActivity main) {
        // The converter is found by the tag of the container it is shown in.
        return (CurrencyConverterFragment) main.getSupportFragmentManager().findFragmentByTag("left_container");
    }

    private static List<String> codes(CurrencyConverterFragment converter) {
        List<String> codes = new ArrayList<String>();
        // Rows are the direct children of the list, in display order.
        ViewGroup rows = (ViewGroup) converter.getView().findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            codes.add(text(rows.getChildAt(i), R.id.currencyCode));
        }
        return codes;
    }

    private static View rowOf(CurrencyConverterFragment converter, String code) {
        ViewGroup rows = (ViewGroup) converter.getView().findViewById(R.id.list);
        // The row's index matches the position of its code in codes().
        return rows.getChildAt(codes(converter).indexOf(code));
    }

    private static String amount(CurrencyConverterFragment converter, String code) {
        return text(rowOf(converter, code), R.id.amount);
    }

    private static String defaultCodeInDatabase() {
        // The first currency row marked 'Y'. row() fails the test when none is marked.
        return row("SELECT currency_code FROM currency WHERE is_default = ?", "Y").get(0);
    }

    private static List<String> row(String sql, String arg) {
        List<String> row = new ArrayList<String>();
        // Try-with-resources closes the cursor. Each column is read as a string, so counts and
        // numbers compare as text.
        try (Cursor cursor = Database.getDatabase().rawQuery(sql, new String[] {arg})) {
            assertTrue(cursor.moveToFirst());
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getString(i));
            }
        }
        return row;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
