// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.io.IOException;

/** A failure answered by (or about) the payment service. Only its message is kept: nothing reads the code or flags back. */
public class ServiceException extends IOException {

    public ServiceException(boolean fatal, int code, String message) {
        super(message);
    }

    public ServiceException(boolean fatal, int code, String message, boolean report) {
        super(message);
    }
}
