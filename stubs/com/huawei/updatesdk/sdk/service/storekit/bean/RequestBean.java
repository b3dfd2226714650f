// Stand-in for the Huawei update SDK (store kit): a request to the app store, by method name.
package com.huawei.updatesdk.sdk.service.storekit.bean;

public class RequestBean {

    public String method;
}
