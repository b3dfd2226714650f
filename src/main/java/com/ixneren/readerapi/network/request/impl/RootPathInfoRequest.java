/*
 * Requests root path information from a fixed endpoint on the main host, with no form or query
 * parameters.
 */
package com.ixneren.readerapi.network.request.impl;

import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.Map;

/**
 * 获取根路径信息
 */
public class RootPathInfoRequest extends UrlRequest {
    /**
     * Built once when the class is initialised, so it uses whatever UrlManager.getMainUrl returned
     * at that moment.
     */
    private final static String ROOT_PATH_URL = UrlManager.getMainUrl() + "/cx/itf/getRootPathInfo";

    public RootPathInfoRequest() {
        super(ROOT_PATH_URL, 0);
    }

    @Override
    public String getPath() {
        return "/cx/itf/getRootPathInfo";
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        return null;
    }
}
