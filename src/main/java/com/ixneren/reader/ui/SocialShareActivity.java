/*
 * Shows a share panel pinned to the bottom of the screen with four buttons. Each button posts a
 * web link (title, description, thumbnail, target URL) to its platform through the UMeng social
 * SDK. The content comes from the "content_value" extra when given; otherwise each platform builds
 * its own default content. For the "bookRead" type, the content is later updated in the background
 * with the book's introduction and cover. A click logs an event, broadcasts a pending result to
 * the optional "callback_action" and calls shareWithValues; the SDK's listener callbacks below
 * then finish the panel.
 */
package com.ixneren.reader.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four platform buttons and as the UMShareListener for every
 * share it starts, so share outcomes arrive in onResult, onError and onCancel below.
 */
public class SocialShareActivity extends AnalyticsSupportedActivity implements View.OnClickListener, UMShareListener {
    private View derivativeView;
    private TextView titleView;
    private TextView wechatButton;
    private TextView wechatCircleButton;
    private TextView qqButton;
    private TextView qzoneButton;
    private ShareAction shareAction;
    /**
     * Share content keyed by share_title, share_desc, share_targeturl, share_contenturl and
     * optionally share_bookId or share_id. While it is null, clicks build per-platform defaults
     * and the share callbacks show toasts.
     */
    private ContentValues shareValues;
    /**
     * Action of the broadcast sent by sendResultBroadcast; null or empty means no broadcast is
     * sent.
     */
    private String callbackAction;
    /**
     * Value of the "share" extra; it selects the book fetch in onCreate and the page code in
     * reportShareClick.
     */
    private String shareType;
    /**
     * Reused buffer for the panel's on-screen x and y, refilled on every touch down.
     */
    private int[] shareLocation;
    private View shareLayout;

