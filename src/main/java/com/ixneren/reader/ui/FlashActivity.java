package com.ixneren.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixneren.ads.utils.AdDisplayController;
import com.ixneren.ads.view.AdvtisementSpreadView;
import com.mianfeia.book.R;

/**
 * 启动页: shows the splash advert (GG-1), then opens the main frame with the extras it was given.
 * Started with "flag"="onlyShow" on a return from the background, it only shows the splash and
 * finishes back to the screen the user left.
 */
public class FlashActivity extends Activity implements AdDisplayController.AdEventListener {
    /**
     * How long the splash waits for an advert before it goes on without one.
     */
    private static final long NO_AD_TIMEOUT = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean onlyShow;
    private boolean jumped;
    private final Runnable jumpTask = new Runnable() {
        @Override
        public void run() {
            jump();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        onlyShow = "onlyShow".equals(getIntent().getStringExtra(FrameActivity.JUMP_FLAG));
        ((AdvtisementSpreadView) findViewById(R.id.spread_view)).setClickListener(this);
        handler.postDelayed(jumpTask, NO_AD_TIMEOUT);
    }

    @Override
    public void onShowTimeReady(long showTime) {
        // The advert's own countdown ends without a callback, so the splash keeps its own time.
        handler.removeCallbacks(jumpTask);
        handler.postDelayed(jumpTask, showTime * 1000);
    }

    @Override
    public void onAdClosed() {
        jump();
    }

    private void jump() {
        if (jumped) {
            return;
        }
        jumped = true;
        handler.removeCallbacks(jumpTask);
        if (!onlyShow) {
            Intent intent = new Intent(this, FrameActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // FrameActivity reads "flag" as an int.
            intent.removeExtra(FrameActivity.JUMP_FLAG);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(jumpTask);
        super.onDestroy();
    }
}
