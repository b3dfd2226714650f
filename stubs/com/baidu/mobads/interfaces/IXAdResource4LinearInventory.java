// Stand-in for the Baidu ad SDK: the video-player icons a resource provider supplies.
package com.baidu.mobads.interfaces;

import android.graphics.Bitmap;

public interface IXAdResource4LinearInventory {
    Bitmap getMuteOn();

    Bitmap getMuteOff();

    Bitmap getFullScreenOn();

    Bitmap getFullScreenOff();
}
