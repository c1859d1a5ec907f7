/*
 * Refreshes exchange rates between the default currency and the other currencies used by accounts,
 * running as a background IntentService that is started either when due or by a repeating alarm.
 * Each run needs an active network, stamps the attempt time in preferences, then fetches each rate
 * with retries and sends an account change notice when a rate differs from the cached one.
 * startIfDue reads that stamp to decide whether a run is needed, and schedule sets an inexact
 * repeating alarm that starts the same service.
 */
package com.ralmetro.emoney.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralmetro.emoney.Settings;
import com.ralmetro.emoney.db.Currency;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.CurrencyConverter;

import java.util.Calendar;
import java.util.Set;

/**
 * A service for updating currency conversion rates on background.
 */
public class CurrencyConversionService extends IntentService {
    /**
     * Created on the first handled intent and kept for later intents while this service instance
     * lives.
     */
    CurrencyConverter converter;

    public CurrencyConversionService() {
        super("CurrencyConversionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean isConnected = info != null && info.isConnectedOrConnecting();
                Log.i("CurrencyConversionService", "Service started");
                if (isConnected) {
                    // Stored before any fetch, so startIfDue counts the period from this attempt
                    // even when every fetch fails.
                    Settings.getPreferences().edit().putLong("last_currency_conversion", Calendar.getInstance().getTimeInMillis()).commit();
                    Set<Currency> accountCurrencies = Database.getAccounts().getCurrencies(true);
                    Currency fromCurrency = Database.getCurrencies().getDefault();
                    if (converter == null) {
                        converter = new CurrencyConverter(this, 2);
                    }
                    for (Currency toCurrency : accountCurrencies) {
                        if (!toCurrency.equals(fromCurrency)) {
                            boolean done = false;
                            // count drops by one on each failure and the loop runs while it is at
                            // least 0, so a rate gets up to four attempts: failures leave 2, 1, 0
                            // and then -1, which ends the loop.
                            int count = 3;
                            do {
                                try {
                                    float oldRate = converter.getCachedRate(toCurrency.getCode(), fromCurrency.getCode());
                                    float newRate = converter.fetchRate(toCurrency.getCode(), fromCurrency.getCode());
                                    Log.i("CurrencyConversionService", toCurrency.getCode() + " -> " + fromCurrency.getCode() + " = " + Float.valueOf(newRate).toString());
                                    // The account change notice goes out only when the fetched
                                    // rate differs from the cached one; an unchanged rate sends
                                    // nothing.
                                    if (oldRate != newRate)
                                        Database.notifyChange(Database.Method.UPDATE, "account", 0);
                                    Thread.sleep(1000); // short pause between requests
                                    done = true;
                                } catch (Exception e) {
                                    Log.e("CurrencyConversionService", e.getClass().getName() + " (" + toCurrency.getCode() + " -> " + fromCurrency.getCode() + "): " + e.getMessage());
                                    try {
                                        Thread.sleep(10000); // wait after a failure before retrying
                                    } catch (InterruptedException e2) {
                                    }
                                    count--;
                                }
                            } while (!done && count >= 0);
                        }
                    }
                } else {
                    Log.w("CurrencyConversionService", "Internet connection is not available");
                }
            }
        } catch (Exception e) {
            Log.e("CurrencyConversionService", "Exception", e);
        }
    }

    /**
     * Starts the service if number of hours since last conversion reached the value given.
     * @param context the context of service
     * @param hours refreshing period in hours
     */
    public static void startIfDue(Context context, int hours) {
        // With no stamp the default 0 puts the next conversion at the epoch plus hours, which lies
        // in the past, so a first call starts the service. With a last run at 08:00 and hours of
        // 24, it starts again only after 08:00 the next day.
        long lastConversion = Settings.getPreferences().getLong("last_currency_conversion", 0);
        Calendar now = Calendar.getInstance();
        Calendar nextConversion = Calendar.getInstance();
        nextConversion.setTimeInMillis(lastConversion);
        nextConversion.add(Calendar.HOUR_OF_DAY, hours); // next refresh
        if (now.after(nextConversion)) {
            context.startService(new Intent(context, CurrencyConversionService.class));
        }
    }

    /**
     * Schedules execution of currency conversion service.
     * @param context the context to schedule the service from
     * @param triggerAtTime time of the first execution
     * @param repeatInterval interval between executions
     */
    public static void schedule(Context context, long triggerAtTime, long repeatInterval) {
        // ELAPSED_REALTIME_WAKEUP reads triggerAtTime on the elapsed-realtime clock, not
        // wall-clock time. Request code 0 and the same intent on every call yield a matching
        // PendingIntent, so a later schedule replaces the earlier alarm.
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent schedule = PendingIntent.getService(context, 0,
                new Intent(context, CurrencyConversionService.class), PendingIntent.FLAG_IMMUTABLE);
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, repeatInterval, schedule);
    }
}
