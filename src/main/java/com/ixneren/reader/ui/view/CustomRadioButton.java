/*
 * A radio button whose checked state changes only through toggle. Every setChecked call, whoever
 * makes it, is passed on with fromUser true and dropped.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * 只能通过toggle改变选中状态，setChecked的调用会被忽略。
 */

public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context) {
        super(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, true);
    }

    /**
     * Only fromUser false reaches the superclass, so code that must set the state directly has to
     * pass false.
     */
    public void setCheckedInternal(boolean checked,boolean fromUser) {
        if (!fromUser) {
            super.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        // Flips the current state, so unlike the stock radio-button toggle, a checked button
        // becomes unchecked here.
        setCheckedInternal(!isChecked(), false);
    }
}
