// Stand-in for the Baidu ad SDK: one native ad made from the request (its code id in the title, its image on
// the local server), under the SDK's obfuscated getter names; a web ad, not an app download.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class NativeResponse {

    private final String title;
    private final String imageUrl;

    NativeResponse(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    /** The title. */
    public String a() {
        return title;
    }

    /** The description. */
    public String b() {
        return title;
    }

    /** The icon URL. */
    public String c() {
        return imageUrl;
    }

    /** The main image URL. */
    public String d() {
        return imageUrl;
    }

    /** The ad logo URL. */
    public String h() {
        return imageUrl;
    }

    /** The Baidu logo URL. */
    public String i() {
        return imageUrl;
    }

    /** Whether a click downloads an app. */
    public boolean j() {
        return false;
    }

    /** The image URLs. */
    public List<String> n() {
        return Collections.singletonList(imageUrl);
    }

    /** Records the impression on the given view. */
    public void a(View view) {
    }

    /** Whether the ad may still be shown. */
    public boolean a(Context context) {
        return true;
    }


    public void handleClick(View view) {
    }
}
