package com.ixneren.readerapi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.entity.BookUpdateBean;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.entity.VolumeUpdateBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.ChapterFileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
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
        assertTrue(answer.result.getIntegral() >= 0);
    }

    @Test
    public void unreachableServerBecomesRequestDataException() throws Exception {
        Answer<String> answer = new Answer<String>();
        // A port nothing listens on: the listener gets the code's network-failure exception.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ApiRequests.addRequest(new DataRequest<String>(String.class, answer,
                new com.ixneren.readerapi.network.request.impl.BookInfoRequest("10001") {
                    @Override
                    public String getUrl() {
                        return "http://127.0.0.1:" + port + "/cx/itf/getvolume?bookId=10001";
                    }
                }));
        answer.await();

        assertNull(answer.result);
        assertNotNull(answer.exception);
    }

    @Test
    public void offlineDeviceSkipsTheRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals("", ApiRequests.requestString("10001", "1001"));
        assertNull(ReaderApiClient.fetchChapter("10001", "1001"));
        assertNull(ApiRequests.getBookUpdates(Collections.<ShelfBook>emptyList()));
    }
}
