/*
 * Loads a list of content boards (book lists, banners, tags and special topics) from the network
 * or a local cache, parses each board and its sub-items, and hands them to the adapter of a
 * BoardCallback. Public methods only queue a message. onWorkerMessage runs the matching fetch,
 * which makes a blocking request, parses the reply and posts adapter work through postToMain. Two
 * shared structures are rebuilt by storeBoardList and patched by applyBoardUpdate: boards, in
 * display order, and itemsByBoardId, holding sub-items by board id. dispatchAllBoards copies both
 * before posting, and quitThread drops the callback so pending runnables do nothing.
 */
package com.ixneren.reader.index;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.BannerEntity;
import com.ixneren.reader.index.entity.BoardBookInfo;
import com.ixneren.reader.index.entity.BoardExchangeBookBean;
import com.ixneren.reader.index.entity.BoardItem;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.SpecialItem;
import com.ixneren.reader.index.entity.TagGroup;
import com.ixneren.reader.index.entity.TagItem;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardPresenter extends SafeHandlerThread {
    private final static String TAG = BoardPresenter.class.getSimpleName();

    /**
     * Sent by startThread; onWorkerMessage maps it to fetchBoards, the load that may go to the
     * network. MSG_LOAD_BOARDS maps instead to refreshBoards, which reuses boards already held.
     */
    private static final int MSG_REFRESH_BOARDS = 1;
    /** 加载书籍数据 */
    private static final int MSG_BOARD_CLICK = 2;
    /** 加载标签数据 */
    private static final int MSG_LOAD_TAGS = 3;
    /** 加载榜单列表 */
    private static final int MSG_LOAD_BOARDS = 4;
    /** 加载换一换列表 */
    private static final int MSG_LOAD_NEXT_PAGE = 5;

    /** 缓存失效时间：5分钟 */
    private static final long CACHE_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Sent as the type query parameter of the list and update requests and used in the cache key
     * Board_<boardId>. The boardId parameters of the page, tag and exchange methods name a single
     * board instead.
     */
    private int boardId;
    /**
     * Time of the last update reply with code 0. refreshBoards asks for an update only once
     * CACHE_TIMEOUT_MS (300000 ms) have passed since it. Starting at 0 means the first refresh
     * that finds boards held while online always requests one.
     */
    private long lastRefreshTimeMs = 0;
    /**
     * Set only when a network list reply with code 0 carries a non-empty data array. fetchBoards
     * serves from cache while fewer than 300000 ms have passed since it, and at 0 the first fetch
     * goes to the network whenever online.
     */
    private long lastFetchTimeMs = 0;
    /**
     * Boards in the order dispatchAllBoards binds them. A three-plus-three container is held as
     * its separate sub-boards, never as one entry.
     */
    private List<BoardItem> boards;
    /**
     * Sub-items per board id, stored as Object: books, banners, tags or special items. The parse
     * methods reuse and refill an existing list for an id rather than putting a new one.
     */
    private SparseArray<List<Object>> itemsByBoardId;
    private BoardCallback callback;
    private CacheManager cache;
    /**
     * Page index for fetchExchangePage. It starts at 1, rises after each non-empty page and drops
     * back to 1 on an empty page, a null bean or a non-zero code. One counter serves every board
     * id passed in.
     */
    private int currentPage = 1;

    /**
     * The constructor queues nothing; loading starts only when startThread or requestBoards sends
     * a message.
     */
    public BoardPresenter(int boardId, BoardCallback callback) {
        this.boardId = boardId;
        this.callback = callback;
        this.cache = CacheManager.getInstance(GlobalApp.getInstance());
        this.boards = new ArrayList<BoardItem>();
        this.itemsByBoardId = new SparseArray<List<Object>>();
    }

    /**
     * Queues a full load: onWorkerMessage runs fetchBoards, which picks between network and cache.
     */
    public void startThread(){
        Message message = Message.obtain();
        message.what = MSG_REFRESH_BOARDS;
        sendToWorker(message);
    }

    /**
     * Parses the stored reply with isNetwork false, so the cache is not rewritten and
     * lastFetchTimeMs does not move. With no cached entry nothing is parsed and nothing is
     * dispatched.
     */
    private void loadCachedBoards(){
        String json = cache.get("Board_" + boardId);
        if(!TextUtils.isEmpty(json)) {
            storeBoardList(json, false);
        }
    }

    /**
     * Uses the cache when offline or when the last successful network fetch is under 300000 ms
     * old. Otherwise it makes a blocking list request and stores the reply, and storeBoardList
     * falls back to the cache if the code is not 0. Either way the loading state is cleared at the
     * end, which also covers an empty cache where nothing is dispatched. Example: online with the
     * last fetch 120000 ms ago gives 120000 < 300000, so the cache is used.
     */
    private void fetchBoards(){
        if (!DeviceUtils.isOnline() || System.currentTimeMillis() - lastFetchTimeMs < CACHE_TIMEOUT_MS) {
            loadCachedBoards();
        } else {
            // The path carries boardId as the type parameter. Both parameter maps return null; the
            // query lives in the path.
            UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.boardList().getDomainName(), 0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.boardList().getRequestAddress() + "?type=" + boardId;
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
            // Volley policy with a 5000 ms timeout, zero retries and a backoff multiplier of 1, so
            // a slow server costs a single attempt of about five seconds.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    5000,
                    0,
                    1.0F);
            request.setRetryPolicy(retryPolicy);
            // storeBoardList ignores an empty result and then only dispatches what boards already
            // holds.
            String result = ApiRequests.executeRequest(request);
            WvLogger.w(TAG, "榜单数据：：" + result);
            storeBoardList(result, true);
        }

        // 关闭加载状态
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Re-checked when the runnable runs, because quitThread may clear callback after
                // the post.
                if(callback != null){
                    callback.setLoading(false);
                }
            }
        });
    }

    /**
     * Queues refreshBoards, which keeps held boards and only patches them, and does a full fetch
     * when none are held yet.
     */
    public void requestBoards(){
        sendEmptyToWorker(MSG_LOAD_BOARDS);
    }

    /**
     * With no boards held this is a full fetchBoards. Otherwise, when online and more than 300000
     * ms past lastRefreshTimeMs, a blocking update request patches the held boards. The held
     * boards are then dispatched again, even offline or inside the window.
     */
    private void refreshBoards(){
        if(boards.isEmpty()){
            fetchBoards();
        } else {
            if(DeviceUtils.isOnline()) {
                // Example: with lastRefreshTimeMs 1000000 and now 1200000, the test 1200000 >
                // 1300000 fails, so no request is made and the held data is dispatched as it is.
                if (System.currentTimeMillis() > lastRefreshTimeMs + CACHE_TIMEOUT_MS) {
                    UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.boardUpdate().getDomainName(), 0) {
                        @Override
                        public String getPath() {
                            return UrlManager.UrlConfig.boardUpdate().getRequestAddress() + "?type=" + boardId;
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
                    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                            5000,
                            0,
                            1.0F);
                    request.setRetryPolicy(retryPolicy);
                    // An empty result or one with another code leaves boards and lastRefreshTimeMs
                    // as they were, so the next refresh asks again.
                    String result = ApiRequests.executeRequest(request);
                    applyBoardUpdate(result);
                }
            }
            dispatchAllBoards();
        }
    }

    /**
     * 更新榜单数据，仅更新实时变化的榜单如书籍榜单
     */
    private void applyBoardUpdate(String result){
        // Only a reply with code 0 moves lastRefreshTimeMs, and it moves even when data is missing
        // or empty.
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = JsonUtil.optInt(jsonObject, "code", -1);
                if(code == 0){
                    lastRefreshTimeMs = System.currentTimeMillis();
                    // 榜单
                    JSONArray arrays = JsonUtil.getJSONArray(jsonObject, "data");
                    if(arrays != null && arrays.length() > 0){
                        int length = arrays.length();
                        for(int idx = 0; idx < length; idx ++){
                            JSONObject boardJson = arrays.optJSONObject(idx);
                            BoardItem item = parseBoard(boardJson);
                            if(item != null){
                                // Three-plus-three entries are matched one sub-board at a time in
                                // parseThreePlusThreeBoard with isUpdate true.
                                if(item.getType() == BoardType.THREE_PLUS_THREE_BOOK) {
                                    parseThreePlusThreeBoard(boardJson, true);
                                } else {
                                    // indexOf compares with BoardItem.equals, so whether a fresh
                                    // item replaces an old one depends on that method. The
                                    // replacement takes the old position.
                                    int index = boards.indexOf(item);
                                    if(index >= 0){
                                        boards.remove(index);
                                        boards.add(index, item);
                                    } else {
                                        // Boards not already held are skipped, so an update never
                                        // adds, removes or reorders boards.
                                        continue;
                                    }

                                    // Only book boards get new sub-items. parseBookList does
                                    // nothing on a missing or empty list, and such boards keep
                                    // their old books.
                                    JSONArray list = JsonUtil.getJSONArray(boardJson, "list");
                                    switch (item.getType()){
                                        case LIST_BOOK:
                                        case GRID_BOOK:
                                        case SCROLL_BOOK:
                                        case EXCHANGE_BOOK:
                                        case ONE_PLUS_FOUR_BOOK:
                                            parseBookList(item, list);
                                            break;
                                        case CAROUSEL_BANNER:
                                        case BIG_BANNER:
                                        case SMALL_BANNER:
                                            // 横幅不动态更新
                                            break;
                                        case TXT_TAG:
                                        case IMAGE_TAG:
                                            // 标签不动态更新
                                            break;
                                        case SPECIAL:
                                            // 专题不动态更新
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException je){
                // A malformed reply is logged, and boards replaced before the failure stay
                // replaced.
                je.printStackTrace();
            }
        }
    }

    /**
     * The board's id and its type, as a string, travel in a Bundle. onWorkerMessage turns the
     * string back with BoardType.valueOf and calls loadBookPage.
     */
    public void onBoardClick(BoardItem item){
        Message message = Message.obtain();
        message.what = MSG_BOARD_CLICK;
        Bundle data = new Bundle();
        data.putInt("boardId", item.getId());
        data.putString("boardType", item.getType().toString());
        message.setData(data);
        sendToWorker(message);
    }

    /**
     * Loads the page after the adapter's current one for a single board and passes the reply to
     * handleBookPageResponse. Without a callback or adapter it returns silently. Offline it posts
     * the failed footer without making a request.
     */
    private void loadBookPage(final int boardId, final BoardType type){
        if(callback == null || callback.getAdapter() == null){
            return;
        }

        if(!DeviceUtils.isOnline()){
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if(callback != null && callback.getAdapter() != null) {
                        callback.getAdapter().setFooterFailed();
                        callback.setLoading(true);
                    }
                }
            });
            return;
        }


        // The page number is read from the adapter when the request is built. Example: an adapter
        // on page 2 asks for pageNo=3. The pageNo handed to replaceBoardBooks comes from the
        // reply, not from this value.
        final int nextPage = callback.getAdapter().getCurrentPage() + 1;
        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.boardBooks().getDomainName(), 0) {
            @Override
            public String getPath() {
                return UrlManager.UrlConfig.boardBooks().getRequestAddress() + "?bdId=" + boardId + "&pageNo=" + nextPage;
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
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                0,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        String result = ApiRequests.executeRequest(request);
        handleBookPageResponse(boardId, type, result);
    }

    /**
     * Queues fetchTags for one board id, carried in arg1.
     */
    public void requestTags(int boardId){
        Message message = Message.obtain();
        message.what = MSG_LOAD_TAGS;
        message.arg1 = boardId;
        sendToWorker(message);
    }

    /**
     * Returns without a request when offline or when there is no adapter. Tags are pushed only
     * when at least one parsed, through updateTextTags, which updates an existing text tag board
     * rather than adding one.
     */
    private void fetchTags(final int boardId){
        if(!DeviceUtils.isOnline() || callback == null || callback.getAdapter() == null){
            return;
        }

        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.boardTags().getDomainName(), 0) {
            @Override
            public String getPath() {
                return UrlManager.UrlConfig.boardTags().getRequestAddress() + "?bdId=" + boardId;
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
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                0,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        String result = ApiRequests.executeRequest(request);
        // An empty result, a non-zero code, a missing or empty list, or malformed JSON all end
        // without touching the adapter.
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = JsonUtil.getInt(jsonObject, "code");
                if(code == 0) {
                    JSONArray tagsArray = JsonUtil.getJSONArray(jsonObject, "list");
                    if(tagsArray != null && tagsArray.length() > 0){
                        final TagGroup tagGroup = new TagGroup();
                        tagGroup.setBoardId(boardId);
                        // Entries that are not JSON objects are skipped. Unlike parseTagList, no
                        // position is set on these tags.
                        for(int idx = 0; idx < tagsArray.length(); idx ++) {
                            JSONObject tagJson = tagsArray.optJSONObject(idx);
                            if (tagJson != null) {
                                TagItem tag = new TagItem();
                                tag.setId(JsonUtil.getInt(tagJson, "id"));
                                tag.setUrl(JsonUtil.getString(tagJson, "tagUrl"));
                                tag.setName(JsonUtil.getString(tagJson, "tagName"));
                                tag.setImageUrl(JsonUtil.getString(tagJson, "tagImgUrl"));
                                tagGroup.addTag(tag);
                            }
                        }

                        if(tagGroup.getTagCount() > 0) {
                            // Checked again inside the runnable because quitThread may clear
                            // callback before it runs.
                            if(callback != null && callback.getAdapter() != null){
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(callback != null && callback.getAdapter() != null) {
                                            callback.getAdapter().updateTextTags(tagGroup);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (JSONException je){
                je.printStackTrace();
            }
        }
    }

    /**
     * Queues fetchExchangePage for one board id in arg1. The page index comes from currentPage,
     * not from the caller.
     */
    public void requestNextPage(int boardId) {
        Message message = Message.obtain();
        message.what = MSG_LOAD_NEXT_PAGE;
        message.arg1 = boardId;
        sendToWorker(message);
    }

    /**
     * Fetches page currentPage of replacement books for an exchange board and posts them to
     * updateExchangeBooks. Example: pages 1 and 2 return books and page 3 is empty. currentPage
     * then goes 1, 2, 3 and back to 1, the third call posts nothing, and the fourth shows page 1
     * again. An empty result string leaves currentPage unchanged.
     */
    private void fetchExchangePage(final int boardId){
        if(!DeviceUtils.isOnline() || callback == null || callback.getAdapter() == null){
            return;
        }

        UrlRequest urlRequest = new UrlRequest(UrlManager.UrlConfig.exchangeBooks().getDomainName(), 0) {
            @Override
            public String getPath() {
                // Note the lower-case bdid and pageIndex names here, against bdId and pageNo in
                // the book page request.
                return UrlManager.UrlConfig.exchangeBooks().getRequestAddress() + "?bdid=" + boardId + "&pageIndex=" + currentPage;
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
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                0,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        String result = ApiRequests.executeRequest(request);
        if(!TextUtils.isEmpty(result)) {
            // The reply is mapped onto a bean, not read as a JSONObject. A null bean and a
            // non-zero code both reach the reset of currentPage to 1 below.
            BoardExchangeBookBean bookBean = JsonUtils.parseObject(result, BoardExchangeBookBean.class);
            if(bookBean != null && bookBean.getCode() == 0){
                if(bookBean.getData() == null || bookBean.getData().isEmpty()){
                    currentPage = 1;
                    return;
                } else {
                    // Incremented before the books are built, so the next call asks for the
                    // following page even if every entry lacks a book id and nothing is posted.
                    currentPage ++;
                    final List<BoardBookInfo> insertIntoBooks = new ArrayList<>();
                    for (BoardExchangeBookBean.DataBean bean : bookBean.getData()) {
                        // Entries without a book id are dropped.
                        if(TextUtils.isEmpty(bean.getBookid())){
                            continue;
                        }

                        BoardBookInfo item = new BoardBookInfo();
                        item.setBookId(bean.getBookid());
                        item.setAuthorName(bean.getAuthorName());
                        item.setBookName(bean.getNewBookName());
                        item.setCover(bean.getCover());
                        item.setIntro(bean.getIntro());
                        item.setWordCount(bean.getWordCount());
                        item.setCategoryName(bean.getCategoryName());
                        String colorText = bean.getCategoryColor();
                        int colorInt = 0;
                        // Only strings starting with # are tried. Color.parseColor throws
                        // IllegalArgumentException on other bad formats, which is caught, and the
                        // category color stays unset.
                        if (!TextUtils.isEmpty(colorText) && colorText.startsWith("#")) {
                            try {
                                colorInt = Color.parseColor(colorText.trim());
                                item.setCategoryColor(colorInt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        item.setBoardId(boardId);
                        item.setBoardType(BoardType.EXCHANGE_BOOK);
                        insertIntoBooks.add(item);
                    }
                    // Nothing is posted when every entry was dropped.
                    if(insertIntoBooks.size() > 0 && callback != null && callback.getAdapter() != null){
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if(callback != null && callback.getAdapter() != null) {
                                    callback.getAdapter().updateExchangeBooks(boardId, insertIntoBooks);
                                }
                            }
                        });
                    }
                }
            } else {
                currentPage = 1;
            }
        }
    }

    /**
     * Runs each queued request by its what code. Unknown codes are ignored. For a board click, the
     * boardType string must be the name of a BoardType constant, or valueOf throws
     * IllegalArgumentException.
     */
    @Override
    protected void onWorkerMessage(Message message) {
        int msgId = message.what;
        switch (msgId){
            case MSG_BOARD_CLICK:
                Bundle data = message.getData();
                // Both keys are filled by onBoardClick.
                if(data != null){
                    loadBookPage(data.getInt("boardId"), BoardType.valueOf(data.getString("boardType")));
                }
                break;
            case MSG_LOAD_TAGS:
                fetchTags(message.arg1);
                break;
            case MSG_REFRESH_BOARDS:
                fetchBoards();
                break;
            case MSG_LOAD_BOARDS:
                refreshBoards();
                break;
            case MSG_LOAD_NEXT_PAGE:
                fetchExchangePage(message.arg1);
                break;
        }
    }

    /**
     * Rebuilds boards and itemsByBoardId from a list reply and always ends by dispatching. Only
     * code 0 clears and rebuilds. A network reply with another code falls back to the cache, while
     * a cached reply with another code leaves the held boards. Example: a network reply {code 0,
     * data []} is cached and empties boards, but lastFetchTimeMs stays put, so the next
     * fetchBoards goes to the network again.
     */
    private void storeBoardList(String json, boolean isNetwork){
        if(!TextUtils.isEmpty(json)){


            try {
                JSONObject jsonObject = new JSONObject(json);
                int code = JsonUtil.optInt(jsonObject, "code", -1);
                if(code == 0){
                    // 只缓存网络数据
                    if(isNetwork) {
                        cache.put("Board_" + boardId, json);
                    }

                    // Cleared only after the code check, so a reply with another code never wipes
                    // what is held.
                    boards.clear();
                    itemsByBoardId.clear();

                    JSONArray arrays = JsonUtil.getJSONArray(jsonObject, "data");
                    if(arrays != null && arrays.length() > 0){
                        // 只更新网络数据，缓存数据不更新更新时间
                        if(isNetwork) {
                            lastFetchTimeMs = System.currentTimeMillis();
                        }
                        int length = arrays.length();
                        for(int idx = 0; idx < length; idx ++){
                            JSONObject boardJson = arrays.optJSONObject(idx);
                            // Flags that parseBoard does not map give null, and that board is
                            // dropped.
                            BoardItem item = parseBoard(boardJson);
                            if(item != null){
                                // 三加三特殊处理
                                if(item.getType() == BoardType.THREE_PLUS_THREE_BOOK) {
                                    // The container itself is not added. Its sub-boards are
                                    // appended where it stood, so they keep its place in the
                                    // order.
                                    parseThreePlusThreeBoard(boardJson, false);
                                } else {
                                    // 缓存并加入排序列表
                                    boards.add(item);

                                    // A missing list leaves the board without sub-items. Dispatch
                                    // then gets null for its id and binds nothing for it.
                                    JSONArray list = JsonUtil.getJSONArray(boardJson, "list");
                                    switch (item.getType()){
                                        case LIST_BOOK:
                                        case GRID_BOOK:
                                        case SCROLL_BOOK:
                                        case EXCHANGE_BOOK:
                                        case ONE_PLUS_FOUR_BOOK:
                                            parseBookList(item, list);
                                            break;
                                        case CAROUSEL_BANNER:
                                        case BIG_BANNER:
                                        case SMALL_BANNER:
                                                parseBannerList(item, list);
                                            break;
                                        case TXT_TAG:
                                        case IMAGE_TAG:
                                                parseTagList(item, list);
                                            break;
                                        case SPECIAL:
                                                parseSpecialList(item, list);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // 获取数据失败，读缓存数据
                    if(isNetwork){
                        // The cached reply runs through this same method with isNetwork false, so
                        // it cannot loop back here.
                        loadCachedBoards();
                    }
                }
            } catch (JSONException je){
                // Boards parsed before the failure stay, and the dispatch below still runs.
                je.printStackTrace();
            }
        }

        // 缓存完成，分发至UI
        dispatchAllBoards();
    }

    /**
     * Called from the runnable posted by dispatchAllBoards. Positions are renumbered from 0 over
     * TagItem entries only. A text tag board goes to addTextTags as a TagGroup carrying the board
     * id. An image tag board goes to addTagSection, which does not receive the board.
     */
    private void bindTagItems(BoardItem target, List<Object> subItem){
        if(callback != null && callback.getAdapter() != null && target != null && subItem != null && !subItem.isEmpty()){
            List<TagItem> items = new ArrayList<>();
            int idx = 0;
            for(Object object : subItem){
                if(object instanceof TagItem){
                    ((TagItem) object).setPosition(idx);
                    items.add((TagItem) object);
                    idx ++;
                }
            }

            if(target.getType() == BoardType.TXT_TAG){
                TagGroup tagGroup = new TagGroup();
                tagGroup.setBoardId(target.getId());
                tagGroup.setTags(items);
                callback.getAdapter().addTextTags(target, tagGroup);
            } else {
                callback.getAdapter().addTagSection(items);
            }
        }

    }

    /**
     * Special boards hand no board to the adapter; only the SpecialItem entries are forwarded, in
     * stored order.
     */
    private void bindSpecialItems(List<Object> subItem){
        if(callback != null && callback.getAdapter() != null && subItem != null && !subItem.isEmpty()){
            List<SpecialItem> items = new ArrayList<>();
            for(Object object : subItem){
                if(object instanceof SpecialItem){
                    items.add((SpecialItem) object);
                }
            }

            callback.getAdapter().addSpecialItems(items);
        }
    }

    /**
     * Positions are renumbered from 0 over BannerEntity entries. A carousel board goes to
     * addCarousel, and big and small banners to addBanners. Neither call receives the board.
     */
    private void bindBannerItems(BoardItem target, List<Object> subItem){
        if(callback != null && callback.getAdapter() != null && target != null && subItem != null && !subItem.isEmpty()){
            List<BannerEntity> items = new ArrayList<>();
            int idx = 0;
            for(Object object : subItem){
                if(object instanceof BannerEntity){
                    ((BannerEntity) object).setPosition(idx);
                    items.add((BannerEntity) object);
                    idx ++;
                }
            }

            if(target.getType() == BoardType.CAROUSEL_BANNER) {
                callback.getAdapter().addCarousel(items);
            } else {
                callback.getAdapter().addBanners(items);
            }
        }
    }

    /**
     * A board whose count is positive and below the number of sub-items shows a random subset of
     * that size; otherwise every book is shown in stored order. Three-plus-three sub-boards go to
     * addThreePlusThree, and all other book boards to addBoardBooks.
     */
    private void bindBookItems(BoardItem target, List<Object> subItem){
        if(callback != null && callback.getAdapter() != null && target != null && subItem != null && !subItem.isEmpty()){
            List<BoardBookInfo> items = new ArrayList<>();
            // 此处限制为显示的数目时的处理逻辑
            if(target.getCount() > 0 &&
                    target.getCount() < subItem.size()){
                // Removing picks from a copy draws each book at most once and leaves subItem
                // whole.
                List<Object> tempSubItems = new ArrayList<>();
                tempSubItems.addAll(subItem);
                // Example: count 3 with 8 books draws 3 distinct books at random and numbers them
                // 0, 1, 2 in draw order. Each dispatch may pick a different 3. The loop also stops
                // if the copy runs out before count books are found.
                Random random = new Random();
                int count = 0;
                while (items.size() < target.getCount() && tempSubItems.size() > 0){
                    Object object = tempSubItems.remove(random.nextInt(tempSubItems.size()));
                    if(object instanceof BoardBookInfo){
                        ((BoardBookInfo) object).setPosition(count);
                        items.add((BoardBookInfo) object);
                        count ++;
                    }
                }
                tempSubItems.clear();
            } else {
                // The lists from dispatchAllBoards are copies but hold the same objects, so these
                // setPosition calls also change the books kept in itemsByBoardId.
                int idx = 0;
                for(Object object : subItem){
                    if(object instanceof BoardBookInfo){
                        ((BoardBookInfo) object).setPosition(idx);
                        items.add((BoardBookInfo) object);
                        idx ++;
                    }
                }
            }

            if(target.getType() == BoardType.THREE_PLUS_THREE_BOOK) {
                callback.getAdapter().addThreePlusThree(target, items);
            } else {
                callback.getAdapter().addBoardBooks(target, items);
            }
        }
    }

    /**
     * boards and itemsByBoardId are filled on the worker, which may already be rebuilding them for
     * the next request, so the runnable reads copies taken here on the worker. Boards are bound in
     * list order. Any exception while binding is caught, so reset and
     * setLoading(false) still run. When boards is empty nothing is bound, and the loading state is
     * not cleared here.
     */
    private void dispatchAllBoards(){
        // 工作线程上的快照（同名局部变量遮住字段），主线程遍历时不受下一次解析影响
        final List<BoardItem> boards = new ArrayList<BoardItem>(this.boards);
        // The copy is shallow: each id gets a new list, but the items are the same objects, so
        // position setters in the bind methods change the stored items too.
        final SparseArray<List<Object>> itemsByBoardId = new SparseArray<List<Object>>();
        for (int i = 0; i < this.itemsByBoardId.size(); i++) {
            itemsByBoardId.put(this.itemsByBoardId.keyAt(i), new ArrayList<Object>(this.itemsByBoardId.valueAt(i)));
        }
        // 分发数据至总列表中
        postToMain(new Runnable() {
            @Override
            public void run() {
                // A board with no entry in the copy gets null from get, which each bind method
                // treats as nothing to bind.
                if(callback != null && callback.getAdapter() != null && !boards.isEmpty()) {
                    try {
                        for (BoardItem item : boards) {
                            switch (item.getType()) {
                                case LIST_BOOK:
                                case GRID_BOOK:
                                case SCROLL_BOOK:
                                case EXCHANGE_BOOK:
                                case ONE_PLUS_FOUR_BOOK:
                                case THREE_PLUS_THREE_BOOK:
                                    // Three-plus-three sub-boards are held as separate boards, so
                                    // each binds on its own here.
                                    bindBookItems(item, itemsByBoardId.get(item.getId()));
                                    break;
                                case CAROUSEL_BANNER:
                                case BIG_BANNER:
                                case SMALL_BANNER:
                                    bindBannerItems(item, itemsByBoardId.get(item.getId()));
                                    break;
                                case TXT_TAG:
                                case IMAGE_TAG:
                                    bindTagItems(item, itemsByBoardId.get(item.getId()));
                                    break;
                                case SPECIAL:
                                    bindSpecialItems(itemsByBoardId.get(item.getId()));
                                    break;
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Runs after every board has been bound, even if a bind threw part way.
                    callback.getAdapter().reset();
                    // 数据更新完成，刷新动画结束
                    callback.setLoading(false);
                }
            }
        });
    }

    /**
     * Maps flag to a BoardType and copies the header fields. Flags not in the switch, such as 2 or
     * 12, leave boardType null, so null is returned and the caller drops the board. A board is
     * visible when show is 0. A text tag board gets a fixed client subtitle instead of actionUrl.
     */
    private BoardItem parseBoard(JSONObject item){
        if(item != null){
            BoardItem boardItem = null;
            int type = JsonUtil.getInt(item, "flag");
            BoardType boardType = null;
            // 榜单类型；0网格；1详情列表；５大图；６小图；７专题跳转列表；８图片标签列表；９文字标签列表；１０轮播；１１横向滚动；１４换一换；１５１拖４；１６三拖三
            switch (type){
                case 0:
                    boardType = BoardType.GRID_BOOK;
                    break;
                case 1:
                    boardType = BoardType.LIST_BOOK;
                    break;
                case 5:
                    boardType = BoardType.BIG_BANNER;
                    break;
                case 6:
                    boardType = BoardType.SMALL_BANNER;
                    break;
                case 7:
                    boardType = BoardType.SPECIAL;
                    break;
                case 8:
                    boardType = BoardType.IMAGE_TAG;
                    break;
                case 9:
                    boardType = BoardType.TXT_TAG;
                    break;
                case 10:
                    boardType = BoardType.CAROUSEL_BANNER;
                    break;
                case 11:
                    boardType = BoardType.SCROLL_BOOK;
                    break;
                case 14:
                    boardType = BoardType.EXCHANGE_BOOK;
                    break;
                case 15:
                    boardType = BoardType.ONE_PLUS_FOUR_BOOK;
                    break;
                case 16:
                    boardType = BoardType.THREE_PLUS_THREE_BOOK;
                    break;
            }

            if(boardType != null){
                boardItem = new BoardItem();
                boardItem.setType(boardType);
                boardItem.setId(JsonUtil.getInt(item, "id"));
                boardItem.setTitle(JsonUtil.getString(item, "name"));
                boardItem.setMoreUrl(JsonUtil.getString(item, "actionName"));
                boardItem.setCount(JsonUtil.getInt(item, "showCount"));
                boardItem.setSubtitle(boardType == BoardType.TXT_TAG ? "client://refresh_text_tag" : JsonUtil.getString(item, "actionUrl"));

                boolean isVisible = JsonUtil.getInt(item, "show") == 0;
                boardItem.setVisible(isVisible);
            }

            return boardItem;
        }

        return null;
    }

    /**
     * Makes each entry of a three-plus-three board's list into its own board of type
     * THREE_PLUS_THREE_BOOK, hidden by setVisible(false), with extra taken from nameText. On load
     * each sub-board is appended to boards. On update it only replaces an equal board already
     * held, and any other is skipped. Books are stored under the sub-board's id.
     */
    private void parseThreePlusThreeBoard(JSONObject item, boolean isUpdate){
        if(item != null){
            JSONArray list = JsonUtil.getJSONArray(item, "list");

            // 解析三加三的子列表
            if(list != null && list.length() > 0){
                for(int idx = 0; idx < list.length(); idx ++){
                    JSONObject subBoardJson = list.optJSONObject(idx);
                    BoardItem subBoard = new BoardItem();
                    subBoard.setType(BoardType.THREE_PLUS_THREE_BOOK);
                    subBoard.setId(JsonUtil.getInt(subBoardJson, "id"));
                    subBoard.setTitle(JsonUtil.getString(subBoardJson, "name"));
                    subBoard.setExtra(JsonUtil.getString(subBoardJson, "nameText"));
                    subBoard.setMoreUrl(JsonUtil.getString(subBoardJson, "actionName"));
                    subBoard.setCount(JsonUtil.getInt(subBoardJson, "showCount"));
                    subBoard.setSubtitle(JsonUtil.getString(subBoardJson, "actionUrl"));
                    subBoard.setVisible(false);

                    if(isUpdate){
                        int index = boards.indexOf(subBoard);
                        if(index >= 0){
                            boards.remove(index);
                            boards.add(index, subBoard);
                        } else {
                            // 没有找到则不更新
                            continue;
                        }
                    } else {
                        boards.add(subBoard);
                    }

                    JSONArray subList = JsonUtil.getJSONArray(subBoardJson, "list");
                    // With a missing or empty book list the books stored for this id are left
                    // alone, so an update keeps the old ones.
                    if(subList != null && subList.length() > 0) {
                        List<Object> books = new ArrayList<>();
                        int idx1 = 0;

                        for (int m = 0; m < subList.length(); m++) {
                            JSONObject bookJson = subList.optJSONObject(m);
                            BoardBookInfo b = parseBookInfo(bookJson);
                            if (b != null) {
                                b.setBoardType(subBoard.getType());
                                b.setBoardId(subBoard.getId());
                                b.setPosition(idx1);
                                idx1++;

                                books.add(b);
                            }
                        }

                        // The list already stored under the id is kept and refilled in place, not
                        // swapped for a new one.
                        List<Object> subItems = itemsByBoardId.get(subBoard.getId());
                        if (subItems == null) {
                            subItems = new ArrayList<>(books.size());
                            itemsByBoardId.put(subBoard.getId(), subItems);
                        }


                        subItems.clear();
                        subItems.addAll(books);
                    }
                }
            }
        }
    }

    /**
     * Stores the list's books under the board's id, stamped with its type and id. Positions count
     * only kept books. Example: four entries with the second lacking a book id give positions 0,
     * 1, 2. A missing or empty list leaves any books stored for the id unchanged.
     */
    private void parseBookList(BoardItem item, JSONArray list){
        if(list != null && list.length() > 0) {
            List<Object> books = new ArrayList<>();
            int idx = 0;

            for (int m = 0; m < list.length(); m++) {
                JSONObject bookJson = list.optJSONObject(m);
                BoardBookInfo b = parseBookInfo(bookJson);
                if (b != null) {
                    b.setBoardType(item.getType());
                    b.setBoardId(item.getId());
                    b.setPosition(idx);
                    idx++;

                    books.add(b);
                }
            }

            List<Object> subItems = itemsByBoardId.get(item.getId());
            if (subItems == null) {
                subItems = new ArrayList<>(books.size());
                itemsByBoardId.put(item.getId(), subItems);
            }

            subItems.clear();
            subItems.addAll(books);
        }
    }

    /**
     * Returns null for a null entry or one without a book id, so every caller skips it. A category
     * color is set only when the text starts with # and Color.parseColor accepts it; otherwise it
     * stays unset and the error is logged.
     */
    private BoardBookInfo parseBookInfo(JSONObject bookJson){
        if(bookJson != null){
            String bookId = JsonUtil.getString(bookJson, "bookid");
            if(TextUtils.isEmpty(bookId)){
                return null;
            }

            BoardBookInfo b = new BoardBookInfo();
            b.setBookId(bookId);
            b.setAuthorName(JsonUtil.getString(bookJson, "authorName"));
            b.setBookName(JsonUtil.getString(bookJson, "newBookName"));
            b.setCover(JsonUtil.getString(bookJson, "cover"));
            b.setIntro(JsonUtil.getString(bookJson, "intro"));
            b.setWordCount(JsonUtil.getString(bookJson, "wordCount"));
            b.setCategoryName(JsonUtil.getString(bookJson, "categoryName"));

            String colorText = JsonUtil.getString(bookJson, "categoryColor");
            int colorInt = 0;
            if (!TextUtils.isEmpty(colorText) && colorText.startsWith("#")) {
                try {
                    colorInt = Color.parseColor(colorText.trim());
                    b.setCategoryColor(colorInt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return b;
        }

        return null;
    }

    /**
     * Unlike fetchTags, these tags get positions, counting only entries that are JSON objects. A
     * missing or empty list keeps the tags already stored for the board.
     */
    private void parseTagList(BoardItem item, JSONArray list){
        if(list != null && list.length() > 0) {
            List<Object> tags = new ArrayList<>();
            int idx = 0;

            for (int m = 0; m < list.length(); m++) {
                JSONObject tagJson = list.optJSONObject(m);
                if (tagJson != null) {
                    TagItem t = new TagItem();
                    t.setId(JsonUtil.getInt(tagJson, "id"));
                    t.setUrl(JsonUtil.getString(tagJson, "tagUrl"));
                    t.setName(JsonUtil.getString(tagJson, "tagName"));
                    t.setImageUrl(JsonUtil.getString(tagJson, "tagImgUrl"));
                    t.setPosition(idx);
                    idx++;

                    tags.add(t);
                }
            }

            List<Object> subItems = itemsByBoardId.get(item.getId());
            if (subItems == null) {
                subItems = new ArrayList<>(tags.size());
                itemsByBoardId.put(item.getId(), subItems);
            }

            subItems.clear();
            subItems.addAll(tags);
        }
    }

    /**
     * Special items get no position, only the fields read below.
     */
    private void parseSpecialList(BoardItem item, JSONArray list){
        if(list != null && list.length() > 0) {
            List<Object> specialItems = new ArrayList<>();

            for (int m = 0; m < list.length(); m++) {
                JSONObject tagJson = list.optJSONObject(m);
                if (tagJson != null) {
                    SpecialItem i = new SpecialItem();
                    i.setTargetUrl(JsonUtil.getString(tagJson, "targetUrl"));
                    i.setText(JsonUtil.getString(tagJson, "text"));
                    i.setName(JsonUtil.getString(tagJson, "name"));
                    i.setImageUrl(JsonUtil.getString(tagJson, "img"));
                    // An item without an id falls back to the board id, with -1 as the missing
                    // marker, so an item whose id really is -1 also takes the board id.
                    int id = JsonUtil.optInt(tagJson, "id", -1);
                    if (id == -1) {
                        id = item.getId();
                    }
                    i.setId(id);

                    specialItems.add(i);
                }
            }

            List<Object> subItems = itemsByBoardId.get(item.getId());
            if (subItems == null) {
                subItems = new ArrayList<>(specialItems.size());
                itemsByBoardId.put(item.getId(), subItems);
            }

            subItems.clear();
            subItems.addAll(specialItems);
        }
    }

    /**
     * Each banner takes the board's title and type. Positions count only entries that are JSON
     * objects.
     */
    private void parseBannerList(BoardItem item, JSONArray list){
        if(list != null && list.length() > 0) {
            List<Object> banners = new ArrayList<>();
            int idx = 0;

            for (int m = 0; m < list.length(); m++) {
                JSONObject tagJson = list.optJSONObject(m);
                if (tagJson != null) {
                    BannerEntity b = new BannerEntity();
                    b.setImageUrl(JsonUtil.getString(tagJson, "adImgUrl"));
                    b.setActionUrl(JsonUtil.getString(tagJson, "adUrl"));
                    b.setId(JsonUtil.getInt(tagJson, "id"));
                    b.setTitle(item.getTitle());
                    b.setPosition(idx);
                    b.setBoardType(item.getType());

                    idx++;
                    banners.add(b);
                }
            }

            List<Object> subItems = itemsByBoardId.get(item.getId());
            if (subItems == null) {
                subItems = new ArrayList<>(banners.size());
                itemsByBoardId.put(item.getId(), subItems);
            }

            subItems.clear();
            subItems.addAll(banners);
        }
    }

    /**
     * Reports one board page to the adapter. Parsed books go to replaceBoardBooks with the reply's
     * pageNo, and an empty page shows the no-more footer. An empty response, a non-zero code or
     * malformed JSON falls through to the failed footer. Every branch then calls setLoading(true).
     */
    private void handleBookPageResponse(int boardId, BoardType type, String response){
        if(!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A non-zero code skips both returns below and reaches the failure post at the
                // end.
                int code = JsonUtil.getInt(jsonObject, "code");
                if (code == 0) {
                    JSONArray bookArray = JsonUtil.getJSONArray(jsonObject, "list");
                    if (bookArray != null && bookArray.length() != 0) {
                        // The page number comes from the reply, not from the nextPage that
                        // loadBookPage asked for.
                        final int pageNo = JsonUtil.getInt(jsonObject, "pageNo");
                        final BoardItem board = new BoardItem();
                        board.setType(type);
                        board.setId(boardId);
                        final List<BoardBookInfo> books = new ArrayList<>();

                        for (int i = 0; i < bookArray.length(); i ++) {
                            JSONObject bookJson = bookArray.optJSONObject(i);
                            BoardBookInfo book = parseBookInfo(bookJson);
                            if(book != null) {
                                book.setBoardType(type);
                                book.setBoardId(boardId);
                                books.add(book);
                            }
                        }

                        if(callback != null && callback.getAdapter() != null) {
                            // A list whose entries all lack a book id is handled like an empty
                            // page.
                            if(!books.isEmpty()) {
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null && callback.getAdapter() != null) {
                                            callback.getAdapter().replaceBoardBooks(board, books, pageNo);
                                            callback.setLoading(true);
                                        }
                                    }
                                });
                            } else {
                                // 书籍列表为空提示“没有更多了”
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null && callback.getAdapter() != null) {
                                            // 显示“没有更多了”
                                            callback.getAdapter().setFooterNoMore();
                                            callback.setLoading(true);
                                        }
                                    }
                                });
                            }
                        }

                        // Returning here leaves the failure post below only for empty responses,
                        // non-zero codes and malformed JSON.
                        return;
                    } else {
                        // 没有更多书籍更新
                        if(callback != null && callback.getAdapter() != null) {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null && callback.getAdapter() != null) {
                                        // 显示“没有更多了”
                                        callback.getAdapter().setFooterNoMore();
                                        callback.setLoading(true);
                                    }
                                }
                            });
                        }

                        return;
                    }
                }
            } catch (JSONException je){
                je.printStackTrace();
            }

        }

        // 加载榜单书籍请求失败
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null && callback.getAdapter() != null) {
                    // 显示加载失败
                    callback.getAdapter().setFooterFailed();
                    callback.setLoading(true);
                }
            }
        });
    }

    /**
     * Clearing callback makes each runnable still waiting in postToMain return without touching
     * the adapter, which is why every one of them re-checks it.
     */
    @Override
    public void quitThread(){
        super.quitThread();
        callback = null;
        boards.clear();
        itemsByBoardId.clear();
    }

    /**
     * Implemented by the owner of the adapter. getAdapter may return null, and every use here
     * checks for it. setLoading is called only from runnables handed to postToMain.
     */
    public interface BoardCallback {
        BoardAdapter getAdapter();
        void setLoading(boolean isLoading);
    }
}
