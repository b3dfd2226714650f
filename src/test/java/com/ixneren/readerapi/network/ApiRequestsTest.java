package com.ixneren.readerapi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.monthly.MonthlyUtil;
import com.ixneren.reader.search.SearchBookItem;
import com.ixneren.reader.search.SearchItem;
import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.BookDetailActivity;
import com.mianfeia.book.R;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.entity.BookUpdateBean;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.entity.VolumeUpdateBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.ChapterFileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The app's request code against the local server (backend.LocalServer, started by TestGlobalApp).
 * Volley delivers on the main looper, so blocking calls run on a worker while the test idles it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class ApiRequestsTest {

    @Before
    public void deliverDbService() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a blocking call off the main thread, idling the main looper until it returns. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = worker.submit(call);
            long end = System.currentTimeMillis() + 20000;
            while (!future.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return future.get(1, TimeUnit.SECONDS);
        } finally {
            worker.shutdownNow();
        }
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer in time", done.call());
    }

    /** Records the one answer a ResponseListener gets. */
    private static class Answer<T> implements ResponseListener<T> {
        volatile boolean done;
        T result;
        RequestDataException exception;

        @Override
        public void onResponse(T result, RequestDataException exception) {
            this.result = result;
            this.exception = exception;
            done = true;
        }

        Answer<T> await() throws Exception {
            idleUntil(() -> done);
            return this;
        }
    }

    @Test
    public void chapterFetchSavesCurrentChapterWithNeighbours() throws Exception {
        Chapter chapter = offMain(() -> ReaderApiClient.fetchChapter("10001", "1002"));

        assertEquals("1002", chapter.getId());
        assertEquals("1001", chapter.getPreChapter().getId());
        assertEquals("1003", chapter.getNextChapter().getId());
        assertTrue(ChapterFileCache.hasChapter("10001", "1002"));
        assertTrue(ChapterFileCache.getChapterWithContent("10001", "1002").getContent().startsWith("店主翻开诗集"));
    }

    @Test(expected = ErrorMsgException.class)
    public void chapterFetchOfUnknownChapterThrowsServerMessage() throws Throwable {
        try {
            offMain(() -> ReaderApiClient.fetchChapter("10001", "999999"));
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause();
        }
    }

    @Test
    public void catalogueListsVolumesAndReportsUpdates() throws Exception {
        List<Volume> volumes = offMain(() -> ReaderApiClient.fetchVolumeList("10001"));
        assertEquals("1001", volumes.get(0).getChapters().get(0).getId());

        VolumeUpdateBean stale = offMain(() -> ApiRequests.checkVolumeUpdate("10001", 0L));
        assertEquals(1, stale.getIsUpdate());
        VolumeUpdateBean current = offMain(() -> ApiRequests.checkVolumeUpdate("10001", stale.getUpdatetime()));
        assertEquals(0, current.getIsUpdate());
    }

    @Test
    public void shelfUpdateCountsChaptersAfterTheLastRead() throws Exception {
        ShelfBook book = new ShelfBook();
        book.setBookId("10001");
        book.setLastChapter("1001");
        BookUpdateBean bean = offMain(() -> ApiRequests.getBookUpdates(Collections.singletonList(book)));

        assertEquals("10001", bean.getData().get(0).getBookId());
        assertTrue(bean.getData().get(0).getCount() > 0);
    }

    @Test
    public void earnPageReadsThePointBalance() throws Exception {
        Answer<EarnIntegralBean> answer = new Answer<EarnIntegralBean>();
        ApiRequests.getEarnIntegral(answer, 0L);
        answer.await();

        assertNull(answer.exception);
        assertTrue(answer.result.getLoginNum() >= 1);
        assertFalse(answer.result.getListObj().isEmpty());
    }

    /** A form POST of the kind the app sends (as CommentManager does), to the given address. */
    private static Answer<String> post(String domain, final String path) throws Exception {
        Answer<String> answer = new Answer<String>();
        ApiRequests.addRequest(new DataRequest<String>(String.class, answer, new UrlRequest(domain, 1) {
            public String getPath() {
                return path;
            }

            public Map<String, String> getFormParamsMap() {
                return Collections.singletonMap("bookId", "10001");
            }

            public Map<String, String> getQueryParamsMap() {
                return null;
            }
        }));
        return answer.await();
    }

    @Test
    public void failedRequestsReachTheListenerAsRequestDataException() throws Exception {
        String server = System.getProperty("freebook.server");
        Answer<String> serverError = post(server, "/cx/no/such/interface");
        assertNull(serverError.result);
        assertEquals("服务器发生了错误，请联系管理员", serverError.exception.getMessage());

        // A port nothing listens on.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Answer<String> unreachable = post("http://127.0.0.1:" + port, "/cx/itf/shelfUpdate");
        assertNull(unreachable.result);
        assertEquals("没有发现可用的网络，请您检查您的网络", unreachable.exception.getMessage());
    }

    @Test
    public void offlineDeviceSkipsTheRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals("", ApiRequests.requestString("10001", "1001"));
        assertNull(ReaderApiClient.fetchChapter("10001", "1001"));
        assertNull(ApiRequests.getBookUpdates(Collections.<ShelfBook>emptyList()));
    }

    @Test
    public void searchDeliversMatchingBooksAndKeepsTheKeyword() throws Exception {
        final List<SearchBookItem> found = new ArrayList<SearchBookItem>();
        final boolean[] answered = new boolean[2];
        SearchManager search = SearchManager.getInstance();
        search.addSearchListener(new SearchManager.SearchListener() {
            public void onKeywordChanged(String keyword) { }
            public void onHotWords(List<SearchItem> items) { }
            public void onHotWordsLoaded(boolean success, List<SearchItem> words, List<BookDetail> books) { }
            public void onHotBooks(boolean success, List<SearchBookItem> books, int pageNo) { }
            public void onHistoryChanged() { }
            public void onSearchResults(boolean success, String keyword, int count, int pageCount, int pageNo, List<SearchBookItem> items) {
                answered[0] = true;
                answered[1] = success;
                if (items != null) found.addAll(items);
            }
        });
        search.requestSearch(1, "山城");
        idleUntil(() -> answered[0]);

        assertTrue(answered[1]);
        assertEquals("山城夜雨", found.get(0).getTitle());
        assertEquals("山城", search.getSearchHistory().get(0));
    }

    @Test
    public void postedChapterCommentIsListedWithItsThumbUp() throws Exception {
        final String topic = "chapter_10001_1001";
        final String user = String.valueOf(GlobalApp.getInstance().getMyUserId());
        final String text = "旧书店的灯很暖" + System.nanoTime();
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        CommentManager comments = CommentManager.getInstance();
        // A page that closes when its comments arrive leaves the listeners during the callback.
        comments.addListener(new CommentManager.CommentListener() {
            public void doGotComments(boolean isSuccess, int totalCount, List<CommentBean> result) {
                CommentManager.getInstance().removeListener(this);
            }
            public void doPosted(boolean isSuccess, String bookId, String chapterId, String content, String topicId) { }
            public void doWriteComment(boolean isSuccess, int errorCode, String errorDesc) { }
            public void doThumbupOrNoComment(boolean isSuccess, int errorCode, String errorDesc) { }
        });
        comments.addListener(new CommentManager.CommentListener() {
            public void doGotComments(boolean isSuccess, int totalCount, List<CommentBean> result) {
                if (result != null) events.add(new ArrayList<CommentBean>(result));
            }
            public void doPosted(boolean isSuccess, String bookId, String chapterId, String content, String topicId) { }
            public void doWriteComment(boolean isSuccess, int errorCode, String errorDesc) {
                events.add("write " + isSuccess);
            }
            public void doThumbupOrNoComment(boolean isSuccess, int errorCode, String errorDesc) {
                events.add("thumbup " + isSuccess);
            }
        });
        comments.postComment(0, 0, topic, user, "0", text);
        idleUntil(() -> events.contains("write true"));
        comments.requestComments(0, topic, user, 0, 10, 0);
        final CommentBean[] mine = new CommentBean[1];
        idleUntil(() -> (mine[0] = find(events, text)) != null);
        comments.thumbupComment(true, mine[0].getCommentId(), user, topic);
        idleUntil(() -> events.contains("thumbup true"));
        events.clear();
        comments.requestComments(0, topic, user, 0, 10, 0);
        idleUntil(() -> (mine[0] = find(events, text)) != null && mine[0].getThumbupCount() == 1);

        assertEquals(1, mine[0].getThumbupStatus());
    }

    @SuppressWarnings("unchecked")
    private static CommentBean find(List<Object> events, String content) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i) instanceof List) {
                    for (CommentBean c : (List<CommentBean>) events.get(i)) {
                        if (content.equals(c.getContent())) return c;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void monthlyOrderStaysUnpaidUntilMarkedPaid() throws Exception {
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(GlobalApp.getInstance().getPackageManager()).installPackage(weixin);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] order = new String[1];
        MonthlyUtil.requestPayOrder(activity, 1, orderId -> order[0] = orderId);
        idleUntil(() -> order[0] != null);

        final List<MonthlyUtil.MonthlyResult> results = new ArrayList<MonthlyUtil.MonthlyResult>();
        MonthlyUtil.queryPayResult(order[0], results::add);
        idleUntil(() -> results.size() == 1);
        assertEquals(MonthlyUtil.MonthlyResult.NO_RESULT, results.get(0));

        assertTrue(backend.LocalServer.markOrderPaid(order[0]));
        MonthlyUtil.queryPayResult(order[0], results::add);
        idleUntil(() -> results.size() == 2);
        assertEquals(MonthlyUtil.MonthlyResult.SUCCESS, results.get(1));
    }

    @Test
    public void bookDetailScreenShowsTheServersBook() throws Exception {
        final BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class,
                BookDetailActivity.buildIntentWithId(GlobalApp.getInstance(), "10001")).setup().get();
        final View bottomBar = activity.findViewById(R.id.book_detail_bottom);
        idleUntil(() -> bottomBar.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.book_detail_list_view).measure(1080, 1920);
        activity.findViewById(R.id.book_detail_list_view).layout(0, 0, 1080, 1920);

        assertTrue(showsText(activity.getWindow().getDecorView(), "山城夜雨"));
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
