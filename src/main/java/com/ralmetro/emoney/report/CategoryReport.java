package com.ralmetro.emoney.report;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Amounts of the transactions of one category type over a filter, per category. Each record holds
 * the amount of a category including its subcategories; transactions without a known category go
 * to one record whose category has id 0.
 */
public class CategoryReport {

    /**
     * Slice colours for categories without a colour of their own.
     */
    protected static final int[] COLORS = {
            Color.rgb(66, 133, 244), Color.rgb(219, 68, 55), Color.rgb(244, 180, 0), Color.rgb(15, 157, 88),
            Color.rgb(171, 71, 188), Color.rgb(0, 172, 193), Color.rgb(255, 112, 67), Color.rgb(158, 157, 36),
            Color.rgb(92, 107, 192), Color.rgb(240, 98, 146), Color.rgb(0, 121, 107), Color.rgb(141, 110, 99)
    };

    /**
     * One category of the report, or one concept (transaction title) of a category for the
     * sub-records.
     */
    public static class Record {
        final CategoryReport owner;

        Category category;
        Money amount;
        List<Record> subRecords = null;

        public Record(CategoryReport owner, Category category, Money amount) {
            this.owner = owner;
            this.category = category;
            this.amount = amount;
        }

        public Category getCategory() {
            return category;
        }

        public Money getAmount() {
            return amount;
        }

        /**
         * @return the share of the report total in percent, e.g. "12.5 %"
         */
        public String getLabel() {
            if (owner.total.isZero()) {
                return "";
            }
            return String.format(Locale.getDefault(), "%.1f %%", amount.toDouble() * 100 / owner.total.toDouble());
        }

        /**
         * The amounts per concept (transaction title) of this category and its subcategories,
         * largest first. Each is a record whose category has id 0, the concept as name and this
         * category as parent. Calculated on the first call, which queries the database.
         */
        public Collection<Record> getSubRecords() {
            if (subRecords == null) {
                Filter filter = (Filter) owner.filter.clone();
                String selection = null;
                if (category.getId() == 0) {
                    selection = "(category_id IS NULL OR category_id NOT IN (SELECT _id FROM category))";
                } else {
                    filter.setCategory(category, true);
                }
                Map<String, Money> amounts = owner.sumBy(filter, "title", selection);
                // Transactions without a title are shown, and searched, under their category's
                // name, as Filter's title search does.
                if (amounts.remove("") != null) {
                    String untitled = "(title IS NULL OR title = '')" + (selection == null ? "" : " AND " + selection);
                    for (Map.Entry<String, Money> entry : owner.sumBy(filter, "category_id", untitled).entrySet()) {
                        Category titleCategory = entry.getKey().isEmpty() ? null : Database.getCategories().getById(Long.parseLong(entry.getKey()));
                        String name = titleCategory == null ? category.getName() : titleCategory.getName();
                        Money sum = amounts.get(name);
                        amounts.put(name, sum == null ? entry.getValue() : sum.add(entry.getValue()));
                    }
                }
                subRecords = new ArrayList<>();
                for (Map.Entry<String, Money> entry : amounts.entrySet()) {
                    if (!entry.getValue().isZero()) {
                        Category concept = new Category();
                        concept.setType(owner.type);
                        // A concept may be named like its category: the parent cycle check
                        // compares ids, not names.
                        concept.setParentId(category.getId());
                        concept.setName(entry.getKey());
                        subRecords.add(new Record(owner, concept, entry.getValue()));
                    }
                }
                Collections.sort(subRecords, new AmountComparator());
            }
            return subRecords;
        }
    }

    /**
     * Largest absolute amount first.
     */
    protected static class AmountComparator implements Comparator<Record> {
        @Override
        public int compare(Record a, Record b) {
            return Double.compare(Math.abs(b.getAmount().toDouble()), Math.abs(a.getAmount().toDouble()));
        }
    }

    protected Category.Type type;
    protected Filter filter;
    protected boolean includeSubcategories;

    Money total;
    List<Record> records;

    /**
     * Calculates at once, so the report is complete when the constructor returns.
     *
     * @param type the category type whose transactions are summed
     * @param filter the transactions to sum; its type flags are replaced by the type's
     * @param includeSubcategories true to list each subcategory after its parent, false for the
     * top-level categories only
     */
    public CategoryReport(Category.Type type, Filter filter, boolean includeSubcategories) {
        this.type = type;
        this.filter = createFilter(filter);
        this.includeSubcategories = includeSubcategories;
        calculate();
    }

    /**
     * A clone of the filter restricted to the transactions of this report's type. The search
     * flags are kept.
     */
    protected Filter createFilter(Filter filter) {
        Filter typeFilter = (Filter) filter.clone();
        int flags = 0;
        switch (type) {
            case Income:
                flags = 1;
                break;
            case Expense:
                flags = 2;
                break;
            case Transfer:
                flags = 4;
                break;
        }
        typeFilter.setFlags((filter.getFlags() & 0x70) | flags);
        return typeFilter;
    }

