/*
 * Bookshelf popup ad slot that opens a ShelfBottomDialog for a matching ad. On attach the view
 * subscribes to the event bus and requests an ad. An event passes only if its advId matches this
 * slot, it is visible and its ad type is 1. Two seconds later the dialog opens in the hosting
 * activity, unless AdDatePrefs says this ad id was already shown or the activity's version dialog
 * is up. The last dialog created is kept so callers can query or dismiss it.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.dialog.ShelfBottomDialog;
import com.ixneren.reader.ui.util.AdDatePrefs;

/**
 * 广告--书架弹窗
 */
public class AdvtisementShelfPopupView extends AdvtisementBaseView {

    /**
     * One store shared by every instance, fetched once when the class loads and looked up by the
     * ad id in string form.
     */
    private static AdDatePrefs adStore = AdDatePrefs.getInstance();

    public AdvtisementShelfPopupView(Context context) {
        super(context);
    }

    public AdvtisementShelfPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvtisementShelfPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupView() {
    }

    @Override
    protected void teardownView() {
        // Only drops the reference; a dialog that is still open is not dismissed here.
        shelfDialog = null;
    }

    @Override
    protected void onPaused() {
    }

    @Override
    protected void onResumed() {
    }

    private ShelfBottomDialog shelfDialog;

    @Override
    public void onEventMainThread(final AdvertData data) {
        // All five checks must pass; a visible ad of any type other than 1 is ignored.
        if (data != null && !TextUtils.isEmpty(data.getAdvId()) && data.getAdvId().equals(advId) && data.isVisiable() && data.getAdType() == 1) {

            // The shown-before and version-dialog checks run when the delayed task fires, not when
            // the event arrives, so a version dialog opened during the 2000 ms wait still
            // suppresses the popup.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Appending "" turns the id into its string form, the key the store is queried
                    // with, e.g. an id of 42 becomes "42".
                    boolean isShown = adStore != null && adStore.hasShown(data.getId() + "");
                    boolean isVersionDialogShowing = ((FrameActivity) context).isVersionDialogShow();
                    if (!isVersionDialogShowing && !isShown) {
                        // Each run that passes the checks creates a new dialog and overwrites the
                        // field, so only the latest one can be dismissed through this view.
                        shelfDialog = ShelfBottomDialog.newInstance(data);
                        shelfDialog.showInActivity((Activity) context);
                    }
                }
            }, 2000);
        }

    }


    public boolean isShelfDialogShowing() {
        // Returns false when no dialog has been created yet or after teardown has cleared it.
        return shelfDialog != null ? shelfDialog.isDialogShowing() : false;
    }

    public void dismissShelfDialog() {
        // Dismiss is called only while the dialog reports itself showing.
        if (isShelfDialogShowing()) {
            shelfDialog.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerBus(AdvtisementShelfPopupView.this);
        requestAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterBus(AdvtisementShelfPopupView.this);
    }
}
