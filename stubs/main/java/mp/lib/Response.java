// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.io.InputStream;

/** A request's answer: the HTTP code (-1 when no answer came), the body, and the failure if any. */
public class Response {
    public int code = -1;
    public InputStream body;
    public Throwable exception;
}
