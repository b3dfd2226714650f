// Stand-in for the Torch (360) ad SDK: one plain ad (slot id in the title, image on the local server, no
// video); a click answers the callback with position 1 and the local server's address as the page to open.
package com.ak.torch.shell.nati;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.ak.torch.common.base.ActionCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TorchNativeAd {

    private final String slotId;

    TorchNativeAd(String slotId) {
        this.slotId = slotId;
    }

    private static String server() {
        return System.getProperty("freebook.server", "http://127.0.0.1:8901");
    }

    public JSONObject getContent() {
        JSONObject content = new JSONObject();
        try {
            content.put("title", "Torch native " + slotId);
            content.put("desc", "Torch native " + slotId);
            content.put("logo", server() + "/img/ad.png");
            content.put("btntext", "");
            content.put("contentimg", server() + "/img/ad.png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return content;
    }

    public boolean hasVideo() {
        return false;
    }

    public String getKey() {
        return slotId;
    }

    public void onAdShowed(View view) {
    }

    public void onAdClick(Activity activity, View view, int type, ActionCallBack callBack, Point down, Point up) {
        JSONObject handleData = new JSONObject();
        try {
            handleData.put("path", server() + "/");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callBack.onAction(1, handleData);
    }
}
