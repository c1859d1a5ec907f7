package com.ralmetro.emoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.export.ExportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36 of the jobs list: export to CSV or XML, from Settings › Data & sync or from a transaction list. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest extends DataJobsBase {

    /** Types the file name, picks the data type (unless -1) and taps Export on the page shown. */
    static void export(ExportActivity screen, File file, int dataType) {
        View page = shownPage(screen);
        ((EditText) page.findViewById(R.id.file)).setText(file.getPath());
        if (dataType >= 0)
            ((Spinner) page.findViewById(R.id.dataType)).setSelection(dataType);
        idle();
        shadowOf(screen).clickMenuItem(R.id.action_export);
        idle();
    }

    /** The view of the tab shown (CSV or XML). */
    static View shownPage(ExportActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f != null && f.getUserVisibleHint() && f.getView() != null)
                return f.getView();
        throw new AssertionError("no page");
    }

    /** The export screen the given screen started. */
    static ExportActivity openExport(Activity from) {
        ExportActivity screen = next(from, ExportActivity.class).get();
        idle();
        return screen;
    }

    /** J36 from the settings: Data & sync › Export to CSV, data type Accounts: the file lists the open accounts. */
    @Test
    public void j36ExportCsvFromSettings() throws Exception {
        account("Checking", 500);
        account("Savings", 300);
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "export_csv");
        ExportActivity screen = openExport(page.getActivity());
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());

        folder.mkdirs();
        File file = new File(folder, "accounts.csv");
        export(screen, file, Database.ExportDataType.ACCOUNTS.ordinal());
        assertEquals(main.getString(R.string.message_export_successful, file.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("id,bank,name,"));
        assertTrue(lines.get(1), lines.get(1).contains(",Checking,"));
        assertTrue(lines.get(2), lines.get(2).contains(",Savings,"));
    }

    /** J36 from a transaction list: its menu's Export takes the list's filter; on the XML tab the file holds that
     * account's transactions only. */
    @Test
    public void j36ExportXmlFromTransactionList() throws Exception {
        Account checking = account("Checking", 500);
        Account savings = account("Savings", 300);
        tran(checking, -40, "Groceries", "Market");
        tran(savings, -15, "Restaurants", "Dinner");
        MainActivity main = startMain();
        ListView accounts = accountList(main);
        accounts.performItemClick(null, 1, accounts.getAdapter().getItemId(1));
        idle();
        TransactionListActivity list = next(main, TransactionListActivity.class).get();
        idle();
        shadowOf(list).clickMenuItem(R.id.action_export);
        ExportActivity screen = openExport(list);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        idle();

        folder.mkdirs();
        File file = new File(folder, "checking.xml");
        export(screen, file, -1);
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("Market"));
        assertFalse(xml, xml.contains("Dinner"));
        assertTrue(xml, xml.contains("<transaction"));
    }

    /** A file that can't be written shows the error and keeps the page open; a good export keeps its options (the
     * folder and data type) for the next time. Browse on a bare file name opens the folder it would be written to. */
    @Test
    public void exportErrorAndSavedOptions() throws Exception {
        account("Checking", 500);
        MainActivity main = startMain();
        PreferenceFragment page = openPage(main, "DataSyncPreferenceFragment");
        tap(page, "export_csv");
        ExportActivity screen = openExport(page.getActivity());
        setText(shownPage(screen), R.id.file, "out.csv");
        shownPage(screen).findViewById(R.id.browseFile).performClick();
        AlertDialog browse = fileDialog();
        assertEquals(new File("out.csv").getAbsoluteFile().getParent(), text(browse.getWindow().getDecorView(), R.id.location));
        assertEquals("out.csv", fileName(browse));
        browse.dismiss();

        export(screen, new File(folder, "missing/sub/out.csv"), Database.ExportDataType.ACCOUNTS.ordinal());
        assertFalse(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("out.csv"));

        folder.mkdirs();
        export(screen, new File(folder, "out.csv"), -1);
        assertTrue(screen.isFinishing());

        tap(page, "export_csv");
        screen = openExport(page.getActivity());
        View csv = shownPage(screen);
        assertEquals(new File(folder, "export.csv").getPath(), ((EditText) csv.findViewById(R.id.file)).getText().toString());
        assertEquals(Database.ExportDataType.ACCOUNTS.ordinal(),
                ((Spinner) csv.findViewById(R.id.dataType)).getSelectedItemPosition());
    }
}
