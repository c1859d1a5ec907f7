package com.ralmetro.emoney;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Settings$Notifications {
    public static boolean isRecurringTransactionsNotify() {
        return Settings.preferences.getBoolean("notify.recurring_transactions", true);
    }

    public static boolean isExpiryCreditCardNotify() {
        return Settings.preferences.getBoolean("notify.expiry_credit_card", true);
    }

    public static boolean hasImpendingExpiryCreditCard() {
        Set<String> stringSet = Settings.preferences.getStringSet("notify.impending_expiry_credit_card", null);
        return stringSet != null && stringSet.size() > 0;
    }

    /**
     * Returns the expiry date itself (when enabled) plus one earlier reminder date per stored
     * offset. The TreeSet sorts them and collapses duplicate dates.
     */
    public static Set<Calendar> getImpendingExpiryDates(Calendar calendar) {
        TreeSet<Calendar> treeSet = new TreeSet<Calendar>();
        Set<String> stringSet = Settings.preferences.getStringSet("notify.impending_expiry_credit_card", null);
        if (stringSet != null) {
            Iterator<String> it = stringSet.iterator();
            while (it.hasNext()) {
                // Each entry is a one-digit count followed by a unit, e.g. "2weeks"
                String entry = it.next();
                // Only the first character is read as the count. A unit other than days, weeks or
                // months leaves the date equal to the expiry date.
                int amount = Integer.valueOf(entry.substring(0, 1));
                String unit = entry.substring(1);
                Calendar date = (Calendar) calendar.clone();
                if (unit.equals("days")) {
                    date.add(5, amount * -1);
                } else if (unit.equals("weeks")) {
                    // For example, "2weeks" moves the date back 14 days.
                    date.add(5, amount * -7);
                } else if (unit.equals("months")) {
                    date.add(2, amount * -1);
                }
                treeSet.add(date);
            }
        }
        if (isExpiryCreditCardNotify()) {
            treeSet.add(calendar);
        }
        return treeSet;
    }
}
