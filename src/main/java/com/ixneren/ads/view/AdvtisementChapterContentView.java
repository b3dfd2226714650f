/*
 * Shows the in-chapter ad slot through an InsertAdHelper that is built on the first matching
 * AdvertData event and reused after that. On attach the view registers for bus events and starts
 * the slot-31 load in AdManager directly, instead of calling the base requestAd. Pause and resume
 * go to the helper's video, and detaching destroys the helper.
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
import com.ixneren.ads.utils.InsertAdHelper;
import com.ixneren.reader.ui.PageIdProvider;
import com.mianfeia.book.R;

public class AdvtisementChapterContentView extends AdvtisementBaseView {
	private AdRelativeLayout plaqueView;
	private RelativeLayout plaqueLayout;
	private View contentView;
	private SimpleAdListener clickListener;
	private InsertAdHelper helper;

	public AdvtisementChapterContentView(Context context) {
		super(context);
	}
	
	public AdvtisementChapterContentView(Context context, AttributeSet attrs) {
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
		// Unlike the banner, the plaque layout is visible from the start.
		plaqueLayout.setVisibility(View.VISIBLE);
		plaqueView = (AdRelativeLayout) contentView.findViewById(R.id.adv_plaque_view);
	}

	@Override
	protected void teardownView() {
		if (helper != null){
			helper.destroy();
			helper = null;
		}
		context = null;
	}

	@Override
	protected void onPaused() {
		if (helper != null){
			helper.pauseVideo();
		}
	}

	@Override
	protected void onResumed() {
		if (helper != null){
			helper.resumeVideo();
		}
	}

	public boolean isClosed() {
		// Reports the helper's video readiness, which is false until the first ad event builds the
		// helper.
		return helper != null ? helper.isVideoReady() : false;
	}

	@Override  
	public void onEventMainThread(AdvertData advertData) {
		if (advertData == null || TextUtils.isEmpty(advertData.getAdvId())  || !advertData.getAdvId().equals(advId)) return;

		// Teardown nulls context, so the view's own context is the fallback; one ContextWrapper
		// level is unwrapped to reach the Activity the helper needs.
		Context temp = context != null ? context : getContext();
		if (!(temp instanceof Activity) && temp instanceof ContextWrapper){
			temp = ((ContextWrapper)temp).getBaseContext();
		}

		if (TextUtils.isEmpty(pageId) && TextUtils.isEmpty(pageId)&& temp instanceof PageIdProvider){
			pageId = ((PageIdProvider) temp).getPageId();
		}

		// advId and pageId are fixed when the helper is built, so later pageId changes do not
		// reach it.
		if (helper == null){
			helper = new InsertAdHelper((Activity) temp, contentView, advId, pageId);
		}

		helper.showAd(advertData, clickListener);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        super.registerBus(this);
        // Sets the first-load flag before asking AdManager for slot 31; requestAd is not used
        // here, so autoLoad only affects bus registration.
        AdManager.slot31FirstLoad = true;
        AdManager.getSlot31Advert(false);//加载广告

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.unregisterBus(this);
        // The superclass call has already torn down through destroy, so this second call finds
        // helper null.
        teardownView();
    }

}
