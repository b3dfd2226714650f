/*
 * Builds a vertical title bar entirely in code. On KitKat and later a spacer the height of the
 * status bar comes first, then a RelativeLayout row with a left action, two right actions and a
 * centered title, which a custom view can replace. Setters fill an action with an image or text,
 * show it and call updateLayoutParams, which recomputes the width of the title or custom view from
 * the visible actions so the middle does not overlap them. A new-message dot and a sign-in label
 * with a looping shake are created on demand beside the left action. Clicks go to one
 * OnTitleBarClickListener, which is dropped on detach.
 */
package com.ixneren.reader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.reader.ui.util.DisplayModeUtil;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * [标题栏View]
 */
public class TitleBarView extends LinearLayout implements View.OnClickListener {
    /**
     * Height of the action row only; the view's total height adds statusBarHeight on top of this.
     */
    private int barHeight;//自定义Title Bar的高度
    /**
     * Stays 0 below KitKat, where no spacer is added, so the total height is then just barHeight.
     */
    private int statusBarHeight;//状态栏高度
    /**
     * Read once at construction; every width calculation starts from this value rather than from
     * the measured width of the view.
     */
    private int screenWidth;//屏幕宽度
    private int sidePadding;//两侧间距
    private int titleColor;//标题颜色
    private int titleSize;//标题大小
    /**
     * Chosen by setCustomView. When false, updateLayoutParams left-aligns the custom view after
     * the left action instead of narrowing it evenly on both sides.
     */
    private boolean isTitleCentered = true;

