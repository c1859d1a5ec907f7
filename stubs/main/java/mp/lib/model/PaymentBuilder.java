// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

/** Collects a payment's fields; of them the Payment stand-in keeps only the transaction id. */
public class PaymentBuilder {
    private final Payment payment = new Payment();

    public PaymentBuilder(String serviceId, String userId, Long paymentCode) {
    }

    public PaymentBuilder setProduct(String productName, int quantity) {
        return this;
    }

    public PaymentBuilder setTransactionId(String transactionId) {
        payment.transactionId = transactionId;
        return this;
    }

    public Payment build() {
        return payment;
    }
}
