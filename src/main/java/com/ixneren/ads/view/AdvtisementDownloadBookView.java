/*
 * Shows the book-download ad slot through an InsertAdHelper that is built on the first matching
 * AdvertData event and given no click listener. On attach the view registers for bus events and
 * posts the base delayed request. Detaching runs the base destroy, which calls teardownView to
 * destroy the helper and any banner util; pause and resume add nothing beyond the base
 * bookkeeping.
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

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdBannerUtil;
import com.ixneren.ads.utils.InsertAdHelper;
import com.ixneren.reader.ui.PageIdProvider;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

public class AdvtisementDownloadBookView extends AdvtisementBaseView implements View.OnClickListener {

	private AdBannerUtil bannerUtil;
	private RelativeLayout plaqueLayout;
	private View contentView;
	private InsertAdHelper helper;

	public AdvtisementDownloadBookView(Context context) {
		super(context);
	}
	
	public AdvtisementDownloadBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override  
	protected void setupView() {  
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.advertise_view, this, true);

		plaqueLayout = (RelativeLayout) contentView.findViewById(R.id.adv_plaque_layout);
	}

	/**
	 * Runs from destroy during detach; unlike the other views it leaves context for destroy to
	 * null.
	 */
	@Override
	protected void teardownView() {
		if (bannerUtil != null){
			bannerUtil.destroy(); 
		}
		if (helper != null){
			helper.destroy();
			helper = null;
		}
	}

	@Override
	protected void onPaused() {}

	@Override
	protected void onResumed() {}

	@Override  
	public void onEventMainThread(AdvertData advertData) {
		if (advertData == null || TextUtils.isEmpty(advertData.getAdvId())  || !advertData.getAdvId().equals(advId)) return;

		// The page id is read from the stored context before unwrapping, so it is taken only when
		// that context itself provides one.
		if (TextUtils.isEmpty(pageId) && TextUtils.isEmpty(pageId) && context instanceof PageIdProvider){
			pageId = ((PageIdProvider) context).getPageId();
		}

		// Unwraps one ContextWrapper level of the stored context, which must end up as an Activity
		// for the helper cast.
		Context temp = context;
		if (!(temp instanceof Activity) && temp instanceof ContextWrapper){
			temp = ((ContextWrapper)context).getBaseContext();
		}
		WvLogger.i(this, "page id:" + pageId);
		if (helper == null) {
			helper = new InsertAdHelper((Activity) temp, contentView, advId, pageId);
		}
		helper.showAd(advertData, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adv_plaque_closed_view:
			// The close button hides only the plaque layout; the helper and the bus subscription
			// stay active.
			plaqueLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering before the request means the event it triggers can be received.
        super.registerBus(this);
        requestAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.unregisterBus(this);
    }

}
