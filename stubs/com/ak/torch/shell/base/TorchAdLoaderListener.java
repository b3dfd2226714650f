// Stand-in for the Torch (360) ad SDK: the result of an ad load.
package com.ak.torch.shell.base;

import java.util.List;

public interface TorchAdLoaderListener<T> {
    void onAdLoadSuccess(List<T> ads);

    void onAdLoadFailed(int code, String message);
}
