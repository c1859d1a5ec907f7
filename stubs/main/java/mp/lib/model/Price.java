// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

/** One price of a service in a country, with the message profile that bills it. */
public class Price {
    String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    String currency;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    String code;

    public void setCode(String code) {
        this.code = code;
    }

    String display;

    public void setDisplay(String display) {
        this.display = display;
    }

    String sku;

    public void setSku(String sku) {
        this.sku = sku;
    }

    String failedPattern;

    public void setFailedPattern(String failedPattern) {
        this.failedPattern = failedPattern;
    }

    String confirmationPattern;

    public void setConfirmationPattern(String confirmationPattern) {
        this.confirmationPattern = confirmationPattern;
    }

    String operatorKeyword;

    public void setOperatorKeyword(String operatorKeyword) {
        this.operatorKeyword = operatorKeyword;
    }

    String operatorShortcode;

    public void setOperatorShortcode(String operatorShortcode) {
        this.operatorShortcode = operatorShortcode;
    }

    String creditName;

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    String creditAmount;

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    String creditDisplay;

    public void setCreditDisplay(String creditDisplay) {
        this.creditDisplay = creditDisplay;
    }

    String creditDescription;

    public void setCreditDescription(String creditDescription) {
        this.creditDescription = creditDescription;
    }

    String optInShortcode;

    public void setOptInShortcode(String optInShortcode) {
        this.optInShortcode = optInShortcode;
    }

    String optInKeyword;

    public void setOptInKeyword(String optInKeyword) {
        this.optInKeyword = optInKeyword;
    }

    String mtPattern;

    public void setMtPattern(String mtPattern) {
        this.mtPattern = mtPattern;
    }

    String moPattern;

    public void setMoPattern(String moPattern) {
        this.moPattern = moPattern;
    }

    boolean vatIncluded;

    public void setVatIncluded(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    boolean multiplier;

    public void setMultiplier(boolean multiplier) {
        this.multiplier = multiplier;
    }

    boolean optional;

    public void setOptional(boolean optional) {
        this.optional = optional;
    }
}
