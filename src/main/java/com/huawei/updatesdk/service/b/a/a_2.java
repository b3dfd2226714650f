/*
 * a() passes two string keys, each with a class object, to the static a method of the storekit
 * package's a_2 class, in a fixed order.
 */
package com.huawei.updatesdk.service.b.a;

/**
 * provides storeKit registration capability
 */
public class a_2
{

    public static final String a = a_2.class.getSimpleName();

    public static void a()
    {
        com.huawei.updatesdk.sdk.service.storekit.a_2.a("client.front2", com.huawei.updatesdk.framework.bean.a.b.class);

        com.huawei.updatesdk.sdk.service.storekit.a_2.a("client.diffUpgrade2", com.huawei.updatesdk.service.appmgr.bean.b.class);
    }

}
