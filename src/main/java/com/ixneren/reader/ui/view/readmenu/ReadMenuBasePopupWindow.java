/*
 * Configures a PopupWindow for the reading menu: full screen width, height from its content, a
 * transparent background and a bottom slide animation. One flag switches focus and outside-tap
 * dismissal together. Subclasses set the content view and look up children through findView.
 * release detaches the dismiss listener before closing, so teardown does not report a dismissal.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mianfeia.book.R;

/**
 * 阅读菜单弹窗的基类：铺满屏宽、高度随内容，默认从底部滑入；子类用 findView 取内容中的控件。
 */
public class ReadMenuBasePopupWindow extends PopupWindow {
    protected Context context;

    public ReadMenuBasePopupWindow(Context context) {
        this(context, false);
    }

    /**
     * @param focusable 为 true 时弹窗获得焦点：返回键和点在弹窗外都会关闭它
     */
    public ReadMenuBasePopupWindow(Context context, boolean focusable) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 有背景时点在外面才能关闭
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(focusable);
        setOutsideTouchable(focusable);
        // Runs from the constructor, so an override executes before the subclass's own fields are
        // initialized.
        applyPopupAnimation();
    }

    /** 进出动画，子类可换 */
    protected void applyPopupAnimation() {
        setAnimationStyle(R.style.bottom_popwin_ani_style);
    }

    public View findView(int id) {
        View content = getContentView();
        // Returns null until a content view has been set.
        return content == null ? null : content.findViewById(id);
    }

    public View findViewById(int id) {
        return findView(id);
    }

    /**
     * 日夜间切换（true 为日间）后调用。基类没有要换色的内容，子类在此按日夜间重设样式。
     */
    protected void applyScreenStatus(Boolean dayMode) {
    }

    /** 是否允许弹窗接收触摸（显示前设置） */
    public void setVipAllowed(boolean allowed) {
        setTouchable(allowed);
    }

    /** 关闭弹窗并断开监听，之后不再使用 */
    public void release() {
        setOnDismissListener(null);
        if (isShowing()) {
            dismiss();
        }
    }
}
