// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import mp.lib.model.Action;

/** An action that offers paying by credit card instead. */
public class CreditCardAction extends Action {

    public CreditCardAction(String name) {
        super(name);
    }
}
