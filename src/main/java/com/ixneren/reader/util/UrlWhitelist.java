/*
 * Decides whether a URL leads outside the allowed sites. A URL counts as internal when its host
 * ends with a listed domain suffix or its path ends with the integral shop URL from UrlManager.
 * Every other URL counts as external, including null, empty and unparsable input.
 */
package com.ixneren.reader.util;

import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.readerapi.network.UrlManager;

import java.util.ArrayList;
import java.util.List;

public class UrlWhitelist {
    private static List<String> hostWhitelist = new ArrayList<>();
    private static List<String> pathWhitelist = new ArrayList<>();
    static {
        // Suffixes begin with a dot, so "m.qq.com" matches and the bare "qq.com" does not.
        hostWhitelist.add(".qq.com");
        hostWhitelist.add(".duiba.com.cn");

        // Filled once at class load, so the value UrlManager returns at that moment is the one
        // used.
        pathWhitelist.add(UrlManager.getIntegralShopUrl());
    }

    private UrlWhitelist() {

    }

    public static boolean isExternalUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                boolean allowed = false;
                if (!TextUtils.isEmpty(host)) {
                    for (String rule : hostWhitelist) {
                        if (host.endsWith(rule)) {
                            allowed = true;
                            break;
                        }
                    }
                }
                if (!allowed) {
                    String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        for (String rule : pathWhitelist) {
                            if (path.endsWith(rule)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }

                // True means neither the host rule nor the path rule matched.
                return !allowed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for null or empty input and when parsing throws.
        return true;
    }

}
