// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

/** Collects a payment's fields; a new payment is NOTCONFIRMED. */
public class PaymentBuilder {
    private final Payment payment = new Payment();

    public PaymentBuilder(String serviceId, String userId, Long paymentCode) {
        payment.serviceId = serviceId;
        payment.userId = userId;
        payment.paymentCode = paymentCode;
        payment.status = "NOTCONFIRMED";
    }

    public PaymentBuilder setProduct(String productName, int quantity) {
        payment.productName = productName;
        payment.quantity = quantity;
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
