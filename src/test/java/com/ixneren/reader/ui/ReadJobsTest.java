/*
 * Opens books from their detail pages and drives the reader under Robolectric with native graphics
 * at a fixed screen size, all against the local server. Pages are turned by touch events on the
 * reader widget. The checks cover chapter loading and caching, the style menu, the bookmark and
 * contents drawer, the book end, whole-book downloads, chapter-end and insert adverts, and the VIP
 * dialog. The reader's state is read through the FBReaderApp and ZLApplication singletons. The
 * page must be drawn before it is tapped, because drawing is what lays the text out. Every reader
 * that openReader opens goes into a static list, which the @After method empties by destroying
 * each reader still alive.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.ixneren.ads.AdManager;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.book.BuyBookDialog;
import com.ixneren.reader.book.DownloadBookDialog;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.ui.dialog.ReadChapterAdDialog;
import com.ixneren.reader.ui.dialog.ReadChapterVipDialog;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.BookmarkListView;
import com.ixneren.reader.ui.view.ChapterContentView;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.entity.BookRecentlyInfo;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LocalServer;

/**
 * Reading jobs on the local server's books, from the book detail page: open, page
 * across chapters, the menu's style, bookmarks and contents in the drawer, the book end and the
 * whole-book download; chapter-end pages (GG-31 insert, GG-78 advert) and VIP prices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadJobsTest {

    /** The readers this test opened. */
    private static final java.util.List<ReadActivity> readers = new java.util.ArrayList<ReadActivity>();

    /**
     * Idles once before each test, so work queued while the test application started has been
     * handled.
     */
    @Before
    public void deliverServiceConnections() {
        AppDriver.idle();
    }

    /**
     * The user leaves the readers at the end: a reader left open kept its chapter-end page's advert
     * on the event bus, and its load of the next test's advert picture cancelled that test's own.
     */
    @org.junit.After
    public void leaveReaders() {
        // Readers already closed, for example by back, are skipped. Destroying one twice is
        // avoided.
        for (ReadActivity read : readers) {
            if (!read.isDestroyed()) {
                new Instrumentation().callActivityOnDestroy(read);
            }
        }
        // The list is static and outlives each test, so it is cleared here. Otherwise the next
        // test would destroy readers it never opened.
        readers.clear();
        AppDriver.idle();
    }

    /** Idles the main looper while background work runs, until the condition holds (bounded). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checked once before any sleep, so a condition that already holds returns at once. Then
        // up to 80 rounds of 50 ms sleep plus 300 ms of looper time, about 4 s of real time and 24
        // s of looper time. The failure message carries the last toast, which is often the app's
        // own error text.
        boolean held = condition.call();
        for (int i = 0; i < 80 && !held; i++) {
            Thread.sleep(50);
            AppDriver.idleFor(300);
            held = condition.call();
        }
        assertTrue("last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), held);
    }

    private static <T extends Activity> T awaitStarted(final Activity from, final Class<T> type) throws Exception {
        // The result goes into a one-element array because the anonymous class can only capture
        // final locals.
        final Object[] started = new Object[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // follow is retried every round until the started activity can be built, since the
                // intent may be recorded only after background work.
                started[0] = AppDriver.follow(from, type);
                return started[0] != null;
            }
        });
        return type.cast(started[0]);
    }

    /** The app started from its launcher, then the book's detail page as a book link opens it. */
    private static BookDetailActivity openDetail(String bookId) throws Exception {
        FrameActivity frame = AppDriver.startMainFrame();
        ReaderNavigator.openBookDetail(frame, bookId);
        final BookDetailActivity detail = AppDriver.follow(frame, BookDetailActivity.class);
        // A non-empty book name means the server's detail has arrived and been bound. The read and
        // download buttons are used only after that.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView name = (TextView) detail.findViewById(R.id.book_detail_name_view);
                return name != null && name.getText().length() > 0;
            }
        });
        return detail;
    }

    /** The book detail's read button, as the reader is usually opened. */
    private static ReadActivity openReader(String bookId) throws Exception {
        BookDetailActivity detail = openDetail(bookId);
        detail.findViewById(R.id.book_detail_to_read_view).performClick();
        ReadActivity read = awaitStarted(detail, ReadActivity.class);
        // Added before the chapter wait, so even a reader whose wait fails is destroyed by @After.
        readers.add(read);
        // A null id accepts whatever chapter opens first. Callers check the id themselves, because
        // a book reopens where it was left.
        awaitChapter(null);
        return read;
    }

    private static Chapter reading() {
        FBReaderApp app = (FBReaderApp) FBReaderApp.Instance();
        // Null until the reader has created the app and loaded a book model. Callers poll it
        // rather than assume a chapter is there.
        return app == null || app.Model == null ? null : ((IChapterReadBook) app.Model.Book).getReader().getReadingChapter();
    }

    private static void awaitChapter(final String chapterId) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Chapter chapter = reading();
                // With a null id any loaded chapter counts. Otherwise the chapter ids must be
                // equal.
                return chapter != null && (chapterId == null || chapterId.equals(chapter.getId()));
            }
        });
    }

    private static ZLView view() {
        return ZLApplication.Instance().getCurrentView();
    }

    /** A tap at that fraction of the page's width, then the page animation run to its end. */
    private static void tap(ReadActivity read, float fraction) {
        View widget = read.getZLWidget();
        drawPage(read);
        long now = SystemClock.uptimeMillis();
        // The tap lands at that fraction of the width, halfway down. On a widget 1000 px wide, 0.9
        // taps at x = 900 (next page) and 0.1 taps at x = 100 (previous page). A centre tap at 0.5
        // opens the menu.
        float x = widget.getWidth() * fraction, y = widget.getHeight() / 2f;
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 20 rounds of 50 ms plus computeScroll, one second in all, run the page-turn animation to
        // its end before the caller reads the page.
        for (int i = 0; i < 20; i++) {
            AppDriver.idleFor(50);
            widget.computeScroll();
        }
    }

    /** Draws the page as a frame would, which lays the text out at the widget's size. */
    private static void drawPage(ReadActivity read) {
        View widget = read.getZLWidget();
        // The widget must already have a non-zero size, since createBitmap rejects a width or
        // height of zero.
        widget.computeScroll();
        widget.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The frame a device draws after the page changed (Robolectric's window draws none itself). */
    private static void frame(ReadActivity read) {
        drawPage(read);
        // Invalidating after the draw, then idling, runs the handlers a device would run on that
        // frame, such as those that show or hide the chapter-end advert.
        read.getZLWidget().invalidate();
        AppDriver.idle();
    }

    /** Pages of the current chapter, counted by turning from its first page to its last. */
    private static int pageCount(ReadActivity read) {
        // Starts at 1, so a one-page chapter counts as one. Turns back to the first page, then
        // counts forward taps, which leaves the view on the chapter's last page.
        int pages = 1;
        drawPage(read);
        while (view().canScroll(ZLView.PageIndex.previous)) {
            tap(read, 0.1f);
        }
        while (view().canScroll(ZLView.PageIndex.next)) {
            tap(read, 0.9f);
            pages++;
        }
        return pages;
    }

    /** How many show reports of that slot and advert ("0,GG-31,31") the server has recorded. */
    private static int shows(String entry) {
        // Counts exact matches of the whole entry among the report bodies the server has recorded.
        // Tests compare the count with one taken before, since earlier tests may have added
        // entries.
        return java.util.Collections.frequency(LocalServer.recordedText("/pvuvreport"), entry);
    }

    /** The menu's item of that title (directory, style, night, settings). */
    private static void menuItem(ReadActivity read, int title) {
        View bar = read.findViewById(R.id.read_menu_widget);
        // Finds the item in the menu bar by its title text.
        clickByText(bar, read.getString(title));
    }

    private static boolean clickByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Clicks the label's parent, the item that holds the label, and returns that click's
            // result. A false result lets the search go on with the following views.
            return ((View) view.getParent()).performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickByText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void openFromDetailPagesIntoNextChapterAndReopensThere() throws Exception {
        // Caches a type 2 read task before the reader opens, so the reading time below counts
        // toward it.
        EarnReadTimeData readTask = new EarnReadTimeData();
        readTask.setType(2);
        readTask.setId(997);
        EarnMoneyCache.saveReadTask(readTask);
        ReadActivity read = openReader("10001");
        awaitChapter("1001");
        // Time spent reading counts toward the read tasks.
        AppDriver.idleFor(30000);
        new Instrumentation().callActivityOnPause(read);
        new Instrumentation().callActivityOnResume(read);
        assertTrue(EarnMoneyCache.getReadTime(2, 997) >= 30);
        assertTrue(ChapterFileCache.hasChapter("10001", "1001"));
        // The recently-read cache maps the book id to its entry, and that entry carries the book's
        // name.
        BookRecentlyInfo recent = (BookRecentlyInfo) CacheManager.get(read).getAsObject("recently_read");
        assertEquals("山城夜雨", recent.getMap().get("10001").getName());

        // A tap on the right of the chapter's last page loads the next chapter from the server.
        assertFalse(view().canScroll(ZLView.PageIndex.next));
        tap(read, 0.9f);
        awaitChapter("1002");
        assertTrue(ChapterFileCache.hasChapter("10001", "1002"));
        tap(read, 0.1f);
        awaitChapter("1001");
        tap(read, 0.9f);
        awaitChapter("1002");

        // Back leaves the reader; reading again continues at the chapter kept for the book.
        read.onBackPressed();
        AppDriver.idle();
        assertTrue(read.isFinishing());
        openReader("10001");
        awaitChapter("1002");
    }

    @Test
    @Config(qualifiers = "w160dp-h240dp-xxhdpi")
    public void styleMenuFontSizeChangesPageCountAndThemeSetsColours() throws Exception {
        ReadActivity read = openReader("10002");
        awaitChapter("2001");
        tap(read, 0.5f);
        assertTrue(((com.ixneren.reader.ui.view.readmenu.ReadMenuWidget) read.findViewById(R.id.read_menu_widget)).isMenuShowing());
        menuItem(read, R.string.txt_read_style);
        AppDriver.idleFor(400);
        PopupWindow style = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(style.isShowing());
        // Resets to the default font size first, so the starting count does not depend on what an
        // earlier test left.
        style.getContentView().findViewById(R.id.btn_font_size_default).performClick();
        int before = pageCount(read);
        // Twenty increases push the size well above the default. The reflowed chapter must need
        // more pages.
        for (int i = 0; i < 20; i++) {
            style.getContentView().findViewById(R.id.btn_increase).performClick();
        }
        AppDriver.idle();
        int after = pageCount(read);
        assertTrue(before + " -> " + after, after > before);

        style.getContentView().findViewById(R.id.btn_nostalgia).performClick();
        FBReaderApp app = (FBReaderApp) FBReaderApp.Instance();
        // The nostalgia theme sets its wallpaper and text colour. The OR with 0xFF000000 makes the
        // stored colour opaque, so it compares with the resource colour, which carries full alpha.
        assertEquals("wallpapers/read_nostalgia_bg.png", app.getColorProfile().WallpaperOption.getValue());
        assertEquals(read.getResources().getColor(R.color.battery_fill_color_nostalgia),
                app.getColorProfile().RegularTextOption.getValue().getIntValue() | 0xFF000000);
    }

    @Test
    public void bookmarkAddedFromMenuIsListedOpenedAndDeletedInDrawer() throws Exception {
        ReadActivity read = openReader("10003");
        awaitChapter("3001");
        tap(read, 0.5f);
        drawPage(read);
        // The centre tap above opened the menu. The page is drawn again so the bookmark button can
        // take the page's position, and exactly one bookmark then falls on the current page.
        read.findViewById(R.id.btn_book_mark).performClick();
        AppDriver.idleFor(400);
        assertEquals(1, view().getBookmarksInCurPage().size());

        // The directory opens the drawer: the contents list the book's chapters; one opens there.
        tap(read, 0.5f);
        menuItem(read, R.string.txt_directory);
        AppDriver.idleFor(400);
        // The drawer holds the contents view as child 0 and the bookmark list as child 1.
        final ChapterContentView contents = (ChapterContentView) ((android.view.ViewGroup) read.findViewById(R.id.read_drawer_content)).getChildAt(0);
        final ListView chapters = (ListView) contents.findViewById(R.id.chaptercontent_chapterlist);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chapters.getAdapter() != null && chapters.getAdapter().getCount() == 3;
            }
        });
        // Position 2 is the third of the three chapters, so 3003 opens.
        chapters.performItemClick(null, 2, 2);
        awaitChapter("3003");

        tap(read, 0.5f);
        menuItem(read, R.string.txt_directory);
        AppDriver.idleFor(400);
        read.findViewById(R.id.read_drawer_tab_mark).performClick();
        BookmarkListView marks = (BookmarkListView) ((android.view.ViewGroup) read.findViewById(R.id.read_drawer_content)).getChildAt(1);
        final ListView list = (ListView) marks.findViewById(R.id.chaptercontent_chapterlist);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // The only bookmark leads back to 3001, where it was added.
        list.performItemClick(null, 0, 0);
        awaitChapter("3001");

        // A long click asks to delete, and the dialog's yes button confirms it. Both the list and
        // the page then lose the bookmark.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        AppDriver.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(view().getBookmarksInCurPage().isEmpty());
    }

    @Test
    public void pagingPastLastChapterOpensBookEndWithRecommendations() throws Exception {
        ReadActivity read = openReader("10003");
        awaitChapter("3001");
        tap(read, 0.9f);
        awaitChapter("3002");
        tap(read, 0.9f);
        awaitChapter("3003");
        // Offline at the last chapter's end: the chapter stays, with the network tip.
        ConnectivityManager network = (ConnectivityManager) read.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored. Setting null makes the app see no
        // network.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Offline at the last chapter's end, the tap shows the network toast, starts nothing and
        // keeps chapter 3003.
        tap(read, 0.9f);
        AppDriver.idleFor(1000);
        assertEquals(read.getString(R.string.txt_network_exception), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(read).peekNextStartedActivity());
        assertEquals("3003", reading().getId());
        shadowOf(network).setActiveNetworkInfo(online);
        tap(read, 0.9f);
        // Back online, the same tap opens the book end. Its state text and two recommendations
        // fill in, and the first recommendation leads to a book detail.
        BookEndActivity end = awaitStarted(read, BookEndActivity.class);
        final TextView state = (TextView) end.findViewById(R.id.tv_book_state);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.getText().length() > 0;
            }
        });
        assertEquals(end.getString(R.string.book_end_state_2), state.getText().toString());
        android.view.ViewGroup row = (android.view.ViewGroup) end.findViewById(R.id.layout_recommend);
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();
        assertEquals(BookDetailActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFromDetailCachesWholeBookAndPricedBookAsksToBuy() throws Exception {
        BookDetailActivity detail = openDetail("10003");
        detail.findViewById(R.id.book_detail_to_download_view).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getFragmentManager().findFragmentByTag(DownloadBookDialog.class.getName()) != null;
            }
        });
        final Intent[] command = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Drains the services started so far until one carries the download command. Other
                // intents are read and dropped.
                for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); next != null && command[0] == null;
                        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                    if (next.hasExtra(ChapterDownloadManager.COMMAND_EXTRA)) {
                        command[0] = next;
                    }
                }
                return command[0] != null;
            }
        });
        assertEquals("10003", command[0].getStringExtra("bookId"));
        final ChapterDownloadManager[] service = new ChapterDownloadManager[1];
        // startService under Robolectric only records the intent. The test therefore binds the
        // service and hands it the recorded intent by itself.
        GlobalApp.getInstance().bindService(new Intent(GlobalApp.getInstance(), ChapterDownloadManager.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((ChapterDownloadManager.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        AppDriver.idle();
        service[0].onStartCommand(command[0], 0, 1);
        // The whole-book download has to cache every chapter after the first, here 3002 and 3003.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChapterFileCache.hasChapter("10003", "3002") && ChapterFileCache.hasChapter("10003", "3003");
            }
        });

        // Book 10002 has a price, so the download button opens the buy dialog instead, showing a
        // price that ends in 80.
        BookDetailActivity priced = openDetail("10002");
        priced.findViewById(R.id.book_detail_to_download_view).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return priced.getFragmentManager().findFragmentByTag(BuyBookDialog.class.getName()) != null;
            }
        });
        BuyBookDialog buy = (BuyBookDialog) priced.getFragmentManager().findFragmentByTag(BuyBookDialog.class.getName());
        assertTrue(((TextView) buy.getDialog().findViewById(R.id.dlg_buy_book_price_view)).getText().toString().endsWith("80"));
    }

    @Test
    public void insertPageOpensEveryAdvertsChapterCountWithItsAdvertAndLeadsOn() throws Exception {
        // The book opens at its first chapter, or where an earlier test left it; each chapter is one page.
        final ReadActivity read = openReader("10001");
        // The count is taken before reading, since earlier tests may already have reported this
        // advert.
        final int before = shows("0,GG-31,31");
        // Waits until a valid slot-31 advert is loaded. Otherwise the insert page could not have
        // one to show.
        await(() -> AdManager.getValidSlot31Advert() != null);
        // The seed's GG-31 asks for the insert page every second chapter.
        String next = reading().getNextChapter().getId();
        tap(read, 0.9f);
        awaitChapter(next);
        // After the first turn no insert page shows. After the second turn it shows, which matches
        // an insert every second chapter.
        assertNull(read.getFragmentManager().findFragmentByTag(ReadChapterAdDialog.class.getName()));
        next = reading().getNextChapter().getId();
        tap(read, 0.9f);
        awaitChapter(next);
        await(() -> read.getFragmentManager().findFragmentByTag(ReadChapterAdDialog.class.getName()) != null);
        final android.app.Dialog page = ((ReadChapterAdDialog) read.getFragmentManager().findFragmentByTag(ReadChapterAdDialog.class.getName())).getDialog();
        assertEquals("山城夜雨", ((TextView) page.findViewById(R.id.txt_book_name)).getText().toString());
        // The insert page names the book and the chapter that comes next, and the reader already
        // has that chapter open.
        assertEquals("下一章: " + reading().getName(), ((TextView) page.findViewById(R.id.txt_second_chapter)).getText().toString());
        // Its advert is the server's GG-31, shown and reported.
        await(() -> page.findViewById(R.id.adimg) != null && ((ImageView) page.findViewById(R.id.adimg)).getDrawable() != null
                && shows("0,GG-31,31") > before);
        // The next-chapter button closes the page, stays on the new chapter and leaves the reader
        // open.
        page.findViewById(R.id.each_btn_nextChapter).performClick();
        AppDriver.idle();
        assertFalse(page.isShowing());
        assertEquals(next, reading().getId());
        assertFalse(read.isFinishing());
    }

    @Test
    @Config(qualifiers = "w160dp-h240dp-xxhdpi")
    public void chaptersLastPageShowsChapterEndAdvertReportedOnce() throws Exception {
        int before = shows("0,GG-78,78");
        ReadActivity read = openReader("10003");
        // On the small screen the chapter has several pages, and the loop turns to its last page.
        while (view().canScroll(ZLView.PageIndex.next)) {
            tap(read, 0.9f);
        }
        // The frame after the last turn is what shows the chapter-end advert and sends its show
        // report.
        frame(read);
        await(() -> shows("0,GG-78,78") > before);
        assertTrue(read.isChapterEndAdVisible());
        assertNotNull(((ImageView) read.findViewById(R.id.read_chapter_end_ad).findViewById(R.id.adimg)).getDrawable());
        // Two more seconds of looper time must add no second report, so the show is reported once:
        // before + 1.
        AppDriver.idleFor(2000);
        assertEquals(before + 1, shows("0,GG-78,78"));
        // The page before hides it.
        tap(read, 0.1f);
        frame(read);
        assertFalse(read.isChapterEndAdVisible());
    }

    @Test
    public void vipChapterOffersMonthlyOrderToNonVipReader() throws Exception {
        final ReadActivity read = openReader("10002");
        awaitChapter("2001");
        tap(read, 0.5f);
        menuItem(read, R.string.txt_directory);
        AppDriver.idleFor(400);
        ChapterContentView contents = (ChapterContentView) ((android.view.ViewGroup) read.findViewById(R.id.read_drawer_content)).getChildAt(0);
        final ListView chapters = (ListView) contents.findViewById(R.id.chaptercontent_chapterlist);
        // Seven rows: two volume headers plus five chapters.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chapters.getAdapter() != null && chapters.getAdapter().getCount() == 7;
            }
        });
        // Two volumes: a volume row heads each; the fourth chapter is the first VIP one.
        assertTrue(read.getFragmentManager().findFragmentByTag(ReadChapterVipDialog.class.getName()) == null);
        // Row 5 is chapter 2004, the fourth chapter and the first VIP one, behind the second
        // volume's header. Opening it shows the VIP dialog.
        chapters.performItemClick(null, 5, 5);
        awaitChapter("2004");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return read.getFragmentManager().findFragmentByTag(ReadChapterVipDialog.class.getName()) != null;
            }
        });
        ReadChapterVipDialog vip = (ReadChapterVipDialog) read.getFragmentManager().findFragmentByTag(ReadChapterVipDialog.class.getName());
        assertEquals("第四章 灯塔", ((TextView) vip.getDialog().findViewById(R.id.chapter_name)).getText().toString());
        // The seed's prices in cents, shown in yuan.
        assertEquals("￥30元", ((TextView) vip.getDialog().findViewById(R.id.sign_price)).getText().toString());
        assertEquals(" 15元）", ((TextView) vip.getDialog().findViewById(R.id.now_price)).getText().toString());
        // The buy button tries the monthly order. No payment app is installed here, so the
        // not-installed toast shows and the dialog stays added.
        vip.getDialog().findViewById(R.id.layout_bug_vip_btn).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return read.getString(R.string.txt_weixin_not_install).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(vip.isAdded());
    }
}
