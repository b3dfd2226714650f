/*
 * Full-screen popup that shows one ad image with a close button. The constructor sizes the popup
 * to the screen, inflates the layout, loads the image and sends clicks on both views to onClick.
 * Tapping the image passes the ad to AdClickHandler.handleAdExposure before dismissing; tapping
 * close only dismisses. Every dismiss calls the caller's listener and then clears activity and
 * advertData, so a dismissed instance cannot be shown again through showAtCenter.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaqueAdPopup extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    private AdvertData advertData;

    public PlaqueAdPopup(Activity activity, AdvertData advertData, final OnDismissListener dismissListener) {
        super(activity);
        this.activity = activity;
        this.advertData = advertData;
        // Wraps the caller's optional listener, which is skipped when null; the references are
        // cleared only after it has run.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                PlaqueAdPopup.this.activity = null;
                PlaqueAdPopup.this.advertData = null;
            }
        });
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.read_night_mode_color)));
        // The width comes from the pair's first value and the height from its second, so the popup
        // covers the whole screen.
        Pair<Integer, Integer> pair = DeviceUtils.getScreenSize();
        setWidth(pair.first);
        setHeight(pair.second);
        // Focusable so that the popup receives key input and the image can take the focus
        // requested below.
        setFocusable(true);

        View contentView = LayoutInflater.from(this.activity).inflate(R.layout.advertise_plaque_view, null);
        setContentView(contentView);
        ImageView mImageView = (ImageView) contentView.findViewById(R.id.ad_plaque_image_view);
        ImageLoader.getInstance().displayImage(advertData.getImageUrl(), mImageView);
        mImageView.setOnClickListener(this);
        contentView.findViewById(R.id.adv_plaque_closed_view).setOnClickListener(this);
        mImageView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.adv_plaque_closed_view:{
                dismiss();
                break;
            }
            case R.id.ad_plaque_image_view:{
                AdClickHandler.handleAdExposure(activity, advertData,null);
                dismiss();
            }
            default:{
                break;
            }

        }
    }

    public void showAtCenter(View parent) {
        // Returns without showing when the popup was dismissed (activity is cleared) or when the
        // activity is finishing, since a window cannot be attached to an activity that is going
        // away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        super.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