    private View statusBarSpacer;
    private RelativeLayout contentLayout;
    private TextView titleView;
    private TitleBarActionView leftView, rightView, rightView2;
    /**
     * Kept as fields so updateLayoutParams can rewrite their widths in place whenever an action's
     * visibility or content changes.
     */
    private RelativeLayout.LayoutParams customParams, titleParams;
    private View customView;
    private OnTitleBarClickListener clickListener;
    private ImageView newMsgTip;
    private TextView signInView;
    /**
     * Non-null only while the shake loop exists; stopShakeAnimation clears it so the next start
     * builds a new animator.
     */
    private ObjectAnimator shakeAnimator;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
        clickListener = listener;
    }

    private void initView(Context context) {
        isTitleCentered = true;
        setOrientation(LinearLayout.VERTICAL);
        barHeight = context.getResources().getDimensionPixelOffset(R.dimen.title_bar_height);
        screenWidth = (int) DeviceUtils.getScreenSize().first;
        sidePadding = context.getResources().getDimensionPixelSize(R.dimen.title_bar_search_padding_lr);
        titleColor = context.getResources().getColor(R.color.color_title_bar_txt);
        titleSize = context.getResources().getDimensionPixelSize(R.dimen.title_bar_title_size);

        // Existing params are reused if present. Either way the width is the screen width and the
        // height is the bar plus the spacer, e.g. a 144px bar with a 72px status bar gives 216px.
        ViewGroup.LayoutParams params = getLayoutParams();
        // The spacer is the first child of this vertical layout, which pushes the action row below
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = DeviceUtils.getStatusBarHeight();
            statusBarSpacer = new View(context);
            addView(statusBarSpacer, new LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight));
            if (DisplayModeUtil.shouldTintStatusBar()) {
                // A translucent black wash over the spacer, applied only when DisplayModeUtil asks
                // for it.
                statusBarSpacer.setBackgroundColor(Color.argb(0x1e, 0, 0, 0));
            }
        }
        if (params == null) {
            params = new ViewGroup.LayoutParams(screenWidth, barHeight + statusBarHeight);
        } else {
            params.width = screenWidth;
            params.height = barHeight + statusBarHeight;
        }
        setLayoutParams(params);
        setBackgroundColor(getResources().getColor(R.color.color_title_bar));

        contentLayout = new RelativeLayout(context);
        // Side padding keeps the actions off the screen edges; updateLayoutParams counts this same
        // padding when it sizes the title.
        contentLayout.setPadding(sidePadding, 0, sidePadding, 0);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));

        createActionViews();
    }

    /**
     * 初始化各自定义View
     */
    private void createActionViews() {
        //左侧图标
        leftView = new TitleBarActionView(getContext());
        // The ids matter: rightView2 is placed LEFT_OF title_right_view, and the sign-in label
        // RIGHT_OF title_left_view.
        leftView.setId(R.id.title_left_view);
        // Every action starts hidden and only a setter makes it visible, so an untouched bar shows
        // just the title.
        leftView.setVisibility(View.GONE);
        leftView.setOnClickListener(this);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contentLayout.addView(leftView, lParams);

        //右侧图标
        rightView = new TitleBarActionView(getContext());
        rightView.setId(R.id.title_right_view);
        rightView.setVisibility(View.GONE);
        rightView.setOnClickListener(this);
        lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentLayout.addView(rightView, lParams);

        rightView2 = new TitleBarActionView(getContext());
        rightView2.setId(R.id.title_right_view_2);
        rightView2.setVisibility(View.GONE);
        rightView2.setOnClickListener(this);
        lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        lParams.addRule(RelativeLayout.LEFT_OF, R.id.title_right_view);
        contentLayout.addView(rightView2, lParams);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleView.setTextColor(titleColor);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The first width reserves one bar-height slot per side, e.g. 1080 - 2 * 144 = 792px. The
        // first action setter replaces it through updateLayoutParams.
        titleParams = new RelativeLayout.LayoutParams(screenWidth - barHeight * 2, barHeight);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);//居中
        contentLayout.addView(titleView, titleParams);

    }

    /**
     * 设置自定义View[是否自定义高度]
     */
    public void setCustomView(View view, boolean useMaxHeight, boolean setTitleCenter) {
        // Only one custom view is kept; any previous one is removed before the new one is added.
        if (customView != null) {
            contentLayout.removeView(customView);
        }
        isTitleCentered = setTitleCenter;
        customView = view;
        // The title TextView leaves the layout here and this class never adds it back, so a later
        // setTitle changes text that is not shown.
        contentLayout.removeView(titleView);
        // This width is provisional; the updateLayoutParams call below replaces it based on the
        // visible actions.
        customParams = new RelativeLayout.LayoutParams(screenWidth - barHeight * 2, barHeight);
        if (setTitleCenter) {
            customParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            customParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            customParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        // Uses the full bar height or the smaller search-box height; both branches above center
        // the view vertically in the row.
        if (useMaxHeight) {
            customParams.height = barHeight;
        } else {
            customParams.height = getResources().getDimensionPixelSize(R.dimen.title_bar_search_height);
        }
        contentLayout.addView(customView, customParams);
        updateLayoutParams();
    }

    /**
     * 设置Title文本
     */
    public void setTitle(String title) {
        if (titleView != null)
            titleView.setText(title);
    }

    public void setTitleColor(int titleColor) {
        if (titleView != null)
            titleView.setTextColor(titleColor);
    }

    /**
     * 设置Title文本
     */
    public void setTitle(int resId) {
        if (titleView != null)
            titleView.setText(resId);
    }

    /**
     * 获取Title文本
     */
    public String getTitle() {
        // Returns the trimmed text, or an empty string when there is no title view.
        return (titleView != null) ? titleView.getText().toString().trim() : "";
    }

    // ------------------------------------------------------------------------
    public void setLeftDrawable(int resId) {
        // Each content setter shows one kind of content at a time. Image setters clear the text
        // and text setters clear the image, then the action is made visible and the widths are
        // recomputed.
        if (leftView != null) {
            leftView.setImageResource(resId);
            leftView.setText("");
            leftView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setLeftRoundImage(Bitmap bitmap) {
        if (leftView != null) {
            leftView.setRoundImage(bitmap);
            leftView.setText("");
            leftView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setLeftRoundImage(int resId) {
        if (leftView != null) {
            leftView.setRoundImageResource(resId);
            leftView.setText("");
            leftView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setLeftText(int resId) {
        if (leftView != null) {
            leftView.setImageDrawable(null);
            leftView.setTextResource(resId);
            leftView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setLeftVisibility(int visibility) {
        // Skips the relayout when the visibility is unchanged.
        if (leftView != null && visibility != leftView.getVisibility()) {
            leftView.setVisibility(visibility);
            updateLayoutParams();
        }
    }

    // ------------------------------------------------------------------------
    public void setRightDrawable(int resId) {
        if (rightView != null) {
            rightView.setImageResource(resId);
            rightView.setText("");
            rightView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setRightText(int resId) {
        // Resolves the string and delegates, so both overloads take the same path that clears the
        // image.
        setRightText(getContext().getString(resId));
    }

    public void setRightText(String text) {
        if (rightView != null) {
            rightView.setImageDrawable(null);
            rightView.setText(text);
            rightView.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setRightVisibility(int visibility) {
        if (rightView != null && rightView.getVisibility() != visibility) {
            rightView.setVisibility(visibility);
            updateLayoutParams();
        }

    }

    // ------------------------------------------------------------------------
    public void setRight2Drawable(int resId) {
        if (rightView2 != null) {
            rightView2.setImageResource(resId);
            rightView2.setText("");
            rightView2.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setRight2Text(int resId) {
        if (rightView2 != null) {
            rightView2.setImageDrawable(null);
            rightView2.setTextResource(resId);
            rightView2.setVisibility(View.VISIBLE);
            updateLayoutParams();
        }
    }

    public void setRight2Visibility(int visibility) {
        if (rightView2 != null && rightView2.getVisibility() != visibility) {
            rightView2.setVisibility(visibility);
            updateLayoutParams();
        }
    }

    /**
     * 当 View 有变化自动调整 Layout 的规则和 Width
     */
    private void updateLayoutParams() {
        // Each side's inset is the row padding plus the widths of its actions that are VISIBLE; an
        // INVISIBLE or GONE action adds nothing.
        int paddingLeft = sidePadding;
        if (leftView != null && leftView.getVisibility() == VISIBLE) {
            paddingLeft += leftView.getActionWidth();
        }

        int paddingRight = sidePadding;
        if (rightView != null && rightView.getVisibility() == VISIBLE) {
            paddingRight += rightView.getActionWidth();
        }
        if (rightView2 != null && rightView2.getVisibility() == VISIBLE) {
            paddingRight += rightView2.getActionWidth();
        }
        // The wider side sets both insets so a centered title stays clear of both sides. E.g.
        // screen 1080, padding 30, left action 100: left is 130, right is 30, and the title width
        // is 1080 - 2 * 130 - 20 = 800.
        int paddingWidth = Math.max(paddingLeft, paddingRight);

        if (titleView != null) {
            titleParams.width = screenWidth - paddingWidth * 2 - 20;
            titleView.setLayoutParams(titleParams);
        }

        if (customView != null && customParams != null) {
            if (isTitleCentered) {
                customParams.width = screenWidth - paddingWidth * 2 - 20;
            } else {
                // Left-aligned mode subtracts each side's own inset instead. E.g. left 130 and
                // right 30 give 1080 - 160 - 20 = 900. Only the left has an action, so another 30
                // comes off, leaving 870 with a left margin of 130.
                customParams.width = screenWidth - paddingLeft - paddingRight - 20;
                if (paddingRight == sidePadding && paddingLeft > sidePadding) {
                    customParams.width = customParams.width - sidePadding;
                }
                customParams.leftMargin = paddingLeft;
            }
            customView.setLayoutParams(customParams);
        }
    }

    /**
     * 设置左侧的提示：新消息提示
     */
    public void showNewMsgTip() {
        if (leftView != null) {
            // The dot is built and added only once; later calls just make it visible again.
            if (newMsgTip == null) {
                newMsgTip = new ImageView(getContext());
                newMsgTip.setScaleType(ImageView.ScaleType.FIT_XY);
                newMsgTip.setImageResource(R.drawable.new_msg_tip);
                int tipWidth = getResources().getDimensionPixelSize(R.dimen.title_bar_tips_width);
                RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(tipWidth, tipWidth);
                Drawable drawable = leftView.getDrawable();
                if (drawable != null) {
                    //提示图标放在左侧图片的右上角
                    parentParams.leftMargin = leftView.getActionWidth() - (leftView.getActionWidth() - drawable.getIntrinsicWidth()) / 2;
                    parentParams.topMargin = (barHeight - drawable.getIntrinsicHeight()) / 2;
                } else {
                    // Without a drawable the dot sits just past the action's right edge, 10px from
                    // the top.
                    parentParams.leftMargin = leftView.getActionWidth();
                    parentParams.topMargin = 10;
                }
                contentLayout.addView(newMsgTip, parentParams);
            }
            newMsgTip.setVisibility(VISIBLE);
        }
    }

    public void hideNewMsgTip() {
        if (newMsgTip != null) {
            newMsgTip.setVisibility(GONE);
        }
    }

    /**
     * 显示签到提示
     */
    public void showSignInText(String text) {
        // Created on the first call and reused after that; each call only replaces the text and
        // shows the label.
        if (signInView == null) {
            signInView = new TextView(getContext());
            signInView.setBackgroundResource(R.drawable.icon_book_shelf_sign_in);
            signInView.setPadding(0, 0, 0, 0);
            signInView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            signInView.setTextColor(getContext().getResources().getColor(R.color.white));
            signInView.setGravity(Gravity.CENTER);
            // Clicks reach onClick, which forwards them as onSignInClick.
            signInView.setOnClickListener(this);
            RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parentParams.addRule(RelativeLayout.CENTER_VERTICAL);
            parentParams.addRule(RelativeLayout.RIGHT_OF, R.id.title_left_view);
            // Placed 10dp to the right of the left action and centered vertically; RIGHT_OF relies
            // on the id set in createActionViews.
            parentParams.setMargins(DeviceUtils.dpToPx(10), 0, 0, 0);
            contentLayout.addView(signInView, parentParams);
        }
        signInView.setText(text);
        signInView.setVisibility(VISIBLE);
    }

    public void hideSignInText() {
        if (signInView != null) {
            signInView.setVisibility(GONE);
        }
    }

    public void startShakeAnimation() {
        // A second call while a loop exists does nothing. The animator binds to signInView as it
        // is now, so the shake only moves the label if showSignInText has already created it.
        if (shakeAnimator == null) {
            // The keyframes swing the label 15px left, then right, twice over 2.5 seconds, ending
            // back at 0.
            shakeAnimator = ObjectAnimator.ofFloat(signInView, View.TRANSLATION_X,
                    new float[]{0, -15, 0, 15, 0, -15, 0, 15, 0});
            shakeAnimator.setDuration(2500);
            shakeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (null != shakeAnimator) {
                        // Each end schedules the next run 10 seconds later, so the shake repeats
                        // until stopShakeAnimation. The null check skips the restart once the
                        // field has been cleared.
                        shakeAnimator.setStartDelay(10000);
                        shakeAnimator.start();
                    }
                }
            });
            shakeAnimator.start();
        }
    }

    public void stopShakeAnimation() {
        if (shakeAnimator != null) {
            // Listeners are removed first, so end() and cancel() cannot restart the animator.
            shakeAnimator.removeAllListeners();
            shakeAnimator.end();
            shakeAnimator.cancel();
            // Clearing the field lets startShakeAnimation build a fresh loop later.
            shakeAnimator = null;
        }
        if (signInView != null) {
            signInView.clearAnimation();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch compares view identity: rightView reports index 0 and rightView2 reports index
        // 1. Clicks are forwarded only while a listener is set.
        if (clickListener != null) {
            if (view == leftView) {
                clickListener.onLeftClick();
            } else if (view == rightView) {
                clickListener.onRightClick(0);
            } else if (view == rightView2) {
                clickListener.onRightClick(1);
            } else if (view == signInView) {
                clickListener.onSignInClick();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping first ends the self-restarting loop so it does not keep running on a detached
        // view.
        stopShakeAnimation();
        // Children are created only by the constructor, so they are not rebuilt if this view is
        // attached again.
        this.removeAllViews();
        clickListener = null;
    }

    public interface OnTitleBarClickListener {
        public abstract void onLeftClick();

        /**
         * index is 0 for the outer right action and 1 for the action to its left.
         */
        public abstract void onRightClick(int index);

        public abstract void onSignInClick();
    }

    /**
     * A no-op implementation, so callers can override only the callbacks they use.
     */
    public static class TitleBarClickAdapter implements OnTitleBarClickListener {

        @Override
        public void onLeftClick() {

        }

        @Override
        public void onRightClick(int index) {

        }

        @Override
        public void onSignInClick() {

        }
    }
}
