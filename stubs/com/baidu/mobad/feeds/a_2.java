// Stand-in for the Baidu ad SDK: the obfuscated name of BaiduNative, with its listener as b.
package com.baidu.mobad.feeds;

import android.content.Context;

public class a_2 extends BaiduNative {

    public a_2(Context context, String codeId, BaiduNativeNetworkListener listener) {
        super(context, codeId, listener);
    }

    public interface b extends BaiduNativeNetworkListener {
    }
}
