// Stand-in for the Baidu ad SDK: a native ad loader; a request answers
// on the main thread with one plain ad made from it; no network.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduNative {

    private final String codeId;
    private BaiduNativeNetworkListener listener;

    public BaiduNative(Context context, String codeId, BaiduNativeNetworkListener listener) {
        this.codeId = codeId;
        this.listener = listener;
    }

    public void makeRequest(RequestParameters parameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    List<NativeResponse> ads = new ArrayList<>();
                    ads.add(new NativeResponse("Baidu native " + codeId,
                            System.getProperty("freebook.server", "http://127.0.0.1:8901") + "/img/ad.png"));
                    listener.onNativeLoad(ads);
                }
            }
        });
    }


    /** Destroys the loader: no later answer is delivered. */
    public void a() {
        listener = null;
    }

    public interface BaiduNativeNetworkListener {
        void onNativeLoad(List<NativeResponse> ads);

        void onNativeFail(NativeErrorCode code);
    }
}
