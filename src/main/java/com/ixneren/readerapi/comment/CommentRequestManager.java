/*
 * Runs comment-page fetches off the caller's thread and delivers each parsed CommentItem to one of
 * three listener lists. requestComments packs the arguments into a Bundle on a MSG_FETCH_COMMENTS
 * message and hands it to sendToWorker. onWorkerMessage unpacks it into fetchComments, which
 * performs the request, parses the body with CommentParser and calls dispatchResult;
 * dispatchResult posts the listener loop through postToMain. The listener lists are the shared
 * state: add and remove lock each list, and which list is notified depends on the request's sort
 * type and function type.
 */
package com.ixneren.readerapi.comment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.entity.comment.CommentItem;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.CommentParser;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.impl.TopicCommentsRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 读书评论.
 */

public class CommentRequestManager extends SafeHandlerThread {
    private static final String TAG = CommentRequestManager.class.getSimpleName();

    private static CommentRequestManager instance;
    /**
     * Lazily creates the single instance, synchronized on the class so concurrent first calls
     * create only one. After quitThread, a later call builds a new instance with empty listener
     * lists.
     */
    public synchronized static CommentRequestManager getInstance() {
        if (null == instance) {
            instance = new CommentRequestManager();
        }
        return instance;
    }

    private CommentRequestManager(){}

    /**
     * Each list is guarded by locking the list itself in its add and remove methods, and a
     * listener is stored at most once.
     */
    private final List<DetailCommentListener> detailListeners = new ArrayList();
    private final List<HotCommentListener> hotListeners = new ArrayList();
    private final List<TimeCommentListener> timeListeners = new ArrayList();

    /**
     * Null and already-registered listeners are ignored, so registering the same listener twice
     * never makes it hear a result twice; the other add and remove pairs follow the same rule.
     */
    public void addDetailListener(DetailCommentListener detailListener) {
        synchronized (detailListeners) {
            if (null != detailListener && !detailListeners.contains(detailListener)) {
                detailListeners.add(detailListener);
            }
        }
    }

    public void removeDetailListener(DetailCommentListener detailListener) {
        synchronized (detailListeners) {
            if (null != detailListener && detailListeners.contains(detailListener)) {
                detailListeners.remove(detailListener);
            }
        }
    }

    public void addHotListener(HotCommentListener hotListener) {
        synchronized (hotListeners) {
            if (null != hotListener && !hotListeners.contains(hotListener)) {
                hotListeners.add(hotListener);
            }
        }
    }

    public void removeHotListener(HotCommentListener hotListener) {
        synchronized (hotListeners) {
            if (null != hotListener && hotListeners.contains(hotListener)) {
                hotListeners.remove(hotListener);
            }
        }
    }

    public void addTimeListener(TimeCommentListener timeListener) {
        synchronized (timeListeners) {
            if (null != timeListener && !timeListeners.contains(timeListener)) {
                timeListeners.add(timeListener);
            }
        }
    }

    public void removeTimeListener(TimeCommentListener timeListener) {
        synchronized (timeListeners) {
            if (null != timeListener && timeListeners.contains(timeListener)) {
                timeListeners.remove(timeListener);
            }
        }
    }

    @Override
    public void quitThread() {
        super.quitThread();
        // Clearing the static reference makes getInstance build a fresh manager; listeners
        // registered on this one are not carried over.
        instance = null;
    }

    public interface DetailCommentListener {
        void onCommentResult(boolean isSuccess, CommentItem result);
    }

    public interface HotCommentListener {
        void onCommentResult(boolean isSuccess, CommentItem result);
    }

    public interface TimeCommentListener {
        void onCommentResult(boolean isSuccess, CommentItem result);
    }


    /**
     * This is the only message kind onWorkerMessage handles; any other what value is ignored.
     */
    private static final int MSG_FETCH_COMMENTS = 10001;


