/*
 * Reader screen built around the text engine: onCreate creates the engine before inflating the
 * layout, wires the menu, drawer, chapter-end advert and brightness, then openBook turns the
 * launching intent into a ZLFile through fileFromIntent and hands it to the engine. While chapters
 * load, the engine calls onChapterChanged, recordVideoAdRead, scheduleBannerRefresh and
 * setAdsEnabled; the last three post their work to the UI thread. shelfBook and currentChapter are
 * shared state reset for each new intent, and chapter logic compares against currentChapter to
 * spot forward turns and drop stale replies. onPause saves the position and credits reading time
 * measured from onResume.
 */
package com.ixneren.reader.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ak.torch.shell.nati.TorchNativeAd;
import com.baidu.mobad.feeds.NativeResponse;
import com.elvenor.advlib.core.AdRequest;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.ads.utils.FullScreenVideoAdManager;
import com.ixneren.ads.view.AdvtisementChapterEndAdView;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.book.ShelfBookDownloader;
import com.ixneren.reader.ui.dialog.ReadChapterAdDialog;
import com.ixneren.reader.ui.dialog.ReadChapterVipDialog;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BookmarkListView;
import com.ixneren.reader.ui.view.ChapterContentView;
import com.ixneren.reader.ui.view.readmenu.ReadMenuWidget;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnStatusProvider;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.BookRecentlyInfo;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.VipStatusBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;
import org.geometerplus.zlibrary.ui.android.util.ZLAndroidColorUtil;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

/**
 * 阅读页：文字引擎（FBReaderApp + ZLAndroidWidget）显示章节，点击中间打开阅读菜单，目录和书签在侧滑抽屉中。
 * <p>Intent 参数："ChapterIntent"（ReadIntent）、"EXTRA_SOURCE_SIGN"（来源，256 赚积分任务、257 评论任务）、
 * "EXTRA_AD_SPECIFIC_ID"（任务 id，未知为 -1）。
 */
public class ReadActivity extends AnalyticsSupportedActivity implements EarnStatusProvider {

    /** 章节读入后回调（主线程） */
    public interface Repaintable {
        void repaint();
    }

    /**
     * CacheManager key under which recordRecentlyRead reads the whole BookRecentlyInfo object and
     * writes it back.
     */
    private static final String KEY_RECENTLY_READ = "recently_read";

    private FBReaderApp fbreader;
    private ReadMenuController menuController;
    private ReadBannerAdView bannerView;
    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private FrameLayout drawerContent;
    /**
     * Index 0 is the directory tab and index 1 the bookmark tab; openDrawer and selectDrawerTab
     * use the same indices.
     */
    private TextView[] drawerTabs = new TextView[2];
    private ChapterContentView chapterContentView;
    private BookmarkListView bookmarkListView;
    private FullScreenVideoAdManager videoAdManager;
    private AdvtisementChapterEndAdView chapterEndAdView;

    private ShelfBook shelfBook;
    private Chapter currentChapter;
    /**
     * Both stay -1 when the extra is absent; openBook sets them again for every book, so a later
     * intent without extras resets them to -1.
     */
    private int sourceSign = -1;
    private int adSpecificId = -1;
    /** 上次章节间插页后翻入下一章的次数 */
    private int chaptersSinceInsert;
    /** 本次前台阅读开始的时间，用于阅读任务的时长 */
    private long resumedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引擎须在布局之前创建：阅读控件进入窗口时挂到当前的 FBReaderApp 上
        fbreader = new FBReaderApp(this);
        setContentView(R.layout.activity_read);

