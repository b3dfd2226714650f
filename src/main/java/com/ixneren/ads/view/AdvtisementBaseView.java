/*
 * Gives ad slot views a shared lifecycle: it reads the slot id and auto-load flag from layout
 * attributes, calls the subclass setupView during construction and posts a delayed ad request on a
 * main-looper handler. It also pauses, resumes and destroys the view in step with window focus and
 * detachment. Ads are requested through AdManager and come back as AdvertData events on the event
 * bus, which subclasses receive in onEventMainThread after registerBus. The paused flag is shared
 * by these paths: it gates the delayed request and the focus-driven resume, and subclasses can
 * read it through isPaused.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixneren.ads.AdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.readerapi.EventBus.EventBusManager;
import com.mianfeia.book.R;

public abstract class AdvtisementBaseView extends RelativeLayout  {

    // 广告来源标识
    public static final String JUXIAO = "JUXIAO";
    public static final String GDT = "GDT";
    public static final String GDT_MD = "GDT_MD";
    public static final String GDT_MDWT = "GDT_MDWT";
    public static final String GDT_FEED = "GDT_FEED";
    public static final String SHELFGIFT = "SHELFGIFT";
    public static final String TT_API="TT_API";
    public static final String TT_API_02="TT_API_02";
    public static final String TT_API_03="TT_API_03";
    public static final String TT_SDK="TT_SDK";
    public static final String TT_VIDEO_SDK="TT_VIDEO_SDK";
    public static final String DIAN_GUAN="DIAN_GUAN";
    public static final String DIAN_GUAN_2="DIAN_GUAN_2";
    public static final String DIAN_GUAN_3="DIAN_GUAN_3";
    public static final String TT_FEED="TT_FEED";
    public static final String BAI_DU="BAI_DU";
    public static final String BAI_DU_BIG="BAI_DU_BIG";
    public static final String BAI_DU_URL = "BAI_DU_URL";
    public static final String GDT_MD_BIG = "GDT_MD_BIG";


    public static final String LY_SDK="LY_SDK";
    public static final String GDT_SDK="GDT_SDK";

    /**
     * True from pause, onSaveInstanceState or destroy until resume; while true the delayed ad
     * request is skipped and focus regain tries to resume.
     */
    protected boolean paused = false;
    protected String advId;
    protected String pageId;
    /**
     * Defaults to false. The attribute constructors set it to true unless the layout sets it to
     * false. When it is false, requestAd and the bus helpers do nothing and getAdvertisementData
     * is the way to load.
     */
    protected boolean autoLoad;
    protected AdStatusListener listener;
    protected Context context;
    protected Handler handler;
    protected AdDatePrefs manager;

    /**
     * Reads no attributes, so advId stays null and autoLoad false unless a subclass sets them.
     */
    protected AdvtisementBaseView(Context context) {
        super(context);
        this.context = context;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // setupView runs before the subclass constructor body and its field initializers, so an
        // override must not depend on its own initialized fields.
        setupView();
    }

    public AdvtisementBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public AdvtisementBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.adviewstyle);
        // Index 0 is the slot id and index 1 the auto-load flag; when the flag is missing it
        // counts as true.
        advId = a.getString(0);
        if (a.hasValue(1)) {
            autoLoad = a.getBoolean(1, true);
        } else {
            autoLoad = true;
        }
        a.recycle();


        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        setupView();
    }

    protected abstract void setupView();

    protected abstract void teardownView();

    protected abstract void onPaused();

    protected abstract void onResumed();

    public void setPageId(String pageId){
        this.pageId = pageId;
    }

    public void setAdViewListener(AdStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Posts a one-shot request 100 ms later for slot GG-31 and 200 ms later for any other slot.
     * paused is checked when the runnable runs, and pause also clears the handler queue, so
     * pausing within that window cancels the request. Resume does not post it again.
     */
    public void requestAd() {
        if (autoLoad) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        AdManager.dispatchAdvertById(advId);
                    }
                }
            }, "GG-31".equals(advId)?100:200);
        }
        // The prefs singleton is fetched even when autoLoad is false.
        manager = AdDatePrefs.getInstance();
    }

    protected void clearPendingCallbacks() {
        if (handler != null) {
            // Removes every pending runnable on this handler, including a queued ad request and a
            // queued focus resume.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        // Routes through the private handler rather than the view's own queue, so
        // clearPendingCallbacks reaches everything posted here; it returns true even when the
        // handler is null and nothing was removed.
        if (handler != null) {
            handler.removeCallbacks(action);
        }
        return true;
    }

    /**
     * 未自动加载时主动请求广告数据
     */
    public void getAdvertisementData() {
        // Dispatches at once and without the paused check, unlike requestAd.
        if (!autoLoad){
            AdManager.dispatchAdvertById(advId);
        }
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        // Returns true even after destroy, when handler is null and the action is dropped.
        if (handler != null) {
            handler.postDelayed(action, delayMillis);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching destroys the view, so a subclass override that calls super first has already
        // been torn down before its own steps run.
        destroy();

    }

    /**
     * Callbacks are cleared before handler is nulled, because afterwards nothing can reach them.
     * handler is recreated only by a subclass that restores it on re-attach; until then requestAd
     * calls post nothing.
     */
    protected void destroy() {
        // paused stays true after destroy; focus regain cannot bring it back, because postDelayed
        // posts nothing once handler is null.
        paused = true;
        clearPendingCallbacks();
        handler = null;
        teardownView();
        context = null;
        listener = null;

    }

    public final void pause() {
        // Repeated calls are no-ops: a second pause neither clears callbacks nor calls onPaused
        // again, and resume calls onResumed only after a pause.
        if (!paused) {
            paused = true;
            clearPendingCallbacks();
            onPaused();
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            onResumed();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saving instance state pauses the view, which comes back through the focus path once the
        // window regains focus.
        pause();
        paused = true;
        return super.onSaveInstanceState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A missing listener counts as ready. For example, with listener null, gaining focus while
        // paused schedules focusRunnable 200 ms later, and losing focus before then removes it.
        boolean isReady = listener != null ? listener.isAdReady() : true;
        if (hasWindowFocus && paused && isReady) {
            postDelayed(focusRunnable, 200);
        } else if (!hasWindowFocus) {
            removeCallbacks(focusRunnable);
        }
    }

    /**
     * 重新获得焦点时恢复广告
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time, because focus or readiness may have changed during the
            // 200 ms delay.
            boolean isReady =  listener != null ? listener.isAdReady() : true;
            if (hasWindowFocus() && paused && isReady) {
                resume();
                paused = false;
            }
        }
    };



    public abstract void onEventMainThread(AdvertData advertData);

    protected void registerBus(Object subscriber){
        // Skipped when autoLoad is false, and the isRegistered check keeps repeated attaches from
        // registering twice.
        if (true == autoLoad){
            if (!EventBusManager.getInstance().isRegistered(subscriber)) {
                EventBusManager.getInstance().register(subscriber);
            }
        }
    }

    protected void unregisterBus(Object subscriber){
        if (true == autoLoad){
            if (EventBusManager.getInstance().isRegistered(subscriber)) {
                EventBusManager.getInstance().unregister(subscriber);
            }
        }
    }

}
