/*
 * Downloads the payment history for one service, user and device, and saves to the given database
 * each fetched payment whose transaction id is not already stored there. fetchHistory builds and
 * signs the query and runs it through the base request. The response override parses the body and
 * compares the parsed payments with those loaded from the database before saving any.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import mp.lib.model.Payment;

public class PaymentHistoryRequest extends BaseRequest {
    private String serviceId;
    private String secret;
    private String userId;
    private String androidId;
    private SQLiteDatabase database;

    public PaymentHistoryRequest(Context context, String serviceId, String secret, String userId, String androidId, SQLiteDatabase database) {
        super(context);
        this.serviceId = serviceId;
        this.secret = secret;
        this.userId = userId;
        this.androidId = androidId;
        this.database = database;
    }

    public boolean fetchHistory(int maxLoadTimeS) {
        UrlBuilder builder = new UrlBuilder(resolveUrl("https://api.fortumo.com/"));
        builder.addPath("api");
        builder.addPath("in-app-payments");
        builder.addPath("history.xml");
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", userId);
        builder.addParam("android_id", androidId);
        builder.sign(secret);

        final Response response = execute(new RequestParams(builder.build().toString(), null, 1, maxLoadTimeS, 0));
        // False only when execute returns null or a response whose code is -1, so a non-200 reply
        // still counts as fetched here.
        return response != null && response.code != -1;
    }

    @Override
    protected void onResponse(Response response) throws IOException {
        super.onResponse(response);
        if (response.code == 200) {
            // Stored payments are read once, before the loop, so payments saved below are not
            // added to this list.
            List<Payment> payments = Payment.loadAll(database);
            PaymentHistoryParser parser = new PaymentHistoryParser();
            List<Payment> fetchedPayments = parser.parse(response.body);
            for (Payment payment : fetchedPayments) {
                if (!containsPayment(payments, payment)) {
                    FortumoLog.debug("Added: " + payment.getTransactionId());
                    payment.save(database);
                }
            }
        } else {
            FortumoLog.error("Can't poll payment history", response.exception);
        }
    }

    /**
     * Linear scan by transaction id. TextUtils.equals treats two null ids as equal, so a fetched
     * payment with no id counts as present when any stored payment also has none.
     */
    private boolean containsPayment(List<Payment> payments, Payment payment) {
        for (Payment other : payments) {
            if (TextUtils.equals(other.getTransactionId(), payment.getTransactionId())) {
                return true;
            }
        }
        return false;
    }
}
