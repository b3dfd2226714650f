// Stand-in for the Huawei update SDK: the response type of "client.diffUpgrade2".
package com.huawei.updatesdk.service.appmgr.bean;

import com.huawei.updatesdk.sdk.service.storekit.bean.ResponseBean;

public class b extends ResponseBean {
}
