// Stand-in for the Huawei update SDK: the response type of "client.front2".
package com.huawei.updatesdk.framework.bean.a;

import com.huawei.updatesdk.sdk.service.storekit.bean.ResponseBean;

public class b extends ResponseBean {
}
