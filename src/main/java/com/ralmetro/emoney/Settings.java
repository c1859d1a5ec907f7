package com.ralmetro.emoney;

import android.content.SharedPreferences;

public final class Settings {

    /**
     * Shared by every Settings$ class. setPreferences must run before any getter, since they all
     * read this field without a null check.
     */
    protected static SharedPreferences preferences;

    public static void setPreferences(SharedPreferences preferences) {
        Settings.preferences = preferences;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getHomeScreen() {
        return preferences.getString("home_screen", "accounts");
    }

    /**
     * Any stored value other than categories or search falls back to the accounts screen.
     */
    public static int getHomeScreenMenuId() {
        String homeScreenText = Settings.getHomeScreen();
        return homeScreenText.equals("categories") ? R.id.action_categories
                : homeScreenText.equals("search") ? R.id.action_advanced_search
                : R.id.action_accounts;
    }

}
