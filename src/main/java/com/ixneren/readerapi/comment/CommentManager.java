/*
 * Runs comment work on a worker thread: the public methods check their arguments, pack them in a
 * Bundle and send a message, and onWorkerMessage unpacks it into a fetch, a post or a thumb-up.
 * Fetches block the worker and read and write a per-chapter cache in the database service. Posts
 * and thumb-ups are queued as async requests whose callbacks read a code field from the reply.
 * Every outcome reaches the registered listeners through postToMain. Static fields hold the book
 * and chapter ids last parsed from a topic id or a reply, and several steps read them right after
 * setting them.
 */
package com.ixneren.readerapi.comment;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.dbservice.entity.comment.CommentBeanForDB;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.CommentParser;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.network.request.impl.TopicRepliesRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentManager extends SafeHandlerThread {
    private static final String TAG = CommentManager.class.getSimpleName();
    private static CommentManager instance;
    /**
     * Creates the singleton on first call and is synchronized, so two threads cannot build two
     * instances; after quitThread clears it, the next call builds a fresh manager.
     */
    public static synchronized  CommentManager getInstance(){
        if(instance == null){
            instance = new CommentManager();
        }
        return instance;
    }

    // Callbacks loop over a snapshot, so a listener may be added or removed during one.
    private final List<CommentListener> listeners = new CopyOnWriteArrayList<CommentListener>();

    /**
     * Null and duplicate listeners are ignored, so each listener is called at most once per event.
     */
    public void addListener(CommentListener listener) {
        synchronized (listeners){
            if (listener != null && !listeners.contains(listener)){
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(CommentListener listener) {
        synchronized (listeners){
            if (listener != null && listeners.contains(listener)){
                listeners.remove(listener);
            }
        }
    }

    /**
     * Stops the worker, drops every listener and clears the singleton, so getInstance creates a
     * new manager afterwards.
     */
    @Override
    public void quitThread() {
        super.quitThread();
        listeners.clear();
        instance = null;
    }

    /**
     * Message codes for onWorkerMessage; the two thumb-up codes share one handler because the
     * direction also travels in the Bundle.
     */
    private static final int MSG_GET_COMMENTS = 10001;
    private static final int MSG_WRITE_COMMENT = 10002;
    private static final int MSG_THUMBUP = 10003;
    private static final int MSG_THUMBUP_CANCEL = 10004;

    /**
     * book_bookid
     * chapter_bookid_chapterid
     */
    private String[] topicParts = {"","",""};
    /**
     * These are static and shared by all paths; each path sets them through parseTopicKey or a
     * parsed reply before it reads them.
     */
    private static String currentBookId = "";
    private static String currentChapterId = "";
    private static int    commentCount  = 0;
    private static String commentData   = "";
    /**
     * Splits on "_": "book_7" sets only the book id and leaves the chapter id as it was, and
     * "chapter_7_42" sets book 7 and chapter 42. Any other prefix or part count, such as an id
     * with an extra underscore, changes nothing.
     */
    private void parseTopicKey(String topicId){
        topicParts = topicId.split("_");
        if (topicParts != null && 2 == topicParts.length){
            if ("book".equalsIgnoreCase(topicParts[0])){
                currentBookId = topicParts[1];
            }
        }else if (topicParts != null && 3 == topicParts.length){
            if ("chapter".equalsIgnoreCase(topicParts[0])){
                currentBookId = topicParts[1];
                currentChapterId = topicParts[2];
            }
        }
    }

    /**
     * Rejects an empty topic or user, a negative start or sort and a page size of zero or less
     * without notifying anyone; otherwise hands the arguments to the worker, where fetchComments
     * runs.
     */
    public void requestComments(int funType,String topicId,String userId, int startIndex, int pageSize, int sort) {
        if (TextUtils.isEmpty(topicId)||TextUtils.isEmpty(userId)||startIndex<0||pageSize<=0||sort<0){
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_GET_COMMENTS;
        Bundle data = new Bundle();
        data.putInt("funType", funType);
        data.putString("topicId", topicId);
        data.putString("userId", userId);
        data.putInt("startIndex", startIndex);
        data.putInt("pageSize", pageSize);
        data.putInt("sortType", sort);
        msg.setData(data);
        sendToWorker(msg);
    }

    /**
     * Runs on the worker. For the first page of a chapter topic it first sends the cached list
     * from the database, then, if online, fetches the page with a blocking request and sends it
     * again, so listeners may get the first page twice: cached, then fresh.
     */
    private void fetchComments(int funType,String topicId,String userId, int startIndex, int pageSize, int sort) {
        // Start 0 marks the first page; each call below passes this flag, or true for the cached
        // page, as the first argument of notifyGotComments.
        boolean isFirstPage = (startIndex == 0);
        if (!TextUtils.isEmpty(topicId)){
            parseTopicKey(topicId);
        }
        if (!TextUtils.isEmpty(topicId) && topicId.startsWith("chapter_")&&isFirstPage){
            CommentBeanForDB oldCommentBeanForDB = null;
            try {
                // Reads the cache under the ids parseTopicKey has just set; a RemoteException from
                // the database service is only logged and the network step still runs.
                String cacheJson = GlobalApp.getDbService().getCommentJson(currentBookId,currentChapterId);
                if (cacheJson!=null){
                    oldCommentBeanForDB = JsonUtils.parseObject(cacheJson,CommentBeanForDB.class);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (oldCommentBeanForDB != null && !TextUtils.isEmpty(oldCommentBeanForDB.getData())){
                try {
                    List<CommentBean> commentBeanList = CommentJsonUtils.fromJson(oldCommentBeanForDB.getData());
                    // A cached list that is empty, or whose data fails to parse, produces no
                    // callback.
                    if (commentBeanList != null && !commentBeanList.isEmpty()){
                        notifyGotComments(true,oldCommentBeanForDB.getCount(),commentBeanList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Offline, the caller gets only the cached page, if there was one.
        if (!DeviceUtils.isOnline()||TextUtils.isEmpty(topicId)||TextUtils.isEmpty(userId)){
            return;
        }
        // The request is paired with a Volley RequestFuture, and executeRequest returns the reply
        // as a String here, so the worker waits for it.
        TopicRepliesRequest mRepliesRequest = new TopicRepliesRequest(topicId,userId,startIndex,pageSize,sort);
        RequestFuture<String> future = RequestFuture.newFuture();
        BlockRequest blockRequest = new BlockRequest(mRepliesRequest,future);
        String result = null;
        try {
            result = ApiRequests.executeRequest(blockRequest);
            if (result != null && !TextUtils.isEmpty(result)) {
                WvLogger.d3(TAG, " requestComments result = " + result);
                // Only chapter topics are parsed and notified; a non-empty reply for a "book_"
                // topic produces no callback.
                if (!TextUtils.isEmpty(topicId) && topicId.startsWith("chapter_")){
                    CommentBeanForDB saveRecord = CommentParser.parseCommentBeanForDB(result);
                    if (saveRecord!=null){
                        // The parsed reply overwrites the shared ids and count, so the database
                        // writes below use the ids from the server reply, not those from topicId.
                        currentBookId = saveRecord.getBookId();
                        currentChapterId = saveRecord.getChapterId();
                        commentCount = saveRecord.getCount();
                        commentData = saveRecord.getData();
                        List<CommentBean> commentBeanList =  saveRecord.getCommentBeanList();
                        // The first page replaces the stored record as a whole and is sent as is.
                        if (isFirstPage){
                            GlobalApp.getDbService().saveComment(JsonUtils.toJson(saveRecord));//保存数据入库
                            notifyGotComments(isFirstPage,commentCount,commentBeanList);
                        }else {//查找数据库旧的数据，合并以后入库
                            List<CommentBean> oldCommentsList = null;
                            // Later pages are appended to what is stored: with 20 cached and 20
                            // fetched, 40 are written back with the new total and all 40 go to
                            // listeners. A RemoteException here falls to the outer catch, which
                            // reports an empty result.
                            CommentBeanForDB oldCommentBeanForDB = JsonUtils.parseObject(GlobalApp.getDbService().getCommentJson(currentBookId,currentChapterId),CommentBeanForDB.class);
                            if (oldCommentBeanForDB != null){
                                oldCommentsList = CommentJsonUtils.fromJson(oldCommentBeanForDB.getData());
                            }
                            // When the new page is null the stored list is kept as is; when
                            // nothing was stored the new page alone is used.
                            if (oldCommentsList !=null && commentBeanList != null){
                                oldCommentsList.addAll(commentBeanList);//合并新旧两次数据
                            } else if (oldCommentsList == null){
                                oldCommentsList = commentBeanList;
                            }
                            GlobalApp.getDbService().updateComment(currentBookId,currentChapterId,commentCount, CommentJsonUtils.toJson(oldCommentsList));
                            notifyGotComments(isFirstPage,commentCount,oldCommentsList);

                        }
                    }
                }
            }else {
                // An empty body reports count 0 and a null list, so listeners must accept null.
                notifyGotComments(isFirstPage,0, (List<CommentBean>) null);
            }
        } catch (Exception e){
            e.printStackTrace();
            notifyGotComments(isFirstPage,0, (List<CommentBean>) null);
        }
    }


    /**
     * Needs a non-negative sort and a non-empty topic, user and content; parentCommentId may be
     * null. funType and sort go to the worker, but postCommentToNet does not put them in the
     * request.
     */
    public void postComment(int funType,int sort, String topicId, String userId, String parentCommentId, String content) {
        if (sort<0||TextUtils.isEmpty(topicId)||TextUtils.isEmpty(userId)||TextUtils.isEmpty(content)){
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_WRITE_COMMENT;
        Bundle data = new Bundle();
        data.putInt("funType", funType);
        data.putInt("sortType", sort);
        data.putString("topicId", topicId);
        data.putString("userId", userId);
        data.putString("parentCommentId", parentCommentId);
        data.putString("content", content);
        msg.setData(data);
        sendToWorker(msg);
    }

    /**
     * Runs on the worker but returns as soon as the request is queued; the outcome arrives in the
     * ResponseListener below.
     */
    private void postCommentToNet(int funType,int sort,final String topicId, final String userId, final String parentCommentId, final String content)  {
        // Updates the shared ids on the worker, before anything is sent.
        parseTopicKey(topicId);
        if (!DeviceUtils.isOnline()){
            return;
        }
        // The form fields are built when getFormParamsMap is called, from the final arguments
        // captured here.
        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.writeComment().getDomainName(),1) {
            @Override
            public String getPath() {
                return UrlManager.UrlConfig.writeComment().getRequestAddress();
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("topicId",topicId);
                map.put("userId",userId);
                // String.valueOf turns a null parent id into the text "null", so a top-level
                // comment still sends the field.
                map.put("parentCommentId",String.valueOf(parentCommentId));
                try {
                    // If encoding fails, the map is returned without content.
                    map.put("content",URLEncoder.encode(content,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return map;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return null;
            }
        };
        DataRequest<String> request = new DataRequest<String>(String.class, new ResponseListener<String>() {
            @Override
            public void onResponse(String response, RequestDataException dataException) {
                WvLogger.d3(TAG, " postWriteCommentToNet result = " + response);
                if (!TextUtils.isEmpty(response)){
                    try {
                        JSONObject resObj = new JSONObject(response);
                        int code = JsonUtil.getInt(resObj,"code");
                        String desc = "";
                        boolean isSuccess = false;
                        if (code == 0){
                            isSuccess = true;
                            desc = "发布成功";
                        }else {
                            desc = "发布失败";
                        }
                        // For chapter topics the ids are parsed from topicId again before
                        // doPosted, which fires ahead of doWriteComment; for other topics doPosted
                        // gets whatever ids are stored at that moment.
                        if (isSuccess){
                            if (!TextUtils.isEmpty(topicId) && topicId.startsWith("chapter_")){
                                parseTopicKey(topicId);
                            }
                            notifyPosted(isSuccess,currentBookId,currentChapterId,content,topicId);
                        }
                        notifyWriteComment(isSuccess, code , desc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyWriteComment(false,-1, "发布失败");
                    }
                } else {
                    notifyWriteComment(false,-1, "发布失败");
                }
            }
        }, urlRequest);
        // A 60000 ms timeout, zero retries and a backoff multiplier of 1.0, so Volley never sends
        // a slow post a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // Requests held under TAG are cancelled before this one is queued.
        ApiRequests.cancelRequest(TAG);
        ApiRequests.addRequest(request);
    }


    /**
     * Drops the call if the comment, user or topic is empty; the direction picks the message code
     * and also travels in the Bundle.
     */
    public void thumbupComment(boolean isThumbup, String commentId, String userId,String topicId) {
        if (TextUtils.isEmpty(commentId)||TextUtils.isEmpty(userId)||TextUtils.isEmpty(topicId)){
            return;
        }
        Message msg = Message.obtain();
        if (isThumbup) {
            msg.what = MSG_THUMBUP;
        } else {
            msg.what = MSG_THUMBUP_CANCEL;
        }
        Bundle data = new Bundle();
        data.putBoolean("isThumbup",isThumbup);
        data.putString("commentId",commentId);
        data.putString("userId",userId);
        data.putString("topicId",topicId);
        msg.setData(data);
        sendToWorker(msg);
    }

    private void thumbupToNet(final boolean isThumbup, final String commentId, final String userId, final String topicId) {
        if (!DeviceUtils.isOnline()){
            return;
        }
        // Domain and path are both chosen by isThumbup, so like and unlike go to separate
        // endpoints with the same form fields.
        final String domainName = isThumbup ? UrlManager.UrlConfig.thumbup().getDomainName() : UrlManager.UrlConfig.cancelThumbup().getDomainName();
        UrlRequest urlRequest = new UrlRequest(domainName,1) {
            @Override
            public String getPath() {
                return isThumbup?UrlManager.UrlConfig.thumbup().getRequestAddress():UrlManager.UrlConfig.cancelThumbup().getRequestAddress();
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("commentId",commentId);
                map.put("userId",userId);
                return map;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return null;
            }
        };
        DataRequest<String> request = new DataRequest<String>(String.class, new ResponseListener<String>() {
            @Override
            public void onResponse(String response, RequestDataException dataException) {
                // doThumbupOrNoComment fires before the cache is touched: success on code 0,
                // otherwise the server code, or -1 for an empty or unparsable reply.
                if (!TextUtils.isEmpty(response)){
                    try {
                        JSONObject resObj = new JSONObject(response);
                        int code = JsonUtil.getInt(resObj,"code");
                        String desc = "";
                        boolean isSuccess = false;
                        if (code == 0){
                            isSuccess = true;
                            desc = isThumbup ? "点赞成功" : "取消点赞成功";
                        } else {
                            desc = isThumbup ? "点赞失败" : "取消点赞失败";
                        }
                        notifyThumbupOrNo(isSuccess, code, desc);
                        if (isSuccess){
                            if (!TextUtils.isEmpty(topicId)){
                                parseTopicKey(topicId);
                            }
                            // On success for chapter topics, the cached list is changed so that a
                            // later first-page cache read shows the new count and status without a
                            // refetch.
                            if (topicId.startsWith("chapter")){
                                CommentBeanForDB saveRecord = JsonUtils.parseObject(GlobalApp.getDbService().getCommentJson(currentBookId,currentChapterId), CommentBeanForDB.class);
                                // With no cached record, an empty one is built for the current
                                // ids, so the update below still has ids to write under.
                                if (saveRecord == null){
                                    saveRecord = new CommentBeanForDB();
                                    saveRecord.setChapterId(currentChapterId);
                                    saveRecord.setBookId(currentBookId);
                                    saveRecord.setCount(0);
                                }
                                saveRecord.setCount(saveRecord.getCount());
                                List<CommentBean> commentBeans = null;
                                try {
                                    commentBeans = CommentJsonUtils.fromJson(saveRecord.getData());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (commentBeans == null){
                                    commentBeans = new ArrayList<CommentBean>();
                                }
                                // Each cached comment whose id matches, ignoring case, is updated
                                // and put back at the same index, so the order is kept.
                                int userIndex = commentBeans.size();
                                for(int i = 0; i < userIndex; i++){
                                    CommentBean bean = commentBeans.get(i);
                                    if (commentId.equalsIgnoreCase(String.valueOf(bean.getCommentId()))){
                                        if (isThumbup){
                                            bean.setThumbupCount(bean.getThumbupCount() + 1);
                                            bean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP.value);
                                        }else {
                                            // An unlike never goes below zero: 3 becomes 2, and 0
                                            // stays 0.
                                            bean.setThumbupCount(bean.getThumbupCount() - 1>=0?bean.getThumbupCount()-1:0);
                                            bean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value);
                                        }
                                        commentBeans.remove(bean);
                                        commentBeans.add(i,bean);
                                    }
                                }
                                try {
                                    saveRecord.setData(CommentJsonUtils.toJson(commentBeans));
                                    // Writes the count held in saveRecord, so the stored total is
                                    // kept.
                                    GlobalApp.getDbService().updateComment(currentBookId,currentChapterId,saveRecord.getCount(),saveRecord.getData());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyThumbupOrNo(false, -1, isThumbup ? "点赞失败" : "取消点赞失败");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    String desc = "";
                    if(isThumbup){
                        desc = "点赞失败";
                    }else{
                        desc = "取消点赞失败";
                    }
                    notifyThumbupOrNo(false, -1, desc);
                }


            }

        }, urlRequest);
        ApiRequests.cancelRequest(TAG);
        ApiRequests.addRequest(request);
    }


    /**
     * Shows a toast only for failures, using the network-error string when the description is
     * empty.
     */
    private void showToast(boolean isSuccess, String descMsg) {
        if(!isSuccess){
            if(TextUtils.isEmpty(descMsg)) {
                ToastUtil.showToast(R.string.txt_network_exception);
            } else {
                ToastUtil.showToast(descMsg);
            }
        }
    }


    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_GET_COMMENTS:{
                Bundle data = msg.getData();
                fetchComments(data.getInt("funType"),data.getString("topicId"),data.getString("userId"),data.getInt("startIndex"),data.getInt("pageSize"),data.getInt("sortType"));
                break;
            }
            case MSG_WRITE_COMMENT:{
                Bundle data = msg.getData();
                postCommentToNet(data.getInt("funType"),data.getInt("sortType"),data.getString("topicId"),data.getString("userId"),data.getString("parentCommentId"),data.getString("content"));
                break;
            }
            case MSG_THUMBUP:
            case MSG_THUMBUP_CANCEL:{
                Bundle data = msg.getData();
                thumbupToNet(data.getBoolean("isThumbup"),data.getString("commentId"),data.getString("userId"),data.getString("topicId"));
                break;
            }

        }
    }

    /**
     * Callbacks run on the main thread through postToMain. The first argument of doGotComments
     * carries the first-page flag from fetchComments, not a request outcome.
     */
    public interface CommentListener {
        public void doGotComments(boolean isSuccess,int totalCount, List<CommentBean> result);
        public void doPosted(boolean isSuccess,String bookId,String chapterId,String content,String topicId);

        public void doWriteComment(boolean isSuccess, int errorCode, String errorDesc);

        public void doThumbupOrNoComment(boolean isSuccess, int errorCode, String errorDesc);
    }

    /**
     * Before telling listeners, sends message code 1793 to other processes through MessageCenter,
     * once for each notification.
     */
    private void notifyGotComments(final boolean isSuccess,final int commentCount, final List<CommentBean> result) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 1793;
                MessageCenter.sendToOtherProcesses(msg);
                for (CommentListener listener : listeners) {
                    listener.doGotComments(isSuccess,commentCount, result);
                }
            }
        });

    }

    /**
     * Events with an empty description are dropped.
     */
    private void notifyWriteComment(final boolean isSuccess, final int errorCode, final String errorDesc) {
        if(TextUtils.isEmpty(errorDesc))  return ;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CommentListener listener : listeners) {
                    listener.doWriteComment(isSuccess, errorCode, errorDesc);
                }
            }
        });
    }
    /**
     * Dropped when the book id or content is empty, so chapterId may still be empty when it is
     * delivered.
     */
    private void notifyPosted(final boolean isSuccess, final String bookId,final String chapterId,final String content,final String topicId) {
        if(TextUtils.isEmpty(bookId) || TextUtils.isEmpty(content))  return ;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CommentListener listener : listeners) {
                    listener.doPosted(isSuccess,bookId,chapterId,content,topicId);
                }
            }
        });
    }

    private void notifyThumbupOrNo(final boolean isSuccess, final int errorCode, final String errorDesc) {
        if(TextUtils.isEmpty(errorDesc)) return;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CommentListener listener : listeners) {
                    listener.doThumbupOrNoComment(isSuccess, errorCode, errorDesc);
                }
            }
        });
    }

}
