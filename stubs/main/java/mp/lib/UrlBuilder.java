// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/** Builds a request URL from a base, path parts and query parameters; sign() adds the md5 signature parameter. */
public class UrlBuilder {
    private final StringBuilder url;
    private final TreeMap<String, String> params = new TreeMap<String, String>();

    public UrlBuilder(String baseUrl) {
        url = new StringBuilder(baseUrl);
    }

    public UrlBuilder addPath(String path) {
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        url.append(path);
        return this;
    }

    public UrlBuilder addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** Adds "sig", the md5 of every name=value in name order followed by the secret. */
    public UrlBuilder sign(String secret) {
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            base.append(param.getKey()).append('=').append(param.getValue());
        }
        base.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(base.toString().getBytes("UTF-8"));
            params.put("sig", String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public StringBuilder build() {
        StringBuilder result = new StringBuilder(url);
        char separator = '?';
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                result.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "");
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
