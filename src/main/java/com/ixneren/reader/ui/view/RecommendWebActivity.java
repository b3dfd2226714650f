/*
 * Shows the web page from the url extra, copies page titles into the title bar and steps back
 * through web history before closing. The two ad extras are read once in onCreate and exposed
 * through EarnStatusProvider. getStatus returns the task id and getIntegral returns the source
 * sign.
 */
package com.ixneren.reader.ui.view;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.EarnMoneyUtil.EarnStatusProvider;
import com.mianfeia.book.R;

/**
 * 广告推荐（discover）网页。由广告打开时带有来源标记和广告任务id，页面内的广告点击据此上报赚积分任务。
 */
public class RecommendWebActivity extends AnalyticsSupportedActivity implements EarnStatusProvider {

    private WebViewController webView;
    private TitleBarView titleBar;
    private int sourceSign;
    private int specificId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_webview);
        sourceSign = getIntent().getIntExtra("EXTRA_SOURCE_SIGN", 0);
        // Both default to 0 when the screen is opened without ad extras.
        specificId = getIntent().getIntExtra("EXTRA_AD_SPECIFIC_ID", 0);

        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                RecommendWebActivity.this.onBackPressed();
            }
        });
        webView = (WebViewController) findViewById(R.id.web_view);
        webView.setWebViewCallback(new WebViewListenerAdapter() {
            @Override
            public void onReceivedTitle(String title) {
                // Empty titles are ignored, so the bar keeps the previous title.
                if (!TextUtils.isEmpty(title)) {
                    titleBar.setTitle(title);
                }
            }
        });
        String url = getIntent().getStringExtra("url");
        // Without a url, no page is loaded.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public String getPageId() {
        // hashCode gives each instance its own id, so two open copies of this screen get different
        // page ids.
        return "RecommendWebActivity." + hashCode();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only once goBack returns false.
        if (!webView.goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * 广告任务id
     */
    @Override
    public int getStatus() {
        return specificId;
    }

    /**
     * 来源标记，256（AdClickHandler.SOURCE_EARN_MONEY_TASK）为赚钱任务
     */
    @Override
    public int getIntegral() {
        return sourceSign;
    }
}
