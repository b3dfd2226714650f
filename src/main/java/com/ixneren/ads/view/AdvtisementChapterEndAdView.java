/*
 * Shows the chapter-end ad slot through a PlaqueAdController that is built lazily on the first
 * AdvertData event whose id matches this view. Unlike the other slots it requests nothing on
 * attach: a caller loads it with getAdData, and matching events reach it over the bus once
 * registerBus has run. Pause and resume are no-ops, and detaching detaches the controller.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.ads.utils.PlaqueAdController;
import com.ixneren.reader.ui.PageIdProvider;
import com.mianfeia.book.R;

public class AdvtisementChapterEndAdView extends AdvtisementBaseView {
	private RelativeLayout plaqueLayout;
	private View contentView;
	private SimpleAdListener clickListener;
	private PlaqueAdController helper;

	public AdvtisementChapterEndAdView(Context context) {
		super(context);
	}
	
	public AdvtisementChapterEndAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChapterContentViewOnClickListener(SimpleAdListener listener) {
		clickListener = listener;
	}

	@Override  
	protected void setupView() {  
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.advertise_view, this, true);

		plaqueLayout = (RelativeLayout) contentView.findViewById(R.id.adv_plaque_layout);
		plaqueLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void teardownView() {
		if (helper != null){
			helper.detach();
			helper = null;
		}
		context = null;
	}

	@Override
	protected void onPaused() {}

	@Override
	protected void onResumed() {}

	@Override  
	public void onEventMainThread(AdvertData advertData) {
		if (advertData == null || TextUtils.isEmpty(advertData.getAdvId())  || !advertData.getAdvId().equals(advId)) return;

		// Uses getContext rather than the context field, which teardown nulls; one ContextWrapper
		// level is unwrapped to reach an Activity.
		Context temp = getContext();
		if (!(temp instanceof Activity) && temp instanceof ContextWrapper){
			temp = ((ContextWrapper)temp).getBaseContext();
		}

		if (TextUtils.isEmpty(pageId) && TextUtils.isEmpty(pageId)&& temp instanceof PageIdProvider){
			pageId = ((PageIdProvider) temp).getPageId();
		}

		// Built once, so the controller keeps the advId and pageId from the first event.
		if (helper == null){
			helper = new PlaqueAdController((Activity) temp, contentView, advId, pageId);
		}
		helper.showAd(advertData, clickListener);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        super.registerBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.unregisterBus(this);
        teardownView();
    }

    /**
     * Asks the controller to report exposure; it does nothing before the first ad event.
     */
    public void pauseAd() {
        if (helper!=null) {
            helper.reportExposure();
        }
    }
    /**
     * 重新请求章末广告数据
     */
    public void getAdData(){
        // Sets the first-load flag before the slot-78 request; unlike getAdvertisementData, this
        // runs whatever the value of autoLoad.
        AdManager.slot78FirstLoad = true;
        AdManager.getSlot78Advert(false);//加载广告
    }
}
