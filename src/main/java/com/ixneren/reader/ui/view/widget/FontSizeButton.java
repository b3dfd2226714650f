/*
 * Turns a press into a repeating action: the Runnable set with setDoAction runs about 100 ms after
 * the finger goes down, then every 100 ms while it stays down. onTouchEvent only records the press
 * state and posts the first message, and a main-thread Handler runs the action and re-posts itself
 * while mPendingPressed is true.
 */
package com.ixneren.reader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class FontSizeButton extends TextView {

    /**
     * Handler on the main looper; message 100 is the only one it acts on.
     */
    private Handler mWorkHandler;
    private boolean mPendingPressed;
    private Runnable mRunnable;
    /**
     * Records whether the action has run during the current press. It lets a tap released before
     * the first message still run the action once.
     */
    private boolean mDoRunFlag = false;

    public FontSizeButton(Context context) {
        super(context);
        init();
    }

    public FontSizeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FontSizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        mWorkHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        //防止多次调用
                        mWorkHandler.removeMessages(100);
                        // Runs if the action has not yet run for this press or the finger is still
                        // down. Holding for 350 ms runs it at about 100, 200 and 300 ms, and the
                        // 400 ms message finds the finger up and the action done, so it stops. A
                        // tap released at 50 ms still runs once at 100 ms.
                        if (!mDoRunFlag || mPendingPressed) {//按下的时候调用一次，手指不动又调多次
                            // With no action set, nothing runs and no further message is posted.
                            if (mRunnable != null) {
                                mRunnable.run();
                                mDoRunFlag = true;
                                if (mPendingPressed) {
                                    mWorkHandler.sendEmptyMessageDelayed(100, 100);
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    public void setDoAction(Runnable action) {
        mRunnable = action;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Clears any message left from an earlier press so two repeat chains cannot run at
            // once.
            mWorkHandler.removeMessages(100);
            mPendingPressed = true;
            mDoRunFlag = false;
            mWorkHandler.sendEmptyMessageDelayed(100, 100);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mPendingPressed = false;
        }
        // Consumes every event without calling super, so TextView's own pressed state and click
        // listeners are not used.
        return true;
    }


    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
    }
}
