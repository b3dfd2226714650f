/*
 * Describes a request by host URL and a method code, with subclasses supplying path, query map and
 * form map. getUrl joins host and path, appends the URL-encoded query parameters and logs the
 * result. getUrl does not read the form map.
 */
package com.ixneren.readerapi.network.request;

import com.common.libraries.util.WvLogger;

import java.net.URLEncoder;
import java.util.Map;

public abstract class UrlRequest {
    private static final String TAG = UrlRequest.class.getSimpleName();
    private String hostUrl;
    private int method;

    public abstract Map<String, String> getFormParamsMap();

    public abstract String getPath();

    public abstract Map<String, String> getQueryParamsMap();

    public UrlRequest(String hostUrl, int method) {
        this.method = method;
        this.hostUrl = hostUrl;
    }

    public int getMethod() {
        return this.method;
    }

    // Builds host + path followed by the URL-encoded query parameters.
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.hostUrl).append(getPath());
        Map<String, String> queryParamsMap = getQueryParamsMap();
        // Example: host H, path /p and query {a: "x y", b: ""} give "a=x+y&b=" once the trailing
        // '&' is trimmed, and the URL becomes H/p?a=x+y&b=; parameter order follows the map's
        // iteration order, and keys are not encoded.
        if (queryParamsMap != null && queryParamsMap.size() > 0) {
            StringBuilder encodedParams = new StringBuilder();
            for (String key : queryParamsMap.keySet()) {
                String value = queryParamsMap.get(key);
                encodedParams.append(key).append("=");
                if (value == null || value.length() == 0) {
                    encodedParams.append("&");
                } else {
                    try {
                        encodedParams.append(URLEncoder.encode(value, "utf-8")).append("&");
                    } catch (Exception uee) {
                        throw new RuntimeException(uee);
                    }
                }
            }
            if (encodedParams.length() > 0) {
                encodedParams.setLength(encodedParams.length() - 1);
            }
            // If the path already holds "?k=1", no second '?' is added and a '&' joins the new
            // parameters; a null or empty map leaves the URL with no '?' at all.
            if (url.indexOf("?") == -1) {
                url.append("?");
            }
            if (url.charAt(url.length() - 1) != '?' && url.charAt(url.length() - 1) != '&') {
                url.append("&");
            }
            url.append(encodedParams.toString());
        }
        WvLogger.log(TAG, url.toString());
        return url.toString();
    }
}
