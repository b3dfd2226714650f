// Stand-in for the UMeng share SDK: the platform keys (the stand-in shares to no platform, so it keeps none).
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
