// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

/**
 * One price of a service in a country, with the message profile that bills it. Nothing reads a price back, so the
 * stand-in keeps none of its fields.
 */
public class Price {

    public void setAmount(String amount) {
    }

    public void setCurrency(String currency) {
    }

    public void setCode(String code) {
    }

    public void setDisplay(String display) {
    }

    public void setSku(String sku) {
    }

    public void setFailedPattern(String failedPattern) {
    }

    public void setConfirmationPattern(String confirmationPattern) {
    }

    public void setOperatorKeyword(String operatorKeyword) {
    }

    public void setOperatorShortcode(String operatorShortcode) {
    }

    public void setCreditName(String creditName) {
    }

    public void setCreditAmount(String creditAmount) {
    }

    public void setCreditDisplay(String creditDisplay) {
    }

    public void setCreditDescription(String creditDescription) {
    }

    public void setOptInShortcode(String optInShortcode) {
    }

    public void setOptInKeyword(String optInKeyword) {
    }

    public void setMtPattern(String mtPattern) {
    }

    public void setMoPattern(String moPattern) {
    }

    public void setVatIncluded(boolean vatIncluded) {
    }

    public void setMultiplier(boolean multiplier) {
    }

    public void setOptional(boolean optional) {
    }
}
