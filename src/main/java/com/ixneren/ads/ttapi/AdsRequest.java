/*
 * Sends a JSON ad request to the ad server as a Volley POST and turns the reply into one TtApiAd
 * passed to a TtApiCallback. The constructor routes Volley's success listener to parseResponse and
 * its error listener to notifyError. The callback therefore receives either an ad with code 20000,
 * the server's own non-20000 status code, or -1 for a network error, an empty body, no usable ad
 * or malformed JSON. getBody and getBodyContentType make Volley post the stored string as UTF-8
 * JSON.
 */
package com.ixneren.ads.ttapi;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixneren.reader.util.JsonUtil;
import com.common.libraries.util.WvLogger;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdsRequest extends StringRequest {
    // The ad host is the server that the setting freebook.server names (UrlManager), as for the IP lookup.
    public static final String ADS_URL = com.ixneren.readerapi.network.UrlManager.getMainUrl() + "/api/ad/union/get_ads_json/";

    /**
     * JSON text built by the caller, kept so getBody can supply it when Volley sends the request.
     */
    private String requestBody;

    public AdsRequest(String requestBody, final TtApiCallback callback) {
        // Method value 1 is Volley's POST. Each listener forwards the possibly null callback; the
        // helpers do the null check.
        super(1, ADS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                parseResponse(callback, s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                WvLogger.e2(this,"error: " + volleyError.getMessage());
                notifyError(callback);
            }
        });
        this.requestBody = requestBody;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null or empty body, or a failed encoding, returns null, so the request is sent without
        // a body.
        if (!TextUtils.isEmpty(requestBody)) {
            try {
                return requestBody.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    /**
     * Network or HTTP failures carry no server status, so -1 is the only signal the caller gets.
     */
    private static void notifyError(TtApiCallback callback) {
        if (callback != null) {
            callback.onResult(null, -1);
        }
    }

    /**
     * Walks the reply as root, then the ads array, then the first ad's creative. It copies
     * creative fields into a new TtApiAd and passes it on with 20000. Nothing is reported when
     * callback is null.
     */
    private static void parseResponse(TtApiCallback callback, String response) {
        if (callback != null) {
            if (TextUtils.isEmpty(response)) {
                callback.onResult(null, -1);
            } else {
                try {
                    JSONObject rootObj = new JSONObject(response);
                    int code = JsonUtil.getInt(rootObj, "status_code");
                    // Any status other than 20000 is passed through unchanged with a null ad. For
                    // example, a reply with status_code 40001 yields onResult(null, 40001).
                    if (code != 20000) {
                        callback.onResult(null, code);
                        return;
                    } else {
                        JSONArray adsArr = JsonUtil.getJsonArray(rootObj, "ads");
                        if (adsArr != null && adsArr.length() > 0) {
                            // Only the first entry is read, because the request asks for one ad
                            // (ad_count 1).
                            JSONObject ad = adsArr.optJSONObject(0);
                            String ad_Id = JsonUtil.getString(ad, "ad_Id");
                            JSONObject creative = JsonUtil.getJsonObject(ad, "creative");
                            if (creative != null) {
                                TtApiAd ttApiAd = new TtApiAd();
                                ttApiAd.setAdId(ad_Id);
                                ttApiAd.setCreativeType(JsonUtil.getInt(creative, "creative_type"));
                                ttApiAd.setInteractionType(JsonUtil.getInt(creative, "interaction_type"));
                                ttApiAd.setImageMode(JsonUtil.getInt(creative, "image_mode"));
                                // Image mode 4 carries several pictures in image_list; every other
                                // mode reads one image object. getJSONObject throws if "image" is
                                // absent, and that lands in the catch below and ends in -1.
                                if (ttApiAd.getImageMode() == 4) {
                                    JSONArray images = JsonUtil.getJsonArray(creative, "image_list");
                                    if (images != null && images.length() > 0) {
                                        for (int i = 0; i < images.length(); i++) {
                                            JSONObject image = images.getJSONObject(i);
                                            ttApiAd.addImageUrl(JsonUtil.getString(image, "url"));
                                        }
                                    }
                                } else {
                                    JSONObject imageObj = creative.getJSONObject("image");
                                    ttApiAd.addImageUrl(JsonUtil.getString(imageObj, "url"));
                                }
                                ttApiAd.setTargetUrl(JsonUtil.getString(creative, "target_url"));
                                ttApiAd.setDownloadUrl(JsonUtil.getString(creative, "download_url"));
                                ttApiAd.setTitle(JsonUtil.getString(creative, "title"));
                                ttApiAd.setDescription(JsonUtil.getString(creative, "description"));
                                ttApiAd.setSource(JsonUtil.getString(creative, "source"));
                                ttApiAd.setAppName(JsonUtil.getString(creative, "app_name"));
                                ttApiAd.setPackageName(JsonUtil.getString(creative, "package_name"));
                                ttApiAd.setPhoneNum(JsonUtil.getString(creative, "phone_num"));
                                ttApiAd.setButtonText(JsonUtil.getString(creative, "button_text"));
                                ttApiAd.setIconUrl(JsonUtil.getString(creative, "icon"));
                                // Impression and click tracking URLs are copied in server order;
                                // reportUrls later sends them one after another in that order.
                                JSONArray showUrls = JsonUtil.getJsonArray(creative, "show_url");
                                if (showUrls != null && showUrls.length() > 0) {
                                    for (int i = 0; i < showUrls.length(); i++) {
                                        ttApiAd.addShowUrl(showUrls.getString(i));
                                    }
                                }
                                JSONArray clickUrls = JsonUtil.getJsonArray(creative, "click_url");
                                if (clickUrls != null && clickUrls.length() > 0) {
                                    for (int i = 0; i < clickUrls.length(); i++) {
                                        ttApiAd.addClickUrl(clickUrls.getString(i));
                                    }
                                }

                                callback.onResult(ttApiAd, 20000);
                                return;
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the ads array is missing or empty, when the first ad has no
                // creative, or after a JSONException.
                callback.onResult(null, -1);
            }
        }
    }
}
