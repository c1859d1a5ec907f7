// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

/** What a request asks for: the URL, a body (null for GET), the method, how long it may take and how often to retry. */
public class RequestParams {
    public final String url;
    public final String body;
    public final int method;
    public final int maxLoadTimeS;
    public final int retries;

    public RequestParams(String url, String body, int method, int maxLoadTimeS, int retries) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.maxLoadTimeS = maxLoadTimeS;
        this.retries = retries;
    }
}
