// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment of a product. The SDK's payment store is not rebuilt: nothing is saved, so none is loaded. Only the
 * transaction id is read back, so the stand-in keeps nothing else.
 */
public class Payment {
    String transactionId;

    public static List<Payment> loadAll(SQLiteDatabase database) {
        return new ArrayList<Payment>();
    }

    public void save(SQLiteDatabase database) {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setStatus(String status) {
    }
}
