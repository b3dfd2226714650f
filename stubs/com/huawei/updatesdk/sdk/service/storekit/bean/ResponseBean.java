// Stand-in for the Huawei update SDK (store kit): a response of the app store.
package com.huawei.updatesdk.sdk.service.storekit.bean;

public class ResponseBean {

    public static final int NO_NETWORK = 3;

    /** 0 on success; the stand-in store is never reached, so its responses carry NO_NETWORK. */
    public int responseCode = NO_NETWORK;
}
