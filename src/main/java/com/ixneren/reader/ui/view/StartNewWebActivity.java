/*
 * Hosts a WebViewController under a TitleBarView, loads the URL passed in the intent, and adapts
 * the title bar to each page. The web view callback rewrites page titles, turns swipe-back on or
 * off per URL, and accepts JSON commands that store a script or URL action behind the right title
 * button; the right-click handler then runs that stored action. Back presses step through web
 * history before leaving, except on a few titled pages. onResume may reload the page and adds a
 * points panel for one URL pattern. A burst of quick taps on the title bar cycles the live URL
 * kept in UrlManager.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.reader.util.UrlWhitelist;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建新的要求使用标题栏的webview
 */
public class StartNewWebActivity extends AnalyticsSupportedActivity implements View.OnClickListener {

    private TitleBarView titleBar;
    private WebViewController webView;
    /**
     * Comes from the intent extra url; initViews rewrites it once when it holds the $parmurl
     * token, and onResume and showIntegralView read the rewritten value.
     */
    private String url = null;
    /**
     * True when the web_refresh_flag extra is 2 or missing, since the default is 2; only a present
     * value other than 2 makes onResume reload the page.
     */
    private boolean webRefreshFlag = false;
    /**
     * Read from the duiba_from extra and passed to the web view only when non-zero, so 0 stands
     * for an absent or unset extra.
     */
    private int duibaFrom = 0;
    /**
     * actionType and actionValue are set together by a setTitleBtn command and cleared by
     * recoverTitleBtn; when either is empty, the right title button opens the frame tab instead.
     */
    private String actionType;
    private String actionValue;
    /**
     * lastTapTime and titleTapCount track a burst of title bar taps for onClick.
     */
    private long lastTapTime;
    private int titleTapCount;
    /**
     * Container that showIntegralView fills and makes visible on the points page.
     */
    private RelativeLayout bottomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_webview);
        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
            webRefreshFlag = getIntent().getIntExtra("web_refresh_flag", 2) == 2;
            WvLogger.d(this, "startNewWebActivity load url:" + url);
        }
        // Must run after url and webRefreshFlag are read, because it loads url at its end.
        initViews();
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        // 设置左右按钮
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setRightDrawable(R.drawable.icon_home);
        // Taps anywhere on the bar reach this activity's onClick, which only feeds the tap
        // counter.
        titleBar.setOnClickListener(this);

        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                StartNewWebActivity.this.onBackPressed();
            }

            @Override
            public void onRightClick(int which) {
                // Only index 0 is handled. With no stored action it opens the frame tab; otherwise
                // it hides the keyboard and runs the action. An actionType other than js or url
                // does nothing beyond hiding the keyboard.
                if (which == 0) {
                    if (TextUtils.isEmpty(actionType) || TextUtils.isEmpty(actionValue)) {
                        ReaderNavigator.openFrameTab1(StartNewWebActivity.this);
                    } else {
                        DeviceUtils.hideSoftInput(StartNewWebActivity.this, getCurrentFocus());
                        if ("js".equals(actionType)) {
                            // A js action runs actionValue as script in the current page by
                            // loading it as a javascript: URL.
                            webView.loadUrl("javascript:" + actionValue);
                        } else if ("url".equals(actionType)) {
                            webView.loadUrl(actionValue);
                        }
                    }
                }
            }
        });

        webView = (WebViewController) findViewById(R.id.web_view);
        duibaFrom = getIntent().getIntExtra("duiba_from", 0);
        if (duibaFrom != 0) {
            webView.setDuibaFrom(duibaFrom);
        }
        webView.setWebViewCallback(new WebViewListenerAdapter() {
            @Override
            public void onPageStarted(String title) {
                // Titles that are empty or contain cx leave the previous title in place; four
                // account titles are blanked and one record title is replaced.
                if (!TextUtils.isEmpty(title) && !title.contains("cx")) {
                    if ("绑定手机号码".equals(title) || "修改密码".equals(title) || "找回密码".equals(title) || "用户中心-登录".equals(title)) {
                        titleBar.setTitle("");
                    } else if ("兑换记录".equals(title)) {
                        titleBar.setTitle("我的奖品");
                    } else {
                        titleBar.setTitle(title);
                    }
                }
            }

            @Override
            public void onPageLoaded(String url) {
                // Swipe-back is re-evaluated on every finished load and is on only for URLs that
                // UrlWhitelist.isExternalUrl accepts.
                if (UrlWhitelist.isExternalUrl(url)) {
                    setSwipeBackEnable(true);
                } else {
                    setSwipeBackEnable(false);
                }
            }

            // This is the web view's back callback, not the activity's: it shows a fixed toast and
            // finishes outright, skipping the history walk in the activity's onBackPressed.
            @Override
            public void onBackPressed() {
                ToastUtil.showToast("绑定成功");
                StartNewWebActivity.this.finish();
            }

            // The string is parsed as a JSON command, and a plain URL fails to parse, prints the
            // JSONException and returns false. setTitleBtn puts data.text on the right button,
            // stores the action and returns true; recoverTitleBtn restores the home icon and
            // clears the action but returns false. Example:
            // {"fun":"setTitleBtn","data":{"text":"Go","actionType":"url","actionValue":...}}
            // makes a later right click load actionValue.
            @Override
            public boolean onUrlLoading(String oriUrl) {
                boolean result = false;
                if (!TextUtils.isEmpty(oriUrl)) {
                    try {
                        JSONObject jsonObject = new JSONObject(oriUrl);
                        String fun = JsonUtil.getString(jsonObject, "fun");
                        if ("setTitleBtn".equals(fun)) {
                            JSONObject data = JsonUtil.getJSONObject(jsonObject, "data");
                            String text = JsonUtil.getString(data, "text");
                            titleBar.setRightText(text);
                            actionType = JsonUtil.getString(data, "actionType");
                            actionValue = JsonUtil.getString(data, "actionValue");
                            result = true;
                        } else if ("recoverTitleBtn".equals(fun)) {
                            titleBar.setRightDrawable(R.drawable.icon_home);
                            actionType = null;
                            actionValue = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        });
        // An empty url loads nothing. The $parmurl token is removed and the rest is passed to
        // UrlManager.getUrlForMoreParams; the result is stored back in url, so later checks see
        // the rewritten form.
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("$parmurl")) {
                url = UrlManager.getUrlForMoreParams(url.replace("$parmurl", ""));
            }
            WvLogger.log(this, "reloadWeb:  urlString = " + url);
            webView.loadUrl(url);
        }
        bottomView = (RelativeLayout) findViewById(R.id.bottom_view);
    }

    @Override
    public String getPageId() {
        return null;
    }

    private void showIntegralView() {
        // Runs on every resume and applies only when url contains cx/userscore/myscore. The lookup
        // for get_integral stops the panel from being inflated and added a second time.
        if (!TextUtils.isEmpty(url) && url.contains("cx/userscore/myscore") && bottomView.findViewById(R.id.get_integral) == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.get_integral_and_change_gift, null);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            view.findViewById(R.id.get_integral).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons log event 2020, with labels 1-1 and 1-2, before navigating.
                    trackEvent("2020", "1-1", "");
                    ReaderNavigator.openEarnIntegral(StartNewWebActivity.this, null);
                }
            });
            view.findViewById(R.id.change_gift).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("2020", "1-2", "");
                    ReaderNavigator.openIntegralShop(StartNewWebActivity.this);
                }
            });
        }
    }

    /**
     * Reloads at once, unlike reloadWebView, which goes through postReload.
     */
    public void refreshWeb() {
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when webRefreshFlag is false; this also fires on the first resume right
        // after onCreate has started the initial load.
        if (!TextUtils.isEmpty(url) && !webRefreshFlag) {
            refreshWeb();
        }
        showIntegralView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_view: {
                // 快速连续点击标题栏时切换直播地址
                if (titleTapCount == 10) {
                    // The live URL cycles through three fixed hosts in UrlManager with a toast
                    // naming the new one; any other current value is left unchanged, but the count
                    // still resets.
                    if (UrlManager.getLiveUrl().equals("http://zb.reader.example")) {
                        UrlManager.setLiveUrl("http://hd.app.live.reader.example");
                        ToastUtil.showToast("当前:http://hd.app.live.reader.example");
                    } else if (UrlManager.getLiveUrl().equals("http://applive.reader.example")) {
                        UrlManager.setLiveUrl("http://zb.reader.example");
                        ToastUtil.showToast("当前:http://zb.reader.example");
                    } else if (UrlManager.getLiveUrl().equals("http://hd.app.live.reader.example")) {
                        UrlManager.setLiveUrl("http://applive.reader.example");
                        ToastUtil.showToast("当前:http://applive.reader.example");
                    }
                    titleTapCount = 0;
                }
                // The count is checked before this tap is counted. The first tap sets it to 0 and
                // each quick tap adds one, so it reaches 10 on the eleventh quick tap and the
                // switch runs on the twelfth. A gap of 800 ms or more restarts at 0.
                if (System.currentTimeMillis() - lastTapTime < 800) {
                    titleTapCount++;
                } else {
                    titleTapCount = 0;
                }
                lastTapTime = System.currentTimeMillis();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Pages with these three titles leave the activity directly instead of stepping back
            // through web history.
            if ("积分记录".equals(titleBar.getTitle()) || "个人资料".equals(titleBar.getTitle()) || "获赠记录".equals(titleBar.getTitle())) {
                super.onBackPressed();
            } else {
                // A missing or hidden web view has no history to walk, so the activity closes.
                if (webView == null || webView.getVisibility() != View.VISIBLE) {
                    super.onBackPressed();
                    return;
                }
                // The activity closes only when goBack reports that there was nothing to go back
                // to.
                if (webView.goBack() == false) {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            // An exception is printed and the back press is otherwise dropped.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only on the profile title page with request code 257 and RESULT_OK; every result
        // is also forwarded to UMShareAPI for its share callbacks.
        if ("个人资料".equals(titleBar.getTitle()) && requestCode == 257 && resultCode == Activity.RESULT_OK) {
            webView.reload();
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unlike the initial load, this public path runs the URL through UrlManager.getCommonUrl
     * first; empty input is ignored.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String url1 = UrlManager.getCommonUrl(url);
            webView.loadUrl(url1);
        }
    }

    /**
     * Schedules the reload through postReload; the null check covers calls made before initViews.
     */
    public void reloadWebView() {
        if (webView != null) {
            webView.postReload();
        }
    }

    /**
     * The argument order changes on the way through: from goes first to logWithDid, then eventId
     * and Label.
     */
    private void trackEvent(String eventId, String Label, String from) {
        LogService.getInstance().logWithDid(from, eventId, Label);
    }
}
