/*
 * Static helpers that build intents and start app screens: the reading page, book detail, chapter
 * contents, earn-points, points shop, monthly reading, home frame tabs, daily sign-in, book end
 * and sharing. Reading requests go through buildReadIntent, which wraps the chapter, book and
 * source into a ReadIntent and picks local-file source types for TXT books. createReadIntent then
 * bundles that ReadIntent, and openChapterWithSource targets ReadActivity.
 */
package com.ixneren.reader.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.network.UrlManager;

/**
 * 阅读相关Activity 跳转
 * <p>路由跳转统一方法
 */
public class ReaderNavigator {

    /**
     * <p/>
     * 启动阅读页面
     *
     * @param context     上下文
     * @param book        书籍
     * @param chapterName 章节Id
     */
    public static void openChapter(Context context, ShelfBook book, String chapterName) {
        // Defaults the source to ST_BOOKINTRODUCTION and readFromOld to false.
        openChapterWithSource(context, book, chapterName, SOURCE_TYPE.ST_BOOKINTRODUCTION, false);
    }

    public static void openChapterWithSource(Context context, ShelfBook book, String chapterId, SOURCE_TYPE sourceType, boolean readFromOld) {
        Intent intent = createReadIntent(chapterId, book, sourceType, readFromOld);
        // The intent from createReadIntent has no target, so the class is set here before the
        // activity is started.
        intent.setClass(context, ReadActivity.class);
        context.startActivity(intent);
    }

    public static Intent createReadIntent(String chapId, ShelfBook book, SOURCE_TYPE type, boolean readFromOld) {
        ReadIntent ri = buildReadIntent(chapId, book, type, readFromOld);

        Bundle bunde = new Bundle();
        Intent localIntent = new Intent();
        // NEW_TASK lets a context that is not an activity start the reader; CLEAR_TOP reuses a
        // reader already in the task and closes the activities above it.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The ReadIntent is stored as a Serializable under the key ChapterIntent, and the
        // receiving screen has to read it with that same key.
        bunde.putSerializable("ChapterIntent", ri);
        localIntent.putExtras(bunde);
        return localIntent;
    }

