/*
 * Loads search-page data on a background worker and delivers results to registered listeners on
 * the main thread. Each public request method first cancels pending work on an existing worker, or
 * else creates a worker, and then posts a message to it. handleWorkerMessage routes that message
 * to a blocking network fetch, whose JSON is parsed into hot words, hot books, book pages or
 * result pages and handed back through handler.post. Hot words and hot books come from the network
 * when online and the reply code is 0; otherwise they come from the reply cached under the search
 * cache key. A rotating placeholder keyword and a search history of at most 30 entries, stored as
 * a JSON array, are kept here too.
 */
package com.ixneren.reader.search;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果加载器
 */
public class SearchManager {
	/**
	 * Codes 0 to 2 go to the worker and are routed by handleWorkerMessage; MSG_NOTIFY goes to the
	 * main-thread handler and is routed by handleUiMessage.
	 */
	private static final int MSG_LOAD_HOT_WORDS = 0;
	private static final int MSG_SEARCH = 1;
	private static final int MSG_HOT_BOOKS_PAGE = 2;
	private static final int MSG_NOTIFY = 10;
	/**
	 * 
	 * 用来发送通知
	 * 
	 */
	static class SearchHandler extends Handler {
		/**
		 * The soft reference keeps the manager from being held strongly by the handler; once it is
		 * cleared, incoming messages are dropped.
		 */
		private SoftReference<SearchManager> managerRef;

		public SearchHandler(SearchManager instance) {
			// Bound to the main looper, so handleUiMessage and every runnable posted through this
			// handler run on the UI thread, whichever thread posts them.
			super(Looper.getMainLooper());
			this.managerRef = new SoftReference<SearchManager>(instance);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchManager manager = null;
			if (managerRef != null) {
				manager = managerRef.get();
			}
			if (manager != null) {
				manager.handleUiMessage(msg);
			}
		}
	}

	/**
	 * 
	 * 用来加载数据
	 * 
	 */
	class SearchWorkerHandler extends SafeHandlerThread {
		/**
		 * Like the UI handler, this holds the manager softly and ignores messages once it is gone.
		 */
		private SoftReference<SearchManager> managerRef;

		public SearchWorkerHandler(SearchManager instance) {
			super(false);
			this.managerRef = new SoftReference<SearchManager>(instance);
		}

		@Override
		protected void onWorkerMessage(Message msg) {
			SearchManager manager = null;
			if (managerRef != null) {
				manager = managerRef.get();
			}
			if (manager != null) {
				manager.handleWorkerMessage(msg);
			}
		}

	}

	// key:search_cache
	private static final String CACHE_KEY = "search_cache";
	// key:search_history
	private static final String HISTORY_KEY = "search_history";

	/**
	 * One store holds both the cached hot-words reply and the saved history array.
	 */
	private CacheManager cacheManager = CacheManager
			.getInstance(GlobalApp.getInstance());


	private SearchHandler handler;
	private SearchWorkerHandler worker;

