// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.io.IOException;

/** A failure answered by (or about) the payment service, with the service's code. */
public class ServiceException extends IOException {
    public final boolean fatal;
    public final int code;
    public final boolean report;

    public ServiceException(boolean fatal, int code, String message) {
        this(fatal, code, message, true);
    }

    public ServiceException(boolean fatal, int code, String message, boolean report) {
        super(message);
        this.fatal = fatal;
        this.code = code;
        this.report = report;
    }
}
