/*
 * Splash-screen ad slot. setupView inflates the advertise_view layout into this view and hides its
 * plaque layout. Matching ad events go to an AdDisplayController that is created once from the
 * activity, the click listener, the inflated view and the slot's advId. Attaching subscribes to
 * the event bus and requests an ad, and detaching unsubscribes. teardownView destroys the
 * controller.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdDisplayController;
import com.mianfeia.book.R;

public class AdvtisementSpreadView extends AdvtisementBaseView {


    public AdvtisementSpreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvtisementSpreadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 启动页广告adView
    private View adView;
    /**
     * Captured when the controller is created, so a listener set after the first matching event
     * never reaches the existing controller.
     */
    private AdDisplayController.AdEventListener clickListener;
    public void setClickListener(AdDisplayController.AdEventListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void setupView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root passed in, so adView is this view
        // itself, now holding the layout's children.
        adView = inflater.inflate(R.layout.advertise_view, this, true);
        RelativeLayout adLayout = (RelativeLayout) adView.findViewById(R.id.adv_plaque_layout);
        // The plaque layout starts hidden; showing it is left to the controller.
        adLayout.setVisibility(View.GONE);
    }

    @Override
    protected void teardownView() {
        if (spreadController != null) {
            // Destroying and then nulling lets a later matching event build a fresh controller.
            spreadController.destroy();
            spreadController = null;
        }
    }

    private AdDisplayController spreadController;

    @Override
    protected void onPaused() {
    }

    @Override
    protected void onResumed() {
    }

    @Override
    public void onEventMainThread(AdvertData data) {
        if (data != null && !TextUtils.isEmpty(data.getAdvId()) && data.getAdvId().equals(advId)) {
            // The first matching event creates the controller; later events reuse it with the same
            // listener and view.
            if (null == spreadController) {
                spreadController = new AdDisplayController((Activity) context, clickListener, adView, advId);
            }
            spreadController.showAd(data);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerBus(AdvtisementSpreadView.this);
        requestAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterBus(AdvtisementSpreadView.this);
    }
}
