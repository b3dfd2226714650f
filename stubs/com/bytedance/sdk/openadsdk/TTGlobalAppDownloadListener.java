// Stand-in for the ByteDance (Pangle) ad SDK: the app-wide download listener type (the stand-in downloads nothing).
package com.bytedance.sdk.openadsdk;

public interface TTGlobalAppDownloadListener {
}
