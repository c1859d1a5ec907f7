// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import android.content.Context;

import java.io.IOException;

/**
 * The SDK's request layer. The payment service is not rebuilt, so execute() never opens a connection: every request
 * ends with code -1 and an IOException, which onResponse is given like any answer.
 */
public abstract class BaseRequest {
    protected final Context context;

    public BaseRequest(Context context) {
        this.context = context;
    }

    /** The service address to use; the stand-in keeps it as given, since nothing is sent there. */
    protected String resolveUrl(String url) {
        return url;
    }

    protected Response execute(RequestParams params) {
        Response response = new Response();
        response.exception = new IOException("offline stand-in, not sent: " + params.url);
        try {
            onResponse(response);
        } catch (IOException e) {
            response.exception = e;
        }
        return response;
    }

    protected void onResponse(Response response) throws IOException {
        FortumoLog.debug("Response code " + response.code);
    }
}
