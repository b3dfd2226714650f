/*
 * Receives the reading menu's callbacks and turns them into calls on the reading activity or on
 * the FBReaderApp singleton's color profile, key bindings and view widget. The constructor
 * registers the controller as the widget's listener. toggleMenu leaves full screen before showing
 * the menu, and onMenuDismissed returns to full screen. The comment entry points check the
 * network, login and phone binding before opening the post screen or the chapter comment popup.
 * release() drops both the activity and the widget; toggleMenu, hideMenu and isMenuShowing use the
 * widget without a null check, so they have to run before release, while some other handlers check
 * for null first.
 */
package com.ixneren.reader.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;

import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.dialog.BindMobileNumber;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.readmenu.ReadMenuListener;
import com.ixneren.reader.ui.view.readmenu.ReadMenuWidget;
import com.ixneren.readerapi.comment.PostChapterCommentActivity;
import com.ixneren.readerapi.comment.view.ChapterCommentPopup;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.zlibrary.core.util.ZLColor;

public class ReadMenuController implements ReadMenuListener{
    private ReadActivity activity;
    private ReadMenuWidget menuWidget;
    private boolean loadingFlag = false;
    private long lastToggleTime = 0L;
    private boolean menuVisible = true;
    public ReadMenuController(ReadActivity activity,
                              ReadMenuWidget menuWidget) {
        this.activity = activity;
        this.menuWidget = menuWidget;
        this.menuWidget.setReadMenuListener(this);
    }

    public void release() {
		this.activity = null;
		this.menuWidget = null;
    }

    public void toggleMenu() {
        // A tap that only closes an open popup does nothing more; otherwise full screen is left
        // and the menu is shown for the current shelf book.
        if (this.menuWidget.dismissPopups()) {
            return;
        }
        activity.exitFullScreen();
        this.menuWidget.showForBook(activity.getCurrentShelfBook());
    }

    public void hideMenu() {
    	this.menuWidget.hideMenu(null);
    }

    @Override
    public void onMenuDismissed() {
    	activity.enterFullScreen();
    }

    public boolean isMenuShowing() {
        return this.menuWidget.isMenuShowing();
    }

    @Override
    public void onBack() {

    	activity.handleExit();
    }

    @Override
    public void onDirectory() {
      activity.openDrawer();
    }


    @Override
    public void onBookmark() {
      activity.toggleBookmark();
    }

    @Override
    public void onDownload() {
        activity.showBookDetail();
    }


    @Override
    public void onNightModeChanged() {
        final ReadSettings settings = ReadSettings.getInstance();
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        if (fbreader != null) {
            // 设置背景
            Object value = settings.getBackgroundValue();

            if (value instanceof ZLColor) {
                fbreader.getColorProfile().WallpaperOption.setValue("");
                fbreader.getColorProfile().BackgroundOption.setValue((ZLColor)value);

            } else {
                fbreader.getColorProfile().BackgroundOption.setValue(null);
                fbreader.getColorProfile().WallpaperOption.setValue((String) value);
                ((FBView) fbreader.getCurrentView()).getFooterArea().resetColor();
            }
            // 设置字体颜色
            fbreader.getColorProfile().RegularTextOption.setValue(settings.getBackgroundColor());
            if (fbreader.getViewWidget() != null){
                fbreader.getViewWidget().reset();
                fbreader.getViewWidget().repaint();
            }

        }

        // The menu and the activity's wallpaper are updated behind null checks, so this method
        // also runs without error after release.
        if (this.menuWidget != null) {
            this.menuWidget.updateNightMode();
        }

        if (activity != null) {
            activity.loadWallpaper();
        }
    }

    @Override
    public void onThemeChanged() {
        // A theme change reuses the night-mode path, which reapplies the background, text color
        // and wallpaper from the current settings.
        onNightModeChanged();
    }

    @Override
    public void onReadLayoutChanged() {
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        if (fbreader != null) {
            // Layout changes drop the cached text before repainting, whereas onStyleChanged resets
            // the widget and repaints without clearing those caches.
            fbreader.clearTextCaches();
            if (fbreader.getViewWidget() != null){
                fbreader.getViewWidget().repaint();
            }
        }
    }

    @Override
    public void onStyleChanged() {
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        if (fbreader != null && fbreader.getViewWidget() != null) {
            fbreader.getViewWidget().reset();
            fbreader.getViewWidget().repaint();
        }
    }

