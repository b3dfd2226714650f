/*
 * An EditText whose right compound drawable acts as a clear button. Releasing a touch over it
 * empties the text and hides the icon. The icon starts hidden and is shown only through
 * setClearIconVisible.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.mianfeia.book.R;

/**
 * 右侧带清除图标的输入框，点图标清空文字
 */
public class ClearEditText extends EditText {
    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearIcon = getResources().getDrawable(R.drawable.icon_delete_gray);
        // setCompoundDrawables does not size drawables itself, so the bounds are set once to the
        // icon's intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Left, top and bottom drawables are kept; only the right slot, index 2, changes.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area runs from the right edge of the text area to the start of the right
        // padding, which covers the drawable and its padding.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
            setText("");
            setClearIconVisible(false);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
