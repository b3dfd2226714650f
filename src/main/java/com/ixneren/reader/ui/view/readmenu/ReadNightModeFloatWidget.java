/*
 * Toggles the day/night reading mode from a floating image button. On each click it flips the
 * stored ReadSettings flag, swaps its own icon, tells the attached ReadMenuListener, and then
 * broadcasts the new flag to other processes through MessageCenter.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.util.MessageCenter;
import com.mianfeia.book.R;

/**
 * 阅读菜单上的日夜间悬浮按钮：日间显示“夜间”图标，夜间显示“日间”图标，点击切换。
 */
public class ReadNightModeFloatWidget extends ImageView implements View.OnClickListener {
    private ReadMenuListener listener;

    public ReadNightModeFloatWidget(Context context) {
        this(context, null);
    }

    public ReadNightModeFloatWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // The initial icon follows the stored mode, so the button is correct before the first
        // click.
        setMenuShow(ReadSettings.getInstance().isScreenStatus());
    }

    public void setListener(ReadMenuListener listener) {
        this.listener = listener;
    }

    /**
     * @param dayMode 当前是否日间（ReadSettings.isScreenStatus）
     */
    public void setMenuShow(boolean dayMode) {
        setImageResource(dayMode ? R.drawable.ic_night : R.drawable.ic_during_theday);
    }

    @Override
    public void onClick(View v) {
        boolean dayMode = !ReadSettings.getInstance().isScreenStatus();
        ReadSettings.getInstance().setScreenStatus(dayMode);
        setMenuShow(dayMode);
        if (listener != null) {
            listener.onNightModeChanged();
        }
        // Message code 1284 carries the new day-mode flag boxed as a Boolean in obj; it is sent
        // last, after the setting is already saved locally.
        Message m = Message.obtain(null, 1284);
        m.obj = dayMode;
        MessageCenter.sendToOtherProcesses(m);
    }
}
