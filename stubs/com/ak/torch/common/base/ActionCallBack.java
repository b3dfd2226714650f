// Stand-in for the Torch (360) ad SDK: what a click on an ad asks the app to do.
package com.ak.torch.common.base;

import org.json.JSONObject;

public interface ActionCallBack {
    void onAction(int position, JSONObject handleData);
}
