package com.ixneren.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The container an ad is drawn into. Clipping keeps an ad's views inside the container; it is
 * turned off when the ad is removed.
 */
public class AdRelativeLayout extends RelativeLayout {

    public AdRelativeLayout(Context context) {
        super(context);
    }

    public AdRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipEnabled(boolean enabled) {
        setClipChildren(enabled);
        setClipToPadding(enabled);
    }
}
