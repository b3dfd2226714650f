// Stand-in for the Torch (360) ad SDK: a video ad player with nothing to play (the stand-in's ads have no video).
package com.ak.torch.shell.player;

import android.app.Activity;
import android.view.View;

public class TorchVideoAdPlayer {

    private final View ui;

    TorchVideoAdPlayer(Activity activity) {
        ui = new View(activity);
    }

    public View getUI() {
        return ui;
    }

    public void setSound(boolean on) {
    }

    public void buffer() {
    }

    public void play(boolean withSound) {
    }

    public void pause() {
    }

    public void continuePlay(boolean withSound) {
    }

    /** Playing is 1; the stand-in never plays. */
    public int getStatus() {
        return 0;
    }

    public void destroy() {
    }
}