	/**
	 * 单例
	 */
	private static SearchManager instance;
	/**
	 * Guards hotWords and drawPool, which parseSearchData refills and drawHotWords reads;
	 * notifyHotWords can be called from a different thread than the fetches.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Synchronized so that two concurrent first calls cannot build two instances.
	 */
	public static synchronized SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}

	private SearchManager() {
		// Only the UI handler is created here; the worker is created by the first request method.
		handler = new SearchHandler(this);
		// Restores saved history in stored order, newest first as addSearchHistory writes it. A
		// malformed entry ends the loop but keeps the entries already read.
		JSONArray array = cacheManager.getJSONArray(HISTORY_KEY);
		if (array != null) {
			try {
				for (int i = 0; i < array.length(); i++) {
					final String text = array.getString(i);
					history.add(text);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// After release, the next request method creates a fresh worker.
		if (worker != null) {
			worker.quitThread();
			worker = null;
		}
	}

	/**
	 * Receives only placeholder keyword rotations; SearchListener gets the same call along with
	 * its other events.
	 */
	public static interface KeywordListener {
		void onKeywordChanged(String keyword);
	}

	public static interface SearchListener {
		/**
		 * 关键词变化
		 * 
		 * @param keyword
		 */
		void onKeywordChanged(String keyword);

		/**
		 * 搜索热词
		 * 
		 * @param items
		 */
		void onHotWords(List<SearchItem> items);

		/**
		 * 热词加载结果
		 * <p>
		 * success 操作是否成功<br>
		 * words 热词<br>
		 * books 热门书籍<br>
		 */
		void onHotWordsLoaded(boolean success, List<SearchItem> words,
				List<BookDetail> books);

		/**
		 * 热书加载结果
		 * 
		 * @param success
		 * @param books
		 */
		void onHotBooks(boolean success, List<SearchBookItem> books,int pageNo);

		/**
		 * 搜索结果
		 * 
		 * @param success
		 * @param keyword
		 * @param count
		 * @param pageCount
		 * @param pageNo
		 * @param items
		 */
		void onSearchResults(boolean success, String keyword, int count,
				int pageCount, int pageNo, List<SearchBookItem> items);

		/**
		 * 历史记录变更
		 */
		void onHistoryChanged();

	}

	/**
	 * Both lists keep registration order without duplicates, and notifications iterate each list
	 * while holding that list's own monitor.
	 */
	private final List<KeywordListener> keywordListeners = new ArrayList<KeywordListener>();
	private final List<SearchListener> searchListeners = new ArrayList<SearchListener>();

	/**
	 * 添加
	 * 
	 * @param l
	 */
	public void addKeywordListener(KeywordListener l) {
		if (l != null && !keywordListeners.contains(l)) {
			keywordListeners.add(l);
		}
	}

	/**
	 * 移除
	 * 
	 * @param l
	 */
	public void removeKeywordListener(KeywordListener l) {
		if (l != null && keywordListeners.contains(l)) {
			keywordListeners.remove(l);
		}
	}

	/**
	 * 添加
	 * 
	 * @param l
	 */
	public void addSearchListener(SearchListener l) {
		if (l != null && !searchListeners.contains(l)) {
			searchListeners.add(l);
		}
	}

	/**
	 * 移除
	 * 
	 * @param l
	 */
	public void removeSearchListener(SearchListener l) {
		if (l != null && searchListeners.contains(l)) {
			searchListeners.remove(l);
		}
	}

	/**
	 * Filled by parseSearchData and cleared on each parse, so holders of getHotBooks see its
	 * contents replaced.
	 */
	private List<BookDetail> hotBooks = new ArrayList<BookDetail>();

	/**
	 * keywords is the full set; pendingKeywords holds the ones not yet shown in the current cycle,
	 * so rotateKeyword shows each keyword once before any repeats.
	 */
	private List<String> keywords = new ArrayList<String>();
	private List<String> pendingKeywords = new ArrayList<String>();

	private Random random = new Random();

	/**
	 * 设置关键词
	 * 
	 * @param keywords
	 */
	public void setKeywords(List<String> keywords) {
		// Both lists are reset so the new set starts a fresh cycle; a null or empty argument
		// leaves currentKeyword null after the rotation below.
		this.keywords.clear();
		this.pendingKeywords.clear();
		if (keywords != null && !keywords.isEmpty()) {
			this.keywords.addAll(keywords);
			this.pendingKeywords.addAll(this.keywords);
		}
		rotateKeyword();
	}

	/**
	 * Null whenever there are no keywords.
	 */
	private String currentKeyword;

	/**
	 * 切换关键词
	 */
	public void rotateKeyword() {
		// Refills the pool when the cycle is used up. For example, keywords [a, b, c] give three
		// picks in random order, then the pool is refilled with all three.
		if (this.pendingKeywords.isEmpty()) {
			this.pendingKeywords.addAll(this.keywords);
		}
		if (this.pendingKeywords.isEmpty()) {
			currentKeyword = null;
		} else {
			int size = this.pendingKeywords.size();
			int index = 0;
			// random.nextInt needs a positive bound, so with a single element index 0 is used
			// directly.
			if (size > 1) {
				index = random.nextInt(size);
			}
			currentKeyword = this.pendingKeywords.remove(index);
		}
		// Listeners are called on the caller's thread, not through the handler.
		synchronized (keywordListeners) {
			for (KeywordListener l : keywordListeners) {
				l.onKeywordChanged(currentKeyword);
			}
		}
		synchronized (searchListeners) {
			for (SearchListener l : searchListeners) {
				l.onKeywordChanged(currentKeyword);
			}
		}
	}

	/**
	 * 获取关键词
	 * 
	 * @return
	 */
	public String getCurrentKeyword() {
		return currentKeyword;
	}

	/**
	 * 获取热词加载
	 */
	public void requestHotWords() {
		// An existing worker has its pending work cancelled before the new message is sent;
		// otherwise a worker is created here.
		if (worker != null) {
			worker.cancelPending();
		} else {
			worker = new SearchWorkerHandler(this);
		}
		worker.sendEmptyToWorker(MSG_LOAD_HOT_WORDS);
	}

	/**
	 * 获取书籍列表
	 * 
	 * @param pageNo
	 */
	public void requestHotBooks(int pageNo) {
		if (worker != null) {
			worker.cancelPending();
		} else {
			worker = new SearchWorkerHandler(this);
		}
		// arg1 carries the page number, which handleWorkerMessage reads back as msg.arg1.
		Message msg = Message.obtain();
		msg.what = MSG_HOT_BOOKS_PAGE;
		msg.arg1 = pageNo;
		worker.sendToWorker(msg);
	}

	/**
	 * Upper bound on the number of words returned by one draw.
	 */
	private static final int MAX_DRAW = 20;
	private List<SearchItem> hotWords = new ArrayList<SearchItem>();
	/**
	 * Scratch copy of hotWords used for drawing, reused between calls under LOCK.
	 */
	private List<SearchItem> drawPool = new ArrayList<SearchItem>();

	/**
	 * 抽取热词
	 */
	private List<SearchItem> drawHotWords() {
		// Copies hotWords into drawPool and removes random entries until 20 are taken or the pool
		// is empty, so no word repeats within a draw. Each picked item is the same object held in
		// hotWords, and its extra is set to its position in the result; for example, 25 words give
		// a 20-item list with extras 0 to 19. Returns null rather than an empty list when there
		// are no hot words.
		synchronized (LOCK) {
			List<SearchItem> items = null;
			drawPool.clear();

			drawPool.addAll(hotWords);
			if (!drawPool.isEmpty()) {
				items = new ArrayList<SearchItem>();
				while (!drawPool.isEmpty() && items.size() < MAX_DRAW) {
					int size = drawPool.size();
					int index = 0;
					if (size > 1) {
						index = random.nextInt(drawPool.size());
					}
					SearchItem item = drawPool.remove(index);
					item.setExtra(items.size());
					items.add(item);
				}
			}
			return items;
		}
	}

	/**
	 * 抽取热点，加载完毕后通知
	 */
	public void notifyHotWords() {
		// Draws from hot words that are already parsed, with no network request; listeners may
		// receive null.
		final List<SearchItem> items = drawHotWords();
		synchronized (searchListeners) {
			for (SearchListener l : searchListeners) {
				l.onHotWords(items);
			}
		}
	}

	private void fetchHotWords() {
		// Blocking request with a 5-second timeout and no retries. A code-0 reply is parsed and
		// cached, then a fresh draw is dispatched. A non-zero code, an empty body or being offline
		// falls back to the cached reply. Any exception, including a malformed reply, dispatches
		// failure without trying the cache.
		if (DeviceUtils.isOnline()) {
			UrlRequest request = new UrlRequest(
					UrlManager.UrlConfig.hotWords().getDomainName(), Request.Method.GET) {

				@Override
				public Map<String, String> getFormParamsMap() {
					return null;
				}

				@Override
				public Map<String, String> getQueryParamsMap() {
					return null;
				}

				@Override
				public String getPath() {
					return UrlManager.UrlConfig.hotWords().getRequestAddress();
				}
			};

			
			RequestFuture<String> future = RequestFuture.newFuture();
			
			String json = null;
			try {
				BlockRequest blockRequest = new BlockRequest(request, future);
				blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
				json = ApiRequests.executeRequest(blockRequest);
				
				if (!TextUtils.isEmpty(json)) {
					JSONObject object = new JSONObject(json);
					if (object.optInt("code") == 0) {
						parseSearchData(object, true);
						// The raw reply is stored only after parseSearchData returns, so later
						// cache readers get a reply that had code 0.
						cacheManager.put(CACHE_KEY, json);
						dispatchHotWords(true, drawHotWords(),
								this.hotBooks);
					} else {
						loadCachedHotWords();					
					}
				} else {
					loadCachedHotWords();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dispatchHotWords(false,  null,  null);
			}
		} else {
			loadCachedHotWords();
		}
	}

	private void loadCachedHotWords() {
		// A cached reply is parsed and dispatched as success. With no cache, the network toast is
		// shown and failure is dispatched. If the cached JSON fails to parse, nothing is
		// dispatched.
		String data = cacheManager.getString(CACHE_KEY);
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject object = new JSONObject(data);
				parseSearchData(object, true);
				dispatchHotWords(true, drawHotWords(),
						this.hotBooks);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.show(R.string.txt_network_exception);
			dispatchHotWords(false, null,
					null);
		}
	}

	/**
	 * 获取缓存
	 */
	public List<SearchBookItem> getCachedSearchBooks() {
		// Passing editable=false leaves items unchecked. Parsing also replaces hotWords and
		// hotBooks.
		List<SearchBookItem> items = null;
		// Returns null when nothing is cached, when the cache fails to parse, or when it has no
		// hotBooks entries; listeners are not notified.
		String data = cacheManager.getString(CACHE_KEY);
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject object = new JSONObject(data);
				items = parseSearchData(object, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.show(R.string.txt_network_exception);
		}
		return items;
	}

	/**
	 * 获取排行榜数据
	 * 
	 * @return
	 */
	public List<BookDetail> getHotBooks() {
		// Returns the live list, not a copy.
		return hotBooks;
	}

	private List<String> history = new ArrayList<String>();

	/**
	 * 获取历史记录
	 * 
	 * @return
	 */
	public List<String> getSearchHistory() {
		// Live list, newest first; changes go through addSearchHistory and clearSearchHistory so
		// that they are saved and announced.
		return history;
	}

	private void dispatchHotWords(final boolean success,
			final List<SearchItem> searchWords,
			final List<BookDetail> rankingBooks) {
		// Posted to the main-thread handler so listeners run on the UI thread, whatever thread
		// calls this.
		handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (searchListeners) {
					for (SearchListener l : searchListeners) {
						l.onHotWordsLoaded(success, searchWords, rankingBooks);
					}
				}
			}
		});
	}

	private void dispatchHotBooks(final boolean success,
			final List<SearchBookItem> books,final int pageNo) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (searchListeners) {
					for (SearchListener l : searchListeners) {
						l.onHotBooks(success, books,pageNo);
					}
				}
			}
		});
	}

	/**
	 * 搜索
	 * 
	 * @param pageNo
	 * @param keyword
	 */
	public void requestSearch(int pageNo, String keyword) {
		if (worker != null) {
			worker.cancelPending();
		} else {
			worker = new SearchWorkerHandler(this);
		}
		// obj carries the keyword; handleWorkerMessage calls toString on it.
		Message msg = Message.obtain();
		msg.what = MSG_SEARCH;
		msg.arg1 = pageNo;
		msg.obj = keyword;
		worker.sendToWorker(msg);
	}

	/**
	 * Upper bound on history length, enforced by addSearchHistory.
	 */
	private static final int MAX_HISTORY = 30;

	/**
	 * 添加到历史记录
	 * 
	 * @param keyword
	 */
	public void addSearchHistory(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			// An existing entry is removed first, so a repeated search moves to the front instead
			// of appearing twice. At 30 entries the oldest, which is last, is dropped before
			// inserting; for example, 30 entries plus a new word still gives 30, with the new word
			// at index 0.
			if (history.contains(keyword)) {
				history.remove(keyword);
			}
			if (history.size() == MAX_HISTORY) {
				history.remove(history.size() - 1);
			}
			history.add(0, keyword);

			// Each change rewrites the whole array; MSG_NOTIFY then makes handleUiMessage call
			// onHistoryChanged on the main thread.
			cacheManager.put(HISTORY_KEY, new JSONArray(history));
			if (handler != null) {
				handler.sendEmptyMessage(MSG_NOTIFY);
			}
		}
	}

	/**
	 * 清空记录
	 */
	public void clearSearchHistory() {
		history.clear();
		// Saving the empty array means the constructor restores nothing next time.
		cacheManager.put(HISTORY_KEY, new JSONArray(history));
		if (handler != null) {
			handler.sendEmptyMessage(MSG_NOTIFY);
		}
	}

	private void fetchSearchResults(int pageNo, final String keyword) {
		if (DeviceUtils.isOnline()) {
			// Page numbers of 0 or below are treated as page 1.
			if (pageNo <= 0) {
				pageNo = 1;
			}

			// Only a first-page search records history, so paging through results does not add the
			// keyword again; the record is posted to the main handler, so history changes on the
			// UI thread.
			if (pageNo == 1) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						addSearchHistory(keyword);
					}
				});
			}

			// Effectively-final copy of the adjusted page, needed by the anonymous request.
			final int requestPage = pageNo;

			UrlRequest request = new UrlRequest(UrlManager.UrlConfig.search()
					.getDomainName(), Request.Method.POST) {

				@Override
				public Map<String, String> getFormParamsMap() {
					return null;
				}

				@Override
				public Map<String, String> getQueryParamsMap() {
					// Keyword, page and the app version name are sent as query parameters even
					// though the method is POST.
					Map<String, String> map = new HashMap<String, String>();
					map.put("keyword", keyword);
					map.put("pageNo", String.valueOf(requestPage));
					map.put("version", GlobalApp.getInstance().getVersionName());
					return map;
				}

				@Override
				public String getPath() {
					return UrlManager.UrlConfig.search().getRequestAddress();
				}
			};

			RequestFuture<String> future = RequestFuture.newFuture();
			
			try {
				BlockRequest blockRequest = new BlockRequest(request, future);
				blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
				// Blocking request with a 5-second timeout and no retries.
				final String json = ApiRequests.executeRequest(blockRequest);
				if (!TextUtils.isEmpty(json)) {
					JSONObject object = new JSONObject(json);
					int code = object.optInt("code");
					// On code 0 the method returns here. The page dispatched is the adjusted
					// request page, not the reply's pageNo field. Any other code, an empty body or
					// an exception falls through to a failure dispatch with zero counts and null
					// items.
					if (code == 0) {
						final SearchResultPage p = parseResultPage(object);
						if (p != null) {
							dispatchSearchResults(true, keyword, p.getCount(),
									p.getPageCount(), pageNo, p.getItems());
						}
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dispatchSearchResults(false, keyword, 0, 0, pageNo, null);
		} else {
			// When offline, listeners receive no result; only the toast is shown.
			ToastUtil.show(R.string.txt_network_exception);
		}
	}

	private void dispatchSearchResults(final boolean success,
			final String keyword, final int count, final int pageCount,
			final int pageNo, final List<SearchBookItem> books) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (searchListeners) {
					for (SearchListener l : searchListeners) {
						l.onSearchResults(success, keyword, count, pageCount,
								pageNo, books);
					}
				}
			}
		});
	}

	/**
	 * Routes worker messages to the fetch methods; a null message or an unknown code is ignored.
	 */
	private void handleWorkerMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case MSG_LOAD_HOT_WORDS:
				fetchHotWords();
				break;
			case MSG_SEARCH:
				fetchSearchResults(msg.arg1, msg.obj.toString());
				break;
			case MSG_HOT_BOOKS_PAGE:
				fetchHotBooksPage(msg.arg1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 加载热门小说
	 * 
	 * @param pageNo
	 */
	private void fetchHotBooksPage(final int pageNo) {
		// A non-zero code, an empty body or an exception reports failure. Offline, only a toast
		// is shown.
		if (DeviceUtils.isOnline()) {
			UrlRequest req = new UrlRequest(UrlManager.UrlConfig.hotBooks().getDomainName(), Request.Method.POST) {
				
				@Override
				public Map<String, String> getQueryParamsMap() {
					return null;
				}
				
				@Override
				public String getPath() {
					// The page number is appended to the path, since getQueryParamsMap returns
					// null.
					return UrlManager.UrlConfig.hotBooks().getRequestAddress()+"?bdId=21"+"&pageNo="+pageNo;
				}
				
				@Override
				public Map<String, String> getFormParamsMap() {
					return null;
				}
			};
			
			RequestFuture<String> future = RequestFuture.newFuture();

			try {
				BlockRequest blockRequest = new BlockRequest(req, future);
				blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
				String json = ApiRequests.executeRequest(blockRequest);
				if (!TextUtils.isEmpty(json)) {
					JSONObject object = new JSONObject(json);
					if (object.optInt("code") == 0) {
						List<SearchBookItem> items = parseBookList(
								object.optJSONArray("list"), pageNo);
						// items is null when the list is missing or empty, yet the dispatch still
						// reports success.
						dispatchHotBooks(true, items, pageNo);
					} else {
						dispatchHotBooks(false, null, pageNo);
					}
				} else {
					dispatchHotBooks(false, null, pageNo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dispatchHotBooks(false, null, pageNo);
			}
		} else {
			ToastUtil.show(R.string.txt_network_exception);
		}
	}

	/**
	 * Only MSG_NOTIFY is handled; addSearchHistory and clearSearchHistory send it.
	 */
	private void handleUiMessage(Message msg) {
		switch (msg.what) {
		case MSG_NOTIFY:
			synchronized (searchListeners) {
				for (SearchListener l : searchListeners) {
					l.onHistoryChanged();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Under LOCK, replaces hotWords. Object entries use id as keyword and text as display text,
	 * and take their type only when the id is non-empty, otherwise type 0. Plain string entries
	 * become type-0 items with only display text. It then replaces hotBooks and returns a matching
	 * list of SearchBookItem, or null when hotBooks is absent or empty.
	 */
	private List<SearchBookItem> parseSearchData(JSONObject object,
			boolean editable) throws JSONException {
		List<SearchBookItem> items = null;
		if (object != null) {
			synchronized (LOCK) {
				hotWords.clear();
				JSONArray words = object.optJSONArray("hotWords");
				if (words != null && words.length() > 0) {
					final int count = words.length();

					for (int i = 0; i < count; i++) {
						Object text = words.get(i);
						if (text instanceof JSONObject) {
							JSONObject word = (JSONObject) text;
							SearchItem item = new SearchItem();
							item.setKeyword(JsonUtil.getString(word, "id"));
							item.setDisplayText(JsonUtil.getString(word, "text"));
							if (!TextUtils.isEmpty(item.getKeyword())) {
								item.setType(JsonUtil.getInt(word, "type"));
							} else {
								item.setType(0);
							}
							hotWords.add(item);
						} else if (text instanceof String) {
							SearchItem item = new SearchItem();
							item.setType(0);
							item.setDisplayText(text.toString());
							hotWords.add(item);
						}
					}
				}
			}

			hotBooks.clear();
			JSONArray books = object.optJSONArray("hotBooks");
			if (books != null && books.length() > 0) {
				items = new ArrayList<SearchBookItem>();

				final int count = books.length();
				for (int i = 0; i < count; i++) {
					SearchBookItem item = parseBook(books.optJSONObject(i));
					item.setEditable(true);
					item.setRank(i);
					// editable only sets the checked flag; every item is marked editable, and rank
					// is its index in the reply.
					item.setChecked(editable);
					items.add(item);
					// Each book is copied into a BookDetail for getHotBooks; publisher carries the
					// words field and status carries the parsed category color, as mapped by
					// parseBook.
					BookDetail b=new BookDetail();
					b.setTitle(item.getTitle());
					b.setAuthor(item.getAuthor());
					b.setPublisher(item.getPublisher());
					b.setCoverUrl(item.getCoverUrl());
					b.setCategory(item.getCategory());
					b.setIsbn(item.getIsbn());
					b.setSummary(item.getSummary());
					b.setStatus(item.getStatus());
					// score is the position in hotBooks, which each parse refills.
					b.setScore(hotBooks.size());
					hotBooks.add(b);
				
				}
			}
		}
		return items;
	}

	/**
	 * 加载热门小说列表
	 * 
	 * @param books
	 * @param pageNo
	 * @return
	 */
	private List<SearchBookItem> parseBookList(JSONArray books, int pageNo) {
		// Items on page 1 get a rank equal to their index; on any later page every item gets rank
		// 10. All items are marked editable and checked. Returns null for a missing or empty
		// array.
		List<SearchBookItem> items = null;
		if (books != null && books.length() > 0) {
			items = new ArrayList<SearchBookItem>();
			int count = books.length();
			for (int i = 0; i < count; i++) {
				SearchBookItem item = parseBook(books.optJSONObject(i));
				item.setEditable(true);
				item.setRank(i);
				if (pageNo > 1) {
					item.setRank(10);
				}
				item.setChecked(true);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Maps reply fields onto a SearchBookItem: id to isbn, name to title, words to publisher,
	 * categoryName to category, and readCount, defaulting to 0, to rank2. Returns null for a null
	 * object.
	 */
	private SearchBookItem parseBook(JSONObject bookObject) {
		SearchBookItem item = null;
		if (bookObject != null) {
			item = new SearchBookItem();
			item.setIsbn(JsonUtil.getString(bookObject, "id"));
			item.setTitle(JsonUtil.getString(bookObject, "name"));
			item.setAuthor(JsonUtil.getString(bookObject, "author"));
			item.setPublisher(JsonUtil.getString(bookObject, "words"));
			item.setCategory(JsonUtil.getString(bookObject, "categoryName"));
			item.setSummary(JsonUtil.getString(bookObject, "summary"));
			item.setCoverUrl(JsonUtil.getString(bookObject, "cover"));
			String color = JsonUtil.getString(bookObject, "cateColor");
			// Only a value starting with # is parsed; an unparsable color is logged and status is
			// left unset.
			if (!TextUtils.isEmpty(color) && color.startsWith("#")) {
				try {
					item.setStatus(Color.parseColor(color.trim()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			item.setRank2(JsonUtil.getInt(bookObject, "readCount", 0));
		}
		return item;
	}

	/**
	 * Returns null only for a null object. count, pageCount and pageNo default to 0 when absent,
	 * and a missing list gives a page with no items.
	 */
	private SearchResultPage parseResultPage(JSONObject object) {
		SearchResultPage page = null;
		if (object != null) {
			page = new SearchResultPage();
			page.setCount(object.optInt("count"));
			page.setPageCount(object.optInt("pageCount"));
			page.setPageNo(object.optInt("pageNo"));
			JSONArray books = object.optJSONArray("list");
			if (books != null && books.length() > 0) {
				int count = books.length();
				for (int i = 0; i < count; i++) {
					page.addItem(parseBook(books.optJSONObject(i)));
				}
			}
		}
		return page;
	}
}
