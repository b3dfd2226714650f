/*
 * Loads the index screen's three data sets (grouped stack items, store classifications and paged
 * book lists) and reports them to registered IndexCallback listeners. The public request methods
 * only pack their arguments into a Message and pass it to sendToWorker. onWorkerMessage then calls
 * the matching fetch method, which runs a blocking request and hands the response text to a parse
 * method. Stacks and stores are first served from CacheManager and are fetched again only when the
 * device is online and a refresh is asked for, 30 minutes have passed, or nothing is held; book
 * lists are never cached. Parsed stacks and stores replace the contents of the stackGroups and
 * storeClassifications maps under a lock, and each parse path ends with a postToMain call that
 * notifies every listener.
 */
package com.ixneren.reader.index;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.index.entity.BookStoreClassificationBean;
import com.ixneren.reader.index.entity.BookStoreListBean;
import com.ixneren.reader.index.entity.StackItem;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance exists at a time, created lazily by getInstance and dropped again by
 * quitThread.
 */
public class IndexDataManager extends SafeHandlerThread {
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, so a network load counts as fresh for 30 minutes.
     */
    private static final long CACHE_EXPIRE_MILLIS = 1000 * 60 * 30;

    /**
     * Default returned for a missing "code" field, so an absent code never equals the success
     * value 0.
     */
    public static final int INVALID_VALUE = -1;
    /**
     * Only stack or store entries whose "type" is 10 or 11 are kept; entries of every other type
     * are dropped while parsing.
     */
    public static final int TYPE_GRID = 10;
    public static final int TYPE_LIST = 11;

    private CacheManager cache;

    /**
     * A concurrent queue, so listeners can be added or removed while a posted Runnable is
     * iterating over them.
     */
    private ConcurrentLinkedQueue<IndexCallback> listeners;

    private static final int MSG_STACKS = 0x1;
    /**
     * Starts at 0, so the first online fetch always finds the cache expired and goes to the
     * network.
     */
    private long lastStacksLoadTime;
    /**
     * Maps a group name to its items. It is only replaced as a whole inside a synchronized block
     * in parseStacks, and read under the same lock in getStackItems.
     */
    private HashMap<String, List<StackItem>> stackGroups = new HashMap<>();

    private static final int MSG_STORES = 0x2;
    private long lastStoresLoadTime;
    /**
     * Maps a classification name to its items, guarded the same way as stackGroups.
     */
    private HashMap<String, List<BookStoreClassificationBean.DataBean.ListBean.ItemBean>> storeClassifications = new HashMap<>();

    private static final int MSG_BOOKS = 0x3;

    private static IndexDataManager instance = null;

    /**
     * Synchronized so that two threads calling this at the same time cannot each create an
     * instance.
     */
    public static synchronized IndexDataManager getInstance() {
        if (instance == null) {
            instance = new IndexDataManager();
        }
        return instance;
    }

