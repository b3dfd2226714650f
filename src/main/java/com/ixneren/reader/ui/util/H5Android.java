/*
 * Connects JavaScript in a hosted WebView page to native app features. Page scripts call the
 * @JavascriptInterface methods with JSON text, which is parsed with org.json and turned into book
 * opening, shelf changes, navigation, dialogs, earn-task cache edits, app downloads, ad loading
 * and login. The WebView calls these methods off the main thread, so most of them post their work
 * to mMainHandler or to a fresh main-looper Handler before touching activities or views. Results
 * go back to the page as "javascript:..." URLs passed to the WebViewController's postLoadUrl.
 * Several methods share earn-task entries stored under "earn_read_task_key" in the CacheManager.
 * destroy() clears the handlers, releases the ad loader and drops the references.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertNativeLoader;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.live.LiveLauncher;
import com.ixneren.reader.book.ShelfBookDownloader;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.index.entity.EarnReadTimeBean;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.ChapterContentActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.SocialShareActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.dialog.AreaSeletedProvinceDialog;
import com.ixneren.reader.ui.dialog.BirthDaySeletedDialog;
import com.ixneren.reader.ui.dialog.SelectPhotoDialog;
import com.ixneren.reader.ui.dialog.VersionUpdateDialog;
import com.ixneren.reader.ui.dialog.WebDialog;
import com.ixneren.reader.ui.view.DetailWebViewActivity;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.reader.util.EarnMoneyUtil.EarnStatusProvider;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.content.ReadLauncher;
import com.ixneren.readerapi.entity.BirthBean;
import com.ixneren.readerapi.entity.VersionInfo;
import com.ixneren.readerapi.network.ResponseParser;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.ixneren.readerapi.utils.ThirdPartyAuth;
import com.ixneren.readerapi.utils.UserInfo;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one host activity and its WebViewController, and every bridge call runs
 * against those references. It is Serializable with a fixed serialVersionUID, but its fields hold
 * live Android objects.
 */
public class H5Android implements Serializable{

    /**
     * Fixing the UID means serialization does not depend on the default value Java would compute
     * from the class shape.
     */
    private static final long serialVersionUID = 534022995350381242L;

    /**
     * Holds the last Intent built by startNewWebView. It is reused across calls and cleared in
     * destroy.
     */
    private Intent mIntent = null;

    /**
     * The first four "fun" names are matched in jsControlAds and the rest in jsControlClient. A
     * name that matches none of them is ignored without a message.
     */
    private static final String FUN_ADS_DATA = "fetchAdsData";
    private static final String FUN_ADS_DATA_CLICK = "clickAdsData";
    private static final String FUN_FIND_ADS_DATA = "fetchFindAdsData";
    private static final String FUN_COMPETITIVE_DATA = "fetchCompetitiveAdsData";
    private static final String FUN_MODIFYADDRESS = "modifyAddress";
    private static final String FUN_DETECTIONVERSION = "detectionNewVersion";
    private static final String FUN_TOUCHINADSLIDER = "touchInAdSlider";
    private static final String FUN_CLEAR_WEB_CACHE = "clearWebCache";
    private static final String FUN_CHARGE_VIP = "fetchChargeVip";
    private static final String FUN_LIVE_DATA = "fetchLiveData";
    private static final String FUN_LIVE_TASK_TIME = "fetchClearLiveTaskTime";

    private static final String TAG = H5Android.class.getSimpleName();
    /**
     * Receives the result of the province picker opened by modifyAddress. destroy sets it to null,
     * and modifyAddress recreates it when needed.
     */
    private CityUpdateHandler verHandler = null;

    /**
     * Host activity used to start activities, show dialogs, run toasts and finish the page.
     */
    private Activity mContext;
    private WebViewController controller;

    /**
     * Cache that holds the earn-task bean under "earn_read_task_key" and the download logs keyed
     * by time. destroy sets it to null.
     */
    private CacheManager mACache;
    /**
     * Main-thread handler shared by most bridge methods. After destroy it is null, so the methods
     * that check it for null do nothing.
     */
    private Handler mMainHandler;
    /**
     * Native ad loader. It is created on the first successful ad fetch, reused for later fetches
     * and released in destroy.
     */
    private AdvertNativeLoader mAdSdk;

    /**
     * Gets the cache for the activity and builds both main-looper handlers at once, so bridge
     * calls can post work as soon as the object is registered with the WebView.
     */
    public H5Android(Activity context, WebViewController controller) {
        super();
        this.mContext = context;
        this.controller = controller;
        mACache = CacheManager.get(mContext);
        mMainHandler = new Handler(Looper.getMainLooper());
        verHandler = new CityUpdateHandler(this);
    }

