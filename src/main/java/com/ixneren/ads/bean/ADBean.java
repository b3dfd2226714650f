package com.ixneren.ads.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad provider's configuration: its app key and the map from slot id ("GG-n") to the
 * provider's ad code id. Saved and loaded as JSON by AdConfigManager.
 */
public class ADBean implements Serializable {

    private String appKey;
    private Map<String, String> ads = new HashMap<>();

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Map<String, String> getAds() {
        return ads;
    }

    public void setAds(Map<String, String> ads) {
        this.ads = ads;
    }
}
