/*
 * Shows a small floating advert for the view's advId and keeps rotating it. Each AdvertData event
 * from the bus is filtered by advId and routed to one of three renderers: a gift icon for the
 * shelf gift slot, a Torch native ad for JUXIAO entries, or a plain or GIF image. Renderers end by
 * calling scheduleHide, which either asks AdManager to dispatch the next advert at once or posts
 * hideRunnable to do it later, so the next event repeats the cycle. Failures go through
 * scheduleRetry, which stretches the delay, and the closed flag set on detach stops all scheduling
 * until the view is attached again.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ak.torch.common.base.ActionCallBack;
import com.ak.torch.shell.TorchAd;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.ads.utils.BannerAdManager;
import com.ixneren.ads.sign.AdRequestSigner;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.util.DateUtils2;
import com.ixneren.readerapi.utils.DensityUtil;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用插屏
 * 
 */
public class AdvtisementFloatView extends AdvtisementBaseView implements
		View.OnClickListener {
	/**
	 * Fires the next dispatch for this slot, passing the id of the advert now shown; it does
	 * nothing once the view is detached or paused, so a delay posted before either event brings in
	 * no new advert.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if(!closed && !isPaused()){
				AdManager.dispatchAdvert(advId, advertId);
			}
		}
	};
	/**
	 * Id of the last visible advert taken from an event, handed back to AdManager with every
	 * dispatch; an invisible advert leaves it unchanged.
	 */
	private int advertId;
	private AdDatePrefs mTimePrefs;
	/**
	 * Backoff state for scheduleRetry: retryNum counts retries since the last visible advert or
	 * resume, and retryDelay keeps the previous delay so it can be doubled.
	 */
	private long retryDelay = 0;
	private int retryNum = 0;
	private View rootView;
	private RelativeLayout plaqueLayout;
	private RelativeLayout plaqueContainer;
	private ImageView closeView;
	/**
	 * Set in onDetachedFromWindow and cleared in onAttachedToWindow. While set, scheduleHide and
	 * hideRunnable dispatch nothing.
	 */
	private boolean closed = false;
	/**
	 * Kept across showGiftAnimation calls so a replay stops and restarts the same drawable; set to
	 * null when the static icon is shown.
	 */
	private AnimationDrawable animDrawable;
	/**
	 * Destroyed before each new native request, so at most one loader is held.
	 */
	private TorchNativeAdLoader nativeAdLoader;
	private String slotId;

	/**
	 * Touch positions inside the native image, written by its touch listener and read by its click
	 * listener after ACTION_UP, then passed to onAdClick.
	 */
	private Point downPoint;
	private Point upPoint;

	private ImageView adTagView;
	interface OnResultListener {
		public void onResult(int result);
	}

	protected AdvtisementFloatView(Context context) {
		super(context);
	}

	public AdvtisementFloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvtisementFloatView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setupView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.advertise_float_view, this, true);
		plaqueLayout = (RelativeLayout) rootView
				.findViewById(R.id.adv_plaque_layout);
		plaqueContainer = (RelativeLayout) rootView
				.findViewById(R.id.adv_plaque_view);
		adTagView = (ImageView) rootView.findViewById(R.id.ad_tag_view);
		plaqueContainer.setOnClickListener(this);
		plaqueLayout.setVisibility(View.GONE);
		closeView = (ImageView) rootView
				.findViewById(R.id.adv_plaque_closed_view);
		mTimePrefs = AdDatePrefs.getInstance();
	}

	@Override
	protected void teardownView() {}

	@Override
	protected void onPaused() {
		// Clearing the container also removes the URL-tagged child views, so image or download
		// callbacks that finish while paused find no matching view and schedule nothing.
		plaqueLayout.setVisibility(View.GONE);
		plaqueContainer.setVisibility(View.GONE);
		plaqueContainer.removeAllViews();
	}

	@Override
	protected void onResumed() {
		// Starts a fresh backoff and requests an advert immediately, since a delay of 0 makes
		// scheduleHide dispatch at once.
		retryNum = 0;
		scheduleHide(0);
	}

	@Override
	public void onEventMainThread(AdvertData data) {
		if (context == null || data == null || isPaused()) {
			return;
		}

		// Events for every slot arrive on the bus, so only the one whose advId matches this view
		// is handled.
		if (TextUtils.isEmpty(data.getAdvId()) || !data.getAdvId().equals(advId)) {
			return;
		}
		// Old content is removed before any branch runs, so each renderer starts from an empty,
		// hidden container.
		plaqueLayout.setVisibility(View.GONE);
		plaqueContainer.setVisibility(View.GONE);
		plaqueContainer.removeAllViews();
		// An invisible advert leaves the slot empty and only schedules another dispatch with
		// backoff.
		if (!data.isVisiable()) {
			scheduleRetry();
		} else {
			retryNum = 0;
			advertId = data.getId();
			// Routing order: the shelf gift slot, then type 4 adverts from JUXIAO, then images for
			// every other type; a type 4 advert from another SDK shows nothing and schedules no
			// further dispatch.
			if("GG-43".equals(data.getAdvId()) && "SHELFGIFT".equals(data.getSdkId())){
				showFunctionAd(data, advId);
			}else if (data.getAdType() == 4) {
				//聚效商业化对接业务
				if (data.getSdkId().startsWith("JUXIAO")) {
					showNativeAd(data);
				}
			} else {
				showImageAd(data);
			}
		}
	}

	/**
	 * 展示聚效广告
	 */
	private void showNativeAd(final AdvertData data) {
		final String sdkId = data.getSdkId();
		final String adId = data.getAdvId();
		// An empty configured slot id falls back to a built-in one: the bookshelf id for GG-43,
		// the competitive id for any other slot.
		slotId = AdManager.getAdField(sdkId, adId);
		if (slotId.isEmpty()) {
			if (adId.equals("GG-43")) {
				slotId = context.getString(R.string.jx_bookshelf_float_id);
			} else {
				slotId = context.getString(R.string.jx_competitive_float_id);
			}
		}
		AdvertTracker.reportLoadResult(data, slotId, "");
		final TorchAdSpace space = new TorchAdSpace(slotId);
		if (nativeAdLoader != null) {
			nativeAdLoader.destroy();
			nativeAdLoader = null;
		}

		// Offline, the method returns with nothing shown and no retry scheduled; only a resume or
		// another dispatch tries again.
		if (!DeviceUtils.isOnline()) {
			return;
		}

		if (nativeAdLoader == null) {
			nativeAdLoader = TorchAd.getNativeAdLoader(context,
					new TorchAdLoaderListener<TorchNativeAd>() {

						@Override
						public void onAdLoadSuccess(
								List<TorchNativeAd> torchNativeAds) {
							// The load completes asynchronously, so the result is dropped if the
							// activity is finishing or the view paused by then.
							if (context == null || ((Activity) context).isFinishing() || isPaused()) {
								return;
							}
							if(torchNativeAds == null || torchNativeAds.isEmpty()){
								AdvertTracker.reportFail(advId, data);
								return;
							}
							// Only the first returned ad is shown, with its image URL read from
							// the contentimg field of its content.
							final TorchNativeAd ad = torchNativeAds.get(0);
							final String imgUrl = ad.getContent().optString(
									"contentimg");
							plaqueContainer.setVisibility(View.VISIBLE);
							plaqueLayout.setVisibility(View.VISIBLE);
							int dw = DensityUtil.dip2px(context, 65);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									dw, dw);
							RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							plaqueLayout.setLayoutParams(lp2);
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							plaqueContainer.removeAllViews();

							final ImageView imageView = new ImageView(context);
							// Tagging with the URL lets imageLoadingListener check whether a
							// failed image is still on screen.
							imageView.setTag(imgUrl);
							ImageLoader.getInstance().displayImage(imgUrl, imageView, imageLoadingListener);
							plaqueContainer.addView(imageView, lp);
							AdvertTracker.reportShow((Activity)context,advId,data);
							ad.onAdShowed(imageView);
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							imageView.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										downPoint = new Point((int) event.getX(), (int) event.getY());
									} else if (event.getAction() == MotionEvent.ACTION_UP){
										upPoint = new Point((int) event.getX(), (int) event.getY());
									}
									// Returning false keeps the event flowing, so the click
									// listener below still fires after the positions are stored.
									return false;
								}
							});
							imageView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									AdvertTracker.reportClickEvent((Activity)context,advId,data);
									ad.onAdClick((Activity)context, imageView, 1,new ActionCallBack() {
										@Override
										public void onAction(int postion,
												JSONObject handleData) {
											// For action position 1 the path field of handleData
											// is opened as the url of StartNewWebActivity; if path
											// is missing the JSONException is only printed.
											if (postion == 1) {
												Intent intent = new Intent(
														context,
														StartNewWebActivity.class);
												try {
													intent.putExtra("url",
															handleData
																	.getString("path"));
													context.startActivity(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}
									},downPoint, upPoint);
									// Two seconds after a click the next advert is dispatched.
									scheduleHide(2000);
								}
							});

							// Carousel time is in seconds and raised to at least 30 s: 10 becomes
							// 30000 ms, 45 becomes 45000 ms; 0 or less leaves the advert until
							// something else dispatches.
							if (data.getCarouselTime() > 0) {
								long time = data.getCarouselTime() * 1000;
								if (time < 30000L) {
									time = 30000L;
								}
								scheduleHide(time);
							}
							adTagView.setVisibility(VISIBLE);
						}

						@Override
						public void onAdLoadFailed(int reason, String msg) {
							// A failed load is reported and logged, but no retry is scheduled.
							AdvertTracker.reportFail(advId,data);
							AdvertTracker.logSdkResponse(data.getAdvId(), "JUXIAO", 1, "" + msg);
						}
					}, space);
			if (nativeAdLoader != null) {
				nativeAdLoader.loadAds();
			}
		}
	}

	/**
	 * Shared by the native and plain image paths. A failure retries only if a view tagged with
	 * that URL is still inside this view; containers are cleared on every event and on pause, so
	 * late failures from replaced images are ignored.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) 
		{
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
		{
			if(!TextUtils.isEmpty(imageUri) && findViewWithTag(imageUri) != null){
				scheduleRetry();
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
									  Bitmap loadedImage) 
		{
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) 
		{
		}
	};

	/**
	 * Delays are 100 ms for the first retry and 10 s for the second, then doubling: 20 s, 40 s, 80
	 * s. The count resets when a visible advert arrives or the view resumes.
	 */
	private void scheduleRetry(){
		if (retryNum == 0) {
			retryDelay = 100;
		} else if (retryNum == 1) {
			retryDelay = 10000;
		} else {
			retryDelay *= 2;
		}
		retryNum++;
		scheduleHide(retryDelay);
	}

	/**
	 * 展示向互动广告
	 */
	private void showFunctionAd(final AdvertData data, final String advId) {
		plaqueLayout.setVisibility(View.VISIBLE);
		plaqueContainer.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		plaqueContainer.setLayoutParams(params);
		final ImageView imageView = new ImageView(context);
		showGiftAnimation(imageView);
		plaqueContainer.removeAllViews();
		plaqueContainer.addView(imageView);
		AdvertTracker.reportShow(null, advId, data);
		// Replaces the listener set in setupView, so this view's onClick no longer receives
		// container clicks after a gift advert.
		plaqueContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更新显示时间
				String currDate = new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date());
				// Storing today's date first means the following showGiftAnimation sees today as
				// the last gift date. The context must be a FrameActivity for the tab switch
				// below.
				mTimePrefs.setLastGiftDate(currDate);
				// 先展示小动画
				showGiftAnimation(imageView);

				// 跳转到赚福利页面
				((FrameActivity) context)
						.setCurrentView(FragmentTabIndex.MAKE_MONEY);
				if (data != null) {
					AdvertTracker.reportClickEvent(null, advId, data);
				}
				scheduleHide(2000);
			}
		});

		if (data.getCarouselTime() > 0) {
			long time = data.getCarouselTime() * 1000;
			if (time < 30000L) {
				time = 30000L;
			}
			scheduleHide(time);
		}
	}

	/**
	 * time毫秒后派发广告，time不大于0时立即派发
	 */
	private void scheduleHide(long time) {
		// Once detached nothing is scheduled; otherwise pending callbacks are cleared through the
		// base class before the new delay is posted or the dispatch made.
		if (closed) {
			return;
		}
		clearPendingCallbacks();
		if (time > 0) {
			postDelayed(hideRunnable, time);
		} else {
			AdManager.dispatchAdvert(advId, advertId);
		}
	}

	/**
	 * 控制礼包动画效果
	 * 
	 * @param imageView
	 */
	private void showGiftAnimation(ImageView imageView) {
		// With no stored date the animation plays; otherwise the choice follows DateUtils2.isAfter
		// on the stored date and today, both reduced to yyyy-MM-dd.
		boolean bShowNewGift = true;
		String timeLast = mTimePrefs.getLastGiftDate();
		imageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(timeLast)) {
			// 如果不为空
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
			String needString = df.format(new Date());
			Date needDate = DateUtils2.parseDate(needString, "yyyy-MM-dd");
			Date lastDate = DateUtils2.parseDate(timeLast, "yyyy-MM-dd");
			bShowNewGift = DateUtils2.isAfter(lastDate, needDate);
		}

		if (bShowNewGift) {
			// 播放动画
			if (animDrawable != null) {
				animDrawable.stop();
			} else {
				animDrawable = (AnimationDrawable) getResources()
						.getDrawable(R.drawable.anim_package_list_item);
			}
			if (animDrawable != null) {
				imageView.setImageDrawable(animDrawable);
				animDrawable.start();
			}
		} else {
			// 展示静态
			if (animDrawable != null) {
				animDrawable.stop();
				animDrawable = null;
			}
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.package1));
		}
	}

	/**
	 * 图片广告,在视图中显示出来，成功or失败
	 */
	private void showImageAd(final AdvertData data) {
		if (data == null) {
			return;
		}

		// A quote URL ending in &md= is replaced by a signed URL from AdRequestSigner before the
		// advert is used.
		if (!TextUtils.isEmpty(data.getQuoteUrl()) && data.getQuoteUrl().endsWith("&md=")) {
			data.setQuoteUrl(AdRequestSigner.buildSignedUrl((Activity) context, data.getQuoteUrl()));
		}

		plaqueContainer.setVisibility(View.VISIBLE);
		adTagView.setVisibility(GONE);
		int dw = DensityUtil.dip2px(context, 65);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dw, dw);
		plaqueLayout.setLayoutParams(lp);
		plaqueContainer.removeAllViews();
		final String imageUrl = data.getImageUrl();
		// An empty image URL retries and returns without reporting a show.
		if (TextUtils.isEmpty(imageUrl)) {
			scheduleRetry();
		} else {
			// GIFs play from the local cache, and the layout stays hidden until showGifAd finds
			// the file.
			if (FileUtils.isGifFile(imageUrl)) {
				final GifView gifView = new GifView(context);
				gifView.setTag(imageUrl);
				plaqueContainer.addView(gifView,dw,dw);
				gifView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AdClickHandler.handleAdExposure((Activity) context, data, null);
						scheduleHide(2000);
					}
				});
				if (FileUtils.isCached(imageUrl)) {
					showGifAd(imageUrl, gifView, data.getCarouselTime() * 1000);
				} else {
					AdManager.queueAdDownload(imageUrl, new AdManager.DownloadCallback() {
						@Override
						public void onDownloadComplete(String url, boolean success) {
							// A download can finish after the advert was replaced, so it is used
							// only if the container still holds a GifView tagged with this URL.
							if (imageUrl.equals(url)) {
								View view = plaqueContainer.findViewWithTag(imageUrl);
								if(view != null && (view instanceof GifView)) {
									if (success) {
										showGifAd(imageUrl, gifView, data.getCarouselTime() * 1000);
									} else {
										scheduleRetry();
									}
								}
							}
						}
					});
				}
			} else {
				// Plain images make the layout visible at once; load failures come back through
				// imageLoadingListener.
				plaqueLayout.setVisibility(View.VISIBLE);
				ImageView imageView = new ImageView(context);
				imageView.setTag(imageUrl);
				plaqueContainer.addView(imageView, dw, dw);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AdClickHandler.handleAdExposure((Activity) context,data,null);
						scheduleHide(2000);
					}
				});

				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(imageUrl, imageView, imageLoadingListener);
				if (data.getCarouselTime() > 0) {
					long time = data.getCarouselTime() *1000;
					if (time < 30000L) {
						time = 30000L;
					}
					scheduleHide(time);
				}
			}
			// Runs for both image kinds, so the show is reported even while a GIF is still
			// downloading.
			BannerAdManager.getInstance().showBanner(plaqueContainer, closeView, null, false);

			plaqueLayout.invalidate();
			AdvertTracker.reportShow(null, data.getAdvId(),data);
		}
	}
	
	/**
	 * Checks the cache again because it also runs after a download; a missing file leads to a
	 * retry. A positive delay is raised to 30000 ms when lower.
	 */
	private void showGifAd(String imageUrl,GifView gifView,long delay){
		if (FileUtils.isCached(imageUrl)) {
			gifView.setMovie(FileUtils.buildCachePath(imageUrl));
			plaqueLayout.setVisibility(View.VISIBLE);
			if (delay > 0) {
				delay = delay < 30000L ? 30000L : delay;
				scheduleHide(delay);
			}
		} else {
			scheduleRetry();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adv_plaque_closed_view:{
			// Hiding and clearing pending callbacks stops the rotation until onResumed dispatches
			// again.
			plaqueLayout.setVisibility(View.GONE);
			clearPendingCallbacks();
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		super.unregisterBus(this);
		// Set after unregistering, so a delay posted earlier finds the flag and skips its
		// dispatch.
		closed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		closed = false;
		// destroy() on detach dropped the handler, context and paused state; a re-attach restores them.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		context = getContext();
		paused = false;
		// Registered before requestAd so an event posted by the request reaches this view.
		super.registerBus(this);
		requestAd();
	}
}