    /**
     * Removes all pending callbacks from both handlers, so runnables already queued by bridge
     * calls do not run after the page is torn down. It then releases the ad SDK loader and drops
     * the controller, intent and cache.
     */
    public void destroy() {
        if (null != verHandler) {
            verHandler.removeCallbacksAndMessages(null);
            verHandler = null;
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
        if (null != mAdSdk) {
            mAdSdk.release();
            mAdSdk = null;
        }
        controller = null;
        mIntent = null;
        mACache = null;
    }


    /**
     * Opens a book straight into the reader. The JSON needs non-empty bookId, bookName and author.
     * The work runs on the WebView calling thread, because the launch is not posted to a handler.
     * A malformed JSON string is caught and only printed.
     */
    @JavascriptInterface
    public void jsProbationRead(String json) {
        WvLogger.i3(TAG, "H5Android jsProbationRead json = " + json);
        try {
            if (TextUtils.isEmpty(json)) return;
            JSONObject jsonObject = new JSONObject(json);
            String bookId = jsonObject.optString("bookId");
            String bookName = jsonObject.optString("bookName");
            String authorName = jsonObject.optString("author");
            String bookType = jsonObject.optString("bookType");
            String bookCover = jsonObject.optString("bookCover");
            // Missing keys come back from optString as empty strings, so this check rejects absent
            // fields as well as blank ones, and no log entry is written for them.
            if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookName) || TextUtils.isEmpty(authorName))
                return;
            // The event is logged only after validation, with a fixed type code and position
            // string.
            LogService.getInstance().logWithDid(bookId, "2001", "1-61");
            ShelfBook shelfBook = new ShelfBook();
            shelfBook.setBookId(bookId);
            shelfBook.setBookName(bookName);
            shelfBook.setBookImgUrl(bookCover);
            // The custom book type marks the shelf entry as the app's own online book, not a local
            // file.
            shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
            shelfBook.setAuthorName(authorName);
            String chapterId = jsonObject.optString("chapterId");
            // When the page sends no chapterId, optString yields "", and ReadLauncher receives
            // that empty id.
            ReadLauncher.openBook(mContext, shelfBook, chapterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a background download of the whole book. It posts to a newly created main-looper
     * Handler, not to mMainHandler, so it still works after destroy has cleared mMainHandler.
     */
    @JavascriptInterface
    public void jsDownLoad(final String json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any web dialog is closed first, so the download toast is not hidden behind it.
                dismissWebDialog();
                WvLogger.i3(TAG, "H5Android jsDownLoad json = " + json);
                try {
                    if (TextUtils.isEmpty(json)) return;
                    JSONObject jsonObject = new JSONObject(json);
                    String bookId = jsonObject.optString("bookId");
                    String bookName = jsonObject.optString("bookName");
                    String authorName = jsonObject.optString("author");
                    int isShow = jsonObject.optInt("isShow");
                    // The log is written before the network and field checks, so an offline or
                    // incomplete request is still recorded.
                    LogService.getInstance().logWithDid(bookId, "2001", "1-60");
                    // When offline, only the network toast is shown. When online but a field is
                    // blank, nothing happens.
                    if (DeviceUtils.isOnline()) {
                        if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(authorName)) {
                            ShelfBook shelfBook = new ShelfBook();
                            shelfBook.setBookId(bookId);
                            shelfBook.setBookName(bookName);
                            shelfBook.setAuthorName(authorName);
                            shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
                            // Stamping the read time now makes the book sort as most recent on the
                            // shelf.
                            shelfBook.setLastReadTime(System.currentTimeMillis());
                            ShelfBookDownloader.downloadBook(mContext, shelfBook);
                        }
                    } else {
                        ToastUtil.showToast(R.string.txt_network_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a book to the shelf, or moves it to the default group if it is already there. The work
     * is posted to the main thread, and the shelf manager reloads the shelf at the end. Every
     * exception is caught and printed.
     */
    @JavascriptInterface
    public void jsAddShelf(final String json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissWebDialog();
                WvLogger.i3(TAG, "H5Android jsAddShelf json = " + json);
                try {
                    if (TextUtils.isEmpty(json)) return;
                    JSONObject jsonObject = new JSONObject(json);
                    String bookId = jsonObject.optString("bookId");
                    String bookName = jsonObject.optString("bookName");
                    String authorName = jsonObject.optString("author");
                    LogService.getInstance().logWithDid(bookId, "2001", "1-60");
                    if (DeviceUtils.isOnline()) {
                        if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(authorName)) {
                            ShelfBook shelfBook = new ShelfBook();
                            shelfBook.setBookId(bookId);
                            shelfBook.setBookName(bookName);
                            shelfBook.setAuthorName(authorName);
                            shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
                            shelfBook.setLastReadTime(System.currentTimeMillis());
                            if (shelfBook != null) {
                                // startThread returns the shelf manager used for moveBooks,
                                // addBook and requestLoad below.
                                BookShelfManager mgr = BookShelfManager.startThread();
                                // The database returns the stored shelf record as JSON. A null or
                                // empty string means the book has no record.
                                String jsonShelfBook = GlobalApp.getDbService().getShelfBookJson(shelfBook.getBookId());
                                ShelfBook sBook = null;
                                if (jsonShelfBook == null || jsonShelfBook.isEmpty()) {
                                    sBook = null;
                                } else {
                                    sBook = JsonUtils.parseObject(jsonShelfBook, ShelfBook.class);
                                }
                                // A record that parses, where hasShelfBook also reports true, is
                                // treated as an existing shelf book.
                                if (sBook != null) {
                                    boolean existShelfBook = GlobalApp.getDbService().hasShelfBook(sBook.getBookId());
                                    if (existShelfBook) {
                                        List<ShelfBook> list = new ArrayList<ShelfBook>();
                                        // The stored record, not the page's data, is moved. So its
                                        // own fields are kept, and only the read time is
                                        // refreshed.
                                        sBook.setLastReadTime(System.currentTimeMillis());
                                        list.add(sBook);
                                        // An empty target group means the top level of the shelf.
                                        mgr.moveBooks(list, "");
                                        // The group id is read before the move changes it, so the
                                        // cached cover of the old group is evicted and rebuilt
                                        // without this book.
                                        ShelfCoverCache.evictCached(sBook.getGroupId());
                                        // If the reader is holding a plain-text book model, its
                                        // in-memory shelf record also gets the empty group id. The
                                        // check does not compare book ids.
                                        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
                                        if (null != fbreader && null != fbreader.Model && fbreader.Model.Book instanceof M17kPlainTxtBook) {
                                            M17kPlainTxtBook book = (M17kPlainTxtBook) fbreader.Model.Book;
                                            if (null != book) {
                                                ShelfBook shelfBookSource = book.getShelfBook();
                                                if (null != shelfBookSource) {
                                                    shelfBookSource.setGroupId("");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A new book goes straight into the top-level group.
                                    shelfBook.setGroupId("");
                                    mgr.addBook(shelfBook);
                                }
                                // Reloads the shelf so either change is shown. The toast formats
                                // the page's bookName into the string resource.
                                mgr.requestLoad(false);
                                ToastUtil.showToast(GlobalApp.getInstance().getString(R.string.txt_added_bookshelf, bookName));
                            }
                        }
                    } else {
                        ToastUtil.showToast(R.string.txt_network_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the chapter list of a book. It needs bookId and bookName; an empty author is allowed.
     * It runs on the calling thread.
     */
    @JavascriptInterface
    public void jsFetchVolume(String json) {
        WvLogger.i3(TAG, "H5Android jsFetchVolume json = " + json);
        try {
            if (TextUtils.isEmpty(json)) return;
            JSONObject jsonObject = new JSONObject(json);
            String bookId = jsonObject.optString("bookId");
            String bookName = jsonObject.optString("bookName");
            String authorName = jsonObject.optString("author");
            String bookType = jsonObject.optString("bookType");
            String bookCover = jsonObject.optString("bookCover");
            if (DeviceUtils.isOnline()) {
                if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookName)) {
                    Intent intent = new Intent(mContext, ChapterContentActivity.class);
                    intent.putExtra("bookId", bookId);
                    intent.putExtra("bookName", bookName);
                    // The book name is sent twice, once as bookName and once as higherName.
                    intent.putExtra("higherName", bookName);
                    intent.putExtra("authorPenname", authorName);
                    intent.putExtra("imageurl", bookCover);
                    ShelfBook shelfBook = new ShelfBook();
                    shelfBook.setBookId(bookId);
                    shelfBook.setBookName(bookName);
                    shelfBook.setAuthorName(authorName);
                    shelfBook.setBookImgUrl(bookCover);
                    // The type is set here as the enum ordinal through setBookType, not through
                    // setCustomBookType as in the shelf methods.
                    shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                    intent.putExtra("book_data", shelfBook);
                    // With NEW_TASK and CLEAR_TOP, an existing chapter list already in the task is
                    // brought forward, and the activities above it are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
            } else {
                ToastUtil.showToast(R.string.txt_network_exception);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a profile editor by "type": 1 opens the birthday picker with the current birthDay, 2
     * opens the photo picker, and any other value does nothing. Parse errors are ignored without a
     * message.
     */
    @JavascriptInterface
    public void jsAlterUserInfo(String json) {
        WvLogger.i3(TAG, "jsAlterUserInfo:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            final int type = jsonObject.optInt("type");
            final String birthDay = jsonObject.optString("birthDay");
            // The dialogs need the main thread, so only the parsed values cross over to the posted
            // runnable.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (type == 1) {
                        showBirthSelectDialog(birthDay);
                    } else if (type == 2) {
                        SelectPhotoDialog.newInstance().show(mContext);
                    }

                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Shows the birthday picker. The chosen date is sent to the server together with the current
     * user id, turned into a string by the "" prefix. Nothing is sent when offline.
     */
    private void showBirthSelectDialog(String birthDay) {
        BirthDaySeletedDialog.newInstance(birthDay, new BirthDaySeletedDialog.
                OnBirthDaySelectedListener() {
            @Override
            public void onBirthDaySelected(final String birthDay) {
                if (DeviceUtils.isOnline()) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApiRequests.getBirthInfo("" + GlobalApp.getInstance().getMyUserId(), birthDay, new ResponseListener() {
                                @Override
                                public void onResponse(Object object, RequestDataException e) {
                                    onResult((BirthBean) object, e);
                                }

                                public void onResult(BirthBean response, RequestDataException e) {
                                    // A request error produces no toast. Only a response with code
                                    // 0 counts as success; a null response or any other code shows
                                    // the failure toast.
                                    if (e == null) {
                                        if (response != null && response.getCode() == 0) {
                                            ToastUtil.showToast(R.string.txt_modify_success);
                                            // Reloading the page makes it fetch and show the new
                                            // birthday.
                                            if (controller != null) {
                                                controller.postReload();
                                            }
                                        } else {
                                            ToastUtil.showToast(R.string.txt_modify_fail);
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ToastUtil.showToast(R.string.txt_modify_fail);
                }
            }
        }).show(mContext);

    }


    /**
     * Only type 1 does anything: it opens a web dialog on the URL at the given height. optDouble
     * returns NaN when "height" is missing, and that NaN is passed on.
     */
    @JavascriptInterface
    public void jsCommonShowDialog(String json) {
        WvLogger.i3(TAG, "jsCommonShowDialog:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            final int type = jsonObject.optInt("type");
            final String url = jsonObject.optString("url");
            final double heiht = jsonObject.optDouble("height");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (type == 1) {
                        showWebDialog(url, heiht);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The web dialog owned by this bridge. showWebDialog closes any earlier one first, so this
     * bridge keeps at most one open.
     */
    private WebDialog mWebDialog;

    /**
     * The url is always passed through UrlManager.getCommonUrl here, even when it is already
     * absolute. startNewWebView, by contrast, only does this for relative paths.
     */
    private void showWebDialog(final String url, double heiht) {
        dismissWebDialog();
        mWebDialog = WebDialog.newInstance(UrlManager.getCommonUrl(url), heiht);
        mWebDialog.show(mContext);
    }

    /**
     * Asks the controller to close its own dialog through the CLOSE_DIALOG fun, then dismisses the
     * local one. The local reference is cleared only when the dialog is showing; a hidden dialog
     * stays referenced until the next show replaces it.
     */
    private void dismissWebDialog() {
        if (controller != null) {
            controller.handleJsFun(WebViewController.JsFun.CLOSE_DIALOG, null);
        }
        if (mWebDialog != null && mWebDialog.isDialogShowing()) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }
    }

    /**
     * Closes any dialog, then acts on "type": 0 does nothing, 1 opens a new web page, 2 opens
     * another dialog, 3 finishes the host activity, 4 loads the url in a StartNewWebActivity host,
     * and 5 reloads that host or switches a FrameActivity host to its earn tab. Any other value
     * only closes the dialog.
     */
    @JavascriptInterface
    public void jsCommonCloseDialog(String json) {
        WvLogger.i3(TAG, "jsCommonCloseDialog:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            final int type = jsonObject.optInt("type");
            final String url = jsonObject.optString("url");
            // The height falls back to the "heihgt" key, then to NaN. For example {"heihgt":0.6}
            // gives 0.6, and {"height":0.8,"heihgt":0.6} gives 0.8.
            final double heiht = jsonObject.optDouble("height", jsonObject.optDouble("heihgt"));
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissWebDialog();
                    WvLogger.i3(TAG, "type=" + type);
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            // type is always 1 in this branch, so the new page gets refresh flag 1
                            // and openType 0, which means a StartNewWebActivity.
                            startNewWebView(url, type, 0);
                            break;
                        case 2:
                            showWebDialog(url, heiht);
                            break;
                        case 3:
                            mContext.finish();
                            break;
                        // Types 4 and 5 depend on the host activity's class. With a host of
                        // another class they do nothing beyond closing the dialog.
                        case 4:
                            if (mContext instanceof StartNewWebActivity) {
                                ((StartNewWebActivity) mContext).loadUrl(url);
                            }
                            break;
                        case 5:
                            if (mContext instanceof StartNewWebActivity) {
                                ((StartNewWebActivity) mContext).reloadWebView();
                            } else if (mContext instanceof FrameActivity) {
                                ((FrameActivity) mContext).setCurrentView(FragmentTabIndex.MAKE_MONEY);
                            }
                            break;
                    }
                }
            });

        } catch (JSONException e) {
        }
    }


    /**
     * Opens a URL in a new web activity. "showAd" selects the activity (0 gives
     * StartNewWebActivity, anything else gives DetailWebViewActivity), and "type" becomes its
     * refresh flag. The online check runs when the posted runnable executes.
     */
    @JavascriptInterface
    public void jsCreateNewWebActivity(String json) {
        WvLogger.i3(TAG, "jsCreateNewWebActivity:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            final int type = jsonObject.optInt("type");
            final String url = jsonObject.optString("url");
            final int openType = jsonObject.optInt("showAd");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isOnline()) {
                        startNewWebView(url, type, openType);
                    } else {
                        ToastUtil.showToast(R.string.txt_network_exception);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the raw JSON to ResponseParser to update the account, but only while the host
     * activity is not finishing. This avoids working on a page that is being closed.
     */
    @JavascriptInterface
    public void jsChangeAccount(String json) {
        WvLogger.i3(TAG, "jsChangeAccount:" + json);
        if (TextUtils.isEmpty(json)) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mContext && !mContext.isFinishing()) {
                    ResponseParser.handleUserUpdate(json, mContext, controller);
                }
            }
        });
    }


    /*
    *   所有界面跳转立即书架界面
    */
    @JavascriptInterface
    public void jsDoJumpShelf() {
        // Finishes the current page, then starts FrameActivity with tab argument 5. finish only
        // schedules the close, so the activity can still launch the new one afterwards.
        WvLogger.i3(TAG, "jsDoJumpShelf use");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != mContext && !mContext.isFinishing()) {
                    mContext.finish();
                }
                Intent intent = FrameActivity.instance(mContext, 5);
                mContext.startActivity(intent);
            }
        });
    }

    /*
    *   所有界面跳转我的界面
    */
    @JavascriptInterface
    public void jsDoJumpMy() {
        // Same sequence as jsDoJumpShelf, but FrameActivity is started with tab argument 4.
        WvLogger.i3(TAG, "jsDoJumpMy use");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != mContext && !mContext.isFinishing()) {
                    mContext.finish();
                }
                Intent intent = FrameActivity.instance(mContext, 4);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Time in milliseconds of the last startNewWebView call that passed the debounce check.
     */
    private long lastClicked = 0;

    /**
     * Opens a web path in the right native screen. A call that comes within 1000 ms of the last
     * accepted one is dropped. For example, with an accepted call at t=5000, a call at 5600
     * returns at once, and one at 6000 goes through because 6000-5000 is not below 1000.
     */
    public void startNewWebView(String path, int type, int openType) {
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastClicked < 1000) {
            return;
        }
        // The timestamp is recorded before the empty-path check, so a call with an empty path
        // still starts a new 1 s window.
        lastClicked = nowTime;
        if (TextUtils.isEmpty(path)) return;
        // Any path that does not start with "http" (which also covers https) is treated as
        // relative and resolved against the common base URL.
        if (!path.startsWith("http")) {
            path = UrlManager.getCommonUrl(path);
        }
        // The score page opens inside FrameActivity through the "other_activity" extra, not as a
        // web page. Type 3 skips this and falls through to the checks below.
        if (path.contains("cx/userscore/myscore") && type != 3) {
            mIntent = new Intent(mContext, FrameActivity.class);
            mIntent.putExtra("other_activity", "FrameActivity.SearchFragment");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mIntent);
        } else if (!ReaderNavigator.openBookDetailFromUrl(mContext, path)) {
            if (UrlManager.isMyVipUrl(path)) {
                ReaderNavigator.openMonthly(mContext);
            } else {
                // openType 0 opens the plain web activity, and any other value opens the detail
                // web activity.
                if (openType == 0) {
                    mIntent = new Intent(mContext, StartNewWebActivity.class);
                } else {
                    mIntent = new Intent(mContext, DetailWebViewActivity.class);
                }
                mIntent.putExtra("url", path);
                // The caller's type travels to the new page as its refresh flag.
                mIntent.putExtra("web_refresh_flag", type);
                mContext.startActivity(mIntent);
            }
        }
    }

    /**
     * The params are only logged. The earn screen always opens with null arguments.
     */
    @JavascriptInterface
    public void jsEarnIntegral(String params) {
        WvLogger.i3(TAG, "jsEarnIntegral  params =  " + params);
        ReaderNavigator.openEarnIntegral(mContext, null);
    }

    /**
     * Reports nothing back to the page. It only shows the network toast when the device is
     * offline.
     */
    @JavascriptInterface
    public void jsIsOnLine() {
        if (!DeviceUtils.isOnline()) {
            ToastUtil.showToast(R.string.txt_network_exception);
        }
    }

    @JavascriptInterface
    public void jsToastUtil(String json) {
        // The toast runs on the calling thread. An empty or missing "msg" is ignored.
        WvLogger.i3(TAG, "jsToastUtil:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String msg = jsonObject.optString("msg");
            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showToast(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册完成后界面跳转
     */
    @JavascriptInterface
    public void jsOneKeyRegist() {
        // Moves a FrameActivity host to its earn tab, or refreshes a StartNewWebActivity page. It
        // then saves a log item with pft "1231", whatever the host type.
        WvLogger.i3(TAG, "jsOnkeyRegist");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext instanceof FrameActivity) {
                    ((FrameActivity) mContext).setCurrentView(FragmentTabIndex.MAKE_MONEY);
                } else if (mContext instanceof StartNewWebActivity) {
                    ((StartNewWebActivity) mContext).refreshWeb();
                }

                LogItem logItem = new LogItem();
                logItem.setPft("1231");
                LogService.getInstance().saveLogItem(logItem);
            }
        });
    }

    @JavascriptInterface
    public void jsDoShare(String params) {
        // The params are only logged. The share screen always opens without extras, and NEW_TASK
        // is added to the intent.
        WvLogger.i3(TAG, "jsDoShare:" + params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, SocialShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Starts third-party login for the "platform" key and reports the result back to the page. The
     * whole flow, including JSON parsing, runs on the main thread.
     */
    @JavascriptInterface
    public void jsThirdLogin(final String params) {
        WvLogger.i3(TAG, "jsThirdLogin params:" + params);
        if (TextUtils.isEmpty(params)) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject(params);
                    final String platform = jo.optString("platform");
                    ThirdPartyAuth.login(mContext, platform, new ThirdPartyAuth.AuthCallback() {
                        @Override
                        public void onResult(int result, UserInfo userInfo) {
                            // Result 0 is success. Results 3 and 1 show toasts, and any other code
                            // is ignored without a message.
                            if (result == 0) {
                                // 授权结果含登录凭证，不写入日志
                                WvLogger.i3(TAG, "jsThirdLogin result: success");
                                if (controller != null) {
                                    // JSONObject.quote turns the user JSON into an escaped JS
                                    // string literal, so the call reads oauthLogin("...") and the
                                    // page must parse the argument itself.
                                    controller.postLoadUrl("javascript:oauthLogin(" + JSONObject.quote(userInfo.toJson()) + ");");
                                }
                            } else if (result == 3) {
                                // The app display name in the toast is one of two fixed strings,
                                // chosen by comparing platform with one fixed key.
                                ToastUtil.showToast(mContext.getString(R.string.app_not_installed, "weixin".equals(platform) ? "微信" : "QQ"));
                            } else if (result == 1) {
                                ToastUtil.showToast(mContext.getString(R.string.oauth_fail));
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records a task the user has claimed. Type 1 only turns on the earn-task flag and refreshes
     * ad enablement, without caching anything. Every other type caches the task from "data", and
     * type 3 also sets the live-task flag.
     */
    @JavascriptInterface
    public void jsEarnTask(String json) {
        WvLogger.i3(TAG, "jsEarnTask  领取任务   " + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int type = jsonObject.optInt("type");
            if (type == 1) {
                AdDatePrefs.getInstance().setEarnTaskEnabled(true);
                LogService.getInstance().refreshAdsEnabled();
            } else {
                if (type == 3) {
                    AdDatePrefs.getInstance().setHasLiveTask(true);
                }
                String data = jsonObject.optString("data");
                WvLogger.i3(TAG, "jsEarnTask >>>>>>>>>>>>> " + data);
                // "data" must be a JSON object text describing one task. optString returns the
                // nested object's JSON text when the page sends an object, not a string.
                EarnReadTimeData readTimeData = JsonUtils.parseObject(data, EarnReadTimeData.class);
                EarnMoneyCache.saveReadTask(readTimeData);
            }
        } catch (JSONException e) {
            // This catches only errors from parsing the outer JSON.
            WvLogger.e(TAG, "jsEarnTask json 数据解析失败");
        }
    }

    /**
     * Sends the cached earn tasks to earnReadTime on the page. With no bean, or an empty list, it
     * passes the JS literal null. The params are only logged.
     */
    @JavascriptInterface
    public void jsEarnReadTask(String params) {
        WvLogger.i3(TAG, "jsEarnReadTask:" + params);
        EarnReadTimeBean readTimeBean = null;
        if (mACache != null) {
            readTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
        }
        // When destroy has already run, mMainHandler or controller is null, and the page gets no
        // callback at all.
        if (mMainHandler != null && controller != null) {
            if (null == readTimeBean || readTimeBean.getData() == null || readTimeBean.getData().isEmpty()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.postLoadUrl("javascript:earnReadTime(null)");
                        }
                    }
                });
            } else {
                // Serialized on the calling thread, then inserted as a raw object literal, for
                // example earnReadTime({"data":[...]}).
                String jsonStr = JsonUtils.toJson(readTimeBean);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.postLoadUrl("javascript:earnReadTime(" + jsonStr + ")");
                        }
                    }
                });
            }
        }
    }

    /**
     * json  例如：  "data":"108,109,110,111"
     */
    @JavascriptInterface
    public void jsClearEarnReadTask(String json) {
        WvLogger.i3(TAG, "jsClearEarnReadTask:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject object = new JSONObject(json);
            String data = object.optString("data");
            if (TextUtils.isEmpty(data)) return;
            String[] ids = data.split(",");
            EarnReadTimeBean readTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
            if (null == readTimeBean || null == readTimeBean.getData() || readTimeBean.getData().isEmpty())
                return;
            List<EarnReadTimeData> list = readTimeBean.getData();
            for (int i = 0; i < ids.length; i++) {
                // Removal goes through the iterator, because removing from the list inside the
                // loop would throw ConcurrentModificationException.
                for (Iterator<EarnReadTimeData> iterator = list.iterator(); iterator.hasNext(); ) {
                    EarnReadTimeData task = iterator.next();
                    if (("" + task.getId()).equals(ids[i])) {
                        iterator.remove();
                    }
                }
            }
            // If every task was removed, the key itself is deleted, so readers see "no bean" and
            // not an empty list.
            if (list.isEmpty()) {
                mACache.remove("earn_read_task_key");
            } else {
                readTimeBean.setData(list);
                mACache.put("earn_read_task_key", readTimeBean);
            }
        } catch (JSONException e) {
            WvLogger.log(this, "jsEarnTask json 数据解析失败");
        }
    }


    /**
     * Linear search for the first non-null entry whose id equals the given id. Returns its index,
     * or -1 for a null or empty list or when nothing matches.
     */
    public int fetchCacheDataById(List<EarnReadTimeData> list, int id) {
        if (null != list && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                EarnReadTimeData bean = list.get(i);
                if (null != bean) {
                    if (bean.getId() == id) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 检测手机是否安装某应用
     */
    @JavascriptInterface
    public void jsIsInstalled(String json) {
        // Checks whether a package is installed and calls jsIsInstalled_callBack with 1 or 0
        // first, followed by the page's index and integral values. The check runs on the calling
        // thread; only the page callback is posted.
        WvLogger.i3(TAG, "jsIsInstalled :" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String packName = jsonObject.optString("packname");
            // Both values pass through toJsLiteral, so they end up in the JS call either as
            // numbers or as escaped strings.
            final String index = toJsLiteral(jsonObject.optString("index"));
            final String integral = toJsLiteral(jsonObject.optString("integral"));
            if (DeviceUtils.isAppInstalled(packName)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.postLoadUrl("javascript:jsIsInstalled_callBack(1," + index + "," + integral + ")");
                    }
                });
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.postLoadUrl("javascript:jsIsInstalled_callBack(0," + index + "," + integral + ")");
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the text unchanged when BigDecimal can parse it as a number, otherwise returns it as
     * a quoted JSON string. Example: "3" gives 3 and "-2.5" gives -2.5, both valid JS numbers,
     * while "a'b" gives "a'b" inside double quotes. That quoted form cannot break out of the
     * callback call.
     */
    private static String toJsLiteral(String value) {
        try {
            new java.math.BigDecimal(value);
            return value;
        } catch (NumberFormatException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * 记录并下载应用
     */
    @JavascriptInterface
    public void jsDownloadApk(String json) {
        // Records an app-download task in the cache, then starts the download when a URL is
        // present. The record is keyed by the page's "time" value, and that value is also stored
        // as the latest key under "earn_integral_data_key".
        WvLogger.i3(TAG, "jsDownloadApk params:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject object = new JSONObject(json);
            int earnId = object.optInt("earnId");
            String packName = object.optString("packname");
            int type = object.optInt("type");
            int adType = object.optInt("adtype");
            String downUrl = object.optString("downurl");
            String time = object.optString("time");
            EarnLogBean earnLogBean = new EarnLogBean();
            earnLogBean.setCreateTime(time);
            earnLogBean.setEarnApkName(packName);
            earnLogBean.setEarnId(earnId);
            earnLogBean.setEtype(adType);
            // All downloads that share one time value collect in a single list under time +
            // "_temp".
            String spKey = time + "_temp";
            mACache.put("earn_integral_data_key", time);
            List<EarnLogBean> list = (List<EarnLogBean>) mACache.getAsObject(spKey);
            if (null != list && !list.isEmpty()) {
                // An entry with the same package name is replaced, and a new package is appended.
                // Example: list [a.b, c.d] and package a.b means index 0 is overwritten; package
                // e.f makes the list [a.b, c.d, e.f].
                int cachePosition = fetchCacheData(list, packName);
                if (cachePosition >= 0) {
                    list.set(cachePosition, earnLogBean);
                } else {
                    list.add(earnLogBean);
                }
                mACache.put(spKey, (Serializable) list);
            } else {
                List<EarnLogBean> temp = new ArrayList<EarnLogBean>();
                temp.add(earnLogBean);
                mACache.put(spKey, (Serializable) temp);
            }
            // Without "downurl" only the cache record is kept, with no log, service start or
            // toast.
            if (!TextUtils.isEmpty(downUrl)) {
                LogItem log = new LogItem();
                log.setDid(earnId + "");
                log.setPft("2700");
                log.setPfp("1-5");
                try {
                    // The package name is URL-encoded inside the log message. UTF-8 is always
                    // supported, so the catch is there only because the checked exception must be
                    // handled.
                    log.setMsg("zt_native_" + URLEncoder.encode(packName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                LogService.getInstance().saveLogItem(log);
                // The download itself runs in AdvertisementService, which receives the URL in the
                // "Down_App_Action" extra.
                Intent intent = new Intent(mContext, AdvertisementService.class);
                intent.putExtra("Down_App_Action", downUrl);
                mContext.startService(intent);
                ToastUtil.showToast(R.string.txt_app_downing);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转网页  参数json 例如：{"url":"http://baidu.com/index",earnId:"2222",type:"1",adtype:"1"}
     */
    @JavascriptInterface
    public void jsAdJumpWeb(String json) {
        // Reports an ad click and opens the ad URL in WebViewActivity. The click report is posted
        // even when the url is empty, while the log and the launch need a non-empty url and run on
        // the calling thread.
        WvLogger.i3(TAG, "jsAdJumpWeb params:" + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject object = new JSONObject(json);
            final int earnId = object.optInt("earnId");
            final int type = object.optInt("type");
            final int adType = object.optInt("adtype");
            final String url = object.optString("url");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdClickReporter.report(earnId, type, adType, url);
                }
            });
            if (!TextUtils.isEmpty(url)) {
                LogService.getInstance().logWithMsg(earnId + "", "2700", "1-4", "zt_native_page");
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search for the first entry whose package name equals packName. Entries that are null
     * or have an empty name are skipped. Returns -1 for a null or empty list or when nothing
     * matches.
     */
    public int fetchCacheData(List<EarnLogBean> list, String packName) {
        if (null != list && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                EarnLogBean bean = list.get(i);
                if (null != bean) {
                    if (!TextUtils.isEmpty(bean.getEarnApkName()) && bean.getEarnApkName().equals(packName)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 分发H5调用的客户端功能
     */
    @JavascriptInterface
    public void jsControlClient(final String json) {
        // Dispatches client functions by "fun" on the main thread. "data" is passed on as text. A
        // nested JSON object arrives as its JSON text, so the handlers parse it again.
        WvLogger.i3(TAG, "jsControlClient json:" + json);
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The literal text undefined, in any letter case, is treated the same as
                        // empty input.
                        if (TextUtils.isEmpty(json) || "undefined".equalsIgnoreCase(json)) return;
                        JSONObject jsonObject = new JSONObject(json);
                        String fun = jsonObject.optString("fun");
                        String data = jsonObject.optString("data");
                        if (TextUtils.isEmpty(fun)) return;
                        if (FUN_TOUCHINADSLIDER.equals(fun)) {
                            funTouchInAdSlider(data);
                        } else if (FUN_DETECTIONVERSION.equals(fun)) {
                            detectionNewVersion(data);
                        } else if (FUN_MODIFYADDRESS.equals(fun)) {
                            modifyAddress();
                        } else if (FUN_CLEAR_WEB_CACHE.equals(fun)) {
                            funWebClearCache();
                        } else if (FUN_CHARGE_VIP.equals(fun)) {
                            funChargeVip(data);
                        } else if (FUN_LIVE_DATA.equals(fun)) {
                            funLivePage(data);
                        } else if (FUN_LIVE_TASK_TIME.equals(fun)) {
                            funClearLiveTask(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * 清除缓存中类型为3的任务
     */
    private void funClearLiveTask(String data) {
        // Clears the live-task flag first, even when nothing is cached. Then it removes every
        // cached task of type 3 and keeps the rest.
        AdDatePrefs.getInstance().setHasLiveTask(false);
        WvLogger.i3(TAG, "funClearLiveTask method");
        EarnReadTimeBean earnReadTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
        if (null != earnReadTimeBean) {
            List<EarnReadTimeData> tempList = earnReadTimeBean.getData();
            if (null != tempList && !tempList.isEmpty()) {
                for (Iterator<EarnReadTimeData> t = tempList.iterator(); t.hasNext(); ) {
                    EarnReadTimeData data1 = t.next();
                    if (data1 != null) {
                        if (data1.getType() == 3) {
                            t.remove();
                        }
                    }
                }
            }
            // A list that is null or that became empty deletes the key. Otherwise the pruned list
            // is written back.
            if (null == tempList || tempList.isEmpty()) {
                mACache.remove("earn_read_task_key");
            } else {
                earnReadTimeBean.setData(tempList);
                mACache.put("earn_read_task_key", earnReadTimeBean);
            }
        }
    }

    /**
     * The data text is handed unchanged to the live screen launcher.
     */
    private void funLivePage(String data) {
        LiveLauncher.openLive(mContext, data);
    }

    private void funChargeVip(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject object = new JSONObject(data);
            String url = object.optString("wapUrl");
            if (!DeviceUtils.isAppInstalled("com.tencent.mm")) {
                ToastUtil.showToast(R.string.txt_weixin_not_install);
                return;
            }
            if (TextUtils.isEmpty(url)) {
                ToastUtil.showToast(R.string.txt_get_weixin_author_fail);
                return;
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url.trim());
            intent.setData(content_url);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the WebView back history through the controller. Any exception is caught and
     * printed.
     */
    private void funWebClearCache() {
        if (controller != null) {
            try {
                controller.clearHistory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 完成对广告的数据控制
     */
    @JavascriptInterface
    public void jsControlAds(final String json) {
        // Dispatches ad requests by "fun" on the main thread. fetchFindAdsData and
        // fetchCompetitiveAdsData both go to fetchFindAdsData.
        WvLogger.i3(TAG, "jsControlAds json:" + json);
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TextUtils.isEmpty(json)) return;
                        JSONObject jsonObject = new JSONObject(json);
                        String fun = jsonObject.optString("fun");
                        String data = jsonObject.optString("data");
                        if (TextUtils.isEmpty(fun)) return;
                        if (FUN_ADS_DATA.equals(fun)) {
                            funFetchAds(data);
                        } else if (FUN_ADS_DATA_CLICK.equals(fun)) {
                            funClickAds(data);
                        } else if (FUN_FIND_ADS_DATA.equals(fun)) {
                            fetchFindAdsData(data);
                        } else if (FUN_COMPETITIVE_DATA.equals(fun)) {
                            fetchFindAdsData(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * A placeholder view created once and reused as the click target for the native ad click call.
     */
    private View view;

    /**
     * Forwards a click to a native ad loaded earlier. The ad model is looked up through the
     * controller by advId and adsid. Only the native ad data type is handled; any other model, or
     * none, results in no report.
     */
    private void funClickAds(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String adsId = JsonUtil.getString(jsonObject, "adsid");
                String bookId = JsonUtil.getString(jsonObject, "bookid");
                String advId = JsonUtil.getString(jsonObject, "advId");
                int adId = JsonUtil.getInt(jsonObject, "adId");
                int id = JsonUtil.getInt(jsonObject, "id");
                boolean isLimitClick = JsonUtil.getBoolean(jsonObject, "isLimitClick", false);
                String adStyle = null;
                String sdkId = null;
                boolean hasClick = false;
                Object model = AdvertTracker.getControllerData(controller, advId, adsId);
                if (model != null) {
                    if (model instanceof NativeADDataRef) {
                        sdkId = "GDT";
                        if (view == null) {
                            view = new View(mContext);
                        }
                        NativeADDataRef gdtData = (NativeADDataRef) model;
                        gdtData.onClicked(view);
                        hasClick = true;
                        // The icon URL is kept as the style argument for the earn-task click
                        // report below.
                        adStyle = gdtData.getIconUrl();
                    }
                    if (hasClick) {
                        AdvertData advertData = new AdvertData();
                        advertData.setSdkId(sdkId);
                        // Clicks from this page are reported with ad type 4, together with the
                        // page's id, adId and click-limit flag.
                        advertData.setAdType(4);
                        advertData.setLimitClick(isLimitClick);
                        advertData.setId(id);
                        advertData.setAdId(adId);
                        AdvertTracker.reportClickEvent(null, advId, advertData);
                        // The earn-task report is sent only when the host provides earn status and
                        // its integral value equals the earn-money-task source constant.
                        if (mContext instanceof EarnStatusProvider && ((EarnStatusProvider) mContext).getIntegral() == AdClickHandler.SOURCE_EARN_MONEY_TASK) {
                            AdClickReporter.report(((RecommendWebActivity) mContext).getStatus(), 0, 9, adStyle);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the ad configuration for "adid". When it arrives, native ads are loaded through
     * mAdSdk with the page's adClass, bookid and num. Nothing is requested when adid is empty.
     */
    private void funFetchAds(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String adClass = JsonUtil.getString(jsonObject, "adClass");
                final String adId = JsonUtil.getString(jsonObject, "adid");
                final String bookId = JsonUtil.getString(jsonObject, "bookid");
                final int num = JsonUtil.getInt(jsonObject, "num");
                if (!TextUtils.isEmpty(adId))
                    AdManager.requestAdvert(adId, new AdManager.AdvertCallback() {
                        @Override
                        public void onAdvertLoaded(AdvertData data) {
                            // The callback is accepted only when it names an SDK and its advId
                            // equals the requested id, so a reply for another ad slot is ignored.
                            if (data != null && !TextUtils.isEmpty(data.getSdkId()) && adId.equals(data.getAdvId())) {
                                if (mAdSdk == null) {
                                    mAdSdk = new AdvertNativeLoader(mContext, controller);
                                }
                                mAdSdk.loadAds(data, adClass, bookId, num);
                            }
                        }
                    });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发现广告获取广告逻辑
     */
    private void fetchFindAdsData(String data) {
        // Same flow as funFetchAds, but no book id is passed to loadAds.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String adClass = JsonUtil.getString(jsonObject, "adClass");
                final String adId = JsonUtil.getString(jsonObject, "adid");
                final int num = JsonUtil.getInt(jsonObject, "num");
                if (!TextUtils.isEmpty(adId))
                    AdManager.requestAdvert(adId, new AdManager.AdvertCallback() {
                        @Override
                        public void onAdvertLoaded(AdvertData data) {
                            if (data != null && !TextUtils.isEmpty(data.getSdkId()) && adId.equals(data.getAdvId())) {
                                if (mAdSdk == null) {
                                    mAdSdk = new AdvertNativeLoader(mContext, controller);
                                }
                                mAdSdk.loadAds(data, adClass, null, num);
                            }
                        }
                    });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Forwards the page's "action" text for the ad slider to the controller as a touch direction.
     */
    private void funTouchInAdSlider(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String sliderAction = jsonObject.optString("action");
            controller.handleTouchDirection(sliderAction);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The click is logged before data is validated, so even an empty request is recorded.
     */
    private void detectionNewVersion(String data) {
        //点击检测版本
        LogService.getInstance().logSimple("2001", "1-116");

        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String verinfo = jsonObject.optString("verinfo");
            String versionName = jsonObject.optString("version");
            String url = jsonObject.optString("url");
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setUrl(url);
            versionInfo.setVersionInfo(verinfo);
            // A non-empty "verinfo" means an update exists and opens the update dialog with that
            // text and url. An empty one shows the already-latest toast.
            if (!TextUtils.isEmpty(verinfo)) {
                VersionUpdateDialog.newInstance(versionInfo)
                        .show(mContext);
            } else {
                ToastUtil.showToast(R.string.txt_app_already_newversion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the province picker, which reports back through verHandler. The handler is recreated
     * when destroy has cleared it. When offline, only the network toast is shown.
     */
    private void modifyAddress() {
        if (DeviceUtils.isOnline()) {
            if (verHandler == null) {
                verHandler = new CityUpdateHandler(this);
            }
            AreaSeletedProvinceDialog.newInstance(verHandler).show(mContext);
        } else {
            ToastUtil.showToast(R.string.txt_network_exception);
        }
    }

    /**
     * Passes the raw JSON to the controller's dispatchUrl on the main thread. The boolean result
     * is not acted on.
     */
    @JavascriptInterface
    public void jsClient(final String json) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!controller.dispatchUrl(json)) {

                    }
                }
            });
        }
    }

    /**
     * Passes the raw JSON to the controller's notifyUrl on the main thread.
     */
    @JavascriptInterface
    public void jsShare(final String json) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    controller.notifyUrl(json);
                }
            });
        }
    }

    /**
     * Builds share values from four keys; missing keys become empty strings. The share screen
     * opens on the calling thread.
     */
    @JavascriptInterface
    public void jsToShare(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            ContentValues contentValues = new ContentValues();
            contentValues.put("share_title", jsonObject.optString("share_title"));
            contentValues.put("share_desc", jsonObject.optString("share_desc"));
            contentValues.put("share_contenturl", jsonObject.optString("share_contenturl"));
            contentValues.put("share_targeturl", jsonObject.optString("share_targeturl"));
            ReaderNavigator.shareWeb(mContext, contentValues);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Always opens the frame tab through openFrameTab5. Only for task id 998 does it also report
     * the task to the server and update the cached read task.
     */
    @JavascriptInterface
    public void timeToPrepare(final int taskId) {
        ReaderNavigator.openFrameTab5(mContext);

        if (taskId == 998) {
            ApiRequests.reportEarnTask(new ResponseListener() {
                @Override
                public void onResponse(Object object, RequestDataException e) {
                    onResult((EarnReportTaskBean) object, e);
                }

                public void onResult(EarnReportTaskBean response, RequestDataException e) {
                    // A request error, a null response or a non-zero code leaves the cache
                    // unchanged.
                    if (null != e) return;
                    if (null == response || response.getCode() != 0) return;
                    // For a received task with a server task id, any cached 998 entry of type 2 is
                    // replaced, so the cache holds the new myTaskId.
                    if (EarnReportTaskBean.isReceiveTask(response.getStatus())
                            && response.getMyTaskId() != 0) {
                        if (EarnMoneyCache.hasReadTask998()) {
                            EarnMoneyCache.removeReadTask(2, taskId);
                        }
                        EarnReadTimeData earnReadTimeData = new EarnReadTimeData();
                        earnReadTimeData.setType(2);
                        earnReadTimeData.setId(taskId);
                        earnReadTimeData.setMyTaskId(response.getMyTaskId());
                        EarnMoneyCache.saveReadTask(earnReadTimeData);
                    } else if (!EarnReportTaskBean.isReceiveReward(response.getStatus())
                            && EarnReportTaskBean.isReceive(response.getStatus())) {
                        if (!EarnMoneyCache.hasReadTask998()) {
                            EarnReadTimeData earnReadTimeData = new EarnReadTimeData();
                            earnReadTimeData.setType(2);
                            earnReadTimeData.setId(taskId);
                            earnReadTimeData.setMyTaskId(response.getMyTaskId());
                            EarnMoneyCache.saveReadTask(earnReadTimeData);
                        }
                    }
                }
            }, taskId, 0, 0, 0);
        }
    }

    /**
     * Opens the monthly membership screen on the calling thread.
     */
    @JavascriptInterface
    public void goToMonthly() {
        ReaderNavigator.openMonthly(mContext);
    }

    /**
     * Runs on the main looper and holds its owner through a WeakReference, so queued messages do
     * not keep the bridge or its activity alive.
     */
    private static class CityUpdateHandler extends Handler {
        private WeakReference<H5Android> owner;

        public CityUpdateHandler(H5Android receiver) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns at once when the owner has been garbage collected.
            if (owner == null || owner.get() == null) return;

            if (owner != null && owner.get() != null) {
                H5Android obj = owner.get();
                switch (msg.what) {
                    // Only what 1286 with a non-empty String is handled; other messages are
                    // ignored. The city text is quoted for JS, so "CityA" becomes
                    // javascript:jsUpdateCity_callBack("CityA"), and then the success toast is
                    // shown.
                    case 1286:
                        String modifyAdd = (String) msg.obj;
                        if (!TextUtils.isEmpty(modifyAdd)) {
                            obj.controller.postLoadUrl("javascript:jsUpdateCity_callBack(" + JSONObject.quote(modifyAdd) + ")");
                            ToastUtil.showToast(R.string.txt_modify_success);
                        }
                        break;
                }
            }
        }
    }

}
