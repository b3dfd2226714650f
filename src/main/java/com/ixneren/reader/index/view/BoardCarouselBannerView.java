/*
 * Shows a paging banner strip as wide as the screen, mixing plain BannerEntity banners with up to
 * three ad slots that are filled later. setData builds one BannerItem page per banner and picks
 * the slot ids. AdvertData events reaching onEventMainThread either bind an ad directly or start
 * an SDK load, and each result is spliced into pagerItems by addAdvert or dropped by removeAdvert,
 * after which a fresh adapter is set. One main-looper Handler drives the 5-second auto-scroll and
 * the per-slot report timers; pause and detach cancel both, and resume and attach restart both.
 * Images are rounded to the banner size and cached by URL.
 */
package com.ixneren.reader.index.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.BannerEntity;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.elvenor.advlib.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.core.ICliFactory;
import com.elvenor.advlib.core.ICliUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnPageChangeListener itself; setData registers it on the pager and clearItems removes
 * it, so it is attached at most once per data set.
 */
public class BoardCarouselBannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private static final String TAG = BoardCarouselBannerView.class.getSimpleName();

    /**
     * Slot ids for the three ad positions. advIds, adItemsById, the report tasks and the per-slot
     * resource fallbacks all key on these exact strings.
     */
    private static final String AD_ID_FIRST = "GG-62";
    private static final String AD_ID_SECOND = "GG-63";

    /**
     * Delay in milliseconds between automatic page moves: 5 * 1000 = 5000.
     */
    private static final long AUTO_SCROLL_DELAY = 5 * 1000;

    private static final String AD_ID_THIRD = "GG-64";

    private ViewPager viewPager;
    private LinearLayout pointLayout;
    private LayoutInflater inflater;

    private Handler handler;
    /**
     * Last page index passed to onPageSelected; onPageScrollStateChanged reads it to jump off the
     * first or last page once scrolling settles.
     */
    private int currentPosition;
    /**
     * Direction of the auto-scroll: false moves toward higher indices, true toward lower.
     * removeAdvert also reads it to decide where to land when the current page is removed.
     */
    private boolean reversing;

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Plain banner pages from the latest setData, in data order. addAdvert rebuilds pagerItems
     * from this list, so ad pages are never added to it.
     */
    private List<BannerItem> bannerItems;
    /**
     * Pages the adapter actually shows: bannerItems with loaded ad pages spliced in. The adapter
     * reads it by index, so each change is followed by a new adapter or notifyDataSetChanged.
     */
    private List<BannerItem> pagerItems;
    /**
     * Loaded ad page per slot id, created lazily in addAdvert. It is kept across rebuilds so
     * several ads can be reinserted together, and scheduleReports consults it.
     */
    private Map<String, BannerItem> adItemsById;
    private BannerPagerAdapter adapter;

    /**
     * Slot ids accepted for the current data; events and SDK results for any other id are ignored.
     */
    private List<String> advIds;
    /**
     * Last non -1 id given to postReport for each slot. It is handed to AdManager.dispatchAdvert
     * when that slot's report task runs, and stays -1 until one arrives.
     */
    private int pos62 = -1;
    private int pos63 = -1;
    private int pos64 = -1;
    /**
     * Pixel sizes fixed at construction from the screen width; pages, cached bitmaps and the
     * placeholder all use screenWidth x bannerHeight.
     */
    private int screenWidth;
    private int bannerHeight;
    private int pointSize;
    private int pointMargin;
    private Drawable activeDot;
    private Drawable inactiveDot;
    /**
     * Set by pause and cleared by resume. While true, startAutoScroll does nothing, even if focus
     * or visibility events arrive.
     */
    private boolean paused;

    /**
     * Moves the pager one page, bouncing between index 1 and size - 2 instead of wrapping. With 5
     * pages the sequence from 1 is 2, 3, 2, 1, 2, 3: at 3 (size - 2) it flips reversing and steps
     * back, and at 1 while reversing it flips again and goes to 2. It does not repost itself; the
     * next run is queued by startAutoScroll from onPageSelected or on idle.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // With zero or one page there is nothing to move to, and the task is not requeued from
            // here.
            if (pagerItems.size() > 1) {
                int currentItem = viewPager.getCurrentItem();
                if (reversing) {
                    if (currentItem == 1) {
                        reversing = false;
                        currentItem = 2;
                    } else {
                        currentItem--;
                    }
                } else {
                    if (currentItem == pagerItems.size() - 2) {
                        reversing = true;
                        currentItem--;
                    } else {
                        currentItem++;
                    }
                }
                viewPager.setCurrentItem(currentItem, true);
            }
        }
    };

    public BoardCarouselBannerView(Context context) {
        super(context);
        initView(context);
    }

    public BoardCarouselBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BoardCarouselBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Auto-scroll runs only while the window is visible and pages exist. Hiding stops it without
     * setting paused, so becoming visible again restarts it.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (adapter != null && pagerItems != null && !pagerItems.isEmpty()) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }

    /**
     * Focus changes follow the same rule as visibility: gaining focus restarts auto-scroll if
     * there are pages, and losing focus drops the pending move.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (adapter != null && pagerItems != null && !pagerItems.isEmpty()) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }

    /**
     * Shared by all three constructors. It sets up the handler, cache, sizes, indicator dots and
     * pager, then registers with EventBusManager so AdvertData events reach onEventMainThread;
     * release does the matching unregister.
     */
    private void initView(Context context) {
        paused = false;
        // Main-looper handler shared by auto-scroll and the report tasks, so all of them run on
        // the UI thread and clearItems can cancel them together.
        handler = new Handler(Looper.getMainLooper());
        // LruCache without a sizeOf override counts entries, so this holds up to 1024 rounded
        // bitmaps keyed by image URL and evicts the least recently used. entryRemoved forwards to
        // onEntryRemoved, whose body is empty.
        bitmapCache = new LruCache<String, Bitmap>(1024) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }
        };
        bannerItems = new ArrayList<>();
        pagerItems = new ArrayList<>();
        screenWidth = DeviceUtils.getScreenSize().first;
        // Banner height is 0.381 of the width: on a 1080 px wide screen, (int) 411.48 gives 411.
        bannerHeight = (int) (0.381 * screenWidth);
        pointSize = DeviceUtils.dpToPx(4);
        pointMargin = DeviceUtils.dpToPx(4);
        // With clipping off here and on the pager, page content may draw outside its own bounds.
        setClipChildren(false);
        setBackgroundColor(context.getResources().getColor(R.color.gray_fb));

        // Indicator dots are filled ovals pointSize square, translucent white when inactive and
        // opaque white when active. refreshIndicators and onPageSelected only swap these two
        // drawables.
        inactiveDot = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#70ffffff"));
                canvas.drawOval(new RectF(0, 0, pointSize, pointSize), paint);
            }
        });
        activeDot = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#ffffffff"));
                canvas.drawOval(new RectF(0, 0, pointSize, pointSize), paint);
            }
        });

        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wgt_board_carousel_banner_view, this, true);
        viewPager = (ViewPager) findViewById(R.id.board_carousel_pager);
        viewPager.setClipChildren(false);
        // A limit of 15 keeps up to 15 pages on each side attached, so the image listener's
        // findViewWithTag can reach pages that are not on screen.
        viewPager.setOffscreenPageLimit(15);

        // The pager is forced to exactly screenWidth x bannerHeight, matching the bitmaps built by
        // roundCorners.
        LayoutParams params = (LayoutParams) viewPager.getLayoutParams();
        params.height = bannerHeight;
        params.width = screenWidth;
        viewPager.requestLayout();;

        pointLayout = (LinearLayout) findViewById(R.id.wgt_board_carousel_point_layout);

        EventBusManager.getInstance().register(this);
    }

    /**
     * Detaching cancels both the pending scroll and the report timers; onAttachedToWindow restarts
     * both.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
        cancelReports();
    }

    /**
     * Acts only after a prior pause. Calling it otherwise does nothing, so report timers that are
     * already pending are not rescheduled.
     */
    public void resume() {
        if (paused) {
            paused = false;
            startAutoScroll();
            scheduleReports();
        }
    }

    /**
     * Stops scrolling and cancels report timers until resume. paused also stops the focus and
     * visibility handlers from restarting scroll.
     */
    public void pause() {
        paused = true;
        stopAutoScroll();
        cancelReports();
    }

    /**
     * Resets the view to empty before new data. Every pending handler callback (scroll and all
     * report tasks) is dropped, pages and dots are removed, the adapter is detached, and the page
     * listener is unregistered so setData can add it back once. The lists are null-checked because
     * release nulls them.
     */
    private void clearItems() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pointLayout.removeAllViews();
        if (viewPager != null) {
            viewPager.removeAllViews();
        }
        if (pagerItems != null) {
            pagerItems.clear();
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeOnPageChangeListener(this);
        }
        if (bannerItems != null) {
            bannerItems.clear();
        }
        if (advIds != null) {
            advIds.clear();
        }
        if (adItemsById != null) {
            adItemsById.clear();
        }
    }

    /**
     * Final teardown. Afterwards handler and the lists are null, so startAutoScroll, postReport,
     * the event handler and the SDK callbacks return early instead of touching the pager. The
     * shared placeholder is recycled and the cache emptied.
     */
    public void release() {
        EventBusManager.getInstance().unregister(this);
        clearItems();

        handler = null;
        pagerItems = null;
        bannerItems = null;
        advIds = null;
        adItemsById = null;
        recycleBitmap(placeholderBitmap);
        bitmapCache.evictAll();

        Context context = getContext();
        if (context instanceof Activity) {
            // Only done when the context is an Activity, because this release call takes one.
            com.ixneren.ads.click.AdClickHandler.release((Activity) context);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
        scheduleReports();
    }

    /**
     * Receives AdvertData from EventBusManager on the main thread, and acts only if its advId is
     * one of this data set's slots. A visible event of adType 4 starts an SDK load chosen by the
     * sdkId prefix. Any other visible type is shown directly, with the AdvertData serving as both
     * tracking record and page data. An invisible event removes that slot's page.
     */
    public void onEventMainThread(AdvertData advertData) {
        if (pagerItems != null && adapter != null && advertData != null) {
            if (!TextUtils.isEmpty(advertData.getAdvId())
                    && advIds != null && advIds.contains(advertData.getAdvId())) {
                if (advertData.isVisiable()) {
                    if (advertData.getAdType() == 4) {
                        // sdkId is dereferenced here, so an adType 4 event needs a non-null sdkId;
                        // a prefix that matches none of the branches leaves the slot unchanged.
                        if ("GDT".equals(advertData.getSdkId())
                                || advertData.getSdkId().startsWith("GDT_SDK")) {
                            loadGdtAd(advertData);
                        } else if (advertData.getSdkId().startsWith("TT_API")) {
                            loadTtAd(advertData);
                        } else if (advertData.getSdkId().startsWith("DIAN_GUAN")) {
                            loadDianGuanAd(advertData);
                        }
                    } else {
                        addAdvert(advertData, advertData);
                    }
                } else {
                    removeAdvert(advertData);
                }
            }
        }
    }

    /**
     * Resolves the app id and position id through AdManager, falling back to per-slot string
     * resources, then requests one native ad. If no position id results, nothing is requested and
     * the slot stays as it is. On success the first returned ad is bound. On an error or an empty
     * result the slot page is removed, the slot's next report is scheduled and the failure is
     * recorded.
     */
    private void loadGdtAd(final AdvertData advert) {
        String appId = AdManager.getAdAppKey(advert.getSdkId());
        if (appId.isEmpty()) {
            appId = getContext().getString(R.string.gdt_app_id);
        }
        String posId = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (posId.isEmpty()) {
            if (AD_ID_FIRST.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.gdt_board_carousel_banner_1);
            } else if (AD_ID_SECOND.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.gdt_board_carousel_banner_2);
            } else if (AD_ID_THIRD.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.gdt_board_carousel_banner_3);
            }
        }
        if (!TextUtils.isEmpty(posId)) {
            AdvertTracker.reportLoadResult(advert, posId, appId);
            // advert is captured by the listener, so the result is bound to the slot that asked
            // for it even if other slots load in the meantime.
            NativeAD nativeAD = new NativeAD(getContext(), appId, posId, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    // An empty pagerItems means the data was cleared or released while loading.
                    // The result is then handled like a failed load, and removeAdvert returns
                    // early.
                    if (pagerItems != null && !pagerItems.isEmpty() && list != null && !list.isEmpty()) {
                        addAdvert(advert, list.get(0));
                    } else {
                        removeAdvert(advert);
                        AdvertTracker.reportFail(advert.getAdvId(), advert);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef adItem) {

                }

                @Override
                @SuppressLint("DefaultLocale")
                public void onADError(NativeADDataRef adItem, AdError error) {
                    removeAdvert(advert);
                    scheduleReport(advert);
                    AdvertTracker.reportFail(advert.getAdvId(), advert);
                    if (error != null) {
                        WvLogger.e(TAG, String.format(advert.getAdvId() + " showGDT, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        // The third argument to logSdkResponse tells the two failure paths apart:
                        // 1 for onADError, 2 for onNoAD.
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 1, error.getErrorCode() + "");
                    }
                }

                @Override
                @SuppressLint("DefaultLocale")
                public void onNoAD(AdError error) {
                    removeAdvert(advert);
                    scheduleReport(advert);
                    AdvertTracker.reportFail(advert.getAdvId(), advert);
                    if (error != null) {
                        WvLogger.e(TAG, String.format(advert.getAdvId() + " showGDT, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                        AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 2, error.getErrorCode() + "");
                    }
                }
            });
            // Asks for one ad; only list.get(0) is used.
            nativeAD.loadAD(1);
        }
    }

    /**
     * Resolves ids the same way as loadGdtAd, but both ids must be non-empty. The callback is
     * ignored once pagerItems is empty. Otherwise a null ad counts as a failure: the slot is
     * removed and rescheduled, and errorCode is logged as text.
     */
    private void loadTtAd(final AdvertData advert) {
        String appId = AdManager.getAdAppKey(advert.getSdkId());
        if (appId.isEmpty()) {
            appId = getContext().getString(R.string.tt_app_id);
        }
        String posId = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
        if (posId.isEmpty()) {
            if (AD_ID_FIRST.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.tt_board_carousel_banner_1);
            } else if (AD_ID_SECOND.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.tt_board_carousel_banner_2);
            } else if (AD_ID_THIRD.equals(advert.getAdvId())) {
                posId = getContext().getString(R.string.tt_board_carousel_banner_3);
            }
        }
        if (!TextUtils.isEmpty(posId) && !TextUtils.isEmpty(appId)) {
            AdvertTracker.reportLoadResult(advert, posId, appId);
            TTApiClient.loadBook(posId, appId, new TtApiCallback() {
                @Override
                public void onResult(TtApiAd ad, int errorCode) {
                    if (pagerItems != null && !pagerItems.isEmpty()) {
                        if (ad != null) {
                            addAdvert(advert, ad);
                        } else {
                            removeAdvert(advert);
                            scheduleReport(advert);
                            AdvertTracker.reportFail(advert.getAdvId(), advert);
                            AdvertTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 1, errorCode + "");
                        }
                    }
                }
            });
        }
    }

    /**
     * The context is cast to Activity, which the factory lookup and runOnUiThread need. Only a
     * position id is resolved here, with the same per-slot resource fallback. A bundle with an
     * empty lastError is bound as an AdBundleHolder that pairs it with its request, because later
     * clicks and impressions go through that same request. A null bundle or any lastError removes
     * the slot and schedules its next report.
     */
    private void loadDianGuanAd(final AdvertData advert) {
        final Activity activity = (Activity) getContext();
        final ICliFactory factory = com.ixneren.ads.click.AdClickHandler.getFactory(activity);
        if (factory != null) {
            String posId = AdManager.getAdField(advert.getSdkId(), advert.getAdvId());
            if (posId.isEmpty()) {
                if (AD_ID_FIRST.equals(advert.getAdvId())) {
                    posId = getContext().getString(R.string.dg_board_carousel_banner_1);
                } else if (AD_ID_SECOND.equals(advert.getAdvId())) {
                    posId = getContext().getString(R.string.dg_board_carousel_banner_2);
                } else if (AD_ID_THIRD.equals(advert.getAdvId())) {
                    posId = getContext().getString(R.string.dg_board_carousel_banner_3);
                }
            }
            if (!TextUtils.isEmpty(posId)) {
                AdvertTracker.reportLoadResult(advert, posId, "默认");
                final AdRequest adRequest = factory.getADRequest();
                adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
                    @Override
                    public void onContentDelivered(final ICliBundle iCliBundle) {
                        if (pagerItems != null && !pagerItems.isEmpty()) {
                            if (iCliBundle != null) {
                                WvLogger.d3(TAG, "DianGuan Delivered:" + iCliBundle.lastError);
                                if (TextUtils.isEmpty(iCliBundle.lastError)) {
                                    // Both outcomes go through runOnUiThread, so addAdvert and
                                    // removeAdvert change the pager only on the main thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addAdvert(advert, new AdBundleHolder(adRequest, iCliBundle));
                                        }
                                    });
                                    // Returning here keeps the failure branch below from also
                                    // running after a good bundle.
                                    return;
                                }
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleReport(advert);
                                    removeAdvert(advert);
                                }
                            });
                        }
                    }
                });
                // Called with a count of 1 and the banner's pixel width and height.
                adRequest.InvokeADV(posId, 1, screenWidth, bannerHeight);
            }
        }
    }

    /**
     * Replaces everything shown. dataType 0 enables ad slots: any non-empty list enables the first
     * two, and two or more banners also enable the third. Other types leave advIds as clearItems
     * cleared it, so no ads are accepted. Each entity becomes one page in both lists, the pager
     * starts at index 1, and each enabled slot gets a report task with delay 0. The page listener
     * is added even for empty data.
     */
    public void setData(List<BannerEntity> data, int dataType) {
        clearItems();
        // A fresh adapter is set before items are added; notifyDataSetChanged then makes it read
        // the filled pagerItems.
        adapter = new BannerPagerAdapter();
        viewPager.setAdapter(adapter);
        if (data != null && !data.isEmpty()) {
            if (dataType == 0) {
                if (advIds == null) {
                    advIds = new ArrayList<>();
                } else {
                    advIds.clear();
                }
                if (data.size() >= 1) {
                    advIds.add(AD_ID_FIRST);
                    advIds.add(AD_ID_SECOND);
                }
                if (data.size() >= 2) {
                    advIds.add(AD_ID_THIRD);
                }
            }
            pointLayout.removeAllViews();
            for (BannerEntity bannerEntity : data) {
                BannerItem item = createItem(bannerEntity);
                pagerItems.add(item);
                bannerItems.add(item);
            }
            adapter.notifyDataSetChanged();
            // Index 1 is where the auto-scroll range and the dot mapping (dot = page - 1) begin.
            viewPager.setCurrentItem(1);

            refreshIndicators();
            startAutoScroll();
            // A delay of 0 runs each slot's report task on the next main-loop pass, right after
            // the banners are set up.
            if (advIds != null && !advIds.isEmpty()) {
                for (String advId : advIds) {
                    postReport(advId, -1, 0);
                }
            }
        }
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Plain banners bind with a null advId, which is how addAdvert, removeAdvert and
     * reportExposure tell them apart from ad pages.
     */
    private BannerItem createItem(BannerEntity bannerEntity) {
        BannerItem item = new BannerItem();
        item.bind(null, bannerEntity, null);
        return item;
    }

    /**
     * Shows ad data for a slot. It does nothing when there are no pages, no adapter, or the slot
     * is not enabled. If a page already carries this advId, it is rebound in place, and its
     * exposure is reported at once if it is the current page. Otherwise a new page is stored in
     * adItemsById and pagerItems is rebuilt.
     */
    private void addAdvert(AdvertData advert, Object data) {
        if (pagerItems == null || pagerItems.isEmpty() || adapter == null) {
            return;
        }
        if (advIds == null || advIds.isEmpty() || !advIds.contains(advert.getAdvId())) {
            return;
        }
        if (adItemsById == null) {
            adItemsById = new HashMap<>();
        }
        // The current index is kept as a number, not a page. After the rebuild the pager stays on
        // the same index even if a different page now sits there, and that page's exposure is
        // reported.
        int currentItem = viewPager.getCurrentItem();
        int index = 0;
        for (BannerItem item : pagerItems) {
            if (advert.getAdvId().equals(item.getAdvId())) {
                item.bind(advert.getAdvId(), data, advert);
                if (index == currentItem) {
                    item.reportExposure();
                }
                return;
            }
            index++;
        }

        // No item holds this ad yet, so the pager list is rebuilt: the plain banners first, then
        // each loaded ad at a fixed slot, in advIds order. With banners [b0,b1,b2,b3] and all
        // three ads loaded, the list becomes [b0,b1,62,63,b2,64,b3]. When the list is shorter
        // than a slot's index, that ad goes at the end.
        BannerItem item = new BannerItem();
        item.bind(advert.getAdvId(), data, advert);
        adItemsById.put(advert.getAdvId(), item);

        // Scrolling is stopped before the rebuild and restarted by startAutoScroll at the end,
        // which restarts the 5-second wait.
        stopAutoScroll();
        pagerItems.clear();
        pagerItems.addAll(bannerItems);
        for (String id : advIds) {
            if (adItemsById.containsKey(id)) {
                if (AD_ID_FIRST.equals(id)) {
                    // Slot indices are clamped to the list end. With a single banner [b0], the
                    // first slot goes at min(2,1)=1 and the second at min(3,2)=2, and the third is
                    // appended because the size 3 is below 5, giving [b0,62,63,64].
                    pagerItems.add(Math.min(2, pagerItems.size()), adItemsById.get(id));
                } else if (AD_ID_SECOND.equals(id)) {
                    pagerItems.add(Math.min(3, pagerItems.size()), adItemsById.get(id));
                } else if (AD_ID_THIRD.equals(id)) {
                    if (pagerItems.size() < 5) {
                        pagerItems.add(adItemsById.get(id));
                    } else {
                        pagerItems.add(5, adItemsById.get(id));
                    }
                }
            }
        }
        // A new adapter instance is set instead of calling notifyDataSetChanged; instantiateItem
        // detaches reused page views from their old parent.
        adapter = new BannerPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentItem, false);
        if (currentItem >= 0 && currentItem < pagerItems.size()) {
            pagerItems.get(currentItem).reportExposure();
        }
        refreshIndicators();
        startAutoScroll();
    }

    /**
     * Drops the slot's stored ad and its page. If the removed page was current, the pager moves to
     * index 0 when reversing, else to the old index + 1, clamped to the new list; for example,
     * current 2 of 6 pages moving forward gives 3 of 5. Otherwise the pager follows the previously
     * current page to its new index. Nothing is redrawn if no page had this advId.
     */
    private void removeAdvert(AdvertData advert) {
        if (pagerItems == null || pagerItems.isEmpty() || adapter == null) {
            return;
        }
        if (adItemsById != null && adItemsById.containsKey(advert.getAdvId())) {
            adItemsById.remove(advert.getAdvId());
        }

        int currentItem = viewPager.getCurrentItem();
        // Read before removal so the current page can be found again by identity afterwards;
        // currentItem must be a valid index into pagerItems.
        BannerItem currentBanner = pagerItems.get(currentItem);
        boolean removed = false;
        boolean removeCurrent = false;
        Iterator<BannerItem> iterator = pagerItems.iterator();
        while (iterator.hasNext()) {
            BannerItem item = iterator.next();
            if (advert.getAdvId().equals(item.getAdvId())) {
                removed = true;
                removeCurrent = (item == currentBanner);
                // The loop breaks right after removing, so the iterator is not advanced past this
                // list change.
                pagerItems.remove(item);
                break;
            }
        }
        if (removed) {
            if (removeCurrent) {
                int index = reversing ? -1 : currentItem + 1;
                if (index < 0) {
                    index = 0;
                } else if (index >= pagerItems.size()) {
                    index = pagerItems.size() - 1;
                }
                currentItem = index;
            } else {
                currentItem = pagerItems.indexOf(currentBanner);
            }

            adapter = new BannerPagerAdapter();
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentItem);
            refreshIndicators();
        }
    }

    /**
     * Builds one dot per page except two, treating indices 1 to size - 2 as the dotted range, with
     * dot i active when the pager is at i + 1. With 6 pages and current 3 there are 4 dots and dot
     * 2 is active; with two pages or fewer the loop makes none.
     */
    private void refreshIndicators() {
        pointLayout.removeAllViews();
        int count = pagerItems.size();
        for (int i = 0; i < count - 2; i++) {
            ImageView pointImage = new ImageView(getContext());
            if (i == viewPager.getCurrentItem() - 1) {
                pointImage.setBackgroundDrawable(activeDot);
            } else {
                pointImage.setBackgroundDrawable(inactiveDot);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointSize, pointSize);
            params.leftMargin = pointMargin;
            pointLayout.addView(pointImage, params);
        }
    }


    /**
     * Keeps at most one pending move, since the old callback is removed before posting. It is
     * skipped while paused, after release (handler is null) or when the window is not visible;
     * with one page or fewer it only cancels.
     */
    private void startAutoScroll() {
        if (!paused) {
            if (handler != null && getWindowVisibility() == View.VISIBLE) {
                handler.removeCallbacks(autoScrollTask);
                if (viewPager != null && pagerItems.size() > 1) {
                    handler.postDelayed(autoScrollTask, AUTO_SCROLL_DELAY);
                }
            }
        }
    }

    private void stopAutoScroll() {
        if (handler != null) {
            handler.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Reports exposure for the newly selected page, then moves the active dot. Page 0 lights the
     * last dot and the last page lights the first dot, matching the jumps made when scrolling
     * settles; any other page i lights dot i - 1. With 6 pages (4 dots), page 0 lights dot 3, page
     * 5 lights dot 0 and page 2 lights dot 1. Restarting auto-scroll here queues the next move
     * after each selection.
     */
    @Override
    public void onPageSelected(int i) {
        this.currentPosition = i;

        pagerItems.get(i).reportExposure();

        int count = pointLayout.getChildCount();
        for (int j = 0; j < count; j++) {
            View pointImage = pointLayout.getChildAt(j);
            if (i == 0 || i == pagerItems.size() - 1) {
                // 最后一页和第一页
                if (i == 0) {
                    if (j == count - 1) {
                        pointImage.setBackgroundDrawable(activeDot);
                    } else {
                        pointImage.setBackgroundDrawable(inactiveDot);

                    }
                } else {
                    if (j == 0) {
                        pointImage.setBackgroundDrawable(activeDot);
                    } else {
                        pointImage.setBackgroundDrawable(inactiveDot);

                    }
                }
            } else {
                // 不是最后一页和第一页
                if (j == i - 1) {
                    pointImage.setBackgroundDrawable(activeDot);
                } else {
                    pointImage.setBackgroundDrawable(inactiveDot);
                }
            }
        }
        startAutoScroll();
    }

    /**
     * A drag cancels the pending move so it does not fight the user, and idle restarts it. On
     * idle, resting on page 0 jumps without animation to size - 2, and resting on the last page
     * jumps to 1, so the edge pages stand in for the far ends of the dotted range.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
        if (i == ViewPager.SCROLL_STATE_DRAGGING) {
            if (handler != null) {
                handler.removeCallbacks(autoScrollTask);
            }
        } else if (i == ViewPager.SCROLL_STATE_IDLE) {
            startAutoScroll();
        }
        if (i == ViewPager.SCROLL_STATE_IDLE) {
            if (currentPosition == 0) {
                viewPager.setCurrentItem(pagerItems.size() - 2, false);
            } else if (currentPosition == pagerItems.size() - 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
    }

    /**
     * Schedules this slot's next report after the ad's carouselTime in seconds, using 30 when that
     * is zero or negative, and records advert.getId() for the dispatch.
     */
    private void scheduleReport(AdvertData advert) {
        if (advert != null && handler != null) {
            long timeSec = advert.getCarouselTime();
            if (timeSec <= 0) {
                timeSec = 30;
            }
            postReport(advert.getAdvId(), advert.getId(), timeSec);
        }
    }

    /**
     * Cancels the pending report for each of the three slots; the stored position ids are kept.
     */
    private void cancelReports() {
        if (handler != null) {
            handler.removeCallbacks(reportTask62);
            handler.removeCallbacks(reportTask63);
            handler.removeCallbacks(reportTask64);
        }
    }

    /**
     * Queues each slot's report one second out, but skips a slot whose ad page exists and has not
     * reported an exposure yet. For example, with only the first slot loaded and unseen, the
     * second and third are scheduled and the first is not. It runs only if pages exist, and covers
     * all three ids whatever advIds holds.
     */
    private void scheduleReports() {
        if (handler != null && pagerItems != null && !pagerItems.isEmpty()) {
            if (adItemsById != null && !adItemsById.isEmpty()) {
                if (adItemsById.containsKey(AD_ID_FIRST)) {
                    BannerItem item = adItemsById.get(AD_ID_FIRST);
                    if (item.reported) {
                        postReport(AD_ID_FIRST, -1, 1);
                    }
                } else {
                    postReport(AD_ID_FIRST, -1, 1);
                }
                if (adItemsById.containsKey(AD_ID_SECOND)) {
                    BannerItem item = adItemsById.get(AD_ID_SECOND);
                    if (item.reported) {
                        postReport(AD_ID_SECOND, -1, 1);
                    }
                } else {
                    postReport(AD_ID_SECOND, -1, 1);
                }
                if (adItemsById.containsKey(AD_ID_THIRD)) {
                    BannerItem item = adItemsById.get(AD_ID_THIRD);
                    if (item.reported) {
                        postReport(AD_ID_THIRD, -1, 1);
                    }
                } else {
                    postReport(AD_ID_THIRD, -1, 1);
                }
            } else {
                postReport(AD_ID_FIRST, -1, 1);
                postReport(AD_ID_SECOND, -1, 1);
                postReport(AD_ID_THIRD, -1, 1);
            }
        }
    }

    /**
     * Each slot has one Runnable, so removing it before postDelayed leaves a single pending report
     * per slot, and a newer call replaces the older one. timeSec is in seconds: 30 gives 30000 ms,
     * and 0 runs on the next loop pass. An id of -1 keeps the slot's previous id, and unknown
     * advIds are ignored.
     */
    private void postReport(String advId, int id, long timeSec) {
        if (handler != null) {
            if (AD_ID_FIRST.equals(advId)) {
                if (id != -1) {
                    pos62 = id;
                }
                handler.removeCallbacks(reportTask62);
                handler.postDelayed(reportTask62, timeSec * 1000);
            } else if (AD_ID_SECOND.equals(advId)) {
                if (id != -1) {
                    pos63 = id;
                }
                handler.removeCallbacks(reportTask63);
                handler.postDelayed(reportTask63, timeSec * 1000);
            } else if (AD_ID_THIRD.equals(advId)) {
                if (id != -1) {
                    pos64 = id;
                }
                handler.removeCallbacks(reportTask64);
                handler.postDelayed(reportTask64, timeSec * 1000);
            }
        }
    }

    /**
     * Report tasks skip the dispatch once pages are gone, which also covers release having nulled
     * pagerItems.
     */
    private Runnable reportTask62 = new Runnable() {
        @Override
        public void run() {
            if (pagerItems != null && !pagerItems.isEmpty()) {
                AdManager.dispatchAdvert(AD_ID_FIRST, pos62);
            }
        }
    };

    private Runnable reportTask63 = new Runnable() {
        @Override
        public void run() {
            if (pagerItems != null && !pagerItems.isEmpty()) {
                AdManager.dispatchAdvert(AD_ID_SECOND, pos63);
            }
        }
    };

    private Runnable reportTask64 = new Runnable() {
        @Override
        public void run() {
            if (pagerItems != null && !pagerItems.isEmpty()) {
                AdManager.dispatchAdvert(AD_ID_THIRD, pos64);
            }
        }
    };

    /**
     * Completes loads started in bind. The view is found by the URL tag that bind set, so a page
     * rebound to another URL in the meantime (tag changed or cleared) is not overwritten. The
     * bitmap is rounded and resized once, cached under the URL for later binds, then shown.
     * Failures and cancels leave the placeholder in place.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (pagerItems == null || pagerItems.isEmpty()) {
                return;
            }
            if (TextUtils.isEmpty(s) || bitmap == null || bitmap.isRecycled()) {
                return;
            }
            ImageView imageView = (ImageView) viewPager.findViewWithTag(s);
            if (imageView != null) {
                Bitmap dst = roundCorners(bitmap);
                bitmapCache.put(s, dst);
                imageView.setImageBitmap(dst);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };

    /**
     * One pager page with its views and the data it is bound to. Instances are reused across
     * adapter rebuilds, and the same class shows plain banners and each kind of ad data.
     */
    private class BannerItem {
        private View rootView;
        private ImageView bigImage;
        private ImageView adImage;
        private TextView adTitle;
        private TextView adDesc;
        private View adContainer;
        private ImageView signIcon;
        private AdvertData advert;
        private String advId;
        private Object data;
        /**
         * Whether this binding's exposure has been counted; bind resets it.
         */
        private boolean reported = false;

        BannerItem() {
            rootView = inflater.inflate(R.layout.item_board_carousel_banner_layout, null);
            // Click handling depends on the bound data type. Banners open their link and write a
            // log entry. Ad pages hand off to the matching SDK or handler and record the click. An
            // ad page with no advId or advert does nothing.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != data) {
                        if (data instanceof BannerEntity) {
                            BannerEntity bannerEntity = (BannerEntity) data;
                            BoardHelper.handleUrl(getContext(), bannerEntity.getLinkUrl());

                            LogService.getInstance().logWithMsg(String.valueOf(bannerEntity.getId()), "2038", "", bannerEntity.getTitle() + " 图片" + (bannerEntity.getIndex() + 1));
                        } else if (!TextUtils.isEmpty(advId) && advert != null) {
                            Activity activity = (Activity) getContext();
                            if (data instanceof AdvertData) {
                                AdClickHandler.handleAdExposure(activity, (AdvertData) data, null);
                            } else if (data instanceof NativeADDataRef) {
                                ((NativeADDataRef) data).onClicked(rootView);
                                AdvertTracker.reportClickEvent(null, advId, advert);
                            } else if (data instanceof TtApiAd) {
                                TTApiClient.handleAdClick(activity, (TtApiAd) data);
                                AdvertTracker.reportClickEvent(activity, advId, advert);
                            } else if (data instanceof AdBundleHolder) {
                                com.ixneren.ads.click.AdClickHandler.handleClick(activity, ((AdBundleHolder) data).adRequest, ((AdBundleHolder) data).bundle);
                                AdvertTracker.reportClickEvent(activity, advId, advert);
                            }
                        }
                    }
                }
            });

            bigImage = (ImageView) rootView.findViewById(R.id.carousel_big_image_view);
            rootView.findViewById(R.id.carousel_btm_shader_view).setVisibility(View.GONE);
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) bigImage.getLayoutParams();
            imageParams.width = screenWidth;
            // The big image and the ad container both fill the full banner size.
            imageParams.height = bannerHeight - 0;
            signIcon = (ImageView) rootView.findViewById(R.id.icon_ad_log);
            signIcon.setVisibility(View.GONE);

            adContainer = rootView.findViewById(R.id.carousel_ad_layout);
            FrameLayout.LayoutParams adContainerParams = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
            adContainerParams.width = screenWidth;
            adContainerParams.height = bannerHeight - 0;
            adImage = (ImageView) rootView.findViewById(R.id.carousel_ad_image_view);
            RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
            // The ad image is 0.59 of the width with a height of 0.48 of that; at 1080 px this
            // gives 637 x 305.
            adParams.width = (int) (0.59 * screenWidth);
            adParams.height = (int) (0.48 * adParams.width);
            adDesc = (TextView) rootView.findViewById(R.id.carousel_ad_des_view);
            adTitle = (TextView) rootView.findViewById(R.id.carousel_ad_title_view);
        }

        /**
         * Rebinds the page to new data. It resets the exposure flag and clears the image tag
         * first, so a pending load for the old URL cannot land here. The placeholder is created on
         * first use or after release recycled it. The branch taken follows the runtime type of
         * obj.
         */
        public void bind(String advertId, Object obj, AdvertData advertData) {
            reported = false;
            advId = advertId;
            data = obj;
            advert = advertData;
            bigImage.setTag(null);
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
                placeholderBitmap = createPlaceholder();
            }
            signIcon.setVisibility(View.GONE);
            // A cached rounded bitmap is shown at once. Otherwise the placeholder is shown and the
            // tag set to the URL, so the listener can deliver the loaded bitmap to this view.
            if (obj instanceof BannerEntity) {
                BannerEntity bannerEntity = (BannerEntity) obj;
                adContainer.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(bannerEntity.getImageUrl())) {
                    Bitmap bitmap = bitmapCache.get(bannerEntity.getImageUrl());
                    if (bitmap == null || bitmap.isRecycled()) {
                        bigImage.setImageBitmap(placeholderBitmap);
                        bigImage.setTag(bannerEntity.getImageUrl());
                        ImageLoader.getInstance().displayImage(bannerEntity.getImageUrl(), bigImage, imageLoadListener);
                    } else {
                        bigImage.setImageBitmap(bitmap);
                    }
                } else {
                    bigImage.setImageBitmap(placeholderBitmap);
                }
            } else if (obj instanceof AdvertData) {
                AdvertData data = (AdvertData) obj;
                // adType 1 uses the same layout as the SDK ads, an image plus title and
                // description; any other type is shown as a full banner image through the cache.
                if (data.getAdType() == 1) {
                    bigImage.setVisibility(View.GONE);
                    adContainer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(data.getImageUrl())) {
                        ImageLoader.getInstance().displayImage(data.getImageUrl(), adImage);
                    }

                    adTitle.setText(data.getAdName());
                    adDesc.setText(data.getAdText());
                } else {
                    adContainer.setVisibility(View.GONE);
                    bigImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(data.getImageUrl())) {
                        Bitmap bitmap = bitmapCache.get(data.getImageUrl());
                        if (bitmap == null || bitmap.isRecycled()) {
                            bigImage.setImageBitmap(placeholderBitmap);
                            bigImage.setTag(data.getImageUrl());
                            ImageLoader.getInstance().displayImage(data.getImageUrl(), bigImage, imageLoadListener);
                        } else {
                            bigImage.setImageBitmap(bitmap);
                        }
                    } else {
                        bigImage.setImageBitmap(placeholderBitmap);
                    }
                }
            } else if (obj instanceof NativeADDataRef) {
                // Each SDK branch shows its own sign icon with its own margins, hides the big
                // image and uses the ad container layout.
                FrameLayout.LayoutParams signParams = (FrameLayout.LayoutParams) signIcon.getLayoutParams();
                signParams.rightMargin = 0;
                signParams.bottomMargin = 0;
                signIcon.setImageResource(R.drawable.icon_ad_gdt_sign);
                signIcon.setVisibility(View.VISIBLE);
                NativeADDataRef ad = (NativeADDataRef) obj;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);

                adContainer.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(ad.getImgUrl())) {
                    ImageLoader.getInstance().displayImage(ad.getImgUrl(), adImage);
                }

                adTitle.setVisibility(View.VISIBLE);
                adTitle.setText(ad.getTitle());
                adDesc.setText(ad.getDesc());
            } else if (obj instanceof TtApiAd) {
                FrameLayout.LayoutParams signParams = (FrameLayout.LayoutParams) signIcon.getLayoutParams();
                signParams.rightMargin = DeviceUtils.dpToPx(4);
                signParams.bottomMargin = DeviceUtils.dpToPx(2);
                signIcon.setImageResource(R.drawable.icon_ad_tt_sign);
                signIcon.setVisibility(View.VISIBLE);
                TtApiAd ad = (TtApiAd) obj;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);

                adContainer.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(ad.getImageUrl())) {
                    ImageLoader.getInstance().displayImage(ad.getImageUrl(), adImage);
                }

                adTitle.setVisibility(View.VISIBLE);
                adTitle.setText(ad.getTitle());
                adDesc.setText(ad.getDescription());
            } else if (obj instanceof AdBundleHolder) {
                FrameLayout.LayoutParams signParams = (FrameLayout.LayoutParams) signIcon.getLayoutParams();
                signParams.rightMargin = DeviceUtils.dpToPx(4);
                signParams.bottomMargin = DeviceUtils.dpToPx(2);
                signIcon.setImageResource(R.drawable.icon_ad_dg_sign);
                signIcon.setVisibility(View.VISIBLE);
                AdBundleHolder holder = (AdBundleHolder) obj;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);

                adContainer.setVisibility(View.VISIBLE);
                // Only the first image URL in the bundle is shown.
                if (holder.bundle.bmpurlarr != null && holder.bundle.bmpurlarr.length > 0) {
                    ImageLoader.getInstance().displayImage(holder.bundle.bmpurlarr[0], adImage);
                }

                // Title and description fallback: with img_extra_desc set, the title shows
                // bundle.title and the description shows img_extra_desc. Without it, the title is
                // hidden and the description uses img_extra_title, or bundle.title if that is
                // empty too.
                boolean hasTitle = true;
                String desc = holder.bundle.img_extra_desc;
                if (TextUtils.isEmpty(desc)) {
                    hasTitle = false;
                    desc = holder.bundle.img_extra_title;
                }
                if (TextUtils.isEmpty(desc)) {
                    desc = holder.bundle.title;
                }
                adTitle.setText(hasTitle ? holder.bundle.title : "");
                adTitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
                adDesc.setText(desc);
            }
        }

        View getView() {
            return rootView;
        }

        String getAdvId() {
            return advId;
        }

        /**
         * Called when the page becomes current. Plain banners write a log event when reported is
         * false. Ad pages count once per binding: the SDK-specific impression call (none for
         * AdvertData), then reportShow, then scheduleReport so the slot is refreshed after its
         * carousel time. reported then blocks repeats.
         */
        void reportExposure() {
            if (data != null) {
                if (data instanceof BannerEntity) {
                    if (!reported) {
                        BannerEntity bannerEntity = (BannerEntity) data;
                        LogService.getInstance().logWithMsg(String.valueOf(bannerEntity.getId()), "2037", "", bannerEntity.getTitle() + " 图片" + (bannerEntity.getIndex() + 1));
                    }
                } else if (!TextUtils.isEmpty(advId) && advert != null && !reported) {
                    if (!(data instanceof AdvertData)) {
                        if (data instanceof NativeADDataRef) {
                            ((NativeADDataRef) data).onExposured(rootView);
                        } else if (data instanceof TtApiAd) {
                            TTApiClient.reportUrls(((TtApiAd) data).getShowUrls());
                        } else if (data instanceof AdBundleHolder) {
                            ((AdBundleHolder) data).adRequest.onShowedReport();
                        }
                    }
                    AdvertTracker.reportShow(null, advId, advert);
                    scheduleReport(advert);
                    reported = true;
                }
            }
        }
    }

    /**
     * Pairs a delivered bundle with the request that produced it; the click and impression calls
     * need both.
     */
    private class AdBundleHolder {
        AdRequest adRequest;
        ICliBundle bundle;

        AdBundleHolder(AdRequest request, ICliBundle ICliBundle) {
            adRequest = request;
            bundle = ICliBundle;
        }
    }

    /**
     * Scales pages vertically by their offset from the centre: 1.0 at 0, 0.8 at 1 or -1 and
     * beyond, with alpha kept at 1. At position -0.5 the scale is 0.8 + 0.2 * 0.5 = 0.9.
     */
    private class ScalePageTransformer implements ViewPager.PageTransformer {
        static final float MIN_SCALE = 0.8f;
        static final float MAX_SCALE = 1.0f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1) { // 当前View在屏幕左侧
                page.setScaleY(MIN_SCALE);
                page.setAlpha(1);
            } else if (position <= 0) { // 左侧View滑动过半，左边View靠右侧且在中心点左侧
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)); // 值的范围[min,1]
                float alphaFactor = 1; // 保持不透明
                page.setScaleY(scaleFactor);
                page.setAlpha(alphaFactor);
            } else if (position <= 1) { // 右侧View滑动未过半，左侧滑过中心点
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)); // 值的范围[min,1]
                float alphaFactor = 1; // 保持不透明
                page.setScaleY(scaleFactor);
                page.setAlpha(alphaFactor);
            } else { // 当前View在屏幕右侧，或不在屏幕内
                page.setScaleY(MIN_SCALE);
                page.setAlpha(1);
            }
        }
    }

    /**
     * Serves pages straight from pagerItems; the page View itself is the key object, so
     * isViewFromObject compares identity.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagerItems == null ? 0 : pagerItems.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pagerItems.get(position).getView();
            // Pages are reused across adapter instances, so a view may still sit in the pager from
            // a previous adapter and has to be detached before it is added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged drop and re-create every page, since positions
         * shift whenever ads are spliced in.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Produces a screenWidth x bannerHeight ARGB copy with 8 px rounded corners. A round rect is
     * drawn first as a mask. The source, stretched to that size without keeping its aspect ratio,
     * is then drawn with SRC_IN, so only the pixels inside the mask remain. The intermediate
     * scaled bitmap is recycled afterwards.
     */
    private Bitmap roundCorners(Bitmap src) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);

        Bitmap dst = Bitmap.createBitmap(screenWidth, bannerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawRoundRect(new RectF(0, 0, screenWidth, bannerHeight), 8, 8, paint);
        Bitmap scaled = Bitmap.createScaledBitmap(src, screenWidth, bannerHeight, false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        recycleBitmap(scaled);

        return dst;
    }

    /**
     * Shared placeholder for all pages, built lazily in bind and recycled in release.
     */
    private Bitmap placeholderBitmap;

    /**
     * Light gray fill with the default logo centred; for example, a 200 px wide logo on a 1080 px
     * width starts at x = 440. The logo is recycled after drawing, and the result is rounded like
     * loaded images.
     */
    private Bitmap createPlaceholder() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, bannerHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.light_gray));
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_big);
        canvas.drawBitmap(logo, (screenWidth - logo.getWidth()) / 2, (bannerHeight - logo.getHeight()) / 2, null);
        recycleBitmap(logo);
        return roundCorners(bitmap);
    }

    /**
     * Null and already-recycled bitmaps are skipped, so it can be called on the shared placeholder
     * more than once.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
