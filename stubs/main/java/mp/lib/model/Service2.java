// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

import mp.lib.Event;

/**
 * What the service description says about one service: its texts, its settings and the prices of the matched country.
 * Only the service id is read back, so the stand-in keeps nothing else.
 */
public class Service2 {
    private final String serviceId;

    public Service2(String serviceId, String secret) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void addPrice(Price price) {
    }

    public void addAction(Action action) {
    }

    public void addCancelAction(Action action) {
    }

    public void addEvent(Event event) {
    }

    /** Drops the prices of a country that did not match the SIM; the stand-in keeps none to drop. */
    public void finishCountry() {
    }

    /** The real SDK checks the service's settings here; the stand-in has none to check. */
    public void validate() {
    }

    public void setAltPaymentMethod(String altPaymentMethod) {
    }

    public void setConfirmationHtml(String confirmationHtml) {
    }

    public void setConfirmationText(String confirmationText) {
    }

    public void setEnglishInfoText(String englishInfoText) {
    }

    public void setEnglishLegalText(String englishLegalText) {
    }

    public void setEnglishPendingText(String englishPendingText) {
    }

    public void setFooterText(String footerText) {
    }

    public void setLocalInfoText(String localInfoText) {
    }

    public void setLocalLegalText(String localLegalText) {
    }

    public void setLocalPendingText(String localPendingText) {
    }

    public void setSupportEmail(String supportEmail) {
    }

    public void setSupportPhone(String supportPhone) {
    }

    public void setSupportWebsite(String supportWebsite) {
    }

    public void setVat(String vat) {
    }

    public void setBillingType(int billingType) {
    }

    public void setReverseButtons(boolean reverseButtons) {
    }

    public void setVirtualCreditSales(boolean virtualCreditSales) {
    }

    public void setPendingTextEnabled(boolean pendingTextEnabled) {
    }

    public void setTimeout(long timeout) {
    }
}
