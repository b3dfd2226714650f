/*
 * Hosts a banner inside a feed list, delegating loading, display and lifecycle to an AdBannerUtil
 * created in setupView. Banner data arrives through showBanner rather than the bus, filtered by
 * advId and pause state, and pause and resume are forwarded to the util. A BannerAdManager
 * listener shows or hides the whole view and records whether the user closed it. Teardown happens
 * only through destroy2, because destroy is overridden to do nothing.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdBannerUtil;
import com.ixneren.ads.utils.BannerAdManager;
import com.ixneren.reader.ui.PageIdProvider;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

/**
 * 信息流banner
 * 
 */
public class AdvtisementListBannerView extends AdvtisementBaseView
		implements View.OnClickListener {
	private static final String TAG = AdvtisementListBannerView.class
			.getSimpleName();
	private View rootView;
	private RelativeLayout plaqueLayout;
	private RelativeLayout plaqueView;
	private AdBannerUtil bannerUtil;
	/**
	 * True after the banner is closed through the manager or the close view; reset when the
	 * manager reports a new show.
	 */
	private boolean closedByUser = false;
	private BannerAdManager.BannerAdListener bannerListener;

	public AdvtisementListBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvtisementListBannerView(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.advertise_view, this, true);
		plaqueLayout = (RelativeLayout) rootView
				.findViewById(R.id.adv_plaque_layout);
		plaqueView = (RelativeLayout) rootView
				.findViewById(R.id.adv_plaque_view);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) plaqueView
				.getLayoutParams();
		// The ad view height is fixed to the banner_ad_height dimension before anything is shown.
		layoutParams.height = getResources()
				.getDimensionPixelSize(R.dimen.banner_ad_height);
		plaqueLayout.setVisibility(View.GONE);
		// The manager holds one listener, so the view set up last receives it. teardownView clears
		// it only while this view still owns it.
		bannerListener = new BannerAdManager.BannerAdListener() {
			@Override
			public void onClose() {
				// Hides the whole view and destroys the util; with bannerUtil null, showBanner
				// ignores further data until setupView runs again.
				closedByUser = true;
				setVisibility(GONE);
				if (bannerUtil != null) {
					bannerUtil.destroy();
					bannerUtil = null;
				}
			}

			@Override
			public void onShow() {
				closedByUser = false;
				setVisibility(VISIBLE);
			}
		};
		BannerAdManager.getInstance().setListener(bannerListener);
		// With no pageId set, it is taken from the hosting context when that implements
		// PageIdProvider.
		if (TextUtils.isEmpty(pageId)) {
			if (context instanceof PageIdProvider) {
				PageIdProvider provider = (PageIdProvider) context;
				pageId = provider.getPageId();
			}
		}
		// The context must be an Activity here. The util receives the listener current at setup
		// time, and setAdViewListener passes later ones on.
		bannerUtil = new AdBannerUtil((Activity) context, rootView, advId,
				pageId,listener);
	}

	@Override
	public void setAdViewListener(AdStatusListener listener) {
		super.setAdViewListener(listener);
		if (bannerUtil != null) {
			bannerUtil.setAdViewListener(listener);
		}
	}

	@Override
	protected void teardownView() {
		if (BannerAdManager.getInstance().getListener() == bannerListener) {
			BannerAdManager.getInstance().setListener(null);
		}
		plaqueLayout.setVisibility(View.GONE);
		if (bannerUtil != null) {
			bannerUtil.destroy();
			bannerUtil = null;
		}
		// Clearing context makes showBanner return early afterwards.
		context = null;
	}

	@Override
	protected void onPaused() {
		if (bannerUtil != null) {
			bannerUtil.onPauseInList();
		}
	}

	@Override
	protected void onResumed() {
		if (bannerUtil != null) {
			bannerUtil.onResume();
		}
	}

	@Override
	public void onEventMainThread(AdvertData data) {
		// Bus events are ignored; banners arrive only through showBanner.
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adv_plaque_closed_view: {
			closedByUser = true;
			plaqueLayout.setVisibility(View.GONE);
		}
			break;
		default:
			break;
		}
	}

	public boolean isClosedByUser() {
		return closedByUser;
	}

	public RelativeLayout getmImageLayout() {
		return this.plaqueView;
	}

	/**
	 * 展示Banner广告
	 * 
	 * @param data
	 */
	public void showBanner(AdvertData data) {
		if (context == null || bannerUtil == null || data == null
				|| isPaused()) {
			return;
		}
		if (TextUtils.isEmpty(data.getAdvId())
				|| !data.getAdvId().equals(advId)) {
			return;
		}
		WvLogger.log(TAG, "AdvertData : " + data.toString());
		bannerUtil.showBanner(data);
	}

	public void refresh() {
		requestAd();
	}

	@Override
	protected void destroy() {
		// DO NOTHING
	}

	public void destroy2() {
		// Marking the view paused first makes showBanner reject data, before the handler, util,
		// manager listener, context and listener are dropped.
		paused = true;
		clearPendingCallbacks();
		handler = null;
		teardownView();
		context = null;
		listener = null;
	}
}
