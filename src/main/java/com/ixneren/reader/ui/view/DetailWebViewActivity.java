/*
 * Shows one web page, whose address arrives in the "url" intent extra, under a title bar and above
 * an ad banner. onCreate reads the extra, then initViews wires the views together. Page titles
 * from the web view go to the title bar. The back icon and the hardware back key first step back
 * through web history, and the right icon calls ReaderNavigator.openFrame. The banner is resumed
 * and paused along with the activity, and onDestroy passes the activity to GlobalApp.popActivity.
 */
package com.ixneren.reader.ui.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

public class DetailWebViewActivity extends AnalyticsSupportedActivity implements View.OnClickListener{

    private String url = null;
    private WebViewController webView;
    /** 标题栏; */
    private TitleBarView titleBar;

    private AdvtisementBannerView adBannerView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.detail_webview);
		
		if(this.getIntent()!=null){		
			// url stays null without the extra, and initViews then loads nothing.
			this.url = this.getIntent().getStringExtra("url");
		}
		
		initViews();
	}
	
	
	private void initViews(){	
		
		adBannerView=(AdvtisementBannerView) findViewById(R.id.ll_adview);
		adBannerView.setPageId(getPageId());
		webView = (WebViewController) findViewById(R.id.web_view);
		webView.setWebViewCallback(new WebViewListenerAdapter(){

			@Override
			public void onPageStarted(String title) {
				// Titles that are empty or contain "cx" leave the current title bar text as it is.
				if(!TextUtils.isEmpty(title) && !title.contains("cx")){
					titleBar.setTitle(title);
				}
			}
			
		});
		
		if(!TextUtils.isEmpty(url)){
			
			// The "$parmurl" marker is stripped and the rest is passed to
			// UrlManager.getUrlForMoreParams; the result replaces url, so reloadUrl also loads the
			// rewritten address.
			if(url.contains("$parmurl")){
				
				url = url.replace("$parmurl", "");
				url = UrlManager.getUrlForMoreParams(url);
			}	
			
			webView.loadUrl(url);
		}
        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setRightDrawable(R.drawable.icon_home);
        
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {

			@Override
			public void onLeftClick() {	
				DetailWebViewActivity.this.onBackPressed();
			}

			@Override
			public void onRightClick(int index) {
			    // Only the first right-hand icon, index 0, is handled; other indexes do nothing.
			    if (index == 0) {
				    ReaderNavigator.openFrame(DetailWebViewActivity.this);
				}
			}
        });
	}

	@Override
	public String getPageId() {
		// Adding hashCode makes the page id distinct for each instance of this activity.
		return "DetailWebViewActivity."+hashCode();
	}
	
	public void reloadUrl(){		
		if(!TextUtils.isEmpty(url)){
			webView.loadUrl(url);
		}	
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackPressed() {	
		
		// The activity closes only when webView.goBack() returns false; otherwise the key press is
		// spent on web history.
		if (!webView.goBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adBannerView!=null){
			adBannerView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adBannerView!=null){
			adBannerView.pause();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalApp.getInstance().popActivity(this);
    }
}
