// Stand-in for the Torch (360) ad SDK: its entry point; no network.
package com.ak.torch.shell;

import android.content.Context;

import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;

public class TorchAd {

    public static void initSdk(Context context, boolean debug, boolean useLocation) {
    }

    public static TorchNativeAdLoader getNativeAdLoader(Context context, TorchAdLoaderListener<TorchNativeAd> listener,
                                                        TorchAdSpace space) {
        return new TorchNativeAdLoader(listener, space);
    }
}
