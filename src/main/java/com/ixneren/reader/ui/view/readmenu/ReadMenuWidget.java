/*
 * Builds the reading-screen menu overlay: a top bar (back, title, more, bookmark, download, share,
 * comment) and a bottom bar with four items (directory, style, night, settings) that slide in and
 * out with ObjectAnimator translations. showForBook fills the bars from a ShelfBook and slides
 * them in. Almost every click goes through hideMenu, which slides both bars out and, after the
 * same 300 ms delay, runs HideThenRunTask; that task hides the widget, tells the ReadMenuListener,
 * and then runs the chosen action. Style and settings popups reopen the widget with the top area
 * gone, and the more popup drops down from the top bar. The day/night state lives in the
 * ReadSettings singleton, and the listener should be set before any click, since several actions
 * call it without a null check.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.view.widget.ReadProgressPopWidget;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;

/****************************************************************************************
 * 阅读页操作菜单
 ***************************************************************************************/
public class ReadMenuWidget extends RelativeLayout implements View.OnClickListener {
    /**
     * Item type codes; the same values are passed to showPopup as its itemType, and the literal 3
     * it also accepts matches ITEM_NIGHT.
     */
    private final static int ITEM_DIRECTORY = 0;
    private static final int ITEM_STYLE = 2;
    private static final int ITEM_NIGHT = 3;
    private static final int ITEM_SETTING = 4;
    /**
     * Used both as the slide duration and as the delay before HideThenRunTask, so a deferred
     * action starts only once the bars have slid out.
     */
    private static final int ANIMATION_DURATION = 300;
    private ReadMenuListener menuListener;
    private Handler handler;
    private LayoutInflater inflater;
    private View topMainLayout;
    private View topMenuLayout;
    private View bottomMainLayout;
    private View bottomLayout;
    private View bottomLine;
    private LinearLayout itemLayout;
    private View topBar;
    private TextView titleView;
    private ImageView moreView;
    private ReadProgressPopWidget jumpProgressLayout;
    private FrameLayout maskLayout;
    private ImageView listenView;
    /**
     * Read only by hideListenIfShown, which hides the listen button only while this flag is true.
     */
    private boolean listenVisible = false;

    private List<MenuItem> menuItems;
    private ReadSettingPopup settingsPopup;
    private ReadStyleMenu stylePopup;
    /**
     * The last popup opened through showPopup; onDetachedFromWindow dismisses it if it is still
     * showing.
     */
    private PopupWindow currentPopup;
    private ReadLightingWidget lightingPopup;
    private ReadProgressWidget progressPopup;
    private ReadMoreMenuPopup moreMenu;

    private PopupWindow.OnDismissListener moreDismissListener;
    private Animation moreDismissAnimation;
    private Animation moreShowAnimation;

    private ImageView bookmarkView;

    private ShelfBook shelfBook;
    /**
     * Shared ReadSettings singleton; isScreenStatus() true selects the white day styling in
     * updateTheme, and false selects the night styling.
     */
    private ReadSettings settings = null;
    private View topMask;
    private int topMenuPadding;
    private ImageView writeCommentView;
    /**
     * Natural heights found with measure(0, 0) in initViews; they are the slide distances of the
     * top and bottom bars.
     */
    private int topBarHeight;
    private int bottomBarHeight;
    /**
     * Created on the first showBottomBar call and reused after that, so the duration passed on
     * that first call stays in force.
     */
    private ObjectAnimator bottomAnimator;

    private ReadNightModeFloatWidget nightModeFloat;
    /**
     * Cached like bottomAnimator, with topAnimatorListener attached once when it is created.
     */
    private ObjectAnimator topAnimator;

    public ReadMenuWidget(Context context) {
        super(context);
        initViews();
    }

