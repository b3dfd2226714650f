/*
 * Shows a translucent black overlay that inflates a guide layout and swallows taps on its own
 * area, so the views beneath it get none. Tapping the bottom part calls dismiss, which detaches
 * the overlay and then tells the optional listener. isShowing reports whether it is still attached
 * and visible. Every constructor runs the same setup.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * 首页的漂浮框view
 */
public class IndexGuideView extends FrameLayout {

    private DismissListener dismissListener;

    public IndexGuideView(Context context) {
        super(context);
        initView();
    }

    public IndexGuideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IndexGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Alpha is 255 * 70 / 100 = 178 with integer division, about 70% opaque black.
        setBackgroundColor(Color.argb(255 * 70 / 100, 0, 0, 0));
        LayoutInflater.from(getContext()).inflate(R.layout.index_guid_layout, this);
        // An empty listener still makes this view consume the clicks.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 屏蔽掉点击上面区域的事件，避免点击到下面的view
            }
        });
        findViewById(R.id.index_guide_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The top tip is pulled up by 2 dp, and on API 19 and later it is pushed down by the
        // status bar height. For example, 2 dp = 4 px with a 50 px bar gives a top margin of 46
        // px.
        View tipView = findViewById(R.id.index_guide_top);
        FrameLayout.LayoutParams params = (LayoutParams) tipView.getLayoutParams();
        params.topMargin = -DeviceUtils.dpToPx(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.topMargin += DeviceUtils.getStatusBarHeight();
        }
        // Needed because the layout params were changed in place.
        tipView.requestLayout();
    }

    /**
     * Removal happens only when attached, but the listener is called either way, so a second call
     * notifies again.
     */
    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public boolean isShowing() {
        // Attached but hidden counts as not showing.
        return this.getParent() != null && this.getVisibility() == VISIBLE;
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
