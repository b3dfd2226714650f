// Stand-in for the Torch (360) ad SDK: makes video ad players.
package com.ak.torch.shell.player;

import android.app.Activity;

public class TorchPlayer {

    public static TorchVideoAdPlayer getVideoAdPlayer(Activity activity, String key) {
        return new TorchVideoAdPlayer(activity);
    }
}
