/*
 * Builds a horizontal bar in code, with previous and next chapter buttons around a stretching
 * chapter title, and colors it by the day/night setting. A click asks the current book's chapter
 * reader to move and passes this view as the Repaintable. repaint then refreshes the title and
 * shows it in a small dark popup anchored to the screen bottom at the stored offset. The popup
 * closes after TIP_DURATION or on detach, and both the timer and a fresh jump close it through
 * onShown.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.ReadSettings;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * 阅读菜单底栏的跳转条：上一章、当前章节名、下一章。跳转后在底栏上方（setReadProgressTop 给出的高度）
 * 短暂提示新章节名。
 */
public class ReadProgressPopWidget extends LinearLayout implements View.OnClickListener, ReadActivity.Repaintable {
    /**
     * Milliseconds the jump tip stays up before dismissTip closes it.
     */
    private static final long TIP_DURATION = 1500L;
    private TextView preView;
    private TextView titleView;
    private TextView nextView;
    private PopupWindow tipPopup;
    private TextView tipView;
    /**
     * Pixel offset passed as y to showAtLocation with BOTTOM gravity; it stays 0 until
     * setReadProgressTop is called, which puts the tip at the screen bottom.
     */
    private int progressTop;

    public ReadProgressPopWidget(Context context) {
        this(context, null);
    }

    public ReadProgressPopWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);
        preView = addText(R.string.txt_pre_chapter, 0);
        // Weight 1 with zero width lets the title take all the space left by the two buttons, so a
        // long name is cut to one line rather than pushing them off.
        titleView = addText(0, 1);
        nextView = addText(R.string.txt_next_chapter, 0);
        preView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        refresh();
    }

    private TextView addText(int textRes, float weight) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A resource id of 0 means no fixed text and also skips the button padding, as used for
        // the title.
        if (textRes != 0) {
            view.setText(textRes);
            view.setPadding(dp(12), dp(4), dp(12), dp(4));
        }
        addView(view, new LayoutParams(weight > 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    /**
     * Truncates to whole pixels: at density 2.75, dp(10) is 27.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** 跳转提示距屏幕底部的高度 */
    public void setReadProgressTop(int top) {
        this.progressTop = top;
    }

    /** 底栏滑入时收起上次的跳转提示 */
    public void onShown() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
    }

    /** 按日夜间换底色和文字颜色，并按正在读的章节更新章节名 */
    public void refresh() {
        boolean dayMode = ReadSettings.getInstance().isScreenStatus();
        // isScreenStatus is true for day mode, which picks the white background and the day text
        // color.
        setBackgroundResource(dayMode ? R.drawable.white : R.drawable.menu_bg_91);
        int textColor = getResources().getColor(dayMode ? R.color.menu_item_text_color : R.color.menu_title_color_night_555);
        preView.setTextColor(textColor);
        titleView.setTextColor(textColor);
        nextView.setTextColor(textColor);
        BasicChapterReader reader = getReader();
        Chapter chapter = reader != null ? reader.getReadingChapter() : null;
        // The title is empty when there is no chapter reader, no reading chapter or no name, and
        // repaint treats that as "show no tip".
        titleView.setText(chapter != null && chapter.getName() != null ? chapter.getName() : "");
    }

    /**
     * Returns null unless the running app's current book implements IChapterReadBook, so for any
     * other book the buttons do nothing.
     */
    private static BasicChapterReader getReader() {
        FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
        if (fbreader != null && fbreader.Model != null && fbreader.Model.Book instanceof IChapterReadBook) {
            return ((IChapterReadBook) fbreader.Model.Book).getReader();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        BasicChapterReader reader = getReader();
        if (reader == null) {
            return;
        }
        if (v == preView) {
            reader.gotoPreChapter(false, this);
        } else if (v == nextView) {
            reader.gotoNextChapter(this, false);
        }
    }

    /** 章节读入后（主线程）：更新章节名并提示 */
    @Override
    public void repaint() {
        refresh();
        // Without a window token showAtLocation cannot attach the popup, so a detached bar only
        // updates its title.
        if (getWindowToken() == null || titleView.getText().length() == 0) {
            return;
        }
        // The tip popup and its TextView are created on first use and reused for every later jump.
        if (tipPopup == null) {
            tipView = new TextView(getContext());
            tipView.setTextColor(Color.WHITE);
            tipView.setBackgroundColor(0xCC000000);
            tipView.setPadding(dp(12), dp(6), dp(12), dp(6));
            tipPopup = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        tipView.setText(titleView.getText());
        // Closes a tip that is still showing so the same popup can be shown again at the anchor.
        onShown();
        tipPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, progressTop);
        // Drops the pending dismissal of an earlier tip, so after two quick jumps the second title
        // still stays up the full 1.5 s.
        removeCallbacks(dismissTip);
        postDelayed(dismissTip, TIP_DURATION);
    }

    private final Runnable dismissTip = new Runnable() {
        @Override
        public void run() {
            onShown();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer and closes the tip so neither outlives the bar's window.
        removeCallbacks(dismissTip);
        onShown();
        super.onDetachedFromWindow();
    }
}
