package com.nostra13.universalimageloader.core.display;

/**
 * The app's rounded-corner displayer (GlobalApp roundedCornerOptions): corner radius and margin in pixels.
 */
public class CustomRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

    public CustomRoundedBitmapDisplayer(int cornerRadiusPixels, int marginPixels) {
        super(cornerRadiusPixels, marginPixels);
    }
}
