// Stand-in for the Baidu ad SDK: the base of its resource providers. The stand-in SDK has no video player,
// so it builds no icon and hands back the bitmap already held.
package com.baidu.mobads.utils;

import android.graphics.Bitmap;

public class BitmapProvider {

    protected Bitmap createBitmap(Bitmap cached, String data) {
        return cached;
    }
}
