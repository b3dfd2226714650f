// Stand-in for the Huawei update SDK (store kit): the registry of store methods and their response types.
package com.huawei.updatesdk.sdk.service.storekit;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private static final Map<String, Class<?>> RESPONSE_TYPES = new HashMap<>();

    /** Registers the response type of a store method. */
    public static void a(String method, Class<?> responseType) {
        RESPONSE_TYPES.put(method, responseType);
    }
}