    /**
     * Does nothing beyond getInstance; it returns the shared instance, creating it if needed.
     */
    public static IndexDataManager startThread() {
        return getInstance();
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private IndexDataManager() {
        cache = CacheManager.getInstance(GlobalApp.getInstance());
        listeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * The contains check keeps a listener from being registered twice, so it is never notified
     * twice for one load. A null listener is ignored.
     */
    public void addListener(IndexCallback l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(IndexCallback l) {
        if (l != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * Only queues the request; the cache read, the network call and the parsing all happen later
     * in onWorkerMessage. arg1 carries the refresh flag as 1 or 0.
     */
    public void requestStacks(boolean refresh) {
        Message msg = Message.obtain();
        msg.what = MSG_STACKS;
        msg.arg1 = refresh ? 1 : 0;
        sendToWorker(msg);
    }

    /**
     * Without refresh, the cached JSON is parsed first, so listeners get cached data (fromNetwork
     * false) before any network result arrives. With refresh, the cache is skipped.
     */
    private void fetchStacks(boolean refresh) {
        final String ck = "book_stacks_list";
        if (!refresh) {
            String cacheJson = cache.getString(ck);
            parseStacks(cacheJson, false);
        }
        // Reuses refresh to mean "go to the network": online and either asked for, expired, or
        // empty. For example, a load 10 minutes ago with groups present gives false unless refresh
        // was asked for. When offline it is always false.
        refresh = DeviceUtils.isOnline()
                && (refresh || (System.currentTimeMillis() - lastStacksLoadTime) >= CACHE_EXPIRE_MILLIS
                || stackGroups.isEmpty());
        if (refresh) {
            // Request for the stacks endpoint with no form or query parameters; the path comes
            // from UrlManager's configuration.
            UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getBookStacks().getDomainName(), 0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.getBookStacks().getRequestAddress();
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
            BlockRequest request = new BlockRequest(urlRequest, future);
            // 5000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a failed call is not
            // repeated.
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0F));
            // Blocks until the response arrives. Null or empty text falls through to parseStacks,
            // which then notifies listeners with null.
            String netJson = ApiRequests.executeRequest(request);
            parseStacks(netJson, true);
        } else {
            // No network load happened (offline, or the cached data is still fresh), so listeners
            // get null tabs with fromNetwork true. This tells them nothing newer is coming.
            postToMain(new Runnable() {
                @Override
                public void run() {
                    Iterator<IndexCallback> iter = listeners.iterator();
                    IndexCallback l;
                    while (iter.hasNext()) {
                        l = iter.next();
                        l.onStacksLoaded(null, true);
                    }
                }
            });
        }

    }

    /**
     * Returns the list object stored in the map, not a copy. A later parse puts freshly built
     * lists into the map instead of changing the old ones. Gives null for an empty position or an
     * unknown group.
     */
    public List<StackItem> getStackItems(String position) {
        if (!TextUtils.isEmpty(position)) {
            synchronized (stackGroups) {
                if (stackGroups.containsKey(position)) {
                    return stackGroups.get(position);
                }
            }
        }
        return null;
    }


    /**
     * Same queuing as requestStacks, with the store message code.
     */
    public void requestStores(boolean refresh) {
        Message msg = Message.obtain();
        msg.what = MSG_STORES;
        msg.arg1 = refresh ? 1 : 0;
        sendToWorker(msg);
    }

    /**
     * Mirrors fetchStacks for store classifications: cache key "book_stores_list", the same
     * 30-minute expiry, and the same null-with-true notification when no network load is made.
     */
    private void fetchStores(boolean refresh) {
        final String ck = "book_stores_list";
        if (!refresh) {
            String cacheJson = cache.getString(ck);
            parseStores(cacheJson, false);
        }
        // The same rule as for stacks, using lastStoresLoadTime and storeClassifications.
        refresh = DeviceUtils.isOnline()
                && (refresh || (System.currentTimeMillis() - lastStoresLoadTime) >= CACHE_EXPIRE_MILLIS
                || storeClassifications.isEmpty());
        if (refresh) {
            UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getBookStoreClassification().getDomainName(), 0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.getBookStoreClassification().getRequestAddress();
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
            BlockRequest request = new BlockRequest(urlRequest, future);
            // The same single-attempt 5-second policy as the other requests.
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0F));
            String netJson = ApiRequests.executeRequest(request);
            parseStores(netJson, true);
        } else {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    Iterator<IndexCallback> iter = listeners.iterator();
                    IndexCallback l;
                    while (iter.hasNext()) {
                        l = iter.next();
                        l.onStoresLoaded(null, true);
                    }
                }
            });
        }
    }

    /**
     * Same lookup rules as getStackItems: returns the stored list, or null for an empty or unknown
     * position.
     */
    public List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> getStoreClassifications(String position) {
        if (!TextUtils.isEmpty(position)) {
            synchronized (storeClassifications) {
                if (storeClassifications.containsKey(position)) {
                    return storeClassifications.get(position);
                }
            }
        }
        return null;
    }

    /**
     * All six values travel in a Bundle, because a Message has only two int arguments. Every key
     * is always set here, so the defaults in onWorkerMessage are never used for messages built by
     * this method.
     */
    public void requestBooks(int flid, int thirdCateId, int sortType, int bookStatus, int curpage, boolean createFromNetwork) {
        Message msg = Message.obtain();
        msg.what = MSG_BOOKS;
        Bundle data = new Bundle();
        data.putInt("flid", flid);
        data.putInt("thirdCateId", thirdCateId);
        data.putInt("sortType", sortType);
        data.putInt("bookStatus", bookStatus);
        data.putInt("curpage", curpage);
        data.putBoolean("createFromNetwork", createFromNetwork);
        msg.setData(data);
        sendToWorker(msg);
    }

    /**
     * Book pages are never cached. When offline, netJson stays null and listeners receive a null
     * bean.
     */
    private void fetchBooks(final int flid, final int thirdCateId, final int sortType, final int bookStatus, final int curpage, final boolean createFromNetwork) {
        String netJson;
        if (DeviceUtils.isOnline()) {
            UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.getBookStoreList().getDomainName(), 0) {
                @Override
                public String getPath() {
                    // The query string is built by plain concatenation with no encoding. pageSize
                    // is fixed at 20. For example, flid 3, sortType 1 and curpage 2 produce
                    // "...&flid=3&thirdCateId=...&sortType=1&bookStatus=...&pageSize=20&curpage=2".
                    GlobalApp app = GlobalApp.getInstance();
                    StringBuilder sb = new StringBuilder();
                    sb.append("?uid=")
                            .append(app.getMyUserId())
                            .append("&cnid=")
                            .append(app.getCnid())
                            .append("&version=")
                            .append(app.getVersionName())
                            .append("&flid=")
                            .append(flid)
                            .append("&thirdCateId=")
                            .append(thirdCateId)
                            .append("&sortType=")
                            .append(sortType)
                            .append("&bookStatus=")
                            .append(bookStatus)
                            .append("&pageSize=20")
                            .append("&curpage=")
                            .append(curpage);
                    return UrlManager.UrlConfig.getBookStoreList().getRequestAddress() + sb.toString();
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
            BlockRequest request = new BlockRequest(urlRequest, future);
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0F));
            netJson = ApiRequests.executeRequest(request);
        } else {
            netJson = null;
        }
        // nextPage is true for any page after the first (curpage 2 gives true, curpage 1 gives
        // false). The caller's createFromNetwork is passed on as fromNetwork, whether or not a
        // request was made.
        parseBooks(netJson, curpage > 1, flid, createFromNetwork);
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_STACKS:
                fetchStacks(msg.arg1 == 1);
                break;
            case MSG_STORES:
                fetchStores(msg.arg1 == 1);
                break;
            case MSG_BOOKS:
                Bundle data = msg.getData();
                // The defaults (0, 0, sortType 1, 0, page 1, false) apply only when a key is
                // missing from the Bundle.
                fetchBooks(data.getInt("flid", 0),
                        data.getInt("thirdCateId", 0),
                        data.getInt("sortType", 1),
                        data.getInt("bookStatus", 0),
                        data.getInt("curpage", 1),
                        data.getBoolean("createFromNetwork"));
                break;
            default:
                break;
        }
    }

    /**
     * Success needs non-empty JSON, a "code" of 0 and a non-empty "data" array. Any other input,
     * or any exception while parsing, ends in a single null notification at the bottom.
     */
    private void parseStacks(final String netJson, final boolean fromNetwork) {
        boolean stacksfinded = false;
        if (!TextUtils.isEmpty(netJson)) {
            try {
                JSONObject rootObject = new JSONObject(netJson);
                int code = JsonUtil.getInt(rootObject, "code", INVALID_VALUE);
                // The raw response is cached and the load time recorded as soon as code is 0,
                // before "data" is checked. So a network reply with an empty array still counts as
                // fresh for 30 minutes. Cached input is never written back.
                if (code == 0) {
                    if (fromNetwork) {
                        cache.putString("book_stacks_list", netJson);
                        lastStacksLoadTime = System.currentTimeMillis();
                    }
                    JSONArray groupsArray = JsonUtil.getJSONArray(rootObject, "data");
                    if (groupsArray != null && groupsArray.length() > 0) {
                        // Built in local collections first, so readers of stackGroups never see a
                        // half-parsed set.
                        final HashMap<String, List<StackItem>> parsedGroups = new HashMap<>();
                        final List<String> groups = new ArrayList<>();
                        for (int i = 0; i < groupsArray.length(); i++) {
                            JSONObject groupObject = groupsArray.getJSONObject(i);
                            if (groupObject != null) {
                                String groupName = JsonUtil.getString(groupObject, "name");
                                if (!TextUtils.isEmpty(groupName)) {
                                    // The groups list keeps the JSON order and repeats a name that
                                    // appears twice. The items for both entries are merged into
                                    // one list in parsedGroups.
                                    groups.add(groupName);
                                    List<StackItem> items = null;
                                    if (parsedGroups.containsKey(groupName)) {
                                        items = parsedGroups.get(groupName);
                                    }
                                    if (items == null) {
                                        items = new ArrayList<>();
                                        parsedGroups.put(groupName, items);
                                    }
                                    JSONArray stackArray = JsonUtil.getJSONArray(groupObject, "list");
                                    if (stackArray != null && stackArray.length() > 0) {
                                        JSONObject stackObject;
                                        for (int k = 0; k < stackArray.length(); k++) {
                                            stackObject = stackArray.getJSONObject(k);
                                            if (stackObject != null) {
                                                int itemType = JsonUtil.getInt(stackObject, "type");
                                                if (itemType == TYPE_GRID || itemType == TYPE_LIST) {
                                                    JSONArray itemArray = JsonUtil.getJSONArray(stackObject, "item");
                                                    if (itemArray != null && itemArray.length() > 0) {
                                                        for (int n = 0; n < itemArray.length(); n++) {
                                                            StackItem item = parseStackItem(itemArray.getJSONObject(n), itemType);
                                                            if (item != null) {
                                                                items.add(item);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Clear and putAll happen under one lock, so getStackItems sees either the
                        // old groups or the new ones, never a mix.
                        synchronized (stackGroups) {
                            stackGroups.clear();
                            stackGroups.putAll(parsedGroups);
                        }
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final boolean finnal = fromNetwork;
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Iterator<IndexCallback> iter = listeners.iterator();
                                IndexCallback l;
                                while (iter.hasNext()) {
                                    l = iter.next();
                                    l.onStacksLoaded(groups, finnal);
                                }
                            }
                        });
                        // Set only after the success notification is posted, so the failure branch
                        // below cannot fire as well.
                        stacksfinded = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!stacksfinded) {
            final boolean finnal = fromNetwork;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    Iterator<IndexCallback> iter = listeners.iterator();
                    IndexCallback l;
                    while (iter.hasNext()) {
                        l = iter.next();
                        l.onStacksLoaded(null, finnal);
                    }
                }
            });
        }
    }

    /**
     * Builds an item tagged with its parent entry's type, 10 or 11. A null JSON object gives null,
     * which the caller skips. tagName is read as an int.
     */
    private StackItem parseStackItem(JSONObject jsonObject, int type) {
        StackItem item = null;
        if (jsonObject != null) {
            item = new StackItem(type);
            item.setId(JsonUtil.getInt(jsonObject, "id"));
            item.setName(JsonUtil.getString(jsonObject, "name"));
            item.setTagName(JsonUtil.getInt(jsonObject, "tagName"));
            item.setActionUrl(JsonUtil.getString(jsonObject, "actionUrl"));
            item.setImg(JsonUtil.getString(jsonObject, "img"));
        }
        return item;
    }

    /**
     * The same flow as parseStacks, but the JSON is mapped into BookStoreClassificationBean in one
     * call, and each failure case posts its own null notification.
     */
    private void parseStores(final String netJson, final boolean fromNetwork) {
        if (TextUtils.isEmpty(netJson)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    Iterator<IndexCallback> iter = listeners.iterator();
                    IndexCallback l;
                    while (iter.hasNext()) {
                        l = iter.next();
                        l.onStoresLoaded(null, fromNetwork);
                    }
                }
            });
        } else {
            BookStoreClassificationBean bean = JsonUtils.parseObject(netJson, BookStoreClassificationBean.class);
            // A failed mapping, a non-zero code or missing data all count as failure. The cache
            // and the timestamp are left untouched.
            if (bean == null || bean.getCode() != 0 || bean.getData() == null) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IndexCallback> iter = listeners.iterator();
                        IndexCallback l;
                        while (iter.hasNext()) {
                            l = iter.next();
                            l.onStoresLoaded(null, fromNetwork);
                        }
                    }
                });
            } else {
                // Unlike stacks, a reply is cached only after it maps to a bean with code 0 and
                // non-null data.
                if (fromNetwork) {
                    cache.putString("book_stores_list", netJson);
                    lastStoresLoadTime = System.currentTimeMillis();
                }
                // Filled locally and then swapped into storeClassifications under its lock, as
                // with stacks.
                final HashMap<String, List<BookStoreClassificationBean.DataBean.ListBean.ItemBean>> parsedClassifications = new HashMap<>();
                final List<String> classifications = new ArrayList<>();
                for (BookStoreClassificationBean.DataBean data : bean.getData()) {
                    if (!TextUtils.isEmpty(data.getName())) {
                        classifications.add(data.getName());
                        List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> items = null;
                        if (parsedClassifications.containsKey(data.getName())) {
                            items = parsedClassifications.get(data.getName());
                        }
                        if (items == null) {
                            items = new ArrayList<>();
                            parsedClassifications.put(data.getName(), items);
                        }
                        List<BookStoreClassificationBean.DataBean.ListBean> list = data.getList();
                        if (list != null) {
                            for (BookStoreClassificationBean.DataBean.ListBean item : list) {
                                if (item.getType() != TYPE_GRID && item.getType() != TYPE_LIST) {
                                    continue;
                                }
                                List<BookStoreClassificationBean.DataBean.ListBean.ItemBean> itemBeens = item.getItem();
                                if (itemBeens != null) {
                                    for (BookStoreClassificationBean.DataBean.ListBean.ItemBean bean1 : itemBeens) {
                                        if (bean1 != null) {
                                            // Copies the parent entry's type (10 or 11) onto each
                                            // item, changing the parsed bean, so an item knows how
                                            // to be shown once its entry is flattened away.
                                            bean1.setType(item.getType());
                                            items.add(bean1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                synchronized (storeClassifications) {
                    storeClassifications.clear();
                    storeClassifications.putAll(parsedClassifications);
                }
                final boolean finnal = fromNetwork;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IndexCallback> iter = listeners.iterator();
                        IndexCallback l;
                        while (iter.hasNext()) {
                            l = iter.next();
                            l.onStoresLoaded(classifications, finnal);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does no caching and keeps no state; it only maps the JSON and forwards the result. A null
     * bean means failure, and nextPage and flid let listeners match the reply to their request.
     */
    private void parseBooks(final String netJson, final boolean nextPage, final int flid, final boolean fromNetwork) {
        if (TextUtils.isEmpty(netJson)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    Iterator<IndexCallback> iter = listeners.iterator();
                    IndexCallback l;
                    while (iter.hasNext()) {
                        l = iter.next();
                        l.onBooksLoaded(null, nextPage, flid, fromNetwork);
                    }
                }
            });
        } else {
            // Captured as final so the success Runnable can pass the whole bean unchanged.
            final BookStoreListBean bean = JsonUtils.parseObject(netJson, BookStoreListBean.class);
            if (bean == null) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IndexCallback> iter = listeners.iterator();
                        IndexCallback l;
                        while (iter.hasNext()) {
                            l = iter.next();
                            l.onBooksLoaded(null, nextPage, flid, fromNetwork);
                        }
                    }
                });
            } else if (bean.getCode() != 0) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IndexCallback> iter = listeners.iterator();
                        IndexCallback l;
                        while (iter.hasNext()) {
                            l = iter.next();
                            l.onBooksLoaded(null, nextPage, flid, fromNetwork);
                        }
                    }
                });
            } else {
                // Iterates over the listeners present when the Runnable runs, not when it was
                // posted. A listener removed in between is not called.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IndexCallback> iter = listeners.iterator();
                        IndexCallback l;
                        while (iter.hasNext()) {
                            l = iter.next();
                            l.onBooksLoaded(bean, nextPage, flid, fromNetwork);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void quitThread() {
        super.quitThread();
        if (stackGroups != null)
            stackGroups.clear();
        if (storeClassifications != null)
            storeClassifications.clear();
        instance = null;
    }

    /**
     * Listener contract. A null tabs list or bean means failure or no new data, and fromNetwork
     * tells whether the call follows a network attempt.
     */
    public interface IndexCallback {
        void onStacksLoaded(List<String> tabs, boolean fromNetwork);

        void onStoresLoaded(List<String> tabs, boolean fromNetwork);

        void onBooksLoaded(BookStoreListBean bean, boolean nextPage, int flid, boolean fromNetwork);
    }

    /**
     * No-op implementation of every callback, so a listener can override only the ones it needs.
     */
    public static class IndexCallbackAdapter implements IndexCallback {

        @Override
        public void onStacksLoaded(List<String> tabs, boolean fromNetwork) {

        }

        @Override
        public void onStoresLoaded(List<String> tabs, boolean fromNetwork) {

        }

        @Override
        public void onBooksLoaded(BookStoreListBean bean, boolean nextPage, int flid, boolean fromNetwork) {

        }
    }
}
