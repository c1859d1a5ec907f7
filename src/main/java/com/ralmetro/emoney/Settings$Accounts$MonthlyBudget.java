package com.ralmetro.emoney;

public class Settings$Accounts$MonthlyBudget {
    public static boolean isIncludeTransfers() {
        return Settings.preferences.getBoolean("accounts.monthlybudget.include_transfers", false);
    }

    /**
     * The two alert thresholds default to 80 and 100. No ordering between them is enforced here.
     */
    public static int getAlert1Threshold() {
        return Settings.preferences.getInt("accounts.monthlybudget.alert1", 80);
    }

    public static int getAlert2Threshold() {
        return Settings.preferences.getInt("accounts.monthlybudget.alert2", 100);
    }
}
