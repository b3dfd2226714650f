/*
 * Adds nothing to the base popup and sets no content view, so it keeps only the base size,
 * background and animation.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;

/**
 * 亮度弹窗。亮度现由设置弹窗（ReadSettingPopup）调节，菜单只在释放时关闭它。
 */
public class ReadLightingWidget extends ReadMenuBasePopupWindow {

    public ReadLightingWidget(Context context) {
        super(context);
    }
}
