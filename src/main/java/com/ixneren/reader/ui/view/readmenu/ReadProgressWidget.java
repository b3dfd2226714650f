/*
 * Wraps a chapter jump bar in the base bottom popup, then refreshes it once more after it becomes
 * the content view so its colors and chapter name match the current state.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;

import com.ixneren.reader.ui.view.widget.ReadProgressPopWidget;

/**
 * 阅读进度弹窗：内容为章节跳转条（上一章、章节名、下一章）。
 */
public class ReadProgressWidget extends ReadMenuBasePopupWindow {
    public ReadProgressWidget(Context context) {
        super(context);
        ReadProgressPopWidget progressView = new ReadProgressPopWidget(context);
        setContentView(progressView);
        progressView.refresh();
    }
}
