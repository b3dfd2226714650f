/*
 * Loads book-ranking categories and per-category ranking lists on a worker thread, serves a cached
 * copy first and then the network, and reports results to registered listeners through postToMain.
 * The public request methods only pack their arguments into a Message for sendToWorker.
 * onWorkerMessage unpacks them and calls a fetch method, which reads the cache, decides whether a
 * network call is due and hands the JSON string to a parse method. Parsed categories stay in an
 * in-memory map that getClassificationItems reads under the instance lock. Per-source fetch
 * timestamps decide when data is older than thirty minutes.
 */
package com.ixneren.reader.index;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.index.entity.BookRankingsClassificationBean;
import com.ixneren.reader.index.entity.BookRankingsListBean;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RankingManager extends SafeHandlerThread {
    public static final int ITEM_LIMIT = 10;
    private static RankingManager instance;
    private static final int MSG_LOAD_CLASSIFICATION = 1;
    private static final int MSG_LOAD_RANKING_LIST = 2;
    private static final String LIST_CACHE_KEY_PREFIX = "ranking_list_data_";
    private static final String CLASSIFICATION_CACHE_KEY = "rankings_list_classification";
    /**
     * Thirty minutes: 1000 × 60 × 30 = 1,800,000 ms. A saved fetch older than this makes the next
     * non-forced request go to the network if the device is online.
     */
    private static final long CACHE_EXPIRY_MS = 1000 * 60 * 30;
    /**
     * Persistent string store for the raw JSON of the last saved network results, keyed by
     * CLASSIFICATION_CACHE_KEY or by LIST_CACHE_KEY_PREFIX plus bdid.
     */
    private CacheManager cacheStore = CacheManager.getInstance(GlobalApp.getInstance());
    /**
     * Item lists keyed by category group name, rebuilt by each successful parseClassification;
     * reads and writes go through synchronized methods.
     */
    private HashMap<String, List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean>> classificationItems = new HashMap<>();
    /**
     * A concurrent queue lets posted callbacks iterate it while addListener and removeListener
     * change it.
     */
    private ConcurrentLinkedQueue<RankingListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Time of the last classification result saved from the network; it starts at 0, so the first
     * request made while online counts as expired.
     */
    private long lastClassificationFetchTime;
    /**
     * Per-bdid time of the last first-page list saved from the network; a bdid with no entry reads
     * as 0 and so counts as expired.
     */
    private LongSparseArray<Long> lastListFetchTimes = new LongSparseArray<>();

    private RankingManager() {
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls build only
     * one. After quitThread sets instance to null, the next call creates a new, empty manager.
     */
    public synchronized static RankingManager getInstance() {
        if (instance == null) {
            instance = new RankingManager();
        }
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified once per result.
     */
    public void addListener(RankingListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RankingListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs the work queued by requestClassification and requestRankingList. The Bundle keys read
     * here must match the ones requestRankingList writes, and forceNet travels as an int, 1 or 0.
     */
    @Override
    protected void onWorkerMessage(Message message) {
        switch (message.what) {
            case MSG_LOAD_CLASSIFICATION: {//加载排行类型
                fetchClassification(message.arg1 == 1);
                break;
            }
            case MSG_LOAD_RANKING_LIST: {//加载排行列表
                Bundle data = message.getData();
                fetchRankingList(
                        data.getInt("forceNet") == 1,
                        data.getLong("bdid"),
                        data.getString("name"),
                        data.getInt("index"),
                        data.getInt("curpage"),
                        data.getBoolean("createFromNetwork")
                );
                break;
            }
        }
    }

    /**
     * Stops the worker, drops the in-memory category items and list timestamps, and nulls instance
     * so that getInstance builds a fresh manager with empty state.
     */
    @Override
    public void quitThread() {
        super.quitThread();
        classificationItems.clear();
        lastListFetchTimes.clear();
        instance = null;
    }

    /**
     * 获取分类
     */
    public void requestClassification(boolean forceNet) {
        // The flag travels in arg1 as 1 or 0 and is decoded in onWorkerMessage.
        Message message = Message.obtain();
        message.what = MSG_LOAD_CLASSIFICATION;
        message.arg1 = forceNet ? 1 : 0;
        sendToWorker(message);
    }

    /**
     * Can notify listeners twice: first with the cached copy when forceNet is false, then again
     * with the network result if a fetch is due.
     */
    private void fetchClassification(boolean forceNet) {
        // 读取缓存
        if (!forceNet) {
            parseClassification(cacheStore.getString(CLASSIFICATION_CACHE_KEY), false);
        }

        // 从网络获取
        boolean needFetch = false;
        // A fetch happens only while online. It then runs if forced, if the last saved fetch is at
        // least CACHE_EXPIRY_MS old, or if no categories are held in memory, for example because
        // the cache entry was empty or invalid.
        if (DeviceUtils.isOnline()) {
            if (forceNet) {
                needFetch = true;
            } else if (System.currentTimeMillis() - lastClassificationFetchTime >= CACHE_EXPIRY_MS) {
                needFetch = true;
            } else if (classificationItems.isEmpty()) {
                needFetch = true;
            }
        }
        if (needFetch) {
            UrlRequest request = new UrlRequest(UrlManager.UrlConfig.getRankingClassificationUrl().getDomainName(),
                    0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.getRankingClassificationUrl().getRequestAddress();
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            };
            RequestFuture<String> future = RequestFuture.newFuture();
            BlockRequest blockRequest = new BlockRequest(request, future);
            // Volley's DefaultRetryPolicy here means a 5000 ms timeout, no retries and a backoff
            // multiplier of 1.
            blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            // The returned string is the response body and is parsed as JSON; an empty body leads
            // to the null-result callback in parseClassification.
            String requestUrl = ApiRequests.executeRequest(blockRequest);
            parseClassification(requestUrl, true);
        } else {
            // A forced request that could not reach the network still gets an answer: listeners
            // receive null with the network flag set. A non-forced request already answered from
            // cache gets no second callback.
            if (forceNet) {
                parseClassification(null, true);
            }
        }
    }

    /**
     * Synchronized with getClassificationItems so readers never see a half-rebuilt map.
     * saveToCache marks network results and is what listeners receive as fromCache, so that
     * argument is true for network data and false for cached data.
     */
    private synchronized void parseClassification(String json, final boolean saveToCache) {
        // Empty input, meaning no cache entry or no response body, is reported as a null group
        // list.
        if (TextUtils.isEmpty(json)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (RankingListener listener : listeners) {
                        listener.onClassificationLoaded(null, saveToCache);
                    }
                }
            });
            return;
        }
        BookRankingsClassificationBean classification = JsonUtils.parseObject(json, BookRankingsClassificationBean.class);
        // A response that fails to parse, carries a non-zero code or lacks data is reported the
        // same way, and the existing map and cache stay untouched.
        if (classification == null || classification.getCode() != 0 || classification.getData() == null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (RankingListener listener : listeners) {
                        listener.onClassificationLoaded(null, saveToCache);
                    }
                }
            });
            return;
        }

        // Only valid network results are written to the cache and restart the expiry timer;
        // reparsing the cache leaves the timestamp unchanged.
        if (saveToCache) {
            cacheStore.putString(CLASSIFICATION_CACHE_KEY, json);
            lastClassificationFetchTime = System.currentTimeMillis();
        }

        // The map is rebuilt from scratch, so groups missing from this response disappear. Groups
        // with an empty name are skipped. A repeated name adds a second entry to groupNames and
        // appends its items to the same list.
        classificationItems.clear();
        final List<String> groupNames = new ArrayList<>();
        for (BookRankingsClassificationBean.DataBean data : classification.getData()) {
            if (TextUtils.isEmpty(data.getName())) {
                continue;
            }
            groupNames.add(data.getName());
            List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean> items = null;
            if (classificationItems.containsKey(data.getName())) {
                items = classificationItems.get(data.getName());
            }
            if (items == null) {
                items = new ArrayList<>();
                classificationItems.put(data.getName(), items);
            }
            List<BookRankingsClassificationBean.DataBean.ListBean> list = data.getList();
            if (list != null) {
                for (BookRankingsClassificationBean.DataBean.ListBean listBean : list) {
                    // Only entries of type 10 contribute items; entries of any other type are
                    // ignored.
                    if (listBean.getType() == 10) {
                        List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean> listBeanItem = listBean.getItem();
                        if (listBeanItem != null) {
                            for (BookRankingsClassificationBean.DataBean.ListBean.ItemBean item : listBeanItem) {
                                if (item != null) {
                                    try {
                                        // The bdid comes from the bdid query parameter of the
                                        // item's action URL with the literal "$parmurl" removed;
                                        // for example, "...?bdid=123$parmurl" gives 123. Any
                                        // failure, such as a null URL, a missing parameter or
                                        // non-numeric text, is swallowed, and the item is still
                                        // kept without a bdid set here.
                                        Uri uri = Uri.parse(item.getActionUrl());
                                        item.setBdid(Long.valueOf(uri.getQueryParameter("bdid").replace("$parmurl", "")));
                                    } catch (Exception e) {
                                    }
                                    item.setType(listBean.getType());
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (RankingListener listener : listeners) {
                    listener.onClassificationLoaded(groupNames, saveToCache);
                }
            }
        });
    }

    /**
     * Returns the list held in the map itself, not a copy, or null for an empty or unknown name.
     * The next parse puts new lists into the map, so a list returned earlier stops reflecting the
     * map.
     */
    public synchronized List<BookRankingsClassificationBean.DataBean.ListBean.ItemBean> getClassificationItems(String name) {
        if (TextUtils.isEmpty(name) || !classificationItems.containsKey(name)) {
            return null;
        }
        return classificationItems.get(name);
    }

    /**
     * 获取排行列表
     */
    public void requestRankingList(boolean forceNet, long bdid, String name, int index, int curpage, boolean createFromNetwork) {
        // All six arguments travel in a Bundle whose keys onWorkerMessage reads back; forceNet is
        // stored as 1 or 0.
        Message message = Message.obtain();
        message.what = MSG_LOAD_RANKING_LIST;
        Bundle bundle = new Bundle();
        bundle.putInt("forceNet", forceNet ? 1 : 0);
        bundle.putLong("bdid", bdid);
        bundle.putString("name", name);
        bundle.putInt("index", index);
        bundle.putInt("curpage", curpage);
        bundle.putBoolean("createFromNetwork", createFromNetwork);
        message.setData(bundle);
        sendToWorker(message);
    }

    /**
     * Like fetchClassification, it may notify twice, first from the cache and then from the
     * network. Here, though, an empty cache does not trigger a fetch: only forcing, a later page
     * or an expired per-bdid timestamp does.
     */
    private void fetchRankingList(boolean forceNet, final long bdid, final String name, final int index, final int curpage, final boolean createFromNetwork) {
        // The value is 0 when nothing has been saved for this bdid, which makes it count as
        // expired.
        long lastTime = lastListFetchTimes.get(bdid, 0L);
        // The cache only holds a first page, so later pages are always loaded from the network.
        forceNet = forceNet || curpage > 1;
        // 读取缓存
        if (!forceNet) {
            // The cache key is the prefix plus bdid, e.g. bdid 42 uses "ranking_list_data_42".
            // That entry only ever holds a first page, so it is read only for the first page.
            parseRankingList(cacheStore.getString(LIST_CACHE_KEY_PREFIX + bdid), false, curpage > 1, bdid, createFromNetwork);
        }

        // 从网络获取
        boolean needFetch = false;
        // Offline, nothing is fetched, and a forced or later-page request falls through to the
        // null callback below.
        if (DeviceUtils.isOnline()) {
            if (forceNet) {
                needFetch = true;
            } else if (System.currentTimeMillis() - lastTime >= CACHE_EXPIRY_MS) {
                needFetch = true;
            }
        }
        if (needFetch) {
            UrlRequest request = new UrlRequest(UrlManager.UrlConfig.getRankingListUrl().getDomainName(),
                    0) {
                @Override
                public String getPath() {
                    GlobalApp appContext = GlobalApp.getInstance();
                    // The query is built inline with a fixed page size of 20, and only name is
                    // URL-encoded. For bdid 42, name "top", index 3 and curpage 2 the query ends
                    // in "&bdid=42&name=top&index=3&pageSize=20&curpage=2".
                    String queryParams = "?uid=" + appContext.getMyUserId() + "&cnid=" + appContext.getCnid() +
                            "&bdid=" + bdid + "&name=" + Uri.encode(name) + "&index=" + index + "&pageSize=20&curpage=" + curpage;
                    return UrlManager.UrlConfig.getRankingListUrl().getRequestAddress() + queryParams;
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            };
            RequestFuture<String> future = RequestFuture.newFuture();
            BlockRequest blockRequest = new BlockRequest(request, future);
            blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            String requestUrl = ApiRequests.executeRequest(blockRequest);
            // curpage > 1 marks the result as a next page, which keeps it out of the cache.
            parseRankingList(requestUrl, true, curpage > 1, bdid, createFromNetwork);
        } else {
            // Online, a forced request always fetches, so this branch is reached only offline;
            // listeners then get a null list with index 1.
            if (forceNet) {
                parseRankingList(null, true, curpage > 1, bdid, createFromNetwork);
            }
        }
    }

    /**
     * Not synchronized, and it keeps no in-memory copy: the parsed list goes straight to
     * listeners. As in parseClassification, saveToCache is what listeners receive as fromCache.
     */
    private void parseRankingList(String json, final boolean saveToCache, final boolean isNextPage, final long bdid, final boolean createFromNetwork) {
        // Missing and invalid JSON are both reported as index 1 with a null list.
        if (TextUtils.isEmpty(json)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (RankingListener listener : listeners) {
                        listener.onRankingListLoaded(1, null, saveToCache, isNextPage, bdid, createFromNetwork);
                    }
                }
            });
            return;
        }
        BookRankingsListBean bookRankList = JsonUtils.parseObject(json, BookRankingsListBean.class);
        if (bookRankList == null || bookRankList.getCode() != 0 || bookRankList.getData() == null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (RankingListener listener : listeners) {
                        listener.onRankingListLoaded(1, null, saveToCache, isNextPage, bdid, createFromNetwork);
                    }
                }
            });
            return;
        }

        // The cache and timestamp are updated only for a first page that came from the network and
        // was requested with createFromNetwork. Other first-page loads do not restart the timer,
        // so later non-forced requests for that bdid keep fetching while online.
        if (saveToCache && !isNextPage && createFromNetwork) {
            lastListFetchTimes.put(bdid, System.currentTimeMillis());
            cacheStore.putString(LIST_CACHE_KEY_PREFIX + bdid, json);
        }

        BookRankingsListBean.DataBean data = bookRankList.getData();
        // The index passed to listeners comes from the response, not from the request argument.
        final int index = data.getIndex();
        final List<BookRankingsListBean.DataBean.DataListBean> dataList = data.getDataList();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (RankingListener listener : listeners) {
                    listener.onRankingListLoaded(index, dataList, saveToCache, isNextPage, bdid, createFromNetwork);
                }
            }
        });
    }

    /**
     * No-op implementation, so a listener can override only the callback it needs.
     */
    public static class RankingListenerAdapter implements RankingListener {
        @Override
        public void onClassificationLoaded(List<String> groupName, boolean fromCache) {
        }

        @Override
        public void onRankingListLoaded(int index, List<BookRankingsListBean.DataBean.DataListBean> list, boolean fromCache, boolean isNextPage, long bdid, boolean createFromNetwork) {
        }
    }

    /**
     * A callback may arrive twice for one request, cached first and then from the network. A null
     * list or null group names means no usable data.
     */
    public interface RankingListener {
        void onRankingListLoaded(int index, List<BookRankingsListBean.DataBean.DataListBean> list, boolean fromCache, boolean isNextPage, long bdid, boolean createFromNetwork);

        void onClassificationLoaded(List<String> groupName, boolean fromCache);
    }
}
