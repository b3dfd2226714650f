/*
 * Loads the "url" extra into a WebViewController under a title bar. The title bar's right button
 * either closes the screen or, once the page enables sharing, opens SocialShareActivity with the
 * "h5Web" type. The page enables sharing through its title: a JSON object with isShow true fills
 * shareValues and swaps the button icon. When the share panel returns result 200, a JavaScript
 * callback is posted into the page. The "frompush" flag makes exits reopen FrameActivity.
 */
package com.ixneren.reader.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.ui.view.WebViewListenerAdapter;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.network.UrlManager;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AnalyticsSupportedActivity implements View.OnClickListener {
    private WebViewController webView;

    private TitleBarView titleBar;

    private String url = null;
    private ContentValues shareValues;
    private boolean canShare = false;
    /**
     * Taken from the "ad_adid" extra, default 0. It is logged on share clicks and sent to the
     * share panel as share_id.
     */
    private int bookAdId;

    //是否是由推送跳转至此界面
    private boolean fromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);

        url = getIntent().getStringExtra("url");
        bookAdId = getIntent().getIntExtra("ad_adid", 0);
        fromPush = getIntent().getBooleanExtra("frompush", false);
        initViews();
    }

    @Override
    public String getPageId() {
        return null;
    }


    private void initViews() {

        webView = (WebViewController) findViewById(R.id.web_view);
        webView.setWebViewCallback(new WebViewListenerAdapter() {
            @Override
            public void onPageStarted(String url) {
                if (!TextUtils.isEmpty(url)) {
                    // The title bar shows the URL of each page that starts loading.
                    titleBar.setTitle(url);
                }
            }

            @Override
            public void onPageFinished() {
                // Closes the screen as soon as a page finishes loading. For push launches it first
                // starts FrameActivity, with CLEAR_TOP removing activities stacked above an
                // existing instance.
                if (fromPush) {
                    Intent it = new Intent(WebViewActivity.this, FrameActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                }
                finish();
            }

            @Override
            public void onReceivedTitle(String title) {
                if (!TextUtils.isEmpty(title)) {
                    try {
                        // A title that is not JSON throws, is printed and is ignored. JSON without
                        // isShow true changes nothing either, so an earlier share state stays in
                        // place.
                        JSONObject object = new JSONObject(title);
                        boolean isShow = object.optBoolean("isShow");
                        if (isShow) {
                            shareValues = new ContentValues();
                            shareValues.put("share_title", object.optString("share_title"));
                            shareValues.put("share_desc", object.optString("share_desc"));
                            shareValues.put("share_contenturl", object.optString("share_contenturl"));
                            shareValues.put("share_targeturl", object.optString("share_targeturl"));
                            // Lets SocialShareActivity log this ad id under its h5Web code.
                            shareValues.put("share_id", bookAdId);
                            canShare = true;
                            titleBar.setRightDrawable(R.drawable.icon_share);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Only an empty title resets the button to close mode.
                    canShare = false;
                    titleBar.setRightDrawable(R.drawable.webview_finish);
                }
            }
        });

        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setRightDrawable(R.drawable.webview_finish);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                WebViewActivity.this.onBackPressed();
            }

            @Override
            public void onRightClick(int resId) {
                // Opens the share panel only after the page has enabled sharing; otherwise the
                // same button closes the screen. Request code 100 is used, and the result is
                // handled in onActivityResult.
                if (canShare && shareValues != null) {
                    LogService.getInstance().logWithDid(String.valueOf(bookAdId), "5100", "1-2");
                    Intent intent = new Intent(new Intent(WebViewActivity.this, SocialShareActivity.class));
                    intent.putExtra("share", "h5Web");
                    intent.putExtra("content_value", shareValues);
                    startActivityForResult(intent, 100);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                } else {
                    WebViewActivity.this.finish();
                }
            }
        });

        // Runs after titleBar is bound, because the page callbacks above use it.
        loadUrl();
    }

    private void loadUrl() {
        if (!TextUtils.isEmpty(url)) {
            // The "$parmurl" marker is removed and the rest goes through
            // UrlManager.getUrlForMoreParams. For example, "page$parmurl" becomes that helper's
            // result for "page".
            if (url.contains("$parmurl")) {
                url = url.replace("$parmurl", "");
                url = UrlManager.getUrlForMoreParams(url);
            }
            WvLogger.e2(this, "reloadWeb:  urlString = " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web history. Only when goBack reports nothing to return to,
        // or the view is hidden, does the activity close, reopening FrameActivity for push
        // launches. Any exception is printed and swallowed.
        try {
            boolean canGoBack = false;
            if (webView != null && webView.getVisibility() == View.VISIBLE) {
                canGoBack = webView.goBack();
            }
            if (!canGoBack) {
                super.onBackPressed();
                if (fromPush) {
                    Intent it = new Intent(this, FrameActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SocialShareActivity sets 200 only on a successful share. The loaded page must define
        // jsShareComplete_callback for this call to do anything.
        if (resultCode == 200) {
            webView.postLoadUrl("javascript:jsShareComplete_callback()");
        }
    }
}
