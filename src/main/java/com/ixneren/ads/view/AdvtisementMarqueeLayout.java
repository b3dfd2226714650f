/*
 * Shows a one-line scrolling text advert for the GG-2 slot. The view registers on the event bus
 * from its constructor, asks AdManager to dispatch GG-2, and renders each matching AdvertData: a
 * visible type 2 advert shows its SDK id text with an animated icon, anything else hides the view.
 * A click goes through AdClickHandler, and when that ad closes a reload is posted two seconds
 * later; pause and resume cancel or trigger the same dispatch. The context field doubles as the
 * registration marker: detaching clears it and attaching registers again only when it is null.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.AlwaysMarqueeTextView;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * 跑马灯广告
 * 
 */
public class AdvtisementMarqueeLayout extends LinearLayout {
	private Context context;
	public static final String GG2_ADV_ID = "GG-2";

	private AlwaysMarqueeTextView noticeText;
	private ImageView noticeIcon;
	private AnimationDrawable iconAnimation;


	private Handler handler;
	private boolean paused = false;
	/**
	 * Id of the advert last shown, -1 until one arrives; passed back with each dispatch.
	 */
	private int currentAdId = -1;

	public AdvtisementMarqueeLayout(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public AdvtisementMarqueeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public AdvtisementMarqueeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		handler = new Handler(Looper.getMainLooper());
		// 初始隐藏效果
		this.setVisibility(View.GONE);
		this.setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.advertise_marquee_layout,
				this, true);		
		noticeText = (AlwaysMarqueeTextView) findViewById(R.id.adv_notice_content);
		noticeIcon = (ImageView) findViewById(R.id.adv_notice_icon_view);
		// The icon drawable may not be an AnimationDrawable; the failed cast is caught and
		// iconAnimation stays null, so every use checks it.
		try {
			iconAnimation = (AnimationDrawable)noticeIcon.getDrawable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registered from the constructor. Detaching unregisters, and re-attaching registers again.
		registerBus();
	}

	/**
	 * 注册总线
	 */
	private void registerBus() {
		// 注册总线
		EventBusManager.getInstance().register(this);
		// 注册后再次触发数据
		AdManager.dispatchAdvertById(GG2_ADV_ID);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 重新挂载后再次注册总线
		if (this.context == null) {
			this.context = getContext();
			registerBus();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 解注册总线
		super.onDetachedFromWindow();
		EventBusManager.getInstance().unregister(this);
		if (noticeText != null) {
			noticeText.stopScroll();
		}
		if (iconAnimation != null) {
			iconAnimation.stop();
		}
		// Clearing context marks the view as unregistered and makes onEventMainThread drop events.
		this.context = null;
	}

	public void onEventMainThread(AdvertData advertData) {

		// 参数校验
		if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		if (advertData == null || TextUtils.isEmpty(advertData.getAdvId())
				|| !GG2_ADV_ID.equals(advertData.getAdvId())) {
			return;
		}

		// Only visible adverts of type 2 are shown, and the text shown is the SDK id field.
		if (advertData.isVisiable()
				&& advertData.getAdType() == 2) {
			currentAdId = advertData.getId();
			// 跑马灯广告要展示
			this.setVisibility(View.VISIBLE);

			// 设置数据集合
			setTag(advertData);
			setOnClickListener(clickListener);

			noticeText.setText(advertData.getSdkId());
			// Scrolling is stopped now and resetScroll is called two seconds later.
			noticeText.stopScroll();
			AdvertTracker.reportShow(null, advertData.getAdvId(), advertData);
			if (iconAnimation != null) {
				iconAnimation.start();
			}
			// 延长2秒后打开滚动效果
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 启动滚动
					noticeText.resetScroll();
				}
			}, 2000);

		} else {
			// 此时跑马灯广告要隐藏
			this.setVisibility(View.GONE);
			if (iconAnimation != null) {
				iconAnimation.stop();
			}
		}
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof AdvertData) {
				// Offline clicks show a toast but still go on to the click handler.
				if (!DeviceUtils.isOnline()) {
					ToastUtil.showToast(R.string.txt_network_exception);
				}
				final AdvertData data = (AdvertData) v.getTag();
				AdClickHandler.handleAdClick((Activity) context, data, new SimpleAdListener(){
					@Override
					public void onAdClosed() {
						// When the opened ad closes, a reload for this advert is posted.
						scheduleReload(data.getId());
					}
				});
				AdvertTracker.reportClickEvent(null, GG2_ADV_ID, data);
			}
		}
	};

	/**
	 * 应该休眠
	 */
	public void pause() {
		paused = true;
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
	}

	public void resume() {
		// Only a paused view dispatches on resume, so repeated resume calls send one request.
		if (paused) {
			paused = false;
			if (handler != null) {
				handler.removeCallbacks(refreshRunnable);
				AdManager.dispatchAdvert(GG2_ADV_ID, currentAdId);
			}
		}
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (!paused) {
				AdManager.dispatchAdvert(GG2_ADV_ID, currentAdId);
			}
		}
	};

	private void scheduleReload(int currentAdId) {
		// Replaces any pending reload with one two seconds out, keeping the latest advert id.
		if (handler != null) {
			this.currentAdId = currentAdId;
			handler.removeCallbacks(refreshRunnable);
			handler.postDelayed(refreshRunnable, 2000);
		}
	}
}
