/*
 * Checks About, the settings pages and crash reporting under Robolectric, using JobsTestBase
 * helpers to start MainActivity, open a settings fragment by class name, tap preferences and let
 * queued work run. Most tests change a setting, leave Settings with back, and then check the
 * screen the setting governs. choose picks an entry in a preference's list dialog, and names reads
 * the visible texts of a list's rows. The billing tests switch the store's answer with setPaid and
 * switch it back before ending. The crash test redirects ACRA's downstream handler by reflection
 * and reads what StandInServer recorded.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.emoney.util.CategoryPreference;
import com.ralmetro.standin.StandInServer;
import com.ralmetro.util.acra.PostSender;
import com.ralmetro.util.app.ChangelogActivity;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J39-J42: premium from About, About, the settings pages and where their values take effect, crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobsTestBase {

    /** J39: Upgrade in About runs the purchase against the store, which answers unpaid; ten taps on the version change nothing. */
    @Test
    public void j39UpgradeToPremiumEndsUnpaid() {
        // The app version preference's title names the edition and has no Premium suffix while
        // unpaid.
        PreferenceFragment about = openPage(startMain(), "AboutPreferenceFragment");
        Preference version = about.findPreference("about.app_version");
        assertEquals("eMoney", version.getTitle().toString());

        tap(about, "upgrade_premium");
        // The store answers unpaid, so a failure toast appears, premium stays off and the upgrade
        // item remains.
        assertEquals(about.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.isPremium());
        assertNotNull(about.findPreference("upgrade_premium"));

        // Twelve taps on the version entry must leave both premium state and title unchanged.
        for (int i = 0; i < 12; i++) {
            tap(about, "about.app_version");
        }
        assertFalse(BillingHelper.isPremium());
        assertEquals("eMoney", version.getTitle().toString());
        assertNotNull(about.findPreference("upgrade_premium"));
        back();
    }

    /** A purchase the store reports paid (test code only): the result makes About say Premium and drop the button. */
    @Test
    public void aboutFollowsTheStoreAnswer() throws Exception {
        PreferenceFragment about = openPage(startMain(), "AboutPreferenceFragment");
        // setPaid makes the store report the purchase. Feeding the purchase result to the fragment
        // makes it switch the title and remove the upgrade item.
        setPaid(true);
        about.onActivityResult(BillingHelper.REQUEST_PURCHASE, Activity.RESULT_OK, null);
        assertEquals("eMoney Premium", about.findPreference("about.app_version").getTitle().toString());
        assertNull(about.findPreference("upgrade_premium"));
        back();

        // A freshly opened page must show the same thing, so premium state persists beyond the
        // fragment.
        about = openPage(startMain(), "AboutPreferenceFragment");
        assertEquals("eMoney Premium", about.findPreference("about.app_version").getTitle().toString());
        assertNull(about.findPreference("upgrade_premium"));
        back();
        setPaid(false);
        // The same purchase result is run through BillingHelper again once the store answers
        // unpaid, so premium is off for later tests.
        BillingHelper.handleActivityResult(BillingHelper.REQUEST_PURCHASE, Activity.RESULT_OK, null);
    }

    /** J40: About shows the version; website, rate and changelog open their screens. */
    @Test
    public void j40About() {
        PreferenceFragment about = openPage(startMain(), "AboutPreferenceFragment");
        Activity screen = about.getActivity();
        // The summary shows the version name with a leading 'v'.
        assertEquals("v1.0", about.findPreference("about.app_version").getSummary().toString());

        tap(about, "about.website");
        Intent website = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // The website intent opens exactly the address shown as the summary.
        assertEquals(about.findPreference("about.website").getSummary().toString(), website.getDataString());

        tap(about, "about.rateapp");
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ralmetro.emoney", rate.getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, as on
        // a device without a store app. The second tap must absorb that and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(about, "about.rateapp"); // no store app: nothing opens, nothing breaks
        assertNull(shadowOf(screen).getNextStartedActivity());

        tap(about, "about.changelog");
        ChangelogActivity changelog = next(screen, ChangelogActivity.class).get();
        settle();
        // The root of the versionName view is the changelog entry, which holds the version label.
        View entry = changelog.findViewById(R.id.versionName).getRootView();
        assertEquals("v1.0", text(entry, R.id.versionName));
        // The change list is loaded into a WebView as HTML and read back through its shadow.
        assertTrue(shadowOf((WebView) changelog.findViewById(R.id.changes)).getLastLoadData().data
                .contains("<li>Accounts, banks and credit cards</li>"));
        back();
    }

    /** J40 rule: a fresh install only records its version; after an upgrade the home screen shows the changelog once. */
    @Test
    public void changelogShownOnceAfterUpgrade() {
        // A fresh install only records its version, so nothing is started.
        assertNull(shadowOf(startMain()).getNextStartedActivity());
        // Raising the installed versionCode to 2 makes the next start look like the first one
        // after an upgrade.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralmetro.emoney").versionCode = 2;
        MainActivity main = startMain();
        // The changelog screen is given the changelog XML resource through the 'resid' extra.
        assertEquals(R.xml.changelog, next(main, ChangelogActivity.class).getIntent().getIntExtra("resid", 0));
        // The version was recorded on the previous start, so a third start shows nothing.
        assertNull(shadowOf(startMain()).getNextStartedActivity());
    }

    /** Taps the preference key and picks entry in its list dialog. */
    static void choose(PreferenceFragment page, String key, String entry) {
        // This taps the key, then walks every row of the list dialog and clicks each row whose
        // text matches. An entry that is not present clicks nothing and leaves the setting
        // unchanged.
        tap(page, key);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                // getView with a null convert view builds a fresh row to hand to the click.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        settle();
    }

    /** Back from Settings to the screen below it. */
    static void back() {
        // settings is the base class's controller for the current settings activity. Destroying it
        // and settling lets the screen beneath resume and react to changed preferences.
        settings.pause().stop().destroy();
        settle();
    }

    /** The shown texts of view id in the rows of list. */
    static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<String>();
        // Rows come straight from the adapter, so the ListView need not be laid out. A row lacking
        // the view, or hiding it, adds nothing; for example, hidden descriptions give an empty
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null && row.findViewById(id).getVisibility() == View.VISIBLE) {
                names.add(text(row, id));
            }
        }
        return names;
    }

    /** J41: every header opens its page, which sets the title. */
    @Test
    public void j41EachSettingsPageOpens() {
        MainActivity main = startMain();
        List<String> titles = new ArrayList<String>();
        // Each page is opened from the same MainActivity and closed with back before the next one.
        // The titles must come out in the order of the expected list.
        for (String page : new String[] { "General", "Accounts", "Categories", "Currencies", "Transactions", "Reports",
                "Notif", "DataSync", "Sync", "Security", "About" }) {
            PreferenceFragment fragment = openPage(main, page + "PreferenceFragment");
            assertTrue(fragment.getPreferenceScreen().getPreferenceCount() > 0);
            titles.add(fragment.getActivity().getTitle().toString());
            back();
        }
        assertEquals(Arrays.asList("General", "Accounts", "Categories", "Currencies", "Transactions", "Reports",
                "Notifications", "Backup and data", "Synchronization", "Security", "About"), titles);
    }

    /** J41 General: the home screen chosen is the one MainActivity opens on. */
    @Test
    public void j41HomeScreen() {
        PreferenceFragment general = openPage(startMain(), "GeneralPreferenceFragment");
        // Choosing Categories should also update the preference summary.
        choose(general, "home_screen", "Categories");
        assertEquals("Categories", general.findPreference("home_screen").getSummary().toString());
        back();
        // A new MainActivity must place the category list in its left container.
        assertTrue(startMain().getSupportFragmentManager().findFragmentByTag("left_container") instanceof CategoryListFragment);
    }

    /** J41 Accounts: the order and the descriptions on the home list follow the page. */
    @Test
    public void j41AccountOrderAndDescription() {
        account("Zeta", 100);
        Account alpha = account("Alpha", 300);
        alpha.setDescription("Main account");
        alpha.save();
        MainActivity main = startMain();
        ListView list = accountList(main);
        // Before the change Zeta is listed ahead of Alpha, and only Alpha's description shows.
        assertEquals(Arrays.asList("Zeta", "Alpha"), names(list, R.id.name));
        assertEquals(Arrays.asList("Main account"), names(list, R.id.description));

        PreferenceFragment page = openPage(main, "AccountsPreferenceFragment");
        // Ordering by name puts Alpha first, and tapping the switch hides descriptions.
        choose(page, "accounts.orderby", "Name");
        tap(page, "accounts.show_description");
        back();
        // The same list reflects both changes after back, without a new MainActivity.
        assertEquals(Arrays.asList("Alpha", "Zeta"), names(list, R.id.name));
        assertEquals(Arrays.asList(), names(list, R.id.description));
    }

    /** J41 Transactions: an account's transaction list is sorted and animated as chosen. */
    @Test
    public void j41TransactionOrderAndAnimation() {
        Account checking = account("Checking", 0);
        tran(checking, -10, "Groceries", "Bread");
        tran(checking, -90, "Groceries", "TV");
        tran(checking, -40, "Groceries", "Shoes");
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "TransactionsPreferenceFragment");
        // Lowest amount first orders -90, -40, -10, that is TV, Shoes, Bread.
        choose(page, "transactions.orderby", "Amount, lowest first");
        choose(page, "transactions.animation", "Swing in from the left");
        back();

        ListView accounts = accountList(main);
        // Clicking row 1 with Checking's id opens that account's transactions.
        accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, checking.getId());
        TransactionListActivity screen = next(main, TransactionListActivity.class).get();
        settle();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("TV", "Shoes", "Bread"), names(list, R.id.title));
        // The screen's order-by-amount menu item must be checked to match the setting.
        assertTrue(TransactionJobsTest.actionBarMenu(screen).findItem(R.id.action_order_by_amount).isChecked());
        // The list adapter is wrapped in a HeaderViewListAdapter; the chosen animation adapter
        // sits inside it.
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof SwingLeftInAnimationAdapter);
    }

    /** J41 Reports: each report opens on the period chosen for it, unless its premium gate refuses that period. */
    @Test
    public void j41ReportPeriods() throws Exception {
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "ReportsPreferenceFragment");
        choose(page, "reports.byperiod.default_period", "This year");
        choose(page, "reports.bycategory.default_period", "All time");
        choose(page, "reports.balance.default_period", "Last month");
        back();
        drawer(main, R.id.action_report_by_period);
        ReportsActivity reports = next(main, ReportsActivity.class).get();
        settle();
        // The period pager of the by-period report shows the chosen "This year".
        assertTrue(texts(reports.findViewById(R.id.periodPager)).contains("This year"));
        assertEquals(DateRange.RangeType.CURRENT_YEAR, reports.dateRanges[ReportsActivity.ReportType.BY_PERIOD.ordinal()].getRangeType());
        // By-category was set to All time but opens as the last 12 months, because unpaid, the
        // premium gate refuses All time.
        assertEquals(DateRange.RangeType.LAST_12MONTHS, reports.dateRanges[ReportsActivity.ReportType.BY_CATEGORY.ordinal()].getRangeType());
        assertEquals(DateRange.RangeType.LAST_MONTH, reports.dateRanges[ReportsActivity.ReportType.BALANCE.ordinal()].getRangeType());

        // Once paid, the same choice is honored on the next opening.
        setPaid(true);
        drawer(main, R.id.action_report_by_category);
        reports = next(main, ReportsActivity.class).get();
        assertEquals(DateRange.RangeType.ALL_TIME, reports.dateRanges[ReportsActivity.ReportType.BY_CATEGORY.ordinal()].getRangeType());
    }

    /** J41 Notifications: with recurring notifications off, due occurrences are posted without a notification. */
    @Test
    public void j41Notifications() {
        RecurringJobsTest.recurring(account("Checking", 0), -30, "Home", "Rent", -1);
        PreferenceFragment page = openPage(startMain(), "NotifPreferenceFragment");
        // The tap turns recurring notifications off.
        tap(page, "notify.recurring_transactions");
        back();
        // Running the service must leave two transactions and post no notification.
        RecurringJobsTest.runMainService();
        assertEquals(2, new Transactions().countAll());
        assertNull(RecurringJobsTest.notification(null, 2));
    }

    /** J41 Categories: the default expense category chosen is preset in a new expense; one declared with a default
     * category and nothing stored yet shows that category. */
    @Test
    public void j41DefaultCategories() {
        account("Checking", 0);
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "CategoriesPreferenceFragment");
        // This preference is built from attributes alone, with Salary's id as its default and no
        // stored value. Its summary must still show Salary.
        CategoryPreference declared = new CategoryPreference(page.getActivity(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "transactions.default_income_category")
                .addAttribute(android.R.attr.defaultValue, String.valueOf(category("Salary").getId())).build());
        page.getPreferenceScreen().addPreference(declared);
        assertEquals("Salary", declared.getSummary().toString());
        choose(page, "transactions.default_expense_category", "Groceries");
        assertEquals("Groceries", page.findPreference("transactions.default_expense_category").getSummary().toString());
        back();
        // A new expense must preset the chosen default category in its spinner.
        main.findViewById(R.id.actionAddExpense).performClick();
        TransactionActivity editor = next(main, TransactionActivity.class).get();
        assertEquals(category("Groceries"), ((Spinner) editor.findViewById(R.id.category)).getSelectedItem());
    }

    /** J42: an uncaught exception is reported by ACRA through PostSender to the stand-in crash sink. */
    @Test
    public void j42CrashReport() throws Exception {
        // The server is started before the crash so ACRA's report has a destination.
        StandInServer server = new StandInServer().start().pointProperties();
        // Behind ACRA, Android's own handler ends the process; here it only records the crash.
        final List<Throwable> ended = new CopyOnWriteArrayList<Throwable>();
        // ACRA's ErrorReporter must be the default handler. It passes each exception on to the
        // handler kept in its private field mDfltExceptionHandler. Replacing that field by
        // reflection records the exception instead of letting the platform end the process.
        Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(acra instanceof ErrorReporter);
        Field platform = ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
        platform.setAccessible(true);
        platform.set(acra, new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ended.add(e);
            }
        });
        // The worker dies with an uncaught exception, which goes through ACRA and then to the
        // recorder.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in the worker");
            }
        });
        worker.start();
        worker.join();
        // waitFor polls until the recorder holds the exception, meaning ACRA has passed it on.
        waitFor(() -> !ended.isEmpty());
        // The server is stopped before its reports and request log are read.
        server.stop();
        assertEquals("boom in the worker", ended.get(0).getMessage());

        Map<String, String> report = null;
        // This picks the report whose stack trace starts with this exception; if several match,
        // the last one wins.
        for (Map<String, String> each : server.crashReports()) {
            if (each.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: boom in the worker")) {
                report = each;
            }
        }
        assertEquals("1.0", report.get("APP_VERSION_NAME"));
        // The last request must be the report POST, carrying a token and a key as query
        // parameters.
        Matcher url = Pattern.compile("POST /crashes/acra.php\\?email=support@reports.example&token=(\\w+)&key=(\\w+)&")
                .matcher(server.requestLog().get(server.requestLog().size() - 1));
        assertTrue(url.matches());
        // The key must be the md5 of the configured salt, a '+' and the token.
        assertEquals(PostSender.md5("YOUR_SALT_HERE+" + url.group(1)), url.group(2));
    }
}