    public void requestComments(int funType, String topicId, String userId, int startIndex, int limit, int sortType) {
        // Requests without a topic or user id are dropped here, before any message is queued, and
        // no listener is told.
        if (!TextUtils.isEmpty(topicId) && !TextUtils.isEmpty(userId)) {
            Message message = Message.obtain();
            message.what = MSG_FETCH_COMMENTS;
            Bundle data = new Bundle();
            data.putInt("funType", funType);
            data.putString("topicId", topicId);
            data.putString("userId", userId);
            data.putInt("startIndex", startIndex);
            // The limit travels under the key "pageSize", and onWorkerMessage must read the same
            // key names back.
            data.putInt("pageSize", limit);
            data.putInt("sortType", sortType);
            message.setData(data);

            sendToWorker(message);
        }
    }

    private void fetchComments(final int funType, String topicId, String userId, int startIndex, int limit, int sortType) {
        // When offline, a network toast is shown and the method returns without dispatching, so
        // listeners get no callback for this request.
        if (!DeviceUtils.isOnline()) {
            showError(false, null);
            return;
        }

        if (TextUtils.isEmpty(topicId) || TextUtils.isEmpty(userId)) {
            return;
        }

        // This value is true only for the first page (startIndex 0). It is what dispatchResult
        // hands listeners as their boolean argument, on success and on failure alike.
        boolean flag = (0 == startIndex);

        TopicCommentsRequest topicCommentRequest = new TopicCommentsRequest(topicId, userId, startIndex, limit, sortType);
        // Wrapping the request with a RequestFuture lets executeRequest return the response body
        // as a String on this thread instead of through a callback.
        RequestFuture<String> commentFuture = RequestFuture.newFuture();
        BlockRequest blockRequest = new BlockRequest(topicCommentRequest, commentFuture);

        try {
            String result = ApiRequests.executeRequest(blockRequest);
            WvLogger.d(this, " requestComments topicId = " + topicId + ", result = " + result);

            CommentItem commentItem = null;
            // An empty or null body dispatches a null CommentItem without any toast.
            if (null != result && !TextUtils.isEmpty(result)) {
                commentItem = CommentParser.parseCommentItem(result);
            }
            dispatchResult(funType, sortType, flag, commentItem);
        } catch (Exception e) {
            // Any failure, including a parse error, shows the network toast and still dispatches
            // null, so listeners can stop waiting.
            e.printStackTrace();
            showError(false, null);
            dispatchResult(funType, sortType, flag, null);
        }
    }


    /**
     * Shows a toast only when flag is false, and an empty message falls back to the generic
     * network-error string. Every call in this class passes false and null.
     */
    private void showError(boolean flag, String errorMessage) {
        if (!flag) {
            if (TextUtils.isEmpty(errorMessage)) {
                ToastUtil.showToast(R.string.txt_network_exception);
            } else {
                ToastUtil.showToast(errorMessage);
            }
        }
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_FETCH_COMMENTS: {
                Bundle data = msg.getData();
                fetchComments(data.getInt("funType"),data.getString("topicId"), data.getString("userId"),
                        data.getInt("startIndex"), data.getInt("pageSize"), data.getInt("sortType"));
                break;
            }
            default: {
                break;
            }
        }
    }

    private void dispatchResult(final int funType, final int sortType, final boolean result, final CommentItem commentItem) {
        // Listeners are called through postToMain, so the fetch code never invokes them directly.
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Hot sort goes to detail or hot listeners depending on funType. Time sort goes to
                // time listeners whatever funType is, and any other sort value reaches no one.
                // Example: sortType HOT with funType HOT notifies only hotListeners.
                if (CommentConstants.SORT_TYPE.HOT_TYPE.value == sortType) {
                    if (CommentConstants.FUN_TYPE.DETAIL_TYPE.value == funType) {
                        for (DetailCommentListener listener : detailListeners) {
                            listener.onCommentResult(result, commentItem);
                        }
                    } else if (CommentConstants.FUN_TYPE.HOT_TYPE.value == funType) {
                        for (HotCommentListener listener : hotListeners) {
                            listener.onCommentResult(result, commentItem);
                        }
                    }
                } else if (CommentConstants.SORT_TYPE.TIME_TYPE.value == sortType) {
                    for (TimeCommentListener listener : timeListeners) {
                        listener.onCommentResult(result, commentItem);
                    }
                }
            }
        });
    }

}
