// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

import java.util.ArrayList;
import java.util.List;

import mp.lib.Event;

/** What the service description says about one service: its texts, its settings and the prices of the matched country. */
public class Service2 {
    private final String serviceId;
    final List<Price> prices = new ArrayList<Price>();
    final List<Action> actions = new ArrayList<Action>();
    final List<Action> cancelActions = new ArrayList<Action>();
    final List<Event> events = new ArrayList<Event>();

    public Service2(String serviceId, String secret) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void addPrice(Price price) {
        prices.add(price);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void addCancelAction(Action action) {
        cancelActions.add(action);
    }

    public void addEvent(Event event) {
        events.add(event);
    }

    /** Drops the prices of a country that did not match the SIM. */
    public void finishCountry() {
        prices.clear();
    }

    /** The real SDK checks the service's settings here; the stand-in has none to check. */
    public void validate() {
    }

    String altPaymentMethod;

    public void setAltPaymentMethod(String altPaymentMethod) {
        this.altPaymentMethod = altPaymentMethod;
    }

    String confirmationHtml;

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    String confirmationText;

    public void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    String englishInfoText;

    public void setEnglishInfoText(String englishInfoText) {
        this.englishInfoText = englishInfoText;
    }

    String englishLegalText;

    public void setEnglishLegalText(String englishLegalText) {
        this.englishLegalText = englishLegalText;
    }

    String englishPendingText;

    public void setEnglishPendingText(String englishPendingText) {
        this.englishPendingText = englishPendingText;
    }

    String footerText;

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    String localInfoText;

    public void setLocalInfoText(String localInfoText) {
        this.localInfoText = localInfoText;
    }

    String localLegalText;

    public void setLocalLegalText(String localLegalText) {
        this.localLegalText = localLegalText;
    }

    String localPendingText;

    public void setLocalPendingText(String localPendingText) {
        this.localPendingText = localPendingText;
    }

    String supportEmail;

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    String supportPhone;

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    String supportWebsite;

    public void setSupportWebsite(String supportWebsite) {
        this.supportWebsite = supportWebsite;
    }

    String vat;

    public void setVat(String vat) {
        this.vat = vat;
    }

    int billingType;

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    boolean reverseButtons;

    public void setReverseButtons(boolean reverseButtons) {
        this.reverseButtons = reverseButtons;
    }

    boolean virtualCreditSales;

    public void setVirtualCreditSales(boolean virtualCreditSales) {
        this.virtualCreditSales = virtualCreditSales;
    }

    boolean pendingTextEnabled;

    public void setPendingTextEnabled(boolean pendingTextEnabled) {
        this.pendingTextEnabled = pendingTextEnabled;
    }

    long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
