// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Payment;

/** Reads a payment history answer. No history can come from the offline request layer, so it holds no payment. */
public class PaymentHistoryParser {

    public List<Payment> parse(InputStream in) {
        return new ArrayList<Payment>();
    }
}
