package com.ralmetro.emoney;

import com.ralmetro.emoney.db.Accounts$OrderBy;

public class Settings$Accounts {
    /**
     * Stored as the enum's toString text, which getOrderBy matches back against.
     */
    public static final String defaultOrderBy = Accounts$OrderBy.CUSTOM.toString();

    /**
     * A stored value that matches no current constant, such as a renamed one, falls back to CUSTOM
     * rather than failing.
     */
    public static Accounts$OrderBy getOrderBy() {
        String string = Settings.preferences.getString("accounts.orderby", defaultOrderBy);
        Accounts$OrderBy[] values = Accounts$OrderBy.values();
        int length = values.length;
        int i = 0;
        while (i < length) {
            Accounts$OrderBy orderBy = values[i];
            if (orderBy.toString().equals(string)) {
                return orderBy;
            }
            i++;
        }
        return Accounts$OrderBy.CUSTOM;
    }

    public static boolean isShowDescription() {
        return Settings.preferences.getBoolean("accounts.show_description", true);
    }
}