    @Override
    public void onVolumeKeyPagingChanged(boolean isOn) {
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        if (fbreader != null) {
            if (isOn) {
                // Turning this on maps volume down and up to scrolling forward and backward;
                // turning it off binds both keys to "none", so they no longer turn pages.
                fbreader.keyBindings().bindKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, "volumeKeyScrollForward");
                fbreader.keyBindings().bindKey(KeyEvent.KEYCODE_VOLUME_UP, false, "volumeKeyScrollBackward");
            } else {
                fbreader.keyBindings().bindKey(KeyEvent.KEYCODE_VOLUME_UP, false, "none");
                fbreader.keyBindings().bindKey(KeyEvent.KEYCODE_VOLUME_DOWN, false, "none");
            }
        }
    }

    @Override
    public void onWriteComment(int showPageType) {
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        if (fbreader != null) {
            // The current book is cast to IChapterReadBook to reach its chapter reader; nothing
            // happens without a reader, a current chapter, or a live activity with a widget.
            BasicChapterReader reader = ((IChapterReadBook) fbreader.Model.Book).getReader();
            if (reader != null) {
                Chapter chapter = reader.getReadingChapter();
                if (chapter != null) {
                    if (activity !=null && !activity.isFinishing() && activity.getZLWidget() !=null) {
                        // type stays -1 unless the book came from the post-comment source, in
                        // which case it carries the book's status.
                        int type= -1;
                        if (AdClickHandler.SOURCE_POST_COMMENT == activity.getBookSourceType()){
                            type = activity.getBookStatus();
                        }
                        // Offline users, logged-out users and users without a bound phone each
                        // stop here, with a toast or with the bind-phone dialog for this book.
                        if (!DeviceUtils.isOnline()) {
                            ToastUtil.showToast(R.string.txt_network_exception);
                        }
                        else {
                            AccountData user=GlobalApp.getInstance().getAccountData();
                            if (user ==null){
                                ToastUtil.showText("请先登录！");
                            } else if (!user.isBind()){
                                BindMobileNumber bindMobileNumber=BindMobileNumber.newInstance(chapter.getBookId());
                                bindMobileNumber.showInActivity(activity);
                            } else {
                                // A chapter type gives "chapter_<bookId>_<chapterId>"; for book 12
                                // and chapter 34 that is "chapter_12_34", three parts, so the
                                // chapter comment screen opens. A book type gives "book_12", two
                                // parts, which opens book comments sorted by hot. Any other type
                                // leaves "chapter_", which split turns into one part, so the error
                                // toast is shown.
                                String chapterRemark = "chapter_";
                                if (CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value == showPageType){
                                    chapterRemark="chapter_"+chapter.getBookId()+"_"+chapter.getId();
                                }
                                else if (CommentConstants.COMMENT_TYPE.BOOK_TYPE.value == showPageType){
                                    chapterRemark = "book_"+chapter.getBookId();
                                }
                                if (3==chapterRemark.split("_").length){
                                    activity.startActivity(PostChapterCommentActivity.newIntent(activity, chapter.getBookId(),chapter.getId(),type,chapterRemark));
                                    activity.overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
                                }else if (2==chapterRemark.split("_").length){
                                    activity.startActivity(PostChapterCommentActivity.newIntent(activity, chapter.getBookId(),type
                                            , CommentConstants.COMMENT_TYPE.BOOK_TYPE.value, CommentConstants.SORT_TYPE.HOT_TYPE.value, CommentConstants.FUN_TYPE.HOT_TYPE.value,chapterRemark));
                                    activity.overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
                                }else {
                                    ToastUtil.showText("参数错误");
                                }

                            }
                    /*
                    打开评论分两种：
                    1：书籍评论没有章节id，只有书籍id
                    2：章节评论需要包括章节id
                    * */
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onComment(int showPageType) {
        // 更多菜单的章节评论：弹出本章评论列表（列表里可写评论）；未登录时由 onWriteComment 提示
        if (GlobalApp.getInstance().getAccountData() == null) {
            onWriteComment(showPageType);
            return;
        }
        // For a logged-in user, a missing reader, chapter or activity ends the call without any
        // message.
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        BasicChapterReader reader = fbreader == null ? null : ((IChapterReadBook) fbreader.Model.Book).getReader();
        Chapter chapter = reader == null ? null : reader.getReadingChapter();
        if (chapter == null || activity == null) {
            return;
        }
        // The popup uses the same status rule as onWriteComment and is anchored at the bottom
        // center of the window's decor view.
        new ChapterCommentPopup(activity, chapter.getBookId(), chapter.getId(), AdClickHandler.SOURCE_POST_COMMENT == activity.getBookSourceType() ? activity.getBookStatus() : -1)
                .showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onListenBook() {
        if (this.activity != null) {
            // Reports the click with the read-menu listen type; after release it does nothing.
            this.activity.reportListenClick(GlobalConstants.ListenType.READ_MENU_LISTEN_BOOK);
        }
    }

    public void setTextSizeVisible(boolean visible) {
		if (this.menuWidget == null)
			return;

      	// Sets the visibility of the widget's listen entry; after release it does nothing.
      	this.menuWidget.setListenVisible(visible);
    }

    @Override
    public void onShare(ContentValues cv) {
        if (this.activity != null) {
            // The share screen receives the content values and a "bookRead" marker; when
            // isScreenStatus is false, fixed background and text colors are added, and otherwise
            // no color extras are sent.
            Intent intent = new Intent(new Intent(this.activity, SocialShareActivity.class));
            intent.putExtra("share","bookRead");
            intent.putExtra("content_value", cv);
            if (!ReadSettings.getInstance().isScreenStatus()) {
                intent.putExtra("background_color","#FF18191A");
                intent.putExtra("text_color","#FF999999");
            }
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        }
    }

}