    /**
     * Sums the filter's transactions per value of the column, in the default currency. A null
     * column value is keyed as "".
     */
    protected Map<String, Money> sumBy(Filter filter, String column, String extraSelection) {
        List<String> args = new ArrayList<>();
        String selection = filter.buildSelection(args);
        // Without an account filter, only the positive leg of each transfer is counted, so a
        // transfer is summed once instead of cancelling out.
        if (type == Category.Type.Transfer && filter.getAccountId() == 0) {
            selection += " AND amount > 0";
        }
        if (extraSelection != null) {
            selection += " AND " + extraSelection;
        }
        // Searching needs the account and category names of the view.
        String table = filter.getSearch() != null ? "tran_view" : "tran";
        Cursor cursor = Database.getDatabase().query(table,
                new String[]{column, "account_id", "total(amount)"},
                selection, args.toArray(new String[args.size()]),
                column + ", account_id", null, null);
        Map<String, Money> sums = new HashMap<>();
        while (cursor.moveToNext()) {
            String key = cursor.isNull(0) ? "" : cursor.getString(0);
            Account account = Account.findById(cursor.getLong(1));
            Money amount = new Money(account == null ? Database.getCurrencies().getDefault() : account.getCurrency(), cursor.getDouble(2));
            Money sum = sums.get(key);
            // Sums start in the default currency, so amounts of other currencies are converted.
            sums.put(key, (sum == null ? new Money() : sum).add(amount));
        }
        cursor.close();
        return sums;
    }

    /**
     * Rebuilds the records and the total.
     */
    public void calculate() {
        records = new ArrayList<>();
        total = new Money();

        // amounts of each category's own transactions
        Map<Long, Money> ownAmounts = new HashMap<>();
        Money unknown = new Money();
        for (Map.Entry<String, Money> entry : sumBy(filter, "category_id", null).entrySet()) {
            long id = entry.getKey().isEmpty() ? 0 : Long.parseLong(entry.getKey());
            Category category = id > 0 ? Database.getCategories().getById(id) : null;
            if (category == null) {
                unknown = unknown.add(entry.getValue());
            } else {
                ownAmounts.put(id, entry.getValue());
            }
            total = total.add(entry.getValue());
        }

        // the top-level categories (and the one of unknown categories), largest first; a
        // category whose parent is not loaded counts as top-level
        List<Record> topLevel = new ArrayList<>();
        for (Category category : Database.getCategories().getAll()) {
            if (category.getParent() == null) {
                Money amount = subtreeAmount(category, ownAmounts);
                if (!amount.isZero()) {
                    topLevel.add(new Record(this, category, amount));
                }
            }
        }
        if (!unknown.isZero()) {
            // An unsaved category of the report's type (id 0) stands for the unknown categories.
            Category category = Database.getCategories().getById(-(type.ordinal() + 1));
            category.setName(Database.getContext().getString(R.string.none));
            topLevel.add(new Record(this, category, unknown));
        }
        Collections.sort(topLevel, new AmountComparator());

        for (Record record : topLevel) {
            records.add(record);
            if (includeSubcategories && record.getCategory().getId() > 0) {
                addSubcategories(record.getCategory(), ownAmounts);
            }
        }
    }

    /**
     * The amount of the category's transactions and of all its subcategories'.
     */
    protected Money subtreeAmount(Category category, Map<Long, Money> ownAmounts) {
        Money amount = ownAmounts.containsKey(category.getId()) ? ownAmounts.get(category.getId()) : new Money();
        for (Category child : category.getChildren()) {
            amount = amount.add(subtreeAmount(child, ownAmounts));
        }
        return amount;
    }

    /**
     * Adds the subcategories with an amount, largest first, each followed by its own.
     */
    protected void addSubcategories(Category parent, Map<Long, Money> ownAmounts) {
        List<Record> children = new ArrayList<>();
        for (Category child : parent.getChildren()) {
            Money amount = subtreeAmount(child, ownAmounts);
            if (!amount.isZero()) {
                children.add(new Record(this, child, amount));
            }
        }
        Collections.sort(children, new AmountComparator());
        for (Record record : children) {
            records.add(record);
            addSubcategories(record.getCategory(), ownAmounts);
        }
    }

    public Money getTotal() {
        return total;
    }

    /**
     * The records in list order: with subcategories, each follows its parent.
     */
    public List<Record> getRecords() {
        return records;
    }

    /**
     * @return a pie chart of the top-level categories, or null if there is nothing to show
     */
    public PieChart buildPieChart(Context context) {
        if (records.isEmpty()) {
            return null;
        }
        PieChart chart = new PieChart(context);
        configureChart(context, chart);
        return chart;
    }

    /**
     * Fills the chart with one slice per top-level record, in its category's colour. Each entry
     * carries its Category as data.
     */
    public void configureChart(Context context, PieChart chart) {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (Record record : records) {
            if (record.getCategory().getParent() == null) {
                int index = entries.size();
                xValues.add(record.getCategory().getName());
                entries.add(new Entry(Math.abs(record.getAmount().toFloat()), index, record.getCategory()));
                // A category without colour is stored as 000000 and read back as black, so black
                // gets a palette colour too.
                int color = record.getCategory().getColor();
                colors.add((color & 0xFFFFFF) != 0 ? color : COLORS[index % COLORS.length]);
            }
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        chart.setData(new PieData(xValues, dataSet));
        chart.setDescription("");
        chart.setDrawLegend(false);
        chart.setDrawXValues(false);
        chart.setUsePercentValues(true);
        chart.setDrawYValues(entries.size() > 1);
        chart.setHoleRadius(45f);
        chart.setCenterText(total.toString());
    }
}
