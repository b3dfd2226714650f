/*
 * Hosts a WebView inside a pull-to-refresh layout and routes its navigation, load errors, progress
 * and JavaScript dialogs through one class. Construction inflates the layout, resolves the hosting
 * Activity, configures the settings, and attaches a page client, a chrome client, a download
 * listener and a JS bridge registered as "stub". Some tapped URLs open native screens or external
 * apps instead of loading. Finished pages can be recorded in a private UrlHistory that goBack
 * consults before the WebView's own back/forward list. Events go to one WebViewListenerAdapter
 * callback, and onDetachedFromWindow releases the handler, bridge and WebView.
 */
package com.ixneren.reader.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.H5Android;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the refresh listener, so a pull gesture lands in onRefresh.
 */
public class WebViewController extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = WebViewController.class.getSimpleName();
    private static final String CACHE_DIR_NAME = "/webcache";

    private WebView webView;
    private EmptyView errorView;
    private ProgressBar progressBar;
    /**
     * Latest real progress from the chrome client; progressRunnable uses it as the ceiling once
     * the bar passes 80.
     */
    private int progress;
    private Activity activity;
    /**
     * Starts with recording off; while recording is off, recordUrl adds nothing and goBack skips
     * it.
     */
    private UrlHistory history;
    /**
     * Back/forward list size at the previous finished page, used to tell a new navigation from a
     * reload or a back step.
     */
    private int lastHistorySize = 0;
    private boolean progressEnabled = true;
    /**
     * Bound to the main looper and set to null on detach, which is why the posting methods check
     * it first.
     */
    public Handler handler;
    private H5Android jsBridge;
    private WebViewListenerAdapter callback;
    /**
     * Set when a load fails and cleared at page start only while online; while set, page titles
     * are not reported.
     */
    private boolean pageError;
    /**
     * Logged as the id when a matching page finishes; zero turns that log off.
     */
    private int duibaFrom=0;
    /**
     * Keeps at most one progressRunnable pending, so frequent progress updates do not stack
     * delayed posts.
     */
    private boolean progressScheduled = false;

    public WebViewController(Context context) {
        super(context);
        init(context);
    }

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * defStyleAttr is not passed on, because SwipeRefreshLayout only offers constructors taking a
     * Context and an AttributeSet.
     */
    public WebViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init(context);
    }

    public void setDuibaFrom(int duibaFrom){
        this.duibaFrom = duibaFrom;
    }
    /**
     * Order matters: the Activity must be resolved before setupWebView reads its files directory,
     * and the layout must be inflated before any findViewById.
     */
    private void init(Context context) {

        // Unwraps only one level of ContextThemeWrapper; if neither check finds an Activity, the
        // final cast throws, so the context must be an Activity or wrap one directly.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextThemeWrapper) {
            Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                activity = (Activity) baseContext;
            }
        }
        if (activity == null) {
            activity = (Activity) context;
        }

        history = new UrlHistory();
        LayoutInflater.from(context).inflate(R.layout.webview_layout, this, true);

        setOnRefreshListener(this);

        handler = new Handler(Looper.getMainLooper());

        progressBar = (ProgressBar) findViewById(R.id.webview_progress);

        errorView = (EmptyView) findViewById(R.id.error_view);
        errorView.setVisibility(GONE);
        // Only the two network error types retry; taps on any other type are ignored.
        errorView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                switch (type) {
                    case NO_NET:
                    case NET_ERR:
                        hideErrorView();
                        reload();
                        break;
                }
            }
        });

        webView = (WebView) findViewById(R.id.inner_web_view);
        setupWebView();

        requestLayout();
    }

    private void hideErrorView() {
        errorView.setVisibility(GONE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        // Returning true consumes the long press on page content; returning false on an editable
        // field lets the default text handling run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (webView != null) {
                    final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                        return false;
                    }
                }
                return true;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // The database and the app cache share one directory under the app's private files
        // directory.
        String databasePath = activity.getFilesDir().getAbsolutePath() + CACHE_DIR_NAME;
        webSettings.setDatabasePath(databasePath);
        webSettings.setAppCachePath(databasePath);
        webSettings.setAppCacheEnabled(true);

        // The mixed-content setting exists only from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);

        // The bridge gets this controller, and page scripts reach the bridge under the name
        // "stub".
        jsBridge = new H5Android(activity, this);
        webView.addJavascriptInterface(jsBridge, "stub");
    }

    public void setProgressEnabled(boolean enabled) {
        this.progressEnabled = enabled;
    }

    /**
     * Checks run in order: a book-detail link, the VIP URL, the login prefix, a missing hit test
     * result, then the URL scheme. Returning true stops the WebView from loading the URL itself.
     * Example: "tel:123" has scheme "tel", so an ACTION_VIEW intent starts and the method returns
     * true.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            if (!TextUtils.isEmpty(url)) {
                if (ReaderNavigator.openBookDetailFromUrl(activity, url)) {
                    result = true;
                } else if (UrlManager.isMyVipUrl(url)) {
                    ReaderNavigator.openMonthly(activity);
                    result = true;
                } else {
                    // Fires for every URL that reaches this branch, including ones later handed to
                    // another app.
                    if(callback!=null) callback.onPageLoaded(url);
                    // URLs with this prefix always get the default handling, without the scheme
                    // check below.
                    if (url.startsWith("https://xui.ptlogin2.qq.com")) {
                        result = super.shouldOverrideUrlLoading(view, url);
                    } else {
                        WebView.HitTestResult hitTestResult = view.getHitTestResult();
                        if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                            //没有点击结果时，直接在当前WebView中加载
                            view.loadUrl(url);
                            // Returning true after loadUrl keeps the WebView from loading the same
                            // URL a second time.
                            result= true;
                        } else {
                            Uri uri = Uri.parse(url);
                            String scheme = uri.getScheme();

                            // A URL with no scheme also lands here, since equalsIgnoreCase(null)
                            // is false, so it is sent to an intent too.
                            if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                                result = true;
                            }

                            if (result) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // Stays true even when no activity handles the intent, so the
                                // WebView never tries the non-http URL.
                                result = true;
                            } else {
                                result = super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When a page starts offline, pageError keeps its value, so an earlier failure keeps
            // blocking title reports.
            if (DeviceUtils.isOnline()) pageError = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Logs only when the URL has both markers and duibaFrom is nonzero; each finish of
            // such a page logs again.
            if(!TextUtils.isEmpty(url)&&url.contains("duiba")&&url.contains("id=248")) {
                if(duibaFrom!=0)
                    LogService.getInstance().logWithDid(""+duibaFrom,"2043","2-1");
            }
            // webView is null after detach, so late callbacks do nothing.
            if (webView != null) {
                final String title = view.getTitle();
                // The title goes out through callback.onPageStarted, and only when the page did
                // not fail.
                if (!TextUtils.isEmpty(title)&&callback!=null && !pageError) {
                    callback.onPageStarted(title);
                }
                // Ends the pull spinner started by onRefresh, whether the page loaded or failed.
                stopRefreshing();
                recordUrl(url);
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Set before the error view shows, so later title callbacks for the failed page are
            // dropped.
            pageError = true;
            if (DeviceUtils.isOnline()) {
                errorView.show(EmptyView.EmptyViewType.NET_ERR);
            } else {
                errorView.show(EmptyView.EmptyViewType.NO_NET);
            }
            // Blanks the document so the WebView's own error page does not show around the error
            // view, and sends a one-space title to replace the old one.
            webView.loadUrl("javascript:document.body.innerHTML=' '");
            if(callback!=null) callback.onPageStarted(" ");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (handler != null) {
                // Every certificate error cancels the load; no path lets it proceed.
                handler.cancel();
            }
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // When progress is disabled the bar gets no updates at all; when enabled, the bar
            // moves on its own timer toward the reported value.
            if (progressEnabled) setProgressBar(progress);
            super.onProgressChanged(view, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Both conditions must hold: no page error, and a non-empty title with a callback set.
            if(!pageError)
            if(!TextUtils.isEmpty(title)&&callback!=null) {
                callback.onPageStarted(title);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // The page script stays blocked until OK is pressed, and the dialog cannot be
            // dismissed any other way, so confirm is always reached.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Alert");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.confirm();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        // OK makes the page's confirm() return true and Cancel makes it return false.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Confirm");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.confirm();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.cancel();
                }
            });
            builder.create().show();
            return true;
        }
    };

    /**
     * Sends the download URL to AdvertisementService in the "Down_App_Action" extra and ignores
     * the MIME type, size and other arguments. callback.onPageFinished marks the hand-off.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String
                contentDisposition, String mimetype, long contentLength) {
            try {
                Intent intent = new Intent(activity, AdvertisementService.class);
                intent.putExtra("Down_App_Action", url);
                activity.startService(intent);
                ToastUtil.showToast(R.string.txt_app_downing);
                if (callback != null) {
                    callback.onPageFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void reload() {
        hideErrorView();
        webView.reload();
    }

    /**
     * Posts to the WebView's queue so callers on any thread can use it.
     */
    public void loadUrl(String url) {
        postLoadUrl(url);
    }

    /**
     * Maps URL path pieces to log codes; for example, a URL containing "/cx/index" logs "2012"
     * with "1-2". With no URL there is nothing to reload, so the spinner stops at once; otherwise
     * onPageFinished stops it.
     */
    @Override
    public void onRefresh() {
        hideErrorView();
        if (!TextUtils.isEmpty(this.getUrl())) {
            String logCode = null;
            if (this.getUrl().contains("/cx/index")) {
                logCode = "1-2";
            } else if (this.getUrl().contains("/pages/flindex.jsp")) {
                logCode = "1-3";
            } else if (this.getUrl().contains("/cx/phindex")) {
                logCode = "1-4";
            }
            if (logCode != null) {
                LogService.getInstance().logSimple("2012", logCode);
            }
            postReload();
        } else {
            setRefreshing(false);
        }
    }

    /**
     * A null html loads as an empty document with no base URL, and the callback gets the HTML text
     * in place of a URL.
     */
    public void loadHtml(final String html) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        hideErrorView();
                        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
                        if (callback != null) {
                            callback.onPageLoaded(html);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Records the newest value and schedules one tick after 300 ms if none is pending.
     */
    public void setProgressBar(int progress) {
        if (webView != null && handler != null) {
            this.progress = progress;
            if (!progressScheduled) {
                progressScheduled = true;
                handler.postDelayed(progressRunnable, 300);
            }
        }
    }

    /**
     * Each tick adds 10, moving freely up to 80 and past it only while still at or below the real
     * progress. Example: bar 80, real 50: 90 is over both, so it stalls until the next
     * setProgressBar. Bar 90, real 100: it becomes 100, then the next tick hides the bar and
     * resets it to 20.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressScheduled = false;
            // Shows the bar again on every tick, so it reappears when the next page starts.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            int progress = progressBar.getProgress();
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(20);
                // Also drops any other pending tick, ending the cycle for this page.
                handler.removeCallbacks(progressRunnable);
            } else if (progress + 10 > 80 && progress + 10 > WebViewController.this.progress) {
                // 超过 80% 且超过实际进度时，不再推进进度条
            } else {
                progressBar.setProgress(progress + 10);
                progressScheduled = true;
                handler.postDelayed(progressRunnable, 300);
            }
        }
    };

    public int getContentHeight() {
        // Content height in CSS pixels times the scale gives view pixels; for example, 1000 at
        // scale 1.5 returns 1500. Returns 0 after detach.
        return webView != null ? (int) ((float) webView.getContentHeight() * webView.getScale()) : 0;
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }

    /**
     * webView is checked again inside the runnable because detach can happen before it runs; an
     * empty URL is ignored.
     */
    public void postLoadUrl(final String url) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && !TextUtils.isEmpty(url)) {
                        hideErrorView();
                        webView.loadUrl(url);
                        if (callback != null) {
                            callback.onPageLoaded(url);
                        }
                    }
                }
            });
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void postReload() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        reload();
                    }
                }
            });
        }
    }

    public String getUrl() {
        return webView == null ? null : webView.getUrl();
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * Only "down" stops the parent from intercepting touches; any other value, including null,
     * gives interception back. The view must still have a parent.
     */
    public void handleTouchDirection(String touch) {
        if ("down".equals(touch)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        } else if ("up".equals(touch)) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    public void clearHistory() {
        try {
            webView.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A URL is added only while recording, when it is non-empty, is not the payment-success page,
     * and the back/forward list grew; for example, size 3 to 4 records, while 4 to 4 from a reload
     * does not. lastHistorySize updates in every case.
     */
    private void recordUrl(String url) {
        try {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            if (history != null && history.isRecording() && !TextUtils.isEmpty(url)
                    && !isPaySuccessUrl(url) && mWebBackForwardList.getSize() > lastHistorySize) {
                WvLogger.w(TAG, "addStoreUrls url: " + url);
                history.add(url);
            }
            this.lastHistorySize = mWebBackForwardList.getSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPaySuccessUrl(String url) {
        return url.contains("pay!success.xhtml");
    }

    /**
     * With recording on and more than one entry, pops the trailing run of equal URLs and loads the
     * entry before it, which stays in the list. Example: [A,B,C,C] removes both Cs and loads B,
     * leaving [A,B]. If every entry matches, for example [A,A], the list empties, recording stops
     * and A loads.
     */
    public boolean goBack() {
        if (history != null && history.isRecording()) {
            if (history.size() == 1) {
                return false;
            } else {
                String itemUrl = null, url = null;
                while (history.size() != 0) {
                    int index = history.size() - 1;
                    itemUrl = history.get(index);
                    if (url == null || itemUrl.equals(url)) {
                        url = itemUrl;
                        history.removeAt(index);
                    } else {
                        break;
                    }
                }
                if (history.size() == 0) {
                    history.setRecording(false);
                }
                if (!TextUtils.isEmpty(itemUrl)) {
                    loadUrl(itemUrl);
                    return true;
                }
            }
        }
        // Walks back from the current entry past entries with the same URL and jumps to the first
        // different one. Example: [A,B,B] at index 2 stops at 0 and calls goBackOrForward(-2). If
        // every earlier entry matches, it returns false.
        if (webView.canGoBack()) {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            int currentIndex = mWebBackForwardList.getCurrentIndex();
            if (mWebBackForwardList != null && currentIndex > 0) {
                String itemUrl, url = null;
                int index = currentIndex;
                for (; index >= 0; index--) {
                    itemUrl = mWebBackForwardList.getItemAtIndex(index).getUrl();
                    if (url == null || itemUrl.equals(url)) {
                        url = itemUrl;
                    } else {
                        break;
                    }
                }
                if (index < 0) {
                    return false;
                }
                hideErrorView();
                webView.goBackOrForward(index - currentIndex);
                if (callback != null) {
                    callback.onPageLoaded(null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Pending posts are removed first so no progress tick or load runs against the destroyed
     * WebView. The WebView is detached from its parent before destroy.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //释放handler
        if (handler != null) {
            // A null token removes every callback and message, including progressRunnable.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // 清理 js 桥
        if (jsBridge != null) {
            jsBridge.destroy();
            jsBridge = null;
        }
        //释放Webview
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.removeJavascriptInterface("stub");
            webView.clearFormData();
            webView.setTag(null);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        callback = null;
        activity = null;
        // 移除下拉刷新监听
        setOnRefreshListener(null);
        // Drops the advert tracking data kept for this controller.
        AdvertTracker.clearControllerData(this);
    }

    /**
     * Disabling the layout turns off the pull gesture; the change is posted to the main thread.
     */
    public void setDisablePullRefresh(final boolean disabled) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (disabled) {
                            setEnabled(false);
                        } else {
                            setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void setWebViewCallback(WebViewListenerAdapter callback) {
        this.callback = callback;
    }

    // 处理js函数
    public boolean handleJsFun(JsFun fun, String args) {
        // Returns false when no callback is set.
        return callback != null ? callback.onJsFunCall(fun, args) : false;
    }

    // 处理网址跳转，无回调时返回false
    public boolean dispatchUrl(String url) {
        return callback != null ? callback.onUrlLoading(url) : false;
    }

    // 通知title
    public void notifyUrl(String title) {
        if (callback != null) {
            callback.onReceivedTitle(title);
        }
    }

    /**
     * A callback must be set before calling this, because it is used without a null check.
     */
    public void notifyDestroy() {
        callback.onBackPressed();
    }

    public enum JsFun {
        CLOSE_DIALOG,
    }

    public enum JumpedName {
        WEIXIN, SMS, UNKNOWN
    }

    /**
     * Ordered list of recorded URLs, created on the first add; reading or removing out of range
     * returns null or does nothing.
     */
    class UrlHistory {
        private boolean recording = false;
        private List<String> urls;

        public boolean isRecording() {
            return recording;
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

        public void add(String url) {
            if (urls == null) {
                urls = new ArrayList<String>();
            }
            String lastUrl = urls.isEmpty() ? null : urls.get(urls.size() - 1);
            // Only repeats in a row are collapsed: adding A, A, B gives [A,B], and adding A after
            // that gives [A,B,A].
            if (!url.equals(lastUrl)) {
                urls.add(url);
            }
        }

        public String get(int index) {
            return urls != null && index >= 0 && urls.size() > index ? urls.get(index) : null;
        }

        public void removeAt(int index) {
            if (urls != null && index >= 0 && urls.size() > index) {
                urls.remove(index);
            }
        }

        /**
         * Drops the list itself, so size() returns 0 and the next add creates a new one.
         */
        public void clear() {
            if (urls != null) {
                urls.clear();
                urls = null;
            }
        }

        public int size() {
            return urls == null ? 0 : urls.size();
        }
    }
}
