/*
 * Shows a bottom dialog for one advert passed in through the arguments bundle, with the advert
 * image, an optional description line and an action button. initContent reads the advert back,
 * wires the click listeners and starts an asynchronous image load; once the bitmap arrives, the
 * image view is resized to the screen width. Tapping the image or the action button dismisses the
 * dialog, passes the advert to AdClickHandler and reports a click. The close button only
 * dismisses. Every dismissal then records the advert id in AdDatePrefs and reports a show event,
 * so the show report is sent when the dialog closes.
 */
package com.ixneren.reader.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ShelfBottomDialog extends BaseDialog  implements View.OnClickListener{
    /**
     * The advert is stored as a Serializable under the "ad" key, and initContent reads it back
     * from the same key.
     */
    public static ShelfBottomDialog newInstance(AdvertData ad) {
        ShelfBottomDialog shelfBottomDialog = new ShelfBottomDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ad", ad);
        shelfBottomDialog.setArguments(bundle);
        return shelfBottomDialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_shelf_bottom_ad_layout;
    }

    /**
     * This is shared by all instances and used only in onDismiss, where it marks the advert as
     * shown under its id converted to a string.
     */
    private static AdDatePrefs adRecords = AdDatePrefs.getInstance();
    private  ImageView adImageView;
    private  ImageView closeButton;
    private TextView descView;
    private TextView clickButton;
    private AdvertData advert;

    @Override
    protected void initContent(Bundle bundle) {

        // The advert may be null. In that case only the click listeners are set and the views keep
        // their layout defaults.
        advert = (AdvertData)bundle.getSerializable("ad");

        adImageView = (ImageView)findViewInContent(R.id.img_ad_detail);
        closeButton = (ImageView)findViewInContent(R.id.img_close_btn);
        descView = (TextView) findViewInContent(R.id.txt_ad_desc);
        clickButton = (TextView) findViewInContent(R.id.txt_click_btn);
        adImageView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        clickButton.setOnClickListener(this);

        if(advert!=null){

            // The description view shows the advert's SDK id text when present and is hidden
            // otherwise, so the empty row takes no space.
            if(TextUtils.isEmpty(advert.getSdkId())){
                descView.setVisibility(View.GONE);
            }else{
                descView.setVisibility(View.VISIBLE);
                descView.setText(advert.getSdkId());
            }

                // A default picture is shown centred until the remote image loads.
                // onLoadingComplete later switches the scale type to FIT_XY and resizes the view.
                adImageView.setImageResource(R.drawable.icon_default_big);
                adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoader.getInstance().displayImage(advert.getImageUrl(),
                        adImageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view,
                                                        FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view,
                                                          Bitmap bitmap) {
                                // If the bitmap is null or recycled, the placeholder stays with
                                // CENTER_INSIDE.
                                if(bitmap != null && !bitmap.isRecycled()){
                                    adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // This factor maps the bitmap width onto the screen width, and
                                    // the same factor scales the height so the aspect ratio
                                    // survives FIT_XY. For example, a 1080-pixel screen and a
                                    // 540x300 bitmap give 2.0, so the view becomes 1080x600.
                                    float scaleValue = DeviceUtils.getScreenSize().first*1f/bitmap.getWidth();
                                    LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams
                                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    // The width is overwritten from MATCH_PARENT to the exact
                                    // screen width in pixels.
                                    lp.width = DeviceUtils.getScreenSize().first ;
                                    lp.height = (int)(bitmap.getHeight()* scaleValue);
                                    adImageView.setLayoutParams(lp);
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });

               // Ad URL type 2 gets its own button label, and every other type shares the second
               // label.
               if(advert.getAdUrlType()==2){
                   clickButton.setText("立即观看");
               }else{
                   clickButton.setText("查看详情");
               }

        }

    }

    @Override
    public void onClick(View view) {
        // The image and the action button are handled identically: dismiss, hand the advert to
        // AdClickHandler, then report a click only when an advert exists.
        switch (view.getId()){
            case R.id.img_ad_detail:
                dismiss();
                AdClickHandler.handleAdClick(getActivity(), advert, null);
                if (advert != null) {
                    AdvertTracker.reportClickEvent(null, advert.getAdvId(), advert);
                }
                break;
            case R.id.txt_click_btn:
                dismiss();
                AdClickHandler.handleAdClick(getActivity(), advert, null);
                if (advert != null) {
                    AdvertTracker.reportClickEvent(null, advert.getAdvId(), advert);
                }
                break;
            case R.id.img_close_btn:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal handling runs first. After it, the record and the show report happen
        // on every dismissal, including ones not started by this class's buttons.
        super.onDismiss(dialog);
        if(advert!=null){
            // The record key is the advert id as a string, and the stored value is true.
            if (adRecords != null)
                adRecords.saveRecord("" + advert.getId(), true);
            AdvertTracker.reportShow(null, advert.getAdvId(), advert);//展示上报
        }
    }
}
