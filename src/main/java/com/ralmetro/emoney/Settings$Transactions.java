package com.ralmetro.emoney;

import android.widget.BaseAdapter;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Category$Type;
import com.ralmetro.emoney.db.Database;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

public class Settings$Transactions {
    // Sort field flags; 256 marks descending order
    public static int getOrderByFlags() {
        // Each field has its own bit (1, 2, 4, 8, 16), and descending adds 256, e.g. title_desc =
        // 2 + 256 = 258. An unknown value returns 0, with no field set.
        String string = Settings.preferences.getString("transactions.orderby", "date_asc");
        if (string.equals("date_asc")) {
            return 1;
        }
        if (string.equals("date_desc")) {
            return 257;
        }
        if (string.equals("title_asc")) {
            return 2;
        }
        if (string.equals("title_desc")) {
            return 258;
        }
        if (string.equals("category_asc")) {
            return 4;
        }
        if (string.equals("category_desc")) {
            return 260;
        }
        if (string.equals("account_asc")) {
            return 8;
        }
        if (string.equals("account_desc")) {
            return 264;
        }
        if (string.equals("amount_asc")) {
            return 16;
        }
        if (string.equals("amount_desc")) {
            return 272;
        }
        return 0;
    }

    /**
     * Each category type has its own preference key. Types without one get no default.
     */
    public static Category getDefaultCategory(Category$Type type) {
        long categoryId;
        switch (type) {
            case Income:
                categoryId = Settings.preferences.getLong("transactions.default_income_category", 0);
                break;
            case Expense:
                categoryId = Settings.preferences.getLong("transactions.default_expense_category", 0);
                break;
            case Transfer:
                categoryId = Settings.preferences.getLong("transactions.default_transfer_category", 0);
                break;
            default:
                categoryId = 0;
                break;
        }
        // A stored id of 0, the default, means no default category and skips the database lookup.
        return categoryId == 0 ? null : Database.getCategories().findById(categoryId);
    }

    public static AnimationAdapter createAnimationAdapter(BaseAdapter baseAdapter) {
        String string = Settings.preferences.getString("transactions.animation", "fadein");
        // An unrecognised animation name returns null, so callers have to cope with having no
        // animation adapter.
        return string.equals("fadein") ? new AlphaInAnimationAdapter(baseAdapter) :
                string.equals("scalein") ? new ScaleInAnimationAdapter(baseAdapter) :
                string.equals("swingleft") ? new SwingLeftInAnimationAdapter(baseAdapter) :
                string.equals("swingright") ? new SwingRightInAnimationAdapter(baseAdapter) :
                string.equals("swingbottom") ? new SwingBottomInAnimationAdapter(baseAdapter) : null;
    }
}
