/*
 * Builds a vertical layout with a tab strip, a sliding indicator, a divider and a ViewPager, and
 * ties each tab title to a BaseHandlerView page. Pages come only through setViews, which rebuilds
 * the tab TextViews, tags each tab with its page, sizes the indicator and binds the adapter. On
 * selection the indicator is animated, the old and new tabs are found by tag and recolored, and
 * onInit is called on the chosen page. A main-looper Handler registered with MessageCenter passes
 * each message to all pages and is removed on detach. The adapter calls loadData when a page view
 * is added and release when it is removed.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.MessageCenter;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class TabIndicateViewPage extends LinearLayout implements ViewPager.OnPageChangeListener {
    private static final int COLOR_NORMAL_TEXT = Color.parseColor("#666666");
    private static final int COLOR_INDICATOR_GREEN = Color.GREEN;
    private static final int TEXT_SIZE_DEFAULT = 15;
    private static final int COLOR_WHITE = Color.parseColor("#FFFFFF");
    /**
     * Resolved from GlobalApp resources when the class loads, so GlobalApp.getInstance() must
     * already work before this class is first used.
     */
    private static final int COLOR_SELECTED_TEXT = GlobalApp.getInstance().getResources().getColor(R.color.mfszs);
    private static final int COLOR_DIVIDER = Color.parseColor("#d9d9d9");
    private LinearLayout tabContainer;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    /**
     * This view's own copy of the pages given to setViews; the adapter, the message handler and
     * the tab lookup all index into it, so positions match tab order.
     */
    private List<BaseHandlerView> tabPages;
    private ColorStateList textColor;
    private int textSize;
    private Drawable indicatorDrawable;
    private ImageView indicatorImage;
    /**
     * indicatorWidth and indicatorOffset are set by updateIndicator; onPageSelected uses width
     * plus twice the offset as the slot width of one tab.
     */
    private int indicatorWidth;
    private int indicatorOffset;
    /**
     * Index of the highlighted tab. onPageSelected animates from it and uses it to reset the
     * previous tab before overwriting it.
     */
    private int currentIndex;
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * Runs on the main looper and forwards each message to every page, not just the visible one.
     */
    private Handler messageHandler;
    private OnTabPageChangeListener pageChangeListener;
    private Context context;
    /**
     * Holds the tab created most recently; createTabView overwrites it on each call.
     */
    private TextView textView;

    public TabIndicateViewPage(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public TabIndicateViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public TabIndicateViewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public void setOnTabPageChangeListener(OnTabPageChangeListener listener) {
        pageChangeListener = listener;
    }

    // 初始化属性
    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        // Resulting child order: a header container of wrap height holding tabs, indicator and
        // divider, then the ViewPager, whose weight of 1 takes the remaining height.
        setOrientation(LinearLayout.VERTICAL);
        tabPages = new ArrayList<>();

        TypedArray typedArray = null;
        // Any exception is printed and construction stops at that point; the finally block still
        // recycles the TypedArray.
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabIndicateViewPage);
            LinearLayout mainContainerView = new LinearLayout(context);
            mainContainerView.setOrientation(LinearLayout.VERTICAL);
            addView(mainContainerView, getChildCount(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // 设置主容器背景
            if (typedArray.hasValue(R.styleable.TabIndicateViewPage_tabs_background)) {
                Drawable backgroundDrawable = typedArray.getDrawable(R.styleable.TabIndicateViewPage_tabs_background);
                // A present attribute that yields no drawable falls back to white, the same as an
                // absent one.
                if (backgroundDrawable != null) {
                    mainContainerView.setBackgroundDrawable(backgroundDrawable);
                } else {
                    mainContainerView.setBackgroundColor(COLOR_WHITE);
                }
            } else {
                mainContainerView.setBackgroundColor(COLOR_WHITE);
            }
            // 初始化Tab栏容器
            tabContainer = new LinearLayout(context);
            tabContainer.setOrientation(LinearLayout.HORIZONTAL);
            mainContainerView.addView(tabContainer, mainContainerView.getChildCount());
            // Defaults are raw pixel values, not dp: 20 px padding on each side of a tab, 15 px
            // text, a 5 px indicator and a 1 px divider.
            paddingTop = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_tabPaddingTop, 20);
            paddingBottom = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_tabPaddingBottom, 20);
            paddingLeft = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_tabPaddingLeft, 20);
            paddingRight = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_tabPaddingRight, 20);
            textSize = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_textSize, 15);
            if (typedArray.hasValue(R.styleable.TabIndicateViewPage_textColor)) {
                // Left null when absent; createTabView then falls back to COLOR_NORMAL_TEXT.
                textColor = typedArray.getColorStateList(R.styleable.TabIndicateViewPage_textColor);
            }
            int indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_indicatorHeight, 5);
            // 初始化指示条
            indicatorImage = new ImageView(context);
            LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
            indicatorImage.setLayoutParams(indicatorParams);
            if (typedArray.hasValue(R.styleable.TabIndicateViewPage_indicatorBackground)) {
                // A custom indicator drawable also changes sizing, since updateIndicator then uses
                // its intrinsic width instead of a whole tab slot.
                indicatorDrawable = typedArray.getDrawable(R.styleable.TabIndicateViewPage_indicatorBackground);
                if (indicatorDrawable != null) {
                    indicatorImage.setBackgroundDrawable(indicatorDrawable);
                } else {
                    indicatorImage.setBackgroundColor(COLOR_INDICATOR_GREEN);
                }
            } else {
                indicatorImage.setBackgroundColor(COLOR_INDICATOR_GREEN);
            }
            mainContainerView.addView(indicatorImage, mainContainerView.getChildCount());
            // 指示条下分割线
            int dividerHeight = typedArray.getDimensionPixelSize(R.styleable.TabIndicateViewPage_dividerHeight, 1);
            View dividerView = new View(context);
            dividerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
            mainContainerView.addView(dividerView, mainContainerView.getChildCount());
            // 设置分割线背景
            if (typedArray.hasValue(R.styleable.TabIndicateViewPage_dividerBackground)) {
                Drawable backgroundDrawable = typedArray.getDrawable(R.styleable.TabIndicateViewPage_dividerBackground);
                if (backgroundDrawable != null) {
                    dividerView.setBackgroundDrawable(backgroundDrawable);
                } else {
                    dividerView.setBackgroundColor(COLOR_DIVIDER);
                }
            } else {
                dividerView.setBackgroundColor(COLOR_DIVIDER);
            }
            viewPager = new CommonCustomViewPager(context);
            LayoutParams viewPageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            viewPageParams.weight = 1.0f;
            addView(viewPager, getChildCount(), viewPageParams);
            // The view listens to its own pager to move the indicator and recolor tabs.
            viewPager.addOnPageChangeListener(this);
            messageHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Messages that arrive before setViews, or while the list is empty, are
                    // dropped.
                    if (tabPages != null && !tabPages.isEmpty()) {
                        for (BaseHandlerView page : tabPages) {
                            page.handleMessage(msg);
                        }
                    }
                }
            };
            // Registered once at construction; onDetachedFromWindow removes it.
            MessageCenter.addHandler(messageHandler);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != typedArray) {
                typedArray.recycle();
            }
        }
    }

    /**
     * 设置ViewPager缓存页面数
     * 默认缓存一个页面
     *
     * @param limit 指定需要缓存的view页面数
     */
    public void setOffscreenPageLimit(int limit) {
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(limit);
        }
    }

    /**
     * view detach时回收资源
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        viewPager.removeOnPageChangeListener(this);
        // Pending messages are cleared before unregistering, so none reach pages after detach.
        messageHandler.removeCallbacksAndMessages(null);
        MessageCenter.removeHandler(messageHandler);
    }

    /**
     * 获取当前pager view
     */
    public BaseHandlerView getCurrView() {
        int currentItem = viewPager.getCurrentItem();
        BaseHandlerView currentView;
        // Returns null when the pager index has no page, for example before setViews or after an
        // empty list.
        if (tabPages != null && tabPages.size() > currentItem) {
            currentView = tabPages.get(viewPager.getCurrentItem());
        } else {
            currentView = null;
        }
        return currentView;
    }

    /**
     * 设置Tab页内容view，默认显示第一个Tab页内容
     *
     * @param tabPages Tab页内容
     */
    public void setViews(List<BaseHandlerView> tabPages) {
        // Rebuilds from scratch: old pages and tab views are discarded and the highlight returns
        // to index 0. A null or empty list leaves no tabs and an adapter count of 0.
        this.tabPages.clear();
        tabContainer.removeAllViews();
        currentIndex = 0;
        if (tabPages != null && !tabPages.isEmpty()) {
            this.tabPages.addAll(tabPages);
        }
        int index = 0;
        for (BaseHandlerView pageView : this.tabPages) {
            final TextView tabView = createTabView(index, pageView);
            // The first tab is colored and initialized here because setCurrentItem(0) below raises
            // no onPageSelected when the pager is already on item 0.
            if (index == 0) {
                tabView.setTextColor(COLOR_SELECTED_TEXT);
                pageView.onInit();
            }
            tabContainer.addView(tabView, tabContainer.getChildCount());
            // Each page receives its own tab view and the shared handler.
            pageView.setTitleView(tabView);
            pageView.setHandler(messageHandler);
            index++;
        }
        // Runs after the list is filled, because the indicator width depends on the tab count.
        updateIndicator();
        // The adapter is created once and reused; notifyDataSetChanged makes the pager read
        // getCount again after the list changes.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
    }

    /**
     * 创建Tab View
     *
     * @param index  tab索引
     * @param target 对应的页面view
     * @return Tab View
     */
    private TextView createTabView(final int index, BaseHandlerView target) {
        // Each tab is tagged with its page object, which is how onPageSelected finds it again
        // through findViewWithTag.
        textView = new TextView(context);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(target.getTitle());
        textView.setTag(target);
        if (textColor != null) {
            textView.setTextColor(textColor);
        } else {
            textView.setTextColor(COLOR_NORMAL_TEXT);
        }
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        // Zero width with weight 1 gives every tab an equal share of the strip.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        textView.setLayoutParams(params);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab captures its own final index; the smooth scroll then leads to
                // onPageSelected.
                viewPager.setCurrentItem(index, true);
            }
        });
        return textView;
    }

    /**
     * 更新Tab指示条
     */
    private void updateIndicator() {
        int tabCount = tabPages.size();
        // No tabs counts as one tab to avoid dividing by zero.
        if (tabCount <= 0) {
            tabCount = 1;
        }
        if (indicatorDrawable != null) {
            indicatorWidth = indicatorDrawable.getIntrinsicWidth();
        } else {
            // Sizes come from the screen width, not this view's width. Example: a 1080 px screen
            // with 3 tabs gives a 360 px indicator and offset 0; a 100 px drawable gives offset
            // (360 - 100) / 2 = 130, which centers it under the first tab.
            indicatorWidth = GlobalApp.getInstance().getScreenWidth() / tabCount;
        }
        indicatorOffset = (GlobalApp.getInstance().getScreenWidth() / tabCount - indicatorWidth) / 2;
        LayoutParams lp = (LayoutParams) indicatorImage.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        lp.width = indicatorWidth;
        lp.leftMargin = indicatorOffset;
        indicatorImage.setLayoutParams(lp);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        // The listener hears the new position before the indicator and tab colors change.
        if (pageChangeListener != null) {
            pageChangeListener.onTabSelected(position);
        }
        // One tab slot is the width plus both offsets. Example with 360 px slots: moving from tab
        // 0 to tab 2 translates from 0 to 720 px on top of the left margin. setFillAfter keeps the
        // indicator there, and the next move starts from currentIndex times the slot.
        int widthInterval = (indicatorWidth + indicatorOffset * 2);
        TranslateAnimation animation = new TranslateAnimation(currentIndex * widthInterval, position * widthInterval,
                0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        indicatorImage.startAnimation(animation);
        // 恢复上一个选中Tab Title状态
        View preSelectedView = findViewWithTag(tabPages.get(currentIndex));
        // The previous tab is looked up before currentIndex is overwritten and is reset to
        // COLOR_NORMAL_TEXT.
        if (preSelectedView != null) {
            preSelectedView.setSelected(false);
            ((TextView) preSelectedView).setTextColor(COLOR_NORMAL_TEXT);
        }
        currentIndex = position;
        BaseHandlerView currView = tabPages.get(currentIndex);
        // onInit runs on every selection, including returns to a page seen before, so a page may
        // get it many times.
        currView.onInit();
        View currSelectedView = findViewWithTag(currView);
        if (currSelectedView != null) {
            currSelectedView.setSelected(true);
            ((TextView) currSelectedView).setTextColor(COLOR_SELECTED_TEXT);
        }
    }

    /**
     * Tab Pager Adapter
     */
    class TabPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removes the page view and releases the page; if the pager adds the page again,
            // instantiateItem calls loadData again.
            BaseHandlerView pageView = tabPages.get(position);
            ((ViewPager) container).removeView(pageView.getContentView());
            pageView.release();
        }

        @Override
        public void finishUpdate(View arg0) {}

        @Override
        public int getCount() {
            // Follows tabPages directly, so any change to the list has to be followed by
            // notifyDataSetChanged, as setViews does.
            return tabPages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            BaseHandlerView pageView = tabPages.get(position);
            // The page's content view is itself the key object, so isViewFromObject compares
            // identity.
            View view = pageView.getContentView();
            ((ViewPager) container).addView(view);
            pageView.loadData();
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            // No state is saved and restoreState ignores its input, so pages are rebuilt rather
            // than restored.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    public interface OnTabPageChangeListener {
        /**
         * Receives the newly selected position from onPageSelected.
         */
        void onTabSelected(int index);
    }
}