    /**
     * The only action DismissReceiver reacts to; receiving it closes the panel.
     */
    private static final String DISMISS_ACTION = "com.cysanor.wwlive.panel.dismiss";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchors the window to the bottom edge; onWindowFocusChanged later sets its width and
        // wrap-content height.
        getWindow().setGravity(Gravity.BOTTOM);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }else{
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.share_activity_ygzhang);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Outside touches do not finish the activity automatically; onTouchEvent closes it only
        // for presses above the panel.
        setFinishOnTouchOutside(false);
        shareLayout = findViewById(R.id.share_activity_layout);
        shareLocation = new int[2];
        titleView = (TextView) findViewById(R.id.share_activity_title);
        derivativeView = findViewById(R.id.derivative_videw);
        wechatButton = (TextView) findViewById(R.id.umeng_share_wechat);
        wechatCircleButton = (TextView) findViewById(R.id.umeng_share_wechat_wxcircle);
        qqButton = (TextView) findViewById(R.id.umeng_share_qq);
        qzoneButton = (TextView) findViewById(R.id.umeng_share_qzone);
        wechatButton.setOnClickListener(this);
        wechatCircleButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);

        Intent intent = getIntent();
        shareType = intent.getStringExtra("share");
        // Every branch stores a non-null content_value the same way, and initFromIntent reads that
        // extra again. Only bookRead also starts fetchBookInfo.
        if (!TextUtils.isEmpty(shareType)) {
            ContentValues value;
            switch (shareType) {
                case "bookDetail":
                    value = intent.getParcelableExtra("content_value");
                    if (value != null) {
                        this.shareValues = value;
                    }
                    break;
                case "bookRead":
                    value = intent.getParcelableExtra("content_value");
                    if (value != null) {
                        this.shareValues = value;
                    }
                    // Passes null when content_value is absent, and fetchBookInfo then does
                    // nothing. The fetch later writes into shareValues, so it depends on the value
                    // being stored just above.
                    fetchBookInfo(value != null ? value.getAsString("share_bookId") : null);
                    break;
                case "h5Web":
                    value = intent.getParcelableExtra("content_value");
                    if (value != null) {
                        this.shareValues = value;
                    }
                    break;
                default:
                    value = intent.getParcelableExtra("content_value");
                    if (value != null) {
                        this.shareValues = value;
                    }
                    break;

            }
        }

        // QQ, Qzone and derivativeView are made visible for every share type.
        qqButton.setVisibility(View.VISIBLE);
        qzoneButton.setVisibility(View.VISIBLE);
        derivativeView.setVisibility(View.VISIBLE);



        // Must run after the views are bound, because it recolours them and registers the receiver
        // that onDestroy unregisters.
        initFromIntent(intent);

        // Hands the saved bundle back to the SDK, pairing with onSaveInstanceState below. All four
        // authorization callbacks are left empty, so any outcome is ignored.
        UMShareAPI.get(this).fetchAuthResultWithBundle(this, savedInstanceState, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });

    }

    @Override
    public String getPageId() {
        return null;
    }

    /**
     * Requests the listed permissions only on Android M and above, where runtime grants apply. The
     * reply arrives with request code 123.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.CALL_PHONE",
                            "android.permission.READ_LOGS",
                            "android.permission.READ_PHONE_STATE",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.SET_DEBUG_APP",
                            "android.permission.SYSTEM_ALERT_WINDOW",
                            "android.permission.GET_ACCOUNTS",
                            "android.permission.WRITE_APN_SETTINGS"
                    }
                    , 123
            );
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the SDK store its state in the same bundle that onCreate later passes to
        // fetchAuthResultWithBundle.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on each focus gain. The window width becomes the first value of
            // DeviceUtils.getScreenSize(), and its height wraps the content.
            getWindow().setLayout((int) DeviceUtils.getScreenSize().first, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a press, the raw touch Y is compared with the panel's top edge. For example, with the
        // panel top at 1400 px, a touch at 900 px finishes the activity and one at 1500 px does
        // not. Other actions only pass through to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            shareLayout.getLocationOnScreen(shareLocation);
            if (event.getRawY() < shareLocation[1]) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    private void initFromIntent(Intent intent) {
        // Registered here and unregistered in onDestroy, so this method runs once per instance,
        // from onCreate.
        dismissReceiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DISMISS_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The live plug-in runs inside this app, so its broadcast needs no export.
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, filter);
        }
        if (intent != null) {
            callbackAction = intent.getStringExtra("callback_action");
            // Re-reads content_value, so shareValues ends up with the same non-null value for
            // every share type.
            ContentValues value = intent.getParcelableExtra("content_value");
            if (value != null) {
                shareValues = value;
            }
            String colorBackground = intent.getStringExtra("background_color");
            String titlColor = intent.getStringExtra("text_color");
            if (!TextUtils.isEmpty(colorBackground)) {
                // Color strings must be in a form Color.parseColor accepts, such as "#RRGGBB" or
                // "#AARRGGBB"; any other string makes it throw during onCreate.
                shareLayout.setBackgroundColor(Color.parseColor(colorBackground));
            }
            if (!TextUtils.isEmpty(titlColor)) {
                int color = Color.parseColor(titlColor);
                wechatButton.setTextColor(color);
                wechatCircleButton.setTextColor(color);
                qqButton.setTextColor(color);
                qzoneButton.setTextColor(color);
                titleView.setTextColor(color);
                // Whenever a text colour is given, the divider also gets a fixed dark grey,
                // regardless of that colour.
                derivativeView.setBackgroundColor(Color.parseColor("#FF555555"));
            }
            // The title stays visible unless the caller passes show_title=false.
            boolean showTitle = intent.getBooleanExtra("show_title", true);
            titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reuses one ShareAction per activity and sets text, web media and platform on it before each
     * share. Outcomes return to this activity's UMShareListener methods. value must be non-null;
     * missing keys yield null strings that are handed to the SDK as they are.
     */
    public void shareWithValues(SHARE_MEDIA share_media, ContentValues value) {
        if (shareAction == null) {
            shareAction = new ShareAction(this);
        }
        String title = value.getAsString("share_title");
        String desc = value.getAsString("share_desc");
        String targetUrl = value.getAsString("share_targeturl");
        String contentUrl = value.getAsString("share_contenturl");

        shareAction.withText(title);

        UMWeb web = new UMWeb(targetUrl);
        web.setTitle(title);
        // share_contenturl serves as the thumbnail image URL and share_targeturl as the shared
        // page link.
        web.setThumb(new UMImage(this, contentUrl));
        web.setDescription(desc);
        shareAction.withMedia(web);
        shareAction.setPlatform(share_media).setCallback(this).share();
    }

    /**
     * 上报统计数据
     */
    private void reportStatistics(String didType, String bookID, String did) {
        // The argument order differs from this method's parameters: did goes first, then bookID,
        // then didType.
        LogService.getInstance().logWithDid(did, bookID, didType);
    }

    /**
     * Default QQ and Qzone content used when no content_value was given: the app name, a stock
     * text, and image and page URLs from UrlManager.
     */
    private ContentValues buildQqShareValues() {
        ContentValues value = new ContentValues();
        value.put("share_title", getString(com.ly.adpoymer.R.string.app_name));
        value.put("share_desc", getString(R.string.social_content));
        value.put("share_contenturl", UrlManager.getShareImgUrl());
        value.put("share_targeturl", UrlManager.getShareContentUrl());
        return value;
    }

    /**
     * Same as buildQqShareValues, except the target URL comes from getWXShareContentUrl.
     */
    private ContentValues buildWechatShareValues() {
        ContentValues value = new ContentValues();
        value.put("share_title", getString(com.ly.adpoymer.R.string.app_name));
        value.put("share_desc", getString(R.string.social_content));
        value.put("share_contenturl", UrlManager.getShareImgUrl());
        value.put("share_targeturl", UrlManager.getWXShareContentUrl());
        return value;
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // Result 1 marks success. The AdClickReporter call and the toast happen only for default
        // content.
        sendResultBroadcast(share_media, 1);
        if (shareValues == null) {
            AdClickReporter.report(-1, -1, 5, "");
            ToastUtil.showToast(R.string.txt_share_success);
        }
        // WebViewActivity checks for 200 to run its page's share-complete script.
        setResult(200);
        finish();


    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        WvLogger.i4(this, "socialutils onStart........");
    }


    /**
     * Broadcasts the platform name and a result code: 0 on click before sharing starts, 1 on
     * success. Errors and cancels broadcast nothing.
     */
    private void sendResultBroadcast(SHARE_MEDIA share_media, int result) {
        if (!TextUtils.isEmpty(callbackAction) && share_media != null) {
            Intent intent = new Intent(callbackAction);
            intent.putExtra("share", share_media.toString());
            intent.putExtra("result", result);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        // Toasts only for default content. The activity finishes without calling setResult, so the
        // caller receives RESULT_CANCELED.
        if (shareValues == null) {
            ToastUtil.showToast(R.string.txt_share_fail);
        }
        finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        // Like onError: toasts only for default content and finishes without a result.
        if (shareValues == null) {
            ToastUtil.showToast(R.string.txt_share_cancel);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the SDK so that shares completed in another app reach the
        // listener methods above.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        ContentValues value;
        // Each branch logs click id "1-1" to "1-4", broadcasts result 0, then shares only if the
        // platform's package is installed. WeChat and Moments fall back to the WeChat defaults; QQ
        // and Qzone fall back to the QQ defaults.
        switch (v.getId()) {
            case R.id.umeng_share_wechat:
                reportShareClick("1-1");
                sendResultBroadcast(SHARE_MEDIA.WEIXIN, 0);
                if (!DeviceUtils.isAppInstalled("com.tencent.mm")) {
                    ToastUtil.showToast(R.string.txt_install_weixin);
                } else {
                    value = shareValues == null ? buildWechatShareValues() : shareValues;
                    if (value != null) {

                        shareWithValues(SHARE_MEDIA.WEIXIN, value);

                    }
                }
                break;
            case R.id.umeng_share_wechat_wxcircle:
                reportShareClick("1-2");
                sendResultBroadcast(SHARE_MEDIA.WEIXIN_CIRCLE, 0);
                if (!DeviceUtils.isAppInstalled("com.tencent.mm")) {
                    ToastUtil.showToast(R.string.txt_install_weixin);
                } else {
                    value = shareValues == null ? buildWechatShareValues() : shareValues;
                    if (value != null) {

                        shareWithValues(SHARE_MEDIA.WEIXIN_CIRCLE, value);

                    }
                }
                break;
            case R.id.umeng_share_qq:
                reportShareClick("1-3");
                sendResultBroadcast(SHARE_MEDIA.QQ, 0);
                if (!DeviceUtils.isAppInstalled("com.tencent.mobileqq")) {
                    ToastUtil.showToast(R.string.txt_install_qq);
                } else {
                    value = shareValues == null ? buildQqShareValues() : shareValues;
                    if (value != null) {

                        shareWithValues(SHARE_MEDIA.QQ, value);

                    }
                }
                break;
            case R.id.umeng_share_qzone:
                reportShareClick("1-4");
                sendResultBroadcast(SHARE_MEDIA.QZONE, 0);
                if (!DeviceUtils.isAppInstalled("com.tencent.mobileqq")) {
                    ToastUtil.showToast(R.string.txt_install_qq);
                } else {
                    value = shareValues == null ? buildQqShareValues() : shareValues;
                    if (value != null) {

                        shareWithValues(SHARE_MEDIA.QZONE, value);

                    }
                }
                break;
        }
    }

    /**
     * Logs only when both shareType and shareValues are set. The page code is 2210 for bookDetail,
     * 2150 for bookRead and 5110 for h5Web; other types log nothing. For h5Web, share_id 42 is
     * logged as "42", and a missing share_id as "null".
     */
    private void reportShareClick(String did) {
        if (!TextUtils.isEmpty(shareType) && shareValues != null) {
            switch (shareType) {
                case "bookDetail":
                    if (shareValues != null) {
                        LogService.getInstance().logWithDid(shareValues.getAsString("share_bookId"), "2210", did);
                    }
                    break;
                case "bookRead":
                    if (shareValues != null) {
                        LogService.getInstance().logWithDid(shareValues.getAsString("share_bookId"), "2150", did);
                    }
                    break;
                case "h5Web":
                    if (shareValues != null) {
                        LogService.getInstance().logWithDid(String.valueOf(shareValues.getAsInteger("share_id")), "5110", did);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isCanSwipeBack() {
        return false;
    }

    @Override
    protected void overridePendingTransition() {
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    private DismissReceiver dismissReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK and unregisters the receiver registered in initFromIntent.
        UMShareAPI.get(this).release();
        unregisterReceiver(dismissReceiver);
    }

    /**
     * An inner, non-static class, so it can call this activity's finish.
     */
    class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DISMISS_ACTION.equals(intent.getAction())) {
                finish();
            }
        }
    }


    /**
     * 获取书本信息
     */
    private void fetchBookInfo(String bookId) {
        // Skipped when offline or when no book id is given, which leaves shareValues as passed in.
        if (DeviceUtils.isOnline() && !TextUtils.isEmpty(bookId)) {
            UrlRequest request = new UrlRequest(UrlManager.UrlConfig.bookInfo().getDomainName(), 0) {
                @Override
                public String getPath() {
                    // The book id is appended straight to the path, for example address +
                    // "?bookid=123".
                    return UrlManager.UrlConfig.bookInfo().getRequestAddress() + "?bookid=" + bookId;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

            };
            ApiRequests.addRequest(new DataRequest<String>(String.class, new ResponseListener<String>() {
                @Override
                public void onResponse(String response, RequestDataException error) {
                    // Drops responses that arrive after the panel has started finishing.
                    if (isFinishing()) {
                        return;
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = JsonUtil.getString(object, "code");
                            // Only a "SUCCESS" code with a bookVo object updates the content; any
                            // other reply leaves shareValues unchanged. A click made before the
                            // response arrives shares the original values.
                            if ("SUCCESS".equals(code)) {
                                JSONObject data = JsonUtil.getJsonObject(object, "data");
                                JSONObject bookVo = JsonUtil.getJsonObject(data, "bookVo");
                                if (bookVo != null) {
                                    // A missing field overwrites the old value with an empty
                                    // string, because optString returns "" for absent keys.
                                    shareValues.put("share_desc", bookVo.optString("introduction"));
                                    shareValues.put("share_contenturl", bookVo.optString("bookImg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, request));
        }
    }

}