    public static ReadIntent buildReadIntent(String chapId, ShelfBook book, SOURCE_TYPE type, boolean readFromOld) {
        ReadIntent ri = new ReadIntent();
        ri.setChapterId(chapId);
        ri.setSourceType(type);
        ri.setShelfBook(book);
        if (book != null) {
            ri.setShelfBook(book);
            // TXT books are recognised by comparing the stored int type with the enum ordinal.
            // Without a chapter, the id becomes empty and the source ST_LOCALFILE_TXT; with a
            // chapter, the source becomes ST_LOCALFILE_TXT_DIRECTORY. For example, a TXT book with
            // chapId null opens as ST_LOCALFILE_TXT with chapter "". Other book types keep the
            // caller's source type.
            if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                if (TextUtils.isEmpty(chapId)) {
                    ri.setChapterId("");
                    ri.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT);
                } else {
                    ri.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT_DIRECTORY);
                }
            }
        }
        return ri;
    }

    /**
     * 启动书籍介绍页面
     *
     * @param context 上下文
     * @param bookId  书籍Id
     */
    public static void openBookDetail(Context context, String bookId) {
        context.startActivity(BookDetailActivity.buildIntentWithId(context, bookId));
    }

    public static boolean openBookDetailFromUrl(Context context, String url) {
        boolean hasBook = false;
        // The url counts as a book detail link only when isBookDetailUrl yields a non-empty id;
        // only then does the detail page open and the method return true.
        String bookId = UrlManager.isBookDetailUrl(url);
        if (!TextUtils.isEmpty(bookId)) {
            openBookDetail(context, bookId);
            hasBook = true;
        }
        return hasBook;
    }

    /**
     * 跳转至书籍《介绍界面》，普通书籍使用。
     *
     * @param context    上下文
     * @param bookDetail 书籍
     */
    public static void openBookDetailInfo(Context context, BookDetail bookDetail) {
        context.startActivity(BookDetailActivity.buildIntentWithBook(context, bookDetail));
    }

    /**
     * 跳转至 ChapterContentActivity
     *
     * @param context      context
     * @param shelfBookNew shelfBookNew
     */
    public static void openChapterContent(Context context, ShelfBook shelfBookNew) {
        Intent intent1 = new Intent(context, ChapterContentActivity.class);
        // The book is passed under the extra key book_data.
        intent1.putExtra("book_data", shelfBookNew);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent1);
    }

    /**
     * 跳转到赚取积分页面
     *
     * @param context 上下文
     */
    public static void openEarnIntegral(Context context, String tabValue) {
        Intent intent = new Intent(context, EarnIntegralActivity.class);
        // The tab extra is added only when a tab value is given, so a null or empty value adds no
        // extra.
        if (!TextUtils.isEmpty(tabValue)) {
            intent.putExtra("earn_integral_tab_value", tabValue);
        }
        context.startActivity(intent);
        GlobalApp.getInstance().overrideActivityTransition(context);
    }

    /**
     * 打开积分商城
     *
     * @param context context
     */
    public static void openIntegralShop(Context context) {
        String url = UrlManager.getIntegralShopUrl();
        Intent intent = new Intent(context, StartNewWebActivity.class);
        // The shop address is passed through getCommonUrl before it is handed over under the url
        // extra.
        intent.putExtra("url", UrlManager.getCommonUrl(url));
        context.startActivity(intent);
    }

    /**
     * 跳转至包月阅读界面 MonthlyActivity
     *
     * @param context context
     */
    public static void openMonthly(Context context) {
        Intent intent = new Intent(context, MonthlyActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开首页,index 为 -1
     *
     * @param context context
     */
    public static void openFrame(Context context) {
        context.startActivity(FrameActivity.instance(context, -1));
    }

    /**
     * 打开首页，index 为 5
     *
     * @param context context
     */
    public static void openFrameTab5(Context context) {
        context.startActivity(FrameActivity.instance(context, 5));
    }

    /**
     * 打开首页，index 为 1，并记录日志
     *
     * @param context context
     */
    public static void openFrameTab1(Context context) {
        LogService.getInstance().logSimple("2041", "1-1");
        context.startActivity(FrameActivity.instance(context, 1));
    }

    /**
     * 打开/跳转到签到界面
     *
     * @param context
     */
    public static void openDailySign(Context context) {
        // The sign-in address is the main URL joined with the sign-in path, then extended by
        // getUrlForMoreParams.
        String url = UrlManager.getUrlForMoreParams(UrlManager.getMainUrl() + UrlManager.getDailySignUrl());
        Intent intent = new Intent(context, StartNewWebActivity.class);
        // NEW_TASK lets a context that is not an activity open the sign-in page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("duiba_from", 2);
        context.startActivity(intent);
    }

    /**
     * 打开/跳转至完本界面 BookEndActivity
     *
     * @param context
     * @param bookId
     */
    public static void openBookEnd(Context context, String bookId) {
        Intent i = new Intent(context, BookEndActivity.class);
        i.putExtra("key_book_id", bookId);
        context.startActivity(i);
    }

    /**
     * 跳转到分享界面
     * <p/>
     * 仅当 context 为 WebViewActivity 时才会启动
     *
     * @param context        上下文
     * @param shareValue     分享值
     */
    public static void shareWeb(Context context, ContentValues shareValue) {
        Intent intent = new Intent(context, SocialShareActivity.class);
        // The share intent is a copy of one that targets SocialShareActivity, marked as a web
        // share and carrying the given ContentValues.
        Intent shareIntent = new Intent(intent);
        shareIntent.putExtra("share", "jsWeb");
        shareIntent.putExtra("content_value", shareValue);
        // For any other context nothing starts and no error is raised; the result comes back to
        // the WebViewActivity under request code 100.
        if (context instanceof WebViewActivity) {
            ((WebViewActivity) context).startActivityForResult(shareIntent, 100);
        }
    }
}
