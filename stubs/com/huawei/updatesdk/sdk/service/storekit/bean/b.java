// Stand-in for the Huawei update SDK (store kit): the callback of an asynchronous store request.
package com.huawei.updatesdk.sdk.service.storekit.bean;

public interface b {
    /** Receives the response to the request. */
    void a(RequestBean request, ResponseBean response);
}
