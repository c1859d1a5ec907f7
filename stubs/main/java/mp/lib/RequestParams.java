// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

/** What a request asks for. Only the URL is kept: the offline request layer sends nothing, so it reads nothing else. */
public class RequestParams {
    public final String url;

    public RequestParams(String url, String body, int method, int maxLoadTimeS, int retries) {
        this.url = url;
    }
}
