/*
 * A vertical, centred layout built in code with an icon, a message and an optional button, showing
 * one of three states. Every show variant funnels into the four-argument showState, which records
 * the type and fills in defaults. Taps on the whole view and on the button both go through
 * onClick, which passes the last shown type to the EmptyViewListener.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * 空页面：无网络、加载失败、无数据三种状态，点击回调当前状态
 */
public class EmptyView extends LinearLayout implements View.OnClickListener {

    public enum EmptyViewType {
        NO_NET, NET_ERR, NO_DATA
    }

    /**
     * 点击回调。页面里用过 onEmptyViewClick、onStateClick、onEmptyClick、onRetry、show 五个名字，
     * 都是同一个点击：EmptyView 调 onEmptyViewClick，其默认实现转给其余四个
     */
    public interface EmptyViewListener {
        /**
         * A listener that overrides this method bypasses all four aliases. One that overrides a
         * single alias leaves the other three as no-ops.
         */
        default void onEmptyViewClick(EmptyViewType type) {
            onStateClick(type);
            onEmptyClick(type);
            onRetry(type);
            show(type);
        }

        default void onStateClick(EmptyViewType type) {
        }

        default void onEmptyClick(EmptyViewType type) {
        }

        default void onRetry(EmptyViewType type) {
        }

        default void show(EmptyViewType type) {
        }
    }

    private ImageView iconView;
    private TextView textView;
    private TextView buttonView;
    /**
     * Null until the first show, so a click before that passes null to the listener.
     */
    private EmptyViewType type;
    private EmptyViewListener listener;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.gray_999));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        addView(textView, params);
        buttonView = new TextView(context);
        buttonView.setTextColor(getResources().getColor(R.color.orange_font));
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        buttonView.setPadding(dp(20), dp(8), dp(20), dp(8));
        buttonView.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        addView(buttonView, params);
        buttonView.setOnClickListener(this);
        // Registers this view itself as the framework click listener. The public
        // setOnClickListener below takes an EmptyViewListener, so it adds an overload rather than
        // replacing this registration.
        super.setOnClickListener(this);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops callbacks.
     */
    public void setOnClickListener(EmptyViewListener listener) {
        this.listener = listener;
    }

    /**
     * 按类型的默认图标和文字显示
     */
    public void show(EmptyViewType type) {
        showState(type, -1, null, null);
    }

    public void showState(EmptyViewType type) {
        show(type);
    }

    public void show(EmptyViewType type, int iconRes, String text, String buttonText) {
        showState(type, iconRes, text, buttonText);
    }

    /**
     * @param iconRes    图标，-1 用该类型的默认图标
     * @param text       提示文字，空时用该类型的默认文字
     * @param buttonText 按钮文字，空时不显示按钮（整个页面仍可点击）
     */
    public void showState(EmptyViewType type, int iconRes, String text, String buttonText) {
        this.type = type;
        if (iconRes == -1) {
            // NO_DATA gets its own image, while NO_NET and NET_ERR share the error image.
            iconRes = type == EmptyViewType.NO_DATA ? R.drawable.icon_empty_data2 : R.drawable.icon_error;
        }
        iconView.setImageResource(iconRes);
        if (TextUtils.isEmpty(text)) {
            // Each type has its own default message: network exception, load failed or no data.
            text = getContext().getString(type == EmptyViewType.NO_NET ? R.string.txt_network_exception
                    : type == EmptyViewType.NET_ERR ? R.string.txt_load_fail : R.string.txt_board_no_data);
        }
        textView.setText(text);
        buttonView.setText(buttonText);
        buttonView.setVisibility(TextUtils.isEmpty(buttonText) ? GONE : VISIBLE);
        // The view makes itself visible, so callers need not show it first.
        setVisibility(VISIBLE);
    }

    /**
     * 内容改为从顶部向下 top 像素处开始
     */
    public void setIconTop(int top) {
        // Switches from full centring to top alignment. Horizontal centring stays, and the left,
        // right and bottom padding are kept.
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.625, dp(12) is 31.5 + 0.5, which becomes 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onEmptyViewClick(type);
        }
    }
}