        bannerView = (ReadBannerAdView) findViewById(R.id.read_banner_view);
        bannerView.setPageId(getPageId());
        // The listener reads menuController when a click arrives, which is after onCreate has
        // assigned it a few lines below.
        getZLWidget().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuController.toggleMenu();
            }
        });
        menuController = new ReadMenuController(this, (ReadMenuWidget) findViewById(R.id.read_menu_widget));
        menuController.onVolumeKeyPagingChanged(ReadSettings.getInstance().isKeyFlip());
        // 翻到本章最后一页时在页底显示章末广告（GG-78）并重新请求，翻离时隐藏
        chapterEndAdView = (AdvtisementChapterEndAdView) findViewById(R.id.read_chapter_end_ad);
        // Runs before every frame of the reading widget. Visibility changes only on a transition,
        // so getAdData is requested once per arrival at a chapter's last page, not on every frame.
        // Example: turning from the next-to-last page to the last, canScroll(current) stays true
        // and canScroll(next) becomes false, so lastPage turns true while the view is GONE; the
        // view is shown and an advert requested. Turning back makes lastPage false and hides it.
        getZLWidget().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 引擎在绘制时才取得控件大小，这里先给它，以便在本帧判断
                fbreader.BookTextView.setSize(getZLWidget().getWidth(), getZLWidget().getHeight());
                // With no model loaded lastPage is always false, so the advert stays hidden while
                // no book is open.
                boolean lastPage = fbreader.Model != null && fbreader.BookTextView.canScroll(ZLView.PageIndex.current)
                        && !fbreader.BookTextView.canScroll(ZLView.PageIndex.next);
                if (lastPage != (chapterEndAdView.getVisibility() == View.VISIBLE)) {
                    chapterEndAdView.setVisibility(lastPage ? View.VISIBLE : View.GONE);
                    if (lastPage) {
                        chapterEndAdView.getAdData();
                    }
                }
                // Returning true lets the frame draw.
                return true;
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.read_drawer_layout);
        // 翻页手势不打开抽屉，只由菜单的目录打开
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerPanel = findViewById(R.id.read_drawer_panel);
        drawerContent = (FrameLayout) findViewById(R.id.read_drawer_content);
        drawerTabs[0] = (TextView) findViewById(R.id.read_drawer_tab_directory);
        drawerTabs[1] = (TextView) findViewById(R.id.read_drawer_tab_mark);
        for (int i = 0; i < drawerTabs.length; i++) {
            // Copied to a final local so each listener keeps its own tab index.
            final int tab = i;
            drawerTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDrawerTab(tab);
                }
            });
        }

        videoAdManager = new FullScreenVideoAdManager(this);
        // Stored brightness is applied once here; later changes arrive through setScreenBrightness
        // or resetScreenBrightness.
        applyStoredBrightness();
        enterFullScreen();
        // 按保存的阅读主题设置引擎颜色和背景
        menuController.onNightModeChanged();
        openBook(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the book being opened; openBook
        // itself reads the intent it is passed.
        setIntent(intent);
        // The drawer and menu belong to the previous book, so both are closed before the new book
        // opens.
        closeDrawer();
        if (menuController.isMenuShowing()) {
            menuController.hideMenu();
        }
        openBook(intent);
    }

    /**
     * 打开 Intent 中的书：记下来源和书，交给引擎打开，并写入最近阅读。
     */
    private void openBook(Intent intent) {
        sourceSign = intent.getIntExtra("EXTRA_SOURCE_SIGN", -1);
        adSpecificId = intent.getIntExtra("EXTRA_AD_SPECIFIC_ID", -1);
        ZLFile file = fileFromIntent(intent);
        // With no ReadIntent or no shelf book in it, the screen shows a failure toast and closes
        // instead of keeping the previous book.
        if (file == null) {
            ToastUtil.showToast(R.string.txt_book_load_fail);
            finish();
            return;
        }
        shelfBook = file.getShelfBook();
        // Clearing the chapter keeps the first onChapterChanged for this book from counting as a
        // turn into the next chapter.
        currentChapter = null;
        // 先保存上一本书的位置，打开失败时不留下上一本书
        fbreader.storePosition();
        // Clearing Model first lets the check below tell whether openFile produced a model for
        // this file.
        fbreader.Model = null;
        fbreader.openFile(file, null);
        if (fbreader.Model == null) {
            // 没有能打开这种文件的格式（如 EPUB）
            ToastUtil.showToast(R.string.txt_book_load_fail);
        }
        recordRecentlyRead(shelfBook);
    }

    /**
     * 由 Intent 中的 ReadIntent 得到引擎要打开的文件：本站书为 ZL17KPlainTxtFile，本地 TXT 为 ZLTxtFile
     * （两者都带书架书籍和书签），本地 EPUB 为文件本身。书籍 id 即本地书的路径。没有书时为 null。
     */
    public ZLFile fileFromIntent(Intent intent) {
        ReadIntent readIntent = (ReadIntent) intent.getSerializableExtra("ChapterIntent");
        if (readIntent == null || readIntent.getShelfBook() == null) {
            return null;
        }
        ShelfBook book = readIntent.getShelfBook();
        SOURCE_TYPE sourceType = readIntent.getSourceType();
        Bookmark bookmark = readIntent.getStartPosition();
        ZLTxtFile file;
        // The OR means any book opened with ST_LOCALFILE, a TXT included, takes this branch and
        // returns a path-based file before the shelf book and bookmark are attached below.
        if (book.getBookType() == IBook.BookType.Type_Epub.ordinal() || sourceType == SOURCE_TYPE.ST_LOCALFILE) {
            return ZLFile.createFileByPath(book.getBookId());
        } else if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
            file = new ZLTxtFile(book.getBookId(), book.getBookName(), readIntent.getChapterId());
            // 未指定段落时（ST_LOCALFILE_TXT）从书签或上次位置继续
            file.setUsingStoredPosition(sourceType == SOURCE_TYPE.ST_LOCALFILE_TXT);
        } else {
            // Every other book type is handled as a site book.
            file = new ZL17KPlainTxtFile(book.getBookId(), book.getBookName(), readIntent.getChapterId());
            // 从书签打开，或从书籍介绍打开且未指定章节或与记录同一章（ST_BOOKINTRODUCTION）时，回到保存的位置
            boolean usingStored = bookmark != null;
            // Checked only when there is no bookmark. Example: with a stored position tagged
            // "c12", an empty requested chapter or a request for "c12" gives true, while a request
            // for "c13" gives false.
            if (!usingStored && sourceType == SOURCE_TYPE.ST_BOOKINTRODUCTION) {
                ReadBook readBook = ReadBook.getByFile(file);
                ZLTextPosition position = readBook != null ? readBook.getStoredPosition() : null;
                usingStored = position != null && position.getTag() != null
                        && (TextUtils.isEmpty(readIntent.getChapterId()) || position.getTag().equals(readIntent.getChapterId()));
            }
            file.setUsingStoredPosition(usingStored);
        }
        // Attached in both ZLTxtFile branches; the bookmark may be null.
        file.setShelfBook(book);
        file.setBookMark(bookmark);
        return file;
    }

    /** 最近阅读：本书移到最后（列表中最先显示），记为可直接打开阅读 */
    private void recordRecentlyRead(ShelfBook book) {
        // Books without an id are not recorded, because the id is the map key.
        if (book == null || TextUtils.isEmpty(book.getBookId())) {
            return;
        }
        CacheManager cache = CacheManager.get(this);
        BookRecentlyInfo info = (BookRecentlyInfo) cache.getAsObject(KEY_RECENTLY_READ);
        if (info == null) {
            info = new BookRecentlyInfo();
        }
        // Removing first and putting the same key back reuses any stored bean and, when the map
        // keeps insertion order, moves the book to the end; a new bean is made only on a first
        // read.
        BookRecentlyInfo.BookRecentlyInfoBean bean = info.getMap().remove(book.getBookId());
        if (bean == null) {
            bean = new BookRecentlyInfo.BookRecentlyInfoBean();
        }
        bean.setBookId(book.getBookId());
        bean.setName(book.getBookName());
        bean.setAuthor(book.getAuthorName());
        bean.setCover(book.getBookImg());
        bean.setHaveRead(1);
        info.getMap().put(book.getBookId(), bean);
        // The whole object is written back, so every call rewrites the cached list.
        cache.put(KEY_RECENTLY_READ, info);
    }

    @Override
    public String getPageId() {
        // The same id is given to the banner view in onCreate.
        return "ReadActivity";
    }

    /** 阅读页自己画夜间主题，不加夜间遮罩 */
    @Override
    protected boolean allowNightMode() {
        return false;
    }

    /**
     * Looks the widget up on every call instead of caching it.
     */
    public ZLAndroidWidget getZLWidget() {
        return (ZLAndroidWidget) findViewById(R.id.read_widget);
    }

    public ShelfBook getCurrentShelfBook() {
        return shelfBook;
    }

    /** 打开阅读页的来源（EXTRA_SOURCE_SIGN） */
    public int getBookSourceType() {
        return sourceSign;
    }

    /** 来源对应的任务 id（EXTRA_AD_SPECIFIC_ID） */
    public int getBookStatus() {
        return adSpecificId;
    }

    /** 赚积分任务 id（EXTRA_AD_SPECIFIC_ID） */
    @Override
    public int getStatus() {
        return adSpecificId;
    }

    /** 来源（EXTRA_SOURCE_SIGN），256 为从赚积分任务打开 */
    @Override
    public int getIntegral() {
        return sourceSign;
    }

    /**
     * 章节读入后（引擎的章节阅读器调用）：翻入下一章时，每翻过插页广告（GG-31）的 showChapterCount 章弹出章节间插页
     * （屏蔽广告的用户取不到该广告）；VIP 章节在用户未包月、未买断本书时弹出包月页
     */
    public void onChapterChanged(final Chapter chapter, boolean toEnd) {
        Chapter previous = currentChapter;
        currentChapter = chapter;
        AdvertData insert = AdManager.getSlot31Advert(true);
        // Only a turn from the previous chapter into its recorded next chapter counts; any other
        // change, such as a jump, neither counts nor resets. The increment sits last in the
        // condition, so it runs only for such turns. With no insert advert the threshold is
        // Integer.MAX_VALUE and the dialog never shows. Example: with showChapterCount 3, three
        // next-chapter turns give 1, 2, 3, and the third shows the dialog and resets the count to
        // 0.
        if (chapter != null && previous != null && previous.getNextChapter() != null
                && chapter.getId().equals(previous.getNextChapter().getId())
                && ++chaptersSinceInsert >= (insert != null ? insert.getShowChapterCount() : Integer.MAX_VALUE)) {
            chaptersSinceInsert = 0;
            ReadChapterAdDialog.newInstance(shelfBook.getBookName(), shelfBook.getAuthorName(), chapter.getName(),
                    "1".equals(chapter.getIsVip())).showInActivity(this);
        }
        if (chapter != null && "1".equals(chapter.getIsVip()) && shelfBook != null) {
            ApiRequests.getVipStatus(shelfBook.getBookId(), new ResponseListener<VipStatusBean>() {
                @Override
                public void onResponse(VipStatusBean status, RequestDataException e) {
                    // The reply arrives asynchronously; the dialog shows only if the request
                    // succeeded, the user has neither membership nor a buyout, the screen is not
                    // finishing and the reader is still on the same chapter, so a late reply for
                    // an earlier chapter is dropped.
                    if (e == null && status != null && status.getIsVip() != 1 && status.getBuyout() != 1
                            && !isFinishing() && chapter == currentChapter) {
                        // Both prices are divided by 100 before they are passed to the dialog.
                        ReadChapterVipDialog.newInstance(chapter.getName(), status.getVipPrice() / 100, status.getVipMarkPrice() / 100)
                                .showInActivity(ReadActivity.this);
                    }
                }
            });
        }
    }

    public void openDrawer() {
        // Without a book the drawer does not open, and the tabs stay inert because selectDrawerTab
        // needs the views made here.
        if (shelfBook == null) {
            return;
        }
        // 每次新建：旧视图移除时会注销目录加载的回调
        drawerContent.removeAllViews();
        chapterContentView = new ChapterContentView(this);
        bookmarkListView = new BookmarkListView(this);
        drawerContent.addView(chapterContentView);
        drawerContent.addView(bookmarkListView);
        chapterContentView.loadBook(shelfBook, currentChapter);
        bookmarkListView.setData(shelfBook);
        // The directory tab is selected before the drawer slides in.
        selectDrawerTab(0);
        drawerLayout.openDrawer(drawerPanel);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerPanel);
    }

    private void selectDrawerTab(int tab) {
        // Before the first openDrawer no views exist, so tab clicks are ignored.
        if (chapterContentView == null) {
            return;
        }
        chapterContentView.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        bookmarkListView.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < drawerTabs.length; i++) {
            // The selected tab's text is orange and the other is gray.
            drawerTabs[i].setTextColor(getResources().getColor(i == tab ? R.color.orange_font : R.color.gray_666));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the menu, and exits only when neither is open.
        if (drawerLayout.isDrawerOpen(drawerPanel)) {
            closeDrawer();
        } else if (menuController.isMenuShowing()) {
            menuController.hideMenu();
        } else {
            handleExit();
        }
    }

    /** 保存阅读位置并关闭阅读页 */
    public void handleExit() {
        fbreader.closeWindow();
    }

    public void enterFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** 当前页有书签则删除，否则在当前页加书签 */
    public void toggleBookmark() {
        // No model means no book is open, so nothing changes.
        if (fbreader.Model == null) {
            return;
        }
        List<Bookmark> bookmarks = fbreader.BookTextView.getBookmarksInCurPage();
        // Bookmarks on the current page decide the action; after adding, the toast shows only when
        // addBookmark returns a bookmark.
        if (bookmarks.isEmpty()) {
            if (fbreader.BookTextView.addBookmark() != null) {
                ToastUtil.showToast(R.string.txt_mark_added);
            }
        } else {
            for (Bookmark bookmark : bookmarks) {
                // Each bookmark is removed from both the database and the model's in-memory list
                // so the two stay in agreement.
                SQLiteBooksDatabase.Instance().deleteBookmark(bookmark);
                fbreader.Model.getAllBookmarks().remove(bookmark);
            }
            ToastUtil.showToast(R.string.txt_mark_deleted);
        }
        if (fbreader.getViewWidget() != null) {
            // Reset then repaint the widget so the page is drawn again with the changed bookmarks.
            fbreader.getViewWidget().reset();
            fbreader.getViewWidget().repaint();
        }
    }

    /** 菜单的“下载”：下载整本书（书架下载的流程，阅读页内不弹下载框） */
    public void showBookDetail() {
        ShelfBookDownloader.downloadBook(this, shelfBook);
    }

    /** 阅读页四周（广告条所在的底部）跟随阅读主题的背景 */
    public void loadWallpaper() {
        View root = findViewById(R.id.read_root);
        Object value = ReadSettings.getInstance().getBackgroundValue();
        // A colour fills the root, a string names an asset bitmap loaded through BitmapCache, and
        // any other value leaves the background unchanged.
        if (value instanceof ZLColor) {
            root.setBackgroundColor(ZLAndroidColorUtil.rgb((ZLColor) value));
        } else if (value instanceof String) {
            root.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapCache.getInstance().loadAssetBitmap((String) value)));
        }
        // 章末广告盖在页底的文字上，用同样的背景
        chapterEndAdView.setBackgroundDrawable(root.getBackground().getConstantState().newDrawable());
        bannerView.refreshNightMark();
    }

    /** 亮度 0..255（设置弹窗的进度），同时保存 */
    public void setScreenBrightness(int level) {
        ZLAndroidLibrary.Instance().ScreenBrightnessLevelOption.setValue(level);
        // The level is raised to at least 1 before scaling: 0 gives 1/255 (about 0.004), 128 about
        // 0.5 and 255 gives 1.0. The saved option keeps the raw level.
        applyWindowBrightness(Math.max(level, 1) / 255f);
    }

    /** 跟随系统亮度 */
    public void resetScreenBrightness() {
        // BRIGHTNESS_OVERRIDE_NONE lets the system brightness apply to this window.
        applyWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /** 按设置恢复亮度：自动亮度时跟随系统，否则用保存的亮度 */
    public void applyStoredBrightness() {
        if (ReadSettings.getInstance().isAutoReadLight()) {
            resetScreenBrightness();
        } else {
            // Uses the same 1 to 255 scaling as setScreenBrightness.
            applyWindowBrightness(Math.max(ZLAndroidLibrary.Instance().ScreenBrightnessLevelOption.getValue(), 1) / 255f);
        }
    }

    private void applyWindowBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness;
        // The changed attributes take effect only once they are set back on the window.
        getWindow().setAttributes(params);
    }

    public void reportListenClick(GlobalConstants.ListenType type) {
        // Without a book an empty id is logged; the listen type's enum name is the message.
        LogService.getInstance().logWithMsg(shelfBook != null ? shelfBook.getBookId() : "", "2004", "listen", type.name());
    }

    /** 每读入一章：有已缓存的全屏视频广告就播放，否则请求一次（GG-72） */
    public void recordVideoAdRead(String bookId, String chapterId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The work is posted to the UI thread, and a screen that is already finishing
                // shows nothing.
                if (isFinishing()) {
                    return;
                }
                // A ready video is shown; otherwise a load is triggered only when the manager is
                // idle, so calls during a load do nothing.
                if (videoAdManager.isVideoReady()) {
                    videoAdManager.showFullScreenVideo();
                } else if (!videoAdManager.isBusy()) {
                    videoAdManager.triggerMarkAdShown();
                }
            }
        });
    }

    /** 读入一章后刷新一次底部广告条 */
    public void scheduleBannerRefresh(final boolean refresh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing false does nothing, and the banner is refreshed only while the screen is
                // not finishing.
                if (refresh && !isFinishing()) {
                    bannerView.showBanner();
                }
            }
        });
    }

    /** 联网读取章节时暂停广告加载（可在后台线程调用） */
    public void setAdsEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerView.setLoadFlag(enabled);
            }
        });
    }

    /** 章末广告（GG-78）是否正显示在本章最后一页上 */
    public boolean isChapterEndAdVisible() {
        // isShown also requires every ancestor to be visible, so a hidden parent reports false
        // even when the advert itself is VISIBLE.
        return chapterEndAdView.isShown();
    }

    // 阅读页内的插页广告结果：展示即上报，失败记事件

    private void reportAdResult(String advId, AdvertData data, int state, String expJson) {
        // No data means nothing to report. State 1 reports a show under advId; any other state
        // logs the failure event with expJson.
        if (data == null) {
            return;
        }
        if (1 == state) {
            AdvertTracker.reportShow(this, advId, data);
        } else {
            AdvertTracker.logTrackEvent(data, expJson);
        }
    }

    public void setLyAd(View view, String aid, AdvertData data, int state, String expJson) {
        reportAdResult(aid, data, state, expJson);
    }

    /**
     * Each network-specific method first reports the impression to its own SDK object, only when
     * showReport is set and that object exists, then shares reportAdResult.
     */
    public void setBaiduAd(NativeResponse ad, RelativeLayout container, boolean showReport, String advId, AdvertData data, int state, String expJson) {
        if (showReport && ad != null) {
            ad.a(container);
        }
        reportAdResult(advId, data, state, expJson);
    }

    public void setJuxiaoAd(TorchNativeAd ad, RelativeLayout container, boolean showReport, String advId, AdvertData data, int state, String expJson) {
        if (showReport && ad != null) {
            ad.onAdShowed(container);
        }
        reportAdResult(advId, data, state, expJson);
    }

    public void setGdtAd(NativeADDataRef ad, RelativeLayout container, boolean showReport, String advId, AdvertData data, int state, String expJson) {
        if (showReport && ad != null) {
            ad.onExposured(container);
        }
        reportAdResult(advId, data, state, expJson);
    }

    public void setGdtMdAd(String cid, AdvertData data, int state, String expJson) {
        reportAdResult(cid, data, state, expJson);
    }

    /**
     * Here the impression is sent by reporting the given URLs.
     */
    public void setTtApiAd(List<String> urls, boolean showReport, String advId, AdvertData data, int state, String expJson) {
        if (showReport) {
            TTApiClient.reportUrls(urls);
        }
        reportAdResult(advId, data, state, expJson);
    }

    public void setTtSdkAd(String advId, AdvertData data, int state, String expJson) {
        reportAdResult(advId, data, state, expJson);
    }

    public void setDianGuanAd(AdRequest request, boolean showReport, String advId, AdvertData data, int state, String expJson) {
        if (showReport && request != null) {
            request.onShowedReport();
        }
        reportAdResult(advId, data, state, expJson);
    }

    /**
     * Unlike reportAdResult, a failed state reports the failure against cid instead of logging an
     * expJson, which this method does not take.
     */
    public void setZtAd(String cid, AdvertData data, int state) {
        if (data == null) {
            return;
        }
        if (1 == state) {
            AdvertTracker.reportShow(this, cid, data);
        } else {
            AdvertTracker.reportFail(cid, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerView.resumeAd();
        // Elapsed realtime ignores wall-clock changes; onPause turns the gap into whole seconds,
        // so 95,800 ms credits 95.
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerView.pauseAd();
        // The position is saved on every pause, so leaving the screen keeps the reading place.
        fbreader.storePosition();
        // 阅读时长计入阅读任务（类型 2）
        EarnMoneyCache.addReadTime((int) ((SystemClock.elapsedRealtime() - resumedAt) / 1000), 2);
    }

    @Override
    protected void onDestroy() {
        // The menu controller is released before the activity's own teardown.
        menuController.release();
        super.onDestroy();
    }
}
