// Stand-in for the Huawei update SDK: a store task. There is no app store to reach, so its response carries
// NO_NETWORK; run on an executor, it hands that response to the callback.
package com.huawei.updatesdk.service.b.a;

import com.huawei.updatesdk.sdk.service.storekit.bean.RequestBean;
import com.huawei.updatesdk.sdk.service.storekit.bean.ResponseBean;

import java.util.concurrent.Executor;

public class c {

    private final RequestBean request;
    private final com.huawei.updatesdk.sdk.service.storekit.bean.b callback;

    public c(RequestBean request, com.huawei.updatesdk.sdk.service.storekit.bean.b callback) {
        this.request = request;
        this.callback = callback;
    }

    /** Runs the request and answers its response. */
    public ResponseBean a() {
        return new ResponseBean();
    }

    /** Runs the request on the executor and hands the response to the callback. */
    public void a(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseBean response = a();
                if (callback != null) {
                    callback.a(request, response);
                }
            }
        });
    }
}
