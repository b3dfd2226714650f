/*
 * Compact banner row for a native feed ad, built from an ad object and a slot id. The ad-object
 * constructor picks a layout by slot id, finds its children, sets the background and then calls
 * bindData. bindData reads the icon url, title, description and button text from a
 * NativeADDataRef, ICliBundle or TTFeedAd, toggles the two sign images and loads the icon through
 * ImageLoader. The three standard view constructors inflate nothing, so every child field stays
 * null for views built that way.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.ixneren.reader.ui.util.GlobalApp;
import com.elvenor.advlib.core.ICliBundle;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;

public class FeedsBannerView extends RelativeLayout implements View.OnClickListener {
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private ImageView gdtSignView;
    private ImageView toutiaoLogoView;
    private View rootView;
    private TextView clickButton;

    /**
     * Returns the icon view found by the ad-object constructor; it is null for views made through
     * the standard constructors.
     */
    public ImageView getmIcon() {
        return iconView;
    }

    public FeedsBannerView(Context context) {
        super(context);
    }

    public FeedsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedsBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Inflates with the application context from GlobalApp rather than an activity context.
     */
    public FeedsBannerView(Object adObj, String mAdvId) {
        super(GlobalApp.getInstance());
        // Only slot "GG-14" gets the layout with a button, and only for it is clickButton looked
        // up below.
        if (TextUtils.equals("GG-14", mAdvId)) {
            rootView = LayoutInflater.from(GlobalApp.getInstance()).inflate(R.layout.layout_feeds_banner_with_button_view, this, true);
        } else {
            rootView = LayoutInflater.from(GlobalApp.getInstance()).inflate(R.layout.layout_feeds_banner_view, this, true);
        }
        iconView = (ImageView) rootView.findViewById(R.id.banner_img_icon);
        titleView = (TextView) rootView.findViewById(R.id.banner_txt_title);
        descView = (TextView) rootView.findViewById(R.id.banner_txt_dec);
        gdtSignView = (ImageView) rootView.findViewById(R.id.img_gdt_sign);
        toutiaoLogoView = (ImageView) rootView.findViewById(R.id.toutiao_ad_logo);
        // Slot "GG-30" gets a transparent background; every other slot gets white.
        if ("GG-30".equals(mAdvId)) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            rootView.setBackgroundColor(Color.WHITE);
        }

        if (TextUtils.equals("GG-14", mAdvId)) {
            clickButton = (TextView) rootView.findViewById(R.id.ad_click);
        }
        bindData(adObj);
    }

    public void bindData(Object adObj) {
        String adIconUrl = null;
        String adTitle = null;
        String adDescription = null;
        // The default button text is "details", replaced by the download string for app or
        // download ads.
        String clickButtonContent = getContext().getResources().getString(R.string.ad_view_details);

        // A null ad object leaves every view untouched; an object of none of the three types still
        // reaches the shared step below with a null icon url, title and description.
        if (adObj != null) {
            if (adObj instanceof NativeADDataRef) {
                gdtSignView.setVisibility(View.VISIBLE);
                toutiaoLogoView.setVisibility(View.GONE);
                NativeADDataRef gdtAd = (NativeADDataRef) adObj;
                adIconUrl = gdtAd.getIconUrl();
                adTitle = gdtAd.getTitle();
                adDescription = gdtAd.getDesc();
                clickButtonContent = gdtAd.isAPP() ? getContext().getResources().getString(R.string.ad_download) : clickButtonContent;
            } else if (adObj instanceof ICliBundle) {
                ICliBundle bundle = (ICliBundle) adObj;
                gdtSignView.setVisibility(View.GONE);
                toutiaoLogoView.setVisibility(View.GONE);
                // Only the first entry of the bundle's image url array is used, as the icon.
                adIconUrl = bundle.bmpurlarr[0];
                adTitle = bundle.title;
                adDescription = "";
            } else if (adObj instanceof TTFeedAd) {
                TTFeedAd ad = (TTFeedAd) adObj;
                gdtSignView.setVisibility(View.GONE);
                toutiaoLogoView.setVisibility(View.VISIBLE);
                TTImage image = ad.getIcon();
                // An icon that is missing or not valid leaves the url null.
                if (image != null && image.isValid()) {
                    adIconUrl = image.getImageUrl();
                }
                adTitle = ad.getTitle();
                adDescription = ad.getDescription();
                // 4: 下载类广告
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    // Every other interaction type keeps the default details text.
                    clickButtonContent = getContext().getResources().getString(R.string.ad_download);
                }
            }
            ImageLoader.getInstance().displayImage(adIconUrl, iconView);
            titleView.setText(adTitle);
            descView.setText(adDescription);
            // clickButton is non-null only for slot "GG-14", so other layouts skip the button
            // text.
            if (clickButton != null) {
                clickButton.setText(clickButtonContent);
            }
        }
    }

    public void onAttach() {

    }

    /**
     * Nothing in this class registers the view as a click listener, and the handler is empty.
     */
    @Override
    public void onClick(View v) {
    }
}
