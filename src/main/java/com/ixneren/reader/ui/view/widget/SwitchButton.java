/*
 * Draws a toggle switch entirely in onDraw from its own size and toggles it on click. A tap flips
 * the state and then notifies the single listener. setChecked changes the state silently, so code
 * that restores saved state does not trigger the callback. Colors can be replaced at runtime, and
 * each setter redraws.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mianfeia.book.R;

/**
 * 开关按钮：圆角底条加圆形按钮，点击切换。开时底条为橙色、按钮在右；关时底条为 uncheck 颜色、按钮在左。
 */
public class SwitchButton extends View implements View.OnClickListener {

    public interface OnSwitchCheckedListener {
        void onSwitchChecked(SwitchButton button, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private int checkColor;
    private int uncheckColor;
    private int buttonColor = Color.WHITE;
    private OnSwitchCheckedListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default colors come from resources at construction; setUncheckColor can replace the off
        // color later.
        checkColor = getResources().getColor(R.color.orange_font);
        uncheckColor = getResources().getColor(R.color.menu_item_switch_unchecked_color_white);
        setOnClickListener(this);
    }

    public boolean isChecked() {
        return checked;
    }

    /** 只改状态，不通知监听 */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setButtonColor(int color) {
        this.buttonColor = color;
        invalidate();
    }

    public void setUncheckColor(int color) {
        this.uncheckColor = color;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnSwitchCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        setChecked(!checked);
        if (listener != null) {
            // Reports the state after the flip, so the listener sees true when the switch has just
            // turned on.
            listener.onSwitchChecked(this, checked);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // The track corners use half the height so both ends are fully round.
        float radius = height / 2;
        rect.set(0, 0, getWidth(), height);
        paint.setColor(checked ? checkColor : uncheckColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float inset = height / 10;
        paint.setColor(buttonColor);
        // For a 100x40 view: radius 20 and inset 4, so the knob has radius 16 and its center sits
        // at x 20 when off or x 80 when on, at y 20.
        canvas.drawCircle(checked ? getWidth() - radius : radius, radius, radius - inset, paint);
    }
}
