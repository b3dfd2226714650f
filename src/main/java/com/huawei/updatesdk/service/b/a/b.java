/*
 * Runs requests through task objects of class c. The first a builds a task with no callback and
 * returns the ResponseBean from calling the task's a directly. The second a builds a task with the
 * given callback, passes it one of two static fields of d, and returns the task at once.
 */
package com.huawei.updatesdk.service.b.a;

import com.huawei.updatesdk.framework.bean.StoreRequestBean;
import com.huawei.updatesdk.sdk.service.storekit.bean.RequestBean;
import com.huawei.updatesdk.sdk.service.storekit.bean.ResponseBean;
import com.huawei.updatesdk.support.b.d;

/**
 * providing storeKit access
 */
public class b
{
    /**
     *
     * <p>Initiate synchronous request</p>
     *
     * @param requestBean
     *            RequestBean
     * @return ResponseBean
     */
    public static ResponseBean a(RequestBean requestBean)
    {
        // With no callback, the result comes only from the return value of task.a().
        c task = new c(requestBean, null);
        return task.a();
    }

    /**
     *
     * <p>Initiate asynchronous request</p>
     *
     * @param requestBean
     *            StoreRequestBean
     * @param responseCallBack
     *            callback for the response
     */
    public static c a(StoreRequestBean requestBean,
        com.huawei.updatesdk.sdk.service.storekit.bean.b responseCallBack)
    {
        c storeTask = new c(requestBean, responseCallBack);
        a(storeTask, requestBean);

        return storeTask;
    }

    private static void a(final c storeTask, StoreRequestBean requestBean)
    {
        // Logs only when this check returns true, reporting getActiveCount and getTaskCount of
        // d.a.
        if (com.huawei.updatesdk.sdk.a.b.a.a.a_2.a())
        {
            com.huawei.updatesdk.sdk.a.b.a.a.a_2.a("StoreAgent", "executeTask, ActiveCount:" + d.a.getActiveCount()
                + ", TaskCount:" + d.a.getTaskCount());
        }
        // q() on the request picks the field: true passes d.c to the task, and false passes d.a.
        if (requestBean.q())
        {
            storeTask.a(d.c);
        } else
        {
            storeTask.a(d.a);
        }
    }
}
