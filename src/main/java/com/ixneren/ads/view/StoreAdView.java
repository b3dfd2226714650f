/*
 * Ad card for the store page that renders one AdItem whose ad object may be a NativeADDataRef,
 * NativeExpressADView, TtApiAd, TTFeedAd or NativeResponse. showAd first resets the card through
 * hideAd, then picks a branch by the object's runtime type. Native types bind title, summary and
 * image through bindAdContent and send clicks to the source's own handling, to AdvertTracker and
 * to the optional OnAdItemClickListener. The express view is instead hosted in a placeholder. Show
 * reports rely on the caller's AdExposureCallback: a show is reported only while the callback says
 * that advId has not been exposed yet.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.ui.util.ToastUtil;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;

public class StoreAdView extends LinearLayout {

    private static final String TAG = StoreAdView.class.getSimpleName();

    /**
     * Container for the image, title, summary and action label used by every branch except the
     * express view.
     */
    private RelativeLayout layoutNative;
    private ImageView imageView;
    private ImageView signView;
    private TextView titleView;
    private TextView summaryView;
    private TextView clickView;
    private ImageView logoView;
    /**
     * Holds a NativeExpressADView, which draws itself, so none of the native card views are used
     * for it.
     */
    private LinearLayout placeHolderLayout;
    /**
     * Optional; every click path checks it for null and reads it at click time, so it may be set
     * before or after showAd.
     */
    private OnAdItemClickListener listener;

    public StoreAdView(Context context) {
        super(context);
        initView();
    }

    public StoreAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StoreAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates straight into this view, so the findViewById calls below look up children of this
     * card. It is called from all three constructors.
     */
    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.ad_store_view_layout, this);
        layoutNative = (RelativeLayout) findViewById(R.id.layout_native);
        imageView = (ImageView) findViewById(R.id.store_ad_image_view);
        signView = (ImageView) findViewById(R.id.store_ad_sign_view);
        titleView = (TextView) findViewById(R.id.store_ad_title_view);
        summaryView = (TextView) findViewById(R.id.store_ad_summary_view);
        clickView = (TextView) findViewById(R.id.store_ad_click);
        logoView = (ImageView) findViewById(R.id.store_ad_logo_view);
        placeHolderLayout = (LinearLayout) findViewById(R.id.layout_place_holder);
    }

    /**
     * Cancels any load still pending on the reused ImageView before setting the default image.
     * Without this, a slow load for an earlier ad could overwrite the new one. When imgUrl is null
     * or empty, the default image stays.
     */
    private void bindAdContent(String title, String summary, String imgUrl) {
        titleView.setText(title);
        summaryView.setText(summary);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageResource(R.drawable.default_book_bg_small);
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().displayImage(imgUrl, imageView);
        }
    }

    /**
     * Clears all per-ad state: visibility, logo, the action label (back to details) and the click
     * listener. This keeps a new ad from inheriting a download label or an earlier ad's click
     * handler.
     */
    private void hideAd() {
        setVisibility(GONE);
        layoutNative.setVisibility(GONE);
        placeHolderLayout.setVisibility(GONE);
        logoView.setVisibility(GONE);
        clickView.setText(getContext().getResources().getString(R.string.ad_view_details));
        setOnClickListener(null);
    }

    public void showAd(final AdItem adItem, final AdExposureCallback callback) {
        hideAd();
        // Any null input leaves the card hidden; an ad object of none of the handled types also
        // stays hidden.
        if (adItem == null || adItem.getAdObject() == null || callback == null) {
            return;
        }
        final Object obj = adItem.getAdObject();
        final AdvertData advertData = adItem.getAdvertData();
        if (obj instanceof NativeADDataRef) {
            setVisibility(VISIBLE);
            layoutNative.setVisibility(VISIBLE);
            final NativeADDataRef result = (NativeADDataRef) obj;
            bindAdContent(result.getTitle(), result.getDesc(), result.getImgUrl());
            if (result.isAPP()) {
                clickView.setText(getContext().getResources().getString(R.string.ad_download));
            }
            logoView.setVisibility(VISIBLE);
            logoView.setImageResource(R.drawable.ad_gdt_sign);
            // A click first goes to the ad object's onClicked, then to the click report, then to
            // the outer listener.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NativeADDataRef) adItem.getAdObject()).onClicked(view);
                    AdvertTracker.reportClickEvent(null, adItem.getAdvId(), advertData);
                    if (listener != null) {
                        listener.onAdClick(view,adItem.getAdvId());
                    }
                }
            });
            // The exposure is marked before it is reported, so a second showAd with the same advId
            // skips both onExposured and reportShow.
            if (!callback.hasExposed(adItem.getAdvId())) {
                callback.markExposed(adItem.getAdvId());
                result.onExposured(this);
                AdvertTracker.reportShow(null,adItem.getAdvId(),advertData);
            }
        }
        if (obj instanceof NativeExpressADView) {
            setVisibility(VISIBLE);
            placeHolderLayout.setVisibility(VISIBLE);
            NativeExpressADView result = (NativeExpressADView) obj;
            // A view can have only one parent and addView throws if it already has one, so the
            // express view is detached from its previous container first.
            if (result.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) result.getParent();
                if (parent != null) {
                    parent.removeView(result);
                }
            }
            // No click listener is set for this branch; only the first show is reported, through
            // the callback.
            result.render();
            placeHolderLayout.removeAllViews();
            placeHolderLayout.addView(result);
            if (!callback.hasExposed(adItem.getAdvId())) {
                callback.markExposed(adItem.getAdvId());
                AdvertTracker.reportShow(null,adItem.getAdvId(),advertData);
            }
        } else if (obj instanceof TtApiAd) {
            setVisibility(VISIBLE);
            layoutNative.setVisibility(VISIBLE);
            final TtApiAd ad = (TtApiAd) obj;
            bindAdContent(ad.getTitle(),ad.getDescription(),ad.getImageUrl());
            // 4: download-type ad
            if (ad.getInteractionType() == 4) {
                clickView.setText(getContext().getResources().getString(R.string.ad_download));
            }
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the context is not an Activity, null is passed to both the tracker and
                    // TTApiClient.
                    Activity activity = null;
                    if (getContext() instanceof Activity) {
                        activity = (Activity) getContext();
                    }
                    TtApiAd ttAdNative = (TtApiAd) adItem.getAdObject();
                    AdvertTracker.reportClickEvent(activity,adItem.getAdvId(),advertData);
                    TTApiClient.handleAdClick(activity,ttAdNative);
                    if (listener != null) {
                        listener.onAdClick(v,adItem.getAdvId());
                    }
                }
            });
            // On the first exposure, the ad's own show URLs are reported as well as the tracker's
            // show event.
            if (!callback.hasExposed(adItem.getAdvId())) {
                callback.markExposed(adItem.getAdvId());
                TTApiClient.reportUrls(ad.getShowUrls());
                AdvertTracker.reportShow(null,adItem.getAdvId(),advertData);
            }
        } else if (obj instanceof TTFeedAd) {
            setVisibility(VISIBLE);
            layoutNative.setVisibility(VISIBLE);
            TTFeedAd feedAd = (TTFeedAd) obj;
            TTImage ttImage = feedAd.getIcon();
            String url = null;
            // The icon is used only when it is present and valid; otherwise the URL stays null and
            // the default image is shown.
            if (ttImage != null && ttImage.isValid()) {
                url = ttImage.getImageUrl();
            }
            bindAdContent(feedAd.getTitle(), feedAd.getDescription(), url);
            // 4: download-type ad
            if (feedAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                clickView.setText(getContext().getResources().getString(R.string.ad_download));
                // The download activity and listener are set only when the context is an Activity;
                // otherwise the download label is still shown without them.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    feedAd.setActivityForDownloadApp(activity);
                    feedAd.setDownloadListener(TTAdHelper.createDownloadListener(adItem.getAdvId(),activity));
                }
            }
            logoView.setVisibility(VISIBLE);
            logoView.setImageBitmap(feedAd.getAdLogo());
            // This whole card serves as both the click view and the creative view, so the SDK
            // delivers taps through the listener below instead of through setOnClickListener.
            List<View> clickViews = new ArrayList<>();
            clickViews.add(StoreAdView.this);
            List<View> creativeViews = new ArrayList<>();
            creativeViews.add(StoreAdView.this);
            feedAd.registerViewForInteraction(this, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                // toggled on each creative click of a download ad to alternate the start/pause toast
                private boolean downloadPaused = false;
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    if (ad != null) {
                        WvLogger.i3(TAG, "onAdClicked_广告被点击");
                        AdvertTracker.reportClickEvent(getContext() instanceof Activity ? (Activity)getContext():null,adItem.getAdvId(),advertData);
                        if (listener != null) {
                            listener.onAdClick(view,adItem.getAdvId());
                        }
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    if (ad != null) {
                        WvLogger.i3(TAG, "onAdCreativeClick_创意按钮被点击");
                        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                            if (!downloadPaused) {
                                ToastUtil.showToast("开始下载 ");
                            } else {
                                ToastUtil.showToast("已暂停下载 ");
                            }
                            downloadPaused = !downloadPaused;
                        }
                        AdvertTracker.reportClickEvent(getContext() instanceof Activity ? (Activity)getContext():null,adItem.getAdvId(),advertData);
                        if (listener != null) {
                            listener.onAdClick(view,adItem.getAdvId());
                        }
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    if (ad != null) {
                        WvLogger.i3(TAG, "onAdShow_展示广告");

                        // For this type the show is reported only when the SDK calls onAdShow, not
                        // when the card is bound.
                        if (!callback.hasExposed(adItem.getAdvId())) {
                            callback.markExposed(adItem.getAdvId());
                            AdvertTracker.reportShow(null,adItem.getAdvId(),advertData);
                        }
                    }
                }
            });

        } else if (obj instanceof NativeResponse) {
            setVisibility(VISIBLE);
            layoutNative.setVisibility(VISIBLE);
            final NativeResponse nativeResponse = (NativeResponse) obj;
            // The image URL is tried in order: d(), then the first entry of n() when that list is
            // not empty, then c(). If all three are empty, bindAdContent keeps the default image.
            String url = nativeResponse.d();
            if (TextUtils.isEmpty(url)) {
                if (nativeResponse.n() != null && !nativeResponse.n().isEmpty()) {
                    url = nativeResponse.n().get(0);
                }
            }
            if (TextUtils.isEmpty(url)) {
                url = nativeResponse.c();
            }
            bindAdContent(nativeResponse.a(), nativeResponse.b(), url);
            // The action label switches to the download text when j() returns true.
            if (nativeResponse.j()) {
                clickView.setText(getContext().getResources().getString(R.string.ad_download));
            }
            logoView.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(nativeResponse.i(), logoView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = null;
                    if (getContext() instanceof Activity) {
                        activity = (Activity) getContext();
                    }
                    // The click handler reads the object again from adItem rather than from the
                    // local taken at bind time.
                    NativeResponse nativeResponse = (NativeResponse) adItem.getAdObject();
                    AdvertTracker.reportClickEvent(activity,adItem.getAdvId(),advertData);
                    nativeResponse.handleClick(v);
                    if (listener != null) {
                        listener.onAdClick(v,adItem.getAdvId());
                    }
                }
            });
            if (!callback.hasExposed(adItem.getAdvId())) {
                callback.markExposed(adItem.getAdvId());
                // Called once, together with reportShow, on the first exposure of this advId.
                nativeResponse.a(StoreAdView.this);
                AdvertTracker.reportShow(null,adItem.getAdvId(),advertData);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnAdClickListener(OnAdItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called after the source's click handling and the click report, with the clicked view and the
     * item's advId.
     */
    public interface OnAdItemClickListener {

        void onAdClick(View v,String aid);
    }

    /**
     * Exposure record owned by the caller. showAd calls hasExposed, then markExposed before
     * reporting, so one callback shared by several cards reports each advId once.
     */
    public interface AdExposureCallback {
        boolean hasExposed(String advId);

        void markExposed(String advId);
    }
}
