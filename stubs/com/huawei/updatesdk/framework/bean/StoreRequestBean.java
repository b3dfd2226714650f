// Stand-in for the Huawei update SDK: a store request of the update framework.
package com.huawei.updatesdk.framework.bean;

import com.huawei.updatesdk.sdk.service.storekit.bean.RequestBean;

public class StoreRequestBean extends RequestBean {

    /** Whether the request runs on the second pool; none does here. */
    public boolean q() {
        return false;
    }
}
