// Stand-in for the ByteDance (Pangle) ad SDK: the image modes and interaction types the app compares with.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int IMAGE_MODE_SMALL_IMG = 2;
    public static final int IMAGE_MODE_LARGE_IMG = 3;
    public static final int IMAGE_MODE_GROUP_IMG = 4;
    public static final int IMAGE_MODE_VERTICAL_IMG = 16;
    public static final int INTERACTION_TYPE_BROWSER = 2;
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
}
