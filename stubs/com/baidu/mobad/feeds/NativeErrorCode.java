// Stand-in for the Baidu ad SDK: why a native ad load failed (the stand-in never fails).
package com.baidu.mobad.feeds;

public enum NativeErrorCode {
    LOAD_AD_FAILED
}
