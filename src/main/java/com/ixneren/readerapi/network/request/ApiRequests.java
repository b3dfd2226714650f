/*
 * Static entry point that sends API requests through one Volley RequestQueue built when the class
 * loads. Every method except cancelRequest first checks connectivity through checkNetwork, and
 * when offline it enqueues nothing and returns null, an empty string or nothing. Asynchronous
 * calls wrap a request description in DataRequest or BeanRequest with the caller's
 * ResponseListener and only enqueue it. Synchronous calls wrap it in a BlockRequest or give it a
 * RequestFuture, then block the calling thread in executeRequest or getBookUpdates until the reply
 * arrives or fails. cancelRequest removes requests by tag.
 */
package com.ixneren.readerapi.network.request;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.ixneren.ads.bean.AdConfigBean;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.index.entity.BookRecommendBean;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.IntegralBean;
import com.ixneren.reader.index.entity.ListenBookBean;
import com.ixneren.reader.index.entity.SliderBean;
import com.ixneren.reader.index.entity.VideoInfoToChapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskRequest;
import com.ixneren.reader.util.EarnMoneyUtil.EarnStatusRequest;
import com.ixneren.readerapi.entity.BirthBean;
import com.ixneren.readerapi.entity.BookUpdateBean;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.entity.RecommendBookBean;
import com.ixneren.readerapi.entity.TaskValidData;
import com.ixneren.readerapi.entity.VipStatusBean;
import com.ixneren.readerapi.entity.VolumeUpdateBean;
import com.ixneren.readerapi.entity.WanLiuBean;
import com.ixneren.readerapi.network.BeanRequest;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.request.impl.AddIntegralRequest;
import com.ixneren.readerapi.network.request.impl.AdConfigRequest;
import com.ixneren.readerapi.network.request.impl.BirthdayRequest;
import com.ixneren.readerapi.network.request.impl.BookDetailRequest;
import com.ixneren.readerapi.network.request.impl.BookInfoRequest;
import com.ixneren.readerapi.network.request.impl.BookStatusRequest;
import com.ixneren.readerapi.network.request.impl.ChapterContentRequest;
import com.ixneren.readerapi.network.request.impl.ChapterInfoRequest;
import com.ixneren.readerapi.network.request.impl.TaskValidRequest;
import com.ixneren.readerapi.network.request.impl.UserBookUpdatesRequest;
import com.ixneren.readerapi.network.request.impl.UserBookRequest;
import com.ixneren.readerapi.network.request.impl.BookUpdatesRequest;
import com.ixneren.readerapi.network.request.impl.ShelfSyncRequest;
import com.ixneren.readerapi.network.request.impl.DeviceInfoRequest;
import com.ixneren.readerapi.network.request.impl.ChapterListRequest;
import com.ixneren.readerapi.network.request.impl.BookSyncRequest;
import com.ixneren.readerapi.network.request.impl.VamakerStatsRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class ApiRequests {
    /**
     * Assigned only in the static block, so every call shares this one queue and its worker
     * threads.
     */
    private static RequestQueue requestQueue;
    private static final String TAG = ApiRequests.class.getSimpleName();

    static {
        // Built from the application object the first time ApiRequests is used, so
        // GlobalApp.getInstance() must already return the running app by then.
        requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private ApiRequests() {
    }

    // Enqueues the request and blocks until its response is available.
    public static String executeRequest(BlockRequest request) {
        String result = null;
        // Offline returns null without enqueuing; the toast flag is true here, so even callers
        // that checked quietly can show the network toast if the connection dropped after their
        // own check.
        if (!checkNetwork(true)) {
            return result;
        }
        if (request != null) {
            requestQueue.add(request);
            try {
                // Blocks this thread until the request completes; an interrupt re-sets the
                // thread's interrupted flag for callers further up, and an execution failure is
                // only logged, both leaving the result null.
                result = request.getResult();
                WvLogger.log(TAG, ">>>>>>>>>>>>" + result);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same flow as the BlockRequest overload: null when offline, when the request is null, or when
     * waiting fails.
     */
    public static String executeRequest(CustomBlockRequest request) {
        String result = null;
        if (!checkNetwork(true)) {
            return result;
        }
        if (request != null) {
            requestQueue.add(request);
            try {
                result = request.getResult();
                WvLogger.log(TAG, ">>>>>>>>>>>>" + result);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    public static String fetchContent(String bookId) {
        String content = "";
        // Returns an empty string if offline at this check, but null if executeRequest then finds
        // no network or the request fails, so callers must handle both.
        if (!checkNetwork(true)) {
            return content;
        }
        return executeRequest(new BlockRequest(new BookInfoRequest(bookId), RequestFuture.newFuture()));
    }

    public static void getBirthInfo(String optype, String targetID, ResponseListener<BirthBean> listener) {
        if (checkNetwork(true)) {
            // Only this method and the blocking helpers show the network toast; the other
            // asynchronous methods check quietly.
            requestQueue.add(new DataRequest(BirthBean.class, listener, new BirthdayRequest(optype, targetID)));
        }
    }

    public static void getIntegral(String bookId, String addCoin, ResponseListener<IntegralBean> listener) {
        // Offline, nothing is enqueued and this method never calls the listener, so the caller
        // gets no reply to wait on; the same holds for each asynchronous method below.
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(IntegralBean.class, listener, new UserBookRequest(bookId, addCoin)));
        }
    }

    public static void getEarnIntegral(ResponseListener<EarnIntegralBean> listener, long updateTime) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(EarnIntegralBean.class, listener, new UserBookUpdatesRequest(updateTime)));
        }
    }

    // Returns whether the device is online, optionally showing a toast when it is not.
    private static boolean checkNetwork(boolean needToast) {
        boolean connected = DeviceUtils.isOnline();
        if (connected) {
            return true;
        }
        // With needToast false, an offline state is reported only through the return value.
        if (needToast) {
            ToastUtil.showToast(R.string.txt_network_exception);
        }
        return false;
    }

    public static void addEarnIntegral(int taskType, String taskID, int addCoin, int videoTimeLen, ResponseListener<EarnIntegralAddBean> listener) {
        if (checkNetwork(false)) {
            // Unlike most asynchronous calls here, this one wraps the request in BeanRequest
            // rather than DataRequest.
            requestQueue.add(new BeanRequest(EarnIntegralAddBean.class, listener, new AddIntegralRequest(taskType, taskID, addCoin, videoTimeLen)));
        }
    }

    public static void getWanLiu(ResponseListener<WanLiuBean> listener) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(WanLiuBean.class, listener, new VamakerStatsRequest()));
        }
    }

    public static void getVipStatus(String bookId, ResponseListener<VipStatusBean> listener) {
        if (checkNetwork(false)) {
            // The reply to a ChapterListRequest for the book is parsed as VipStatusBean.
            requestQueue.add(new DataRequest(VipStatusBean.class, listener, new ChapterListRequest(bookId)));
        }
    }

    public static void getRecommendBooks(long lastUpdateTime, ResponseListener<RecommendBookBean> listener) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(RecommendBookBean.class, listener, new BookUpdatesRequest(lastUpdateTime)));
        }
    }

    public static String requestString(String bookId, String chapterId) {
        String content = "";
        if (!checkNetwork(false)) {
            return content;
        }
        // Fetches one chapter's content, with the same empty-string-versus-null returns as
        // fetchContent.
        return executeRequest(new BlockRequest(new ChapterContentRequest(bookId, chapterId), RequestFuture.newFuture()));
    }

    public static String requestStringRaw(String bookId, String chapterId) {
        String content = "";
        if (!checkNetwork(false)) {
            return content;
        }
        // Differs from requestString only in passing false as the third ChapterContentRequest
        // argument.
        return executeRequest(new BlockRequest(new ChapterContentRequest(bookId, chapterId, false), RequestFuture.newFuture()));
    }

    public static void getSliders(ResponseListener<SliderBean> listener) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(SliderBean.class, listener, new DeviceInfoRequest()));
        }
    }

    public static VolumeUpdateBean checkVolumeUpdate(String bookid, long updatetime) {
        VolumeUpdateBean bean = null;
        if (checkNetwork(false)) {
            // A null or empty reply leaves bean null, so null here means offline, a failed request
            // or no data.
            String result = executeRequest(new BlockRequest(new BookSyncRequest(bookid, updatetime), RequestFuture.newFuture()));
            if (!TextUtils.isEmpty(result)) {
                bean = (VolumeUpdateBean) new VolumeUpdateBean().parseJson(result);
            }
        }
        return bean;
    }

    public static void getTaskValid(ResponseListener<TaskValidData> listener) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(TaskValidData.class, listener, new TaskValidRequest()));
        }
    }

    public static BookUpdateBean getBookUpdates(List<ShelfBook> bookList) {
        BookUpdateBean bean = null;
        if (checkNetwork(false)) {
            RequestFuture<String> future = RequestFuture.newFuture();
            // The RequestFuture is given straight to BeanRequest instead of going through
            // executeRequest, and future.get() below blocks this thread until it completes.
            requestQueue.add(new BeanRequest(BookUpdateBean.class, future, new ShelfSyncRequest(bookList)));
            try {
                // Either exception leaves bean null; an interrupt also re-sets the thread's
                // interrupted flag.
                bean = (BookUpdateBean) new BookUpdateBean().parseJson(future.get());
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                bean = null;
            } catch (ExecutionException e2) {
                e2.printStackTrace();
                bean = null;
            }
        }
        return bean;
    }

    public static void reportEarnTask(ResponseListener<EarnReportTaskBean> listener, int coin, int type, int wakeType, int id) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(EarnReportTaskBean.class, listener, new EarnReportTaskRequest(coin, type, wakeType, id)));
        }
    }

    public static void getVideoInfoToChapter(ResponseListener<VideoInfoToChapter> listener, String bookid, String chapterId) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(VideoInfoToChapter.class, listener, new ChapterInfoRequest(bookid, chapterId)));
        }
    }

    public static void getListenBook(ResponseListener<ListenBookBean> listener, String bookid) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(ListenBookBean.class, listener, new BookDetailRequest(bookid)));
        }
    }

    public static void reportEarnMoney(ResponseListener<String> listener, String taskId, int result) {
        if (checkNetwork(false)) {
            // String.class is passed as the reply type, matching the listener's String parameter.
            requestQueue.add(new DataRequest(String.class, listener, new EarnStatusRequest(taskId, result)));
        }
    }

    public static void getBookRecommend(ResponseListener<BookRecommendBean> listener, String bookId) {
        if (checkNetwork(false)) {
            requestQueue.add(new DataRequest(BookRecommendBean.class, listener, new BookStatusRequest(bookId)));
        }
    }

    public static void addRequest(DataRequest request) {
        // A null request or a missing network drops the request without a toast.
        if (request != null && checkNetwork(false)) {
            requestQueue.add(request);
        }
    }

    public static void cancelRequest(String tag) {
        // Null or empty tags are skipped, since Volley rejects a null tag; otherwise every queued
        // or running request with an equal tag is cancelled.
        if (!TextUtils.isEmpty(tag)) {
            requestQueue.cancelAll(tag);
        }
    }

    public static void getAdConfig(ResponseListener<AdConfigBean> listener) {
        if (checkNetwork(false)) {
            // Sends an AdConfigRequest and delivers an AdConfigBean to the listener; offline,
            // nothing is sent.
            requestQueue.add(new DataRequest(AdConfigBean.class, listener, new AdConfigRequest()));
        }
    }
}
