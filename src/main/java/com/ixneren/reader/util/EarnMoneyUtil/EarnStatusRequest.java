/*
 * Builds the earn status request against the host and path from UrlConfig.earnStatus(), sending
 * the current user id, the entry id and the given status as query parameters with no form body.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class EarnStatusRequest extends UrlRequest {

    private String status;
    private int id;

    public EarnStatusRequest(String status, int id) {
        super(UrlManager.UrlConfig.earnStatus().getDomainName(), 0);
        this.status = status;
        this.id = id;
    }

    @Override
    public String getPath() {
        return UrlManager.UrlConfig.earnStatus().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + GlobalApp.getInstance().getMyUserId());
        params.put("id", "" + id);
        // status is put in as given rather than converted like id, so a null status becomes a null
        // map value.
        params.put("status", status);
        return params;
    }
}