    public ReadMenuWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReadMenuWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The order matters here: the top bar height is measured before hideTopBar(0) and before the
     * mask is sized, and the menu items are added before the bottom bar is measured so that its
     * height includes the item row.
     */
    private void initViews() {
        handler = new Handler(Looper.getMainLooper());
        setOnClickListener(this);
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.read_menu_gridview2, this);
        settings = ReadSettings.getInstance();
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.dissmiss_view).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.txt_title);
        moreView = (ImageView) findViewById(R.id.btn_more);
        ImageView btnFeedback = (ImageView) findViewById(R.id.btn_pl);
        bookmarkView = (ImageView) findViewById(R.id.btn_book_mark);
        ImageView btnDownload = (ImageView) findViewById(R.id.btn_download);
        ImageView btnShareRead = (ImageView) findViewById(R.id.btn_share_read);
        bookmarkView.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnShareRead.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
        moreView.setOnClickListener(this);

        bottomLayout = findViewById(R.id.ll_buttom);
        bottomMainLayout = findViewById(R.id.menu_main_bottom_layout);
        bottomLine = findViewById(R.id.menu_bottom_line);
        itemLayout = (LinearLayout) findViewById(R.id.menu_main_item_layout);
        jumpProgressLayout = (ReadProgressPopWidget) findViewById(R.id.read_menu_jump_bottom_layout);
        topMainLayout = findViewById(R.id.rv3_read_top_main);
        // 在19以上版本增加statusBar的高度
        topMenuLayout = findViewById(R.id.rl_top_menu);
        // Releases below KitKat don't get the extra padding; they push the menu down with a top
        // margin of the status bar height instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            topMenuLayout.setPadding(topMenuLayout.getPaddingLeft(),
                    topMenuLayout.getPaddingTop() + DeviceUtils.getStatusBarHeight(),
                    topMenuLayout.getPaddingRight(),
                    topMenuLayout.getPaddingBottom());
        } else {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) topMenuLayout.getLayoutParams();
            layoutParams.topMargin = DeviceUtils.getStatusBarHeight();
            topMenuLayout.setLayoutParams(layoutParams);
        }
        topBar = findViewById(R.id.rv3_read_top_bar);
        // measure(0, 0) passes UNSPECIFIED specs on both axes, which yields the bar's natural
        // height before any layout pass.
        topBar.measure(0, 0);
        topBarHeight = topBar.getMeasuredHeight();

        listenView = (ImageView) findViewById(R.id.menu_main_listen_book);
        listenView.setOnClickListener(this);
        // A zero duration snaps the top bar off-screen at once (and hides the listen button), so
        // the menu starts hidden.
        hideTopBar(0);

        topMask = findViewById(R.id.menu_main_top_mask);
        // The cast assumes the mask's parent is a FrameLayout; when no params are set yet, fresh
        // ones are made, and the height is then forced to the top bar height.
        FrameLayout.LayoutParams topMaskLayoutParams = (FrameLayout.LayoutParams) topMask.getLayoutParams();
        if (topMaskLayoutParams == null) {
            topMaskLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        topMaskLayoutParams.height = topBarHeight;
        topMask.setLayoutParams(topMaskLayoutParams);

        initMenuItems();
        bottomLayout.measure(0, 0);
        bottomBarHeight = bottomLayout.getMeasuredHeight();
        nightModeFloat = (ReadNightModeFloatWidget) findViewById(R.id.read_night_mode_float);
        LayoutParams nightFloatLayoutParams = (LayoutParams) nightModeFloat.getLayoutParams();
        // Lifts the night-mode float above the bottom bar; for example, a margin of 20 with a 120
        // px bar becomes 140.
        nightFloatLayoutParams.bottomMargin += bottomBarHeight;
        nightModeFloat.requestLayout();
        nightModeFloat.measure(0,0);
        writeCommentView = (ImageView) findViewById(R.id.menu_main_write_comment_view);
        writeCommentView.setOnClickListener(this);
        LayoutParams imageViewLayoutParams  = (LayoutParams) writeCommentView.getLayoutParams();
        // Stacks the comment button above the float: 140 float margin + 60 float height + its own
        // 16 gives a bottom margin of 216.
        imageViewLayoutParams.bottomMargin = nightFloatLayoutParams.bottomMargin + nightModeFloat.getMeasuredHeight() + imageViewLayoutParams.bottomMargin;
        writeCommentView.requestLayout();
        // Also hides the night float and the comment button, since hideBottomBar calls
        // hideFloatViews first.
        hideBottomBar(0);
        // The offset adds the line height, the item row height and one and a half jump-bar
        // heights: a 100 px row and a 40 px jump bar give 100 + 40 + 20 = 160, plus the line
        // height.
        int progressTop = bottomLine.getHeight() +
                itemLayout.getMeasuredHeight() + jumpProgressLayout.getMeasuredHeight() + jumpProgressLayout.getMeasuredHeight() / 2;
        jumpProgressLayout.setReadProgressTop(progressTop);
    }

    /**
     * The cached animator keeps the duration of its first start; when it ends, the listener runs
     * hideListenIfShown.
     */
    private void showTopBar(final long duration) {
        if (topAnimator == null) {
            topAnimator = ObjectAnimator.ofFloat(topMainLayout, "translationY", -topBarHeight, 0);
            topAnimator.setDuration(duration);
            topAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            topAnimator.addListener(topAnimatorListener);
        }
        topAnimator.start();


        // Refreshes the bookmark icon from the bookmarks on the page the reader currently shows:
        // an empty or null list gives the unchecked icon.
        List<Bookmark> bookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
        if (bookmarks == null || bookmarks.isEmpty()) {
            bookmarkView.setImageResource(R.drawable.icon_bookmarks_uncheck);
        } else {
            bookmarkView.setImageResource(R.drawable.icon_bookmarks);
        }
    }

    /**
     * Builds a new animator on each call, starting from offset 0 whatever the bar's current
     * position is, and attaches no listener.
     */
    private void hideTopBar(long duration) {
        // 隐藏听书按钮
        hideListenButton();
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topMainLayout, "translationY", 0, -topBarHeight);
        topAnimator.setDuration(duration);
        topAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        topAnimator.start();
    }

    /**
     * Once this slide ends, bottomAnimatorListener hides the floats and may add the first-time
     * comment guide mask.
     */
    private void showBottomBar(final long duration) {
        if (bottomAnimator == null) {
            bottomAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomBarHeight, 0);
            bottomAnimator.setDuration(duration);
            bottomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomAnimator.addListener(bottomAnimatorListener);
        }
        bottomAnimator.start();
        jumpProgressLayout.onShown();
    }

    /**
     * The floats are hidden at once, not animated, before the bar slides down by its measured
     * height.
     */
    private void hideBottomBar(long duration) {
        hideFloatViews();
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0, bottomBarHeight);
        bottomAnimator.setDuration(duration);
        bottomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bottomAnimator.start();
    }

    /**
     * Hides the listen button whatever listenVisible holds; hideListenIfShown is the variant gated
     * on that flag.
     */
    public void hideListenButton() {
        if (listenView != null) {
            listenView.setVisibility(GONE);
        }
    }

    /**
     * 隐藏听书按钮
     */
    public void hideListenIfShown() {
        if (listenView != null && listenVisible) {
            listenView.setVisibility(GONE);
        }
    }


    /**
     * The night-mode float gets the same listener, so its own clicks reach the host directly
     * rather than passing through this widget.
     */
    public void setReadMenuListener(ReadMenuListener menuListener) {
        this.menuListener = menuListener;
        nightModeFloat.setListener(menuListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dissmiss_view:
                hideMenu(null);
                break;
            case R.id.btn_back://返回
                hideMenu(onBackRunnable);
                break;
            case R.id.btn_more://更多
                trackEvent("2004", "4-61", "");
                dismissPopups();
                showMorePopup();
                break;
            case R.id.btn_pl:
                // The chapter-comment action logs and calls onWriteComment only when the current
                // book's reader has a chapter in progress.
                hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        FBReaderApp fbReaderApp = ((FBReaderApp)ZLApplication.Instance());
                        if(fbReaderApp != null) {
                            BasicChapterReader reader = ((IChapterReadBook)fbReaderApp.Model.Book).getReader();
                            if(reader != null && reader.getReadingChapter() != null){
                                LogService.getInstance().logWithDid(shelfBook.getBookId(), "2004", "4-119");
                                menuListener.onWriteComment(CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value);
                            }
                        }
                    }
                });
                break;
            case R.id.btn_book_mark://添加书签
                hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        menuListener.onBookmark();
                        List<Bookmark> bookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
                        if (bookmarks == null || bookmarks.isEmpty()) {
                            bookmarkView.setImageResource(R.drawable.icon_bookmarks_uncheck);
                        } else {
                            bookmarkView.setImageResource(R.drawable.icon_bookmarks);
                        }
                    }
                });
                break;
            case R.id.btn_download://下载
                hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        menuListener.onDownload();
                    }
                });
                break;
            case R.id.btn_share_read://分享
                hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        if (shelfBook != null) {
                            LogService.getInstance().logWithDid(shelfBook.getBookId(), "2100", "1-5");
                        }
                        // buildShareValues returns null when no book is set, and that null is
                        // passed to onShare as it is.
                        menuListener.onShare(buildShareValues());
                    }
                });
                break;
            case R.id.menu_main_listen_book://听书播放控件
                hideMenu(listenRunnable);
                break;
            case R.id.menu_main_write_comment_view:
                hideMenu(onWriteCommentRunnable);
                break;
            default:
                break;
        }
    }

    /**
     * share_contenturl first holds the book image; if that string lacks "http" (for example
     * "covers/1.jpg"), a fixed icon URL replaces it, and the target URL comes from UrlManager
     * using the book id.
     */
    private ContentValues buildShareValues() {
        if (shelfBook != null) {
            ContentValues val = new ContentValues();
            val.put("share_title", "《" + shelfBook.getBookName() + "》");
            val.put("share_desc", "这是一本好书，很值得你读一读！");
            val.put("share_contenturl", shelfBook.getBookImg());
            if(!shelfBook.getBookImg().contains("http")){
                val.put("share_contenturl", "http://img.reader.example/static/images/ico.png");
            }
            val.put("share_targeturl", UrlManager.getShareLandingUrl(shelfBook.getBookId()));
            val.put("share_bookId", shelfBook.getBookId());
            return val;
        }
        return null;
    }

    /**
     * The early return covers calls made before initViews has found the item row.
     */
    private void updateTheme() {
        if (itemLayout == null) {
            return;
        }
        // 更改顶部导航栏,grid和底部label的背景
        if (settings.isScreenStatus()) {
            topMenuLayout.setBackgroundResource(R.drawable.white);
            bottomMainLayout.setBackgroundResource(R.drawable.white);
        } else {
            topMenuLayout.setBackgroundResource(R.drawable.menu_bg_91);
            bottomMainLayout.setBackgroundResource(R.drawable.menu_bg_91);
        }
        // In day mode each icon goes back to its default resource; in night mode only the
        // directory, style and settings icons switch to night variants, and the night item changes
        // only its label.
        for (MenuItem item : menuItems) {
            if (settings.isScreenStatus()) {
                item.iconView.setImageResource(item.iconRes);
                item.textView.setTextColor(getResources().getColor(R.color.selector_read_menu_txt_color));
                switch (item.type) {
                    case ITEM_NIGHT:
                        item.textView.setText(getResources().getString(R.string.txt_read_night));
                        break;
                }
            } else {
                switch (item.type) {
                    case ITEM_DIRECTORY:
                        item.iconView.setImageResource(R.drawable.iocn_directory_night);
                        break;
                    case ITEM_STYLE:
                        item.iconView.setImageResource(R.drawable.iocn_style_night);
                        break;
                    case ITEM_NIGHT:
                        item.textView.setText(getResources().getString(R.string.txt_read_during));
                        break;
                    case ITEM_SETTING:
                        item.iconView.setImageResource(R.drawable.icon_setup_night);
                        break;
                }
                item.textView.setTextColor(getResources().getColor(R.color.selector_read_menu_txt_color_night));
            }
        }
    }

    /**
     * The four items are built in a fixed order, and each inflated cell gets width 0 with weight
     * 1, so they split the row equally.
     */
    private void initMenuItems() {
        menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(ITEM_DIRECTORY, getResources().getString(R.string.txt_directory), R.drawable.iocn_directory));
        menuItems.add(new MenuItem(ITEM_STYLE, getResources().getString(R.string.txt_read_style), R.drawable.iocn_style));
        menuItems.add(new MenuItem(ITEM_NIGHT, getResources().getString(R.string.txt_read_night), R.drawable.ic_night));
        menuItems.add(new MenuItem(ITEM_SETTING, getResources().getString(R.string.txt_setting), R.drawable.icon_setup));
        for (MenuItem item : menuItems) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.read_menu_gridview_item,
                    null);
            item.iconView = (ImageView) layout.findViewById(R.id.item_image);
            item.iconView.setImageResource(item.iconRes);
            item.pointView = (ImageView) layout.findViewById(R.id.iv_point);
            item.pointView.setVisibility(GONE);
            item.textView = (TextView) layout.findViewById(R.id.item_text);
            item.textView.setText(item.title);
            // When the stored status is night, the night item starts with the day icon and label,
            // because tapping it would switch back to day.
            if (ITEM_NIGHT == item.type) {
                if (!ReadSettings.getInstance().isScreenStatus()) {
                    item.iconView.setImageResource(R.drawable.ic_during_theday);
                    item.textView.setText(getResources().getString(R.string.txt_read_during));
                }
            }
            itemLayout.addView(layout, itemLayout.getChildCount(), new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            layout.setOnClickListener(new MenuItemClickListener(item));
        }
        // These measurements let initViews read the item row and jump bar heights for the bottom
        // bar height and the progress offset.
        itemLayout.measure(0, 0);
        jumpProgressLayout.measure(0, 0);
    }

    /**
     * Each showing re-reads the theme and refreshes the jump bar before the bars slide in.
     */
    public void showForBook(ShelfBook book) {
        updateTheme();
        jumpProgressLayout.refresh();
        // Drops any pending HideThenRunTask, so an earlier hideMenu can neither hide this new
        // showing nor run its action late.
        handler.removeCallbacksAndMessages(null);
        this.shelfBook = book;
        if (book != null) {
            for (MenuItem item : menuItems) {
                if (item.type == ITEM_DIRECTORY) {
                    // The directory item's dot shows only when the book reports at least one
                    // update.
                    if (book.getUpdateCount() > 0) {
                        item.pointView.setVisibility(VISIBLE);
                    } else {
                        item.pointView.setVisibility(GONE);
                    }

                    break;
                }

            }
            titleView.setText(book.getBookName());
            moreView.setVisibility(View.VISIBLE);
        } else {
            // With no book the more button becomes INVISIBLE, keeping its space, and the title
            // keeps whatever text it had before.
            moreView.setVisibility(View.INVISIBLE);
        }
        this.setVisibility(View.VISIBLE);
        topMainLayout.setVisibility(View.VISIBLE);
        showBottomBar(ANIMATION_DURATION);
        showTopBar(ANIMATION_DURATION);
    }

    /**
     * Depends only on this widget's visibility, so it is also true while a style or settings popup
     * has made the widget visible again.
     */
    public boolean isMenuShowing() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Holds an item's type, label and default icon, plus the views that initMenuItems binds from
     * the inflated cell.
     */
    public static class MenuItem {
        public int type;
        public String title;
        public int iconRes;
        public ImageView iconView;
        public ImageView pointView;
        public TextView textView;
        public boolean selected;

        public MenuItem(int type, String label, int iconRes) {
            this.type = type;
            this.title = label;
            this.iconRes = iconRes;
        }
    }

    public void onMenuHidden() {
    }

    /**
     * Each item hides the menu first; its action runs from HideThenRunTask once the slide-out is
     * over.
     */
    class MenuItemClickListener implements View.OnClickListener {
        private MenuItem item;

        public MenuItemClickListener(MenuItem item) {
            this.item = item;
        }

        @Override
        public void onClick(final View view) {
            switch (item.type) {
                case ITEM_DIRECTORY:
                    hideMenu(onDirectoryRunnable);
                    break;
                case ITEM_STYLE:
                    hideMenu(new Runnable() {
                        @Override
                        public void run() {
                            showStylePopup();
                        }
                    });
                    break;
                case ITEM_NIGHT:
                    hideMenu(new Runnable() {
                        @Override
                        public void run() {
                            // view is the inflated cell, so the icon and label are found inside
                            // it; they are set from the status before the flip, for example day
                            // status shows the day icon and label.
                            ImageView iconView = (ImageView) view.findViewById(R.id.item_image);
                            TextView textView = (TextView) view.findViewById(R.id.item_text);
                            if (ReadSettings.getInstance().isScreenStatus()) {
                                iconView.setImageResource(R.drawable.ic_during_theday);
                                textView.setText(getResources().getString(R.string.txt_read_during));
                            } else {
                                iconView.setImageResource(R.drawable.ic_night);
                                textView.setText(getResources().getString(R.string.txt_read_night));
                            }
                            // Passes the current status; setNightMode stores its negation, so day
                            // (true) becomes night (false) and the other way round.
                            setNightMode(ReadSettings.getInstance().isScreenStatus());
                        }
                    });
                    break;
                case ITEM_SETTING:
                    hideMenu(new Runnable() {
                        @Override
                        public void run() {
                            showSettingsPopup();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The setting is written even without a listener, but the listener is notified and the other
     * processes are messaged only when one is set.
     */
    private void setNightMode(boolean modeNight) {
        ReadSettings.getInstance().setScreenStatus(!modeNight);
        if (menuListener != null) {
            menuListener.onNightModeChanged();
            Message m = Message.obtain(null, 1284);
            // The message carries the new screen status, which is the negation of modeNight.
            m.obj = modeNight ? false : true;
            MessageCenter.sendToOtherProcesses(m);
        }
    }

    public void setListenVisible(boolean visible) {
        this.listenVisible = visible;
    }

    /**
     * While the first-time guide mask is up, a tap only removes the mask and hides the comment
     * button; the runnable is dropped and the bars stay.
     */
    public void hideMenu(Runnable runnable) {
        if (null != maskLayout) {
            removeView(maskLayout);
            maskLayout = null;
            writeCommentView.setVisibility(GONE);
        } else {
            dismissPopups();
            hideBottomBar(ANIMATION_DURATION);
            hideTopBar(ANIMATION_DURATION);

            // Cancels earlier pending tasks so only the latest action runs; tapping download and
            // then share within 300 ms runs only share.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new HideThenRunTask(runnable), ANIMATION_DURATION);
        }
    }

    /**
     * Runs once the slide-out is over: the widget goes GONE, the listener hears onMenuDismissed,
     * and then the deferred action runs once and is cleared.
     */
    class HideThenRunTask implements Runnable {
        private Runnable task;

        public HideThenRunTask(Runnable runnable) {
            this.task = runnable;
        }

        @Override
        public void run() {
            setVisibility(GONE);
            if (menuListener != null) {
                menuListener.onMenuDismissed();
            }
            if (task != null) {
                task.run();
                task = null;
            }
        }
    }

    /**
     * Handles only the settings and style popups, dropping their references so they are built anew
     * next time; returns true if either one was showing.
     */
    public boolean dismissPopups() {
        boolean dismissed = false;
        if (settingsPopup != null && settingsPopup.isShowing()) {
            settingsPopup.dismiss();
            settingsPopup = null;
            dismissed = true;
        }
        if (stylePopup != null && stylePopup.isShowing()) {
            stylePopup.dismiss();
            stylePopup = null;
            dismissed = true;
        }
        return dismissed;
    }

    private void showProgressPopup() {
        if (progressPopup == null) {
            progressPopup = new ReadProgressWidget(getContext());
            progressPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    resetItemSelection();
                }
            });
        }
        // Passes the literal 3, which picks the progress tracking case in showPopup.
        showPopup(progressPopup, 3);
    }

    /**
     * Runs from HideThenRunTask after the widget has gone GONE, so it makes the widget visible
     * again with the top area removed, leaving the popup as the visible menu.
     */
    private void showStylePopup() {
        trackEvent("2019", "1-2", "");
        if (stylePopup == null) {
            stylePopup = new ReadStyleMenu(getContext(), menuListener);
            stylePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    stylePopup.dismiss();
                }
            });
        }
        // showForBook sets topMainLayout back to VISIBLE the next time the full menu is shown.
        setVisibility(View.VISIBLE);
        topMainLayout.setVisibility(View.GONE);
        showPopup(stylePopup, ITEM_STYLE);
    }

    /**
     * Same pattern as the style popup, except that here the visibility is restored after the popup
     * is shown, and dismissing the popup resets the item selection.
     */
    private void showSettingsPopup() {
        if (settingsPopup == null) {
            settingsPopup = new ReadSettingPopup(getContext(), menuListener);
            settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    resetItemSelection();
                }
            });
        }
        showPopup(settingsPopup, ITEM_SETTING);

        setVisibility(View.VISIBLE);
        topMainLayout.setVisibility(View.GONE);
    }

    /**
     * 隐藏写书评和夜间模式的悬浮窗
     */
    private void hideWriteComment() {
        nightModeFloat.setVisibility(GONE);
        // The comment button is hidden here only for Type_IxneRen books; other books keep its
        // current visibility.
        if(shelfBook != null && shelfBook.getBookType() == IBook.BookType.Type_IxneRen.ordinal()){
            writeCommentView.setVisibility(GONE);
        }
    }

    /**
     * Unlike hideWriteComment, this hides the comment button for every book type.
     */
    private void hideFloatViews(){
        nightModeFloat.setVisibility(GONE);
        writeCommentView.setVisibility(GONE);
    }

    private boolean isNightFloatVisible() {
        return nightModeFloat.getVisibility() == View.VISIBLE;
    }



    /**
     * The comment button is hidden by book type only when the night float is not showing at that
     * moment.
     */
    private void resetItemSelection() {
        if (menuItems != null && !menuItems.isEmpty()) {
            for (MenuItem item : menuItems) {
                item.iconView.setSelected(false);
                item.textView.setSelected(false);
            }
        }
        if (!isNightFloatVisible()) {
            hideWriteComment();
        }
    }

    /**
     * The top mask is hidden in both modes; night mode gives the comment and listen buttons a
     * round night image, and day mode clears their bitmaps.
     */
    public void updateNightMode() {
        if (!settings.isScreenStatus()) {
            topMask.setVisibility(GONE);
            writeCommentView.setImageResource(R.drawable.bg_round_night);
            listenView.setImageResource(R.drawable.bg_round_night);
        } else {
            topMask.setVisibility(GONE);
            writeCommentView.setImageBitmap(null);
            listenView.setImageBitmap(null);
        }
        if (nightModeFloat != null) {
            nightModeFloat.setMenuShow(settings.isScreenStatus());
        }
    }

    /**
     * Acts as a toggle: a popup that is already showing just triggers dismissPopups; otherwise the
     * others close first and this popup opens at the bottom of the Activity's decor view.
     */
    private void showPopup(PopupWindow popup, int itemType) {
        if (popup.isShowing()) {
            dismissPopups();
        } else {
            dismissPopups();
            // The cast requires this widget's context to be an Activity.
            popup.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            currentPopup = popup;
            hideFloatViews();
            switch (itemType) {
                case ITEM_STYLE:
                    trackEvent("2004", "4-22", "");
                    break;
                case 3:
                    trackEvent("2004", "4-10", "");
                    break;
                case ITEM_SETTING:
                    trackEvent("2004", "4-21", "");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Selects the views of the item whose type matches and deselects all the others.
     */
    private void selectItem(int type) {
        for (MenuItem item : menuItems) {
            if (type == item.type) {
                item.iconView.setSelected(true);
                item.textView.setSelected(true);
            } else {
                item.iconView.setSelected(false);
                item.textView.setSelected(false);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so these runnables exist before
     * initViews wires the clicks.
     */
    private Runnable onBackRunnable = new Runnable() {
        @Override
        public void run() {
            menuListener.onBack();
        }
    };

    private Runnable onDirectoryRunnable = new Runnable() {
        @Override
        public void run() {
            // 目录按钮
            menuListener.onDirectory();
        }
    };

    /**
     * Logs the book id and the current chapter id, then asks for a chapter comment, only when a
     * listener is set and a chapter is being read.
     */
    private Runnable onWriteCommentRunnable = new Runnable() {
        @Override
        public void run() {
            if(menuListener != null){
                FBReaderApp fbReaderApp = ((FBReaderApp)ZLApplication.Instance());
                 if(fbReaderApp != null) {
                     BasicChapterReader reader = ((IChapterReadBook)fbReaderApp.Model.Book).getReader();
                     if(reader != null && reader.getReadingChapter() != null){
                         LogService.getInstance().logWithMsg(reader.getBookId(), "2019", "1-1", reader.getReadingChapter().getId() +"");
                         menuListener.onWriteComment(CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value);
                     }
                 }
            }
        }
    };

    private Runnable listenRunnable = new Runnable() {
        @Override
        public void run() {
            // 点击播放页按钮
            if (menuListener != null) {
                menuListener.onListenBook();
            }
        }
    };


    /**
     * A second tap while the popup is showing does nothing; the icon turns back only through
     * moreDismissListener when the popup closes.
     */
    private void showMorePopup() {
        if (moreMenu == null) {
            moreMenu = new ReadMoreMenuPopup(getContext(), this, menuListener);
            moreMenu.setOnDismissListener(moreDismissListener);
        }
        if (!moreMenu.isShowing()) {
            if (moreShowAnimation == null) {
                moreShowAnimation = new RotateAnimation(0.0f, 45.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                // The more icon turns 45 degrees about its centre in 200 ms, and setFillAfter
                // keeps it turned while the popup stays open.
                moreShowAnimation.setDuration(200L);
                moreShowAnimation.setFillAfter(true);
            }
            moreView.startAnimation(moreShowAnimation);
            moreMenu.setBook(shelfBook);

            LayoutParams params = (LayoutParams) topMainLayout.getLayoutParams();
            // The popup is placed below the top area: a 150 px height with a 0 margin gives a y
            // offset of 160 from the top-right corner.
            int offsetY = topMainLayout.getHeight() + params.topMargin;
            moreMenu.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, offsetY + 10);
        }
    }

    {
        // This instance initializer runs before any constructor body, so showMorePopup always
        // finds the listener set; it turns the icon back from 45 to 0 degrees.
        moreDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (moreDismissAnimation == null) {
                    moreDismissAnimation = new RotateAnimation(45.0f, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    moreDismissAnimation.setDuration(200L);
                    moreDismissAnimation.setFillAfter(true);
                }
                moreView.startAnimation(moreDismissAnimation);
            }
        };
    }

    /**
     * The arguments are reordered for logWithDid: info goes first, then appid and cid; every
     * caller shown passes an empty info.
     */
    private void trackEvent(String appid, String cid, String info) {
        LogService.getInstance().logWithDid(info, appid, cid);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the children, cancels pending tasks, drops the book and listener, releases every
        // popup built so far and dismisses the current one.
        super.onDetachedFromWindow();
        removeAllViews();
        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        setOnClickListener(null);
        shelfBook = null;
        menuListener = null;
        if (moreMenu != null) {
            moreMenu.release();
        }
        if (lightingPopup != null) {
            lightingPopup.release();
        }
        if (progressPopup != null) {
            progressPopup.release();
        }
        if (settingsPopup != null) {
            settingsPopup.release();
        }
        if (stylePopup != null) {
            stylePopup.release();
        }
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
        }
        if (bottomAnimator != null) {
            bottomAnimator.removeListener(bottomAnimatorListener);
        }
    }

    /**
     * Only onAnimationEnd does anything: once the top bar finishes sliding in, hideListenIfShown
     * runs.
     */
    private Animator.AnimatorListener topAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            hideListenIfShown();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Runs after each slide-in of the bottom bar (the hide animators don't carry it); only books
     * of the IBook.BookType ordinal tested here get the comment guide.
     */
    private Animator.AnimatorListener bottomAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            nightModeFloat.setVisibility(GONE);
            if(shelfBook != null && shelfBook.getBookType() == IBook.BookType.Type_IxneRen.ordinal()){
                writeCommentView.setVisibility(GONE);
                // markCommentGuideShown is stored in ReadSettings, so the guide is shown only
                // while that flag is still false.
                if(!ReadSettings.getInstance().isCommentGuide()){
                    ReadSettings.getInstance().markCommentGuideShown();
                    maskLayout = new FrameLayout(getContext());
                    maskLayout.setBackgroundColor(Color.parseColor("#99000000"));
                    maskLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeView(maskLayout);
                            maskLayout = null;
                            writeCommentView.setVisibility(GONE);
                        }
                    });
                    // Added as the last child, so the mask lies above both bars, and while it
                    // exists hideMenu only removes it.
                    addView(maskLayout,getChildCount(),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                    ImageView guideImage = new ImageView(getContext());
                    guideImage.setImageResource(R.drawable.img_comment_guide);
                    guideImage.setClickable(false);
                    LayoutParams imageViewLayoutParams  = (LayoutParams) writeCommentView.getLayoutParams();
                    FrameLayout.LayoutParams guideIamgeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                    guideIamgeLayoutParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
                    // The guide sits 10 px inside the comment button's margins; a bottom margin of
                    // 216 gives 206.
                    guideIamgeLayoutParams.bottomMargin = imageViewLayoutParams.bottomMargin - 10;
                    guideIamgeLayoutParams.rightMargin = imageViewLayoutParams.rightMargin - 10;
                    maskLayout.addView(guideImage,guideIamgeLayoutParams);
                    writeCommentView.setVisibility(GONE);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
