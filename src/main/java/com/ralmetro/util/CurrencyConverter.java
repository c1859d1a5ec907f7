package com.ralmetro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CurrencyConverter {
    protected Context context;

    /**
     * Flags to control the behaviour of the class.
     * Bit 1: only cached rates are used, regardless of their age.
     * Bit 2: cached values are ignored.
     */
    protected int flags = 0;

    /** Cache SharedPreferences object. */
    protected SharedPreferences cache;

    /*
     * CurrencyConverter will cache the rates for up to 6 hours.
     * After that time, a request will be done to the webservice.
     */

    /**
     * Constructs the CurrencyConverter class.
     * @param context Android app context
     */
    public CurrencyConverter(Context context) {
        this.context = context;
        cache = context.getSharedPreferences("CurrencyConverterCache", Context.MODE_PRIVATE);
    }

    /**
     * Constructs the CurrencyConverter class with options.
     * @param context Android app context
     * @param flags Flags to be set to the class
     */
    public CurrencyConverter(Context context, int flags) {
        this(context);
        this.flags = flags;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Return the conversion rate from source to destination currency.
     * This method runs fetchRate in an AsyncTask and waits for it with get(),
     * returning 0 if anything goes wrong.
     * @param  source Source currency
     * @param  destination Destination currency
     * @return Conversion rate between the source and the destination
     */
    public float getRate(String source, String destination) {
        // Implementation of the task used to read data in background
        AsyncTask<String, Void, Float> task = new AsyncTask<String, Void, Float>() {
            @Override
            protected Float doInBackground(String... params) {
                try {
                    return fetchRate(params[0], params[1]);
                } catch (Exception ex) {
                    return 0f;
                }
            }

            @Override
            protected void onPostExecute(Float result) {
                onResult(result);
            }

            protected void onResult(Float result) {
            }
        };

        // Run the task in a synchronous way
        task.execute(source, destination);
        // The conversion rate
        float r = 0f;
        try {
            r = task.get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
        }
        return r;
    }

    /**
     * Fetches the conversion rate value from the webservice.
     * This method uses the cache so if a rate is already in cache
     * it will return that rate, if not it will execute
     * the webservice.
     * Watch out for exceptions in this method, it will
     * throw an exception if something goes wrong.
     * @param source The source currency
     * @param destination The destination currency.
     * @return The conversion rate
     * @throws Exception
     */
    public float fetchRate(String source, String destination)
            throws Exception {
        if (source.equals(destination)) {
            return 1f;
        }

        // If caching is disabled, skip this code
        if ((flags & 2) == 0) {
            // Check if there's at least one cached value
            Float cachedRate = readCachedRate(source, destination);
            if (cachedRate != null) {
                Log.i("CurrencyConverter",
                        "Returned cached value for " + source + "->" + destination + ": " + cachedRate);
                return cachedRate;
            } else if ((flags & 1) != 0) {
                // If there's no result and only cached rates may be used,
                // return an error rate
                return 0f;
            }
        }

        // Build the SOAP object
        SoapObject so = new SoapObject("http://www.webserviceX.NET/", "ConversionRate");

        PropertyInfo fromCurrency = new PropertyInfo();
        fromCurrency.setName("FromCurrency");
        fromCurrency.setValue(source);
        fromCurrency.setType(String.class);
        so.addProperty(fromCurrency);

        PropertyInfo toCurrency = new PropertyInfo();
        toCurrency.setName("ToCurrency");
        toCurrency.setValue(destination);
        toCurrency.setType(String.class);
        so.addProperty(toCurrency);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(so);

        // Build the HTTP Transport SE object
        HttpTransportSE httpTransport = new HttpTransportSE(System.getProperty("emoney.currency.url", "http://www.webservicex.net/CurrencyConvertor.asmx"));

        try {
            Log.i("CurrencyConverter",
                    "Requesting conversion rate for " + source + "->" + destination);
            httpTransport.call("http://www.webserviceX.NET/ConversionRate", envelope);

            SoapPrimitive primitive = (SoapPrimitive) envelope.getResponse();
            // Return the conversion rate
            float rate = Float.parseFloat(primitive.toString());

            // Store in cache along with a timestamp so we know when we requested it
            storeRate(source, destination, rate);

            Log.i("CurrencyConverter", "Returned value for " + source
                    + "->" + destination + ": " + rate);
            return rate;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * This method converts an amount from the source to the destination currency.
     * If flag 1 is set, the rate is read from the cache only; otherwise
     * it is obtained through getRate(String source, String destination).
     * @param source The source currency
     * @param destination The destination currency
     * @param amount The amount to convert the value
     * @return The converted value if the request is over and successful
     * and 0f if somthing went wrong.
     */
    public float convert(String source, String destination, float amount) {
        float rate = 0;
        // Read the rate from the cache
        if ((flags & 1) != 0) {
            rate = getCachedRate(source, destination);
        } else {
            rate = getRate(source, destination);
        }

        float result = rate * amount;
        Log.i("CurrencyConverter", amount + " " + source + " -> " + result + " " + destination);
        return result;
    }

    /**
     * This method performs a conversion asynchronously and notifies the
     * listener of the result.
     * The result can either be an exception or a float containing the converted
     * rate.
     * @param source The source currency.
     * @param destination The destination currency
     * @param amount The initial value for the currency
     * @param listener A listener that gets called when the request is over
     */
    public void convertAsync(final String source, final String destination,
                             final float amount, final Listener listener) {
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                return convertInBackground(params[0], params[1]);
            }

            protected Object convertInBackground(String source, String destination) {
                try {
                    return fetchRate(source, destination) * amount;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Float) {
                    Log.i("CurrencyConverter", amount + " " + source + " -> " + result + " " + destination);
                    listener.onRate(source, destination, (Float) result);
                } else if (result instanceof Exception) {
                    Log.i("CurrencyConverter", "Exception: " + result);
                    listener.onError(source, destination, (Exception) result);
                }
            }
        }.execute(source, destination);
    }

    /**
     * Returns the cached value for a given source and destination.
     * @param source Source currency
     * @param destination Destination currency
     * @return The cached value or 0.0f if no value is present
     */
    public float getCachedRate(String source, String destination) {
        Float rate = readCachedRate(source, destination);
        return rate != null ? rate.floatValue() : 0f;
    }

    /**
     * Returns the cached rate.
     * @param source Source currency
     * @param destination Destination currency
     * @return The cached rate or null if none has been found
     */
    protected Float readCachedRate(String source, String destination) {
        Float rate = null;

        String rateKey = source + "." + destination + ".Rate";
        String timeKey = source + "." + destination + ".Time";

        // Read the rate from the cache
        if (cache.contains(rateKey)) {
            rate = cache.getFloat(rateKey, 0f);
            Date time = new Date(cache.getLong(timeKey, 0));

            // 1000 miliseconds in a second
            // 3600 seconds in an hour
            Date current = new Date();
            long delta = (current.getTime() - time.getTime()) / 1000 / 3600;
            // 6 hours of time
            if ((flags & 1) != 0 || delta <= 6) {
                return rate;
            }
        }

        return null;
    }

    /**
     * Stores the rate into a cache.
     * @param source Source currency
     * @param destination Destination currency
     * @param rate The value of the rate between source and destination currencies
     */
    protected void storeRate(String source, String destination, float rate) {
        String rateKey = source + "." + destination + ".Rate";
        String timeKey = source + "." + destination + ".Time";

        cache.edit().putFloat(rateKey, rate).putLong(timeKey, new Date().getTime()).commit();
    }

    /**
     * Listener to receive callbacks of the asynchronous conversions.
     */
    public interface Listener {
        /**
         * Notices the object that a value has arrived.
         * @param source The source currency
         * @param destination The destination currency
         * @param rate The conversion rate
         */
        public void onRate(String source, String destination, float rate);

        public void onError(String source, String destination, Exception exception);
    }
}
