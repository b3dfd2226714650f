/*
 * Describes the ad-configuration request: its domain and its path both come from the same
 * UrlManager entry, so switching that entry moves both together.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.Map;

/**
 * The common parameters go out as headers (DataRequest), so the query is empty.
 */
public class AdConfigRequest extends UrlRequest {

    public AdConfigRequest() {
        // The second argument 0 is passed to UrlRequest unchanged.
        super(UrlManager.UrlConfig.adConfig().getDomainName(), 0);
    }

    @Override
    public String getPath() {
        return UrlManager.UrlConfig.adConfig().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        // Returns null rather than an empty map, so the request carries no form parameters.
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        return null;
    }
}
