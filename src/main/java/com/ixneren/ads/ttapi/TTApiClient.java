/*
 * Builds and sends ad requests for four slot kinds, fires tracking URLs, and acts on ad clicks.
 * Each load method fixes an ad type and a slot position and calls requestAds. requestAds first
 * gets the device IP from IpAddressService, then builds the request JSON from account, app,
 * device, network and slot data, and queues an AdsRequest that reports the parsed ad to the
 * callback. One lazily created Volley queue is shared by ad requests and reportUrls, and the
 * screen size is cached statically after the first build. handleAdClick sends the click URLs
 * through reportUrls, then starts a download, an in-app page or an external view depending on the
 * creative type.
 */
package com.ixneren.ads.ttapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.utils.MacAddressUtil;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.DateUtils2;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.IpAddressService;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.ly.adpoymer.R;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTApiClient {

    private static final String TAG = TTApiClient.class.getSimpleName();

    /**
     * Created on first use by requestAds or reportUrls and then reused for every later request.
     */
    private static RequestQueue requestQueue;

    /**
     * Filled on the first buildRequestJson call and never refreshed; the width is also reused for
     * banner sizing.
     */
    private static Pair<Integer, Integer> screenSize;

    private TTApiClient() {
    }

    public static void loadBanner(String codeId, String mediaId, int position, TtApiCallback callback) {
        requestAds(codeId, mediaId, TTApiConstants.TTAdType.Banner, position, callback);
    }

    /**
     * Insert slots always use position 4, while book and spread slots use 3. Only banners take a
     * caller-supplied position.
     */
    public static void loadInsert(String codeId, String mediaId, TtApiCallback callback) {
        requestAds(codeId, mediaId, TTApiConstants.TTAdType.Insert, 4, callback);
    }

    public static void loadBook(String codeId, String mediaId, TtApiCallback callback) {
        requestAds(codeId, mediaId, TTApiConstants.TTAdType.Book, 3, callback);
    }

    public static void loadSpread(String codeId, String mediaId, TtApiCallback callback) {
        requestAds(codeId, mediaId, TTApiConstants.TTAdType.Spread, 3, callback);
    }

    /**
     * Every failure before the request is queued reports (null, -1): an empty IP result or a JSON
     * build error. After queuing, AdsRequest handles the callback.
     */
    private static void requestAds(final String codeId, final String mediaId, final TTApiConstants.TTAdType type, final int position, final TtApiCallback callback) {
        IpAddressService.requestIp(new IpAddressService.IpCallback() {
            @Override
            public void onIpResult(String s) {
                if (!TextUtils.isEmpty(s)) {
                    // A UUID with its dashes removed gives a 32-character hex request id that is
                    // new for each call.
                    String requestId = UUID.randomUUID().toString().replace("-", "");
                    try {
                        String jsonData = buildRequestJson(requestId, codeId, mediaId, type, position, s);
                        AdsRequest request = new AdsRequest(jsonData, callback);
                        // Allows 2.5 s per attempt with zero retries, so a slow ad server fails
                        // once instead of delaying the slot.
                        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
                        }
                        requestQueue.add(request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResult(null, -1);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, -1);
                    }
                }
            }
        });
    }

    private static String buildRequestJson(String requestId, String codeId, String mediaId, TTApiConstants.TTAdType type, int position, String s) throws JSONException {
        JSONObject rootObj = new JSONObject();
        //请求ID
        rootObj.put("request_id", requestId);
        //协议版本
        rootObj.put("api_version", "1.6");

        // 访问来源的用户ID
        rootObj.put("uid", "");
        JSONObject userObj = null;
        AccountData userAccount = GlobalApp.getInstance().getAccountData();
        if (userAccount != null) {
            userObj = new JSONObject();
            //用户性别
            userObj.put("gender", userAccount.getSex());
            // Age is sent only when a birthday parses as yyyy-MM-dd and gives a positive age. A
            // parse error leaves age at 0, so the field is left out.
            if (!TextUtils.isEmpty(userAccount.getBirthday())) {
                int age = 0;
                try {
                    age = DateUtils2.getAge(DateUtils2.parseDate(userAccount.getBirthday(), "yyyy-MM-dd"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (age > 0) {
                    //用户年龄
                    userObj.put("age", age);
                }
            }
        }
        if (userObj != null) {
            rootObj.put("user", userObj);
        }
        rootObj.put("source_type", "app");

        // 应用ID
        JSONObject appObj = new JSONObject();
        appObj.put("appid", mediaId);
        //应用名称
        appObj.put("name", GlobalApp.getInstance().getString(R.string.app_name));
        //应用包名
        appObj.put("package_name", GlobalApp.getInstance().getPackageName());
        //应用版本号
        appObj.put("version", GlobalApp.getInstance().getVersionName());
        rootObj.put("app", appObj);

        JSONObject deviceObj = new JSONObject();
        //imei
        deviceObj.put("imei", DeviceUtils.getDeviceId());
        //Android ID
        deviceObj.put("android_id", DeviceUtils.getAndroidId());
        //设备类型，1=Android
        deviceObj.put("type", 1);
        //操作系统 1=Android
        deviceObj.put("os", 1);
        //操作系统版本号
        deviceObj.put("os_version", Build.VERSION.RELEASE);
        //设备品牌
        deviceObj.put("vendor", Build.BRAND);
        //设备型号
        deviceObj.put("model", Build.MODEL);
        //语言代码，留空
        deviceObj.put("language", "");
        //上网类型，0：未知，1：wifi，2：2g，3：3g，4：4G
        String netType = DeviceUtils.getNetworkType();
        // The network type string is matched without case. For example "4G" gives 4, and any other
        // value, including null, keeps 0, meaning unknown.
        int conn = 0;
        if ("wifi".equalsIgnoreCase(netType)) {
            conn = 1;
        } else if ("2g".equalsIgnoreCase(netType)) {
            conn = 2;
        } else if ("3g".equalsIgnoreCase(netType)) {
            conn = 3;
        } else if ("4g".equalsIgnoreCase(netType)) {
            conn = 4;
        }
        deviceObj.put("conn_type", conn);

        //MAC地址
        deviceObj.put("mac", MacAddressUtil.getMacAddress()+"");
        // This must run before the switch below, because the banner branch reads screenSize.first.
        if (screenSize == null) {
            screenSize = DeviceUtils.getScreenSize();
        }
        //屏幕宽度
        deviceObj.put("screen_width", screenSize.first);
        //屏幕高度
        deviceObj.put("screen_height", screenSize.second);
        rootObj.put("device", deviceObj);

        //用户代理
        rootObj.put("ua", GlobalApp.getInstance().getUserAgent());
        //设备ip,字符类型
        rootObj.put("ip", s);

        JSONArray adSlotArr = new JSONArray();
        JSONObject adSlotObj = new JSONObject();
        adSlotObj.put("id", codeId);
        //广告位置
        adSlotObj.put("pos", position);
        JSONArray sizeArr = new JSONArray();
        JSONObject sizeObj = new JSONObject();
        // The default of 3 is kept only by Spread. Banner sends 1, and Insert and Book send 5.
        int adtype = 3;
        switch (type) {
            case Banner:
                sizeObj.put("width", screenSize.first);
                // Integer division runs first. For a 1080-pixel-wide screen, 1080/20 = 54, and 54
                // * 3 = 162, giving a 1080x162 banner.
                sizeObj.put("height", screenSize.first/20 * 3);
                sizeArr.put(sizeObj);
                adtype = 1;
                break;
            case Insert:
                sizeObj.put("width", 690);
                sizeObj.put("height", 388);
                sizeArr.put(sizeObj);
                adtype = 5;
                break;
            case Book:
                // 192/4 * 3 = 144, so book slots request a 144x192 portrait image.
                sizeObj.put("width", 192/4 * 3);
                sizeObj.put("height", 192);
                sizeArr.put(sizeObj);
                adtype = 5;
                break;
            case Spread:
                sizeObj.put("width", 720);
                sizeObj.put("height", 864);
                sizeArr.put(sizeObj);
                break;
            default:
                adtype = 5;
                break;
        }
        adSlotObj.put("accepted_size", sizeArr);
        //广告样式
        adSlotObj.put("adtype", adtype);
        //广告数量
        adSlotObj.put("ad_count", 1);
        adSlotArr.put(adSlotObj);
        rootObj.put("adslots", adSlotArr);

        return rootObj.toString();
    }

    /**
     * Sends the URLs one at a time as GET requests and removes each one from the list before
     * sending it, so the list passed in is emptied as the chain advances. The next URL is sent
     * only after a reply whose JSON code is 20000. A failed request, another code, an empty body
     * or a non-JSON body stops the chain, and the rest stay in the list.
     */
    public static void reportUrls(final List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            String url = urls.remove(0);
            StringRequest request = new StringRequest(0, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    WvLogger.i3(TAG,"tt api report: " + s);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            JSONObject obj = new JSONObject(s);
                            if (JsonUtil.getInt(obj, "code") == 20000) {
                                // success report
                                reportUrls(urls);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // failures are ignored
                }
            });
            // Each tracking hit allows up to 3 retries with a 2.5 s timeout and no backoff growth.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1));
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
            }
            requestQueue.add(request);
        }
    }

    public static void handleAdClick(Activity context, TtApiAd ad) {
        if (context != null && ad != null) {
            // Click tracking is sent before navigation and does not wait for it to finish.
            reportUrls(ad.getClickUrls());
            // Creative type 4 hands the download URL to AdvertisementService and shows a toast.
            // Nothing happens when the URL is empty.
            if (ad.getCreativeType() == 4) {
                String downloadUrl = ad.getDownloadUrl();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    Intent service = new Intent(context, AdvertisementService.class);
                    service.putExtra("Down_App_Action", downloadUrl);
                    context.startService(service);
                    ToastUtil.show(com.mianfeia.book.R.string.txt_app_downing);
                }
            } else if (ad.getCreativeType() == 3) {
                String targetUrl = ad.getTargetUrl();
                // NEW_TASK is added because the caller is an Activity that may be finishing or not
                // in front when the ad is clicked.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", targetUrl);
                context.startActivity(intent);
            } else {
                String targetUrl = ad.getTargetUrl();
                // An empty target URL leaves ru null, so the ACTION_VIEW intent has no data. If no
                // app can handle the intent, the ActivityNotFoundException is caught and the click
                // does nothing.
                Uri ru = null;
                try {
                    if (!TextUtils.isEmpty(targetUrl)){
                        ru = Uri.parse(targetUrl);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, ru);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
