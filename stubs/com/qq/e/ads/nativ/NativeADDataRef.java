// Stand-in for the Tencent GDT ad SDK: one native ad's data, made from the request (its position id in the
// title, its image on the local server); a web ad, not an app.
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {

    private final String title;
    private final String imgUrl;

    NativeADDataRef(String title, String imgUrl) {
        this.title = title;
        this.imgUrl = imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return title;
    }

    public String getIconUrl() {
        return imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean isAPP() {
        return false;
    }

    public int getAPPStatus() {
        return 0;
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
