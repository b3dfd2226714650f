/*
 * Keeps one shared map from provider key to ADBean, where each ADBean holds an app key and a map
 * from slot key to unit id. loadFromDb fills the map from the JSON text at
 * GlobalConstants.AD_ID_CONF_PATH. When that text is empty, or the read throws ErrorMsgException,
 * it instead builds a fixed default set from Android string resources through the private build
 * methods. mergeConfig folds a remote AdConfigBean into the map in place, then passes the whole
 * map as JSON to saveToDb, which writes it on a new thread. Remote values merged before loadFromDb
 * are lost, because loadFromDb either clears the map or replaces it.
 */
package com.ixneren.ads;

import com.ixneren.ads.bean.ADBean;
import com.ixneren.ads.bean.AdConfigBean;
import com.ixneren.dbservice.Exception.ErrorMsgException;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.common.libraries.util.WvLogger;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class AdConfigManager {
    private final String tag = AdConfigManager.class.getSimpleName();
    /**
     * Live map from provider key to ADBean. It starts empty, is replaced outright by setAds and by
     * JSON parsing in loadFromDb, and is changed in place by resetToDefaults and mergeConfig. A
     * map taken earlier from getAds is therefore no longer the one in use after a load that parses
     * JSON.
     */
    private Map<String, ADBean> ads = new HashMap<>();
    /**
     * Created lazily on the first getInstance call by a plain null check; every later call returns
     * that same object, so its map is shared by all callers.
     */
    private static AdConfigManager instance;

    public static AdConfigManager getInstance() {
        if (instance == null) instance = new AdConfigManager();
        return instance;
    }

    /**
     * The passed map becomes the live one without copying, so later merges and default resets also
     * change the caller's map.
     */
    public void setAds(Map<String, ADBean> ads) {
        this.ads = ads;
    }

    /**
     * Returns the live map itself, not a copy, so edits by the caller are seen by mergeConfig and
     * saveToDb.
     */
    public Map<String, ADBean> getAds() {
        return ads;
    }

    public void loadFromDb() {
        try {
            // Reads the whole config file as one UTF-8 string; the same path is the target of
            // saveToDb.
            String result = FileUtils.readFileAsString(GlobalConstants.AD_ID_CONF_PATH, "UTF-8");
            // Empty text falls back to the built-in defaults. Non-empty text must be a JSON object
            // whose keys are provider keys and whose values parse as ADBean.
            if (result.isEmpty())
                resetToDefaults();
            else {
                // The anonymous TypeToken subclass carries the full HashMap<String, ADBean>
                // generic type at runtime, so the parser can build ADBean values. The cast to Map
                // is unchecked.
                ads = (Map<String, ADBean>) JsonUtils.parseObjectWithType(result, new TypeToken<HashMap<String, ADBean>>() {
                }.getType());
            }
        } catch (ErrorMsgException e) {
            // Only ErrorMsgException thrown inside the try is caught here. Its stack trace goes to
            // standard error, and the defaults then replace the current contents.
            e.printStackTrace();
            resetToDefaults();
        }
    }

    /**
     * Refills the map with the 19 built-in providers. It clears in place rather than allocating a
     * new map, so a map handed out earlier by getAds or set through setAds also sees the defaults.
     * The null check covers a prior setAds(null).
     */
    private void resetToDefaults() {
        if (ads == null)
            ads = new HashMap<>();
        ads.clear();
        // These fixed provider keys are what a remote config must match in mergeConfig to override
        // entries. A key that differs, even only in case, is added as a new provider instead.
        ads.put("TT_SDK", buildTtSdk());
        ads.put("TT_API", buildTt());
        ads.put("TT_API_02", buildTt02());
        ads.put("TT_API_03", buildTt03());
        ads.put("TT_FEED", buildTtFeed());
        ads.put("TT_VIDEO_SDK", buildTtVideoSdk());
        ads.put("GDT", buildGdt());
        ads.put("GDT_MD", buildGdtMd());
        ads.put("GDT_MDWT", buildGdtMdwt());
        ads.put("GDT_MD_BIG", buildGdtMdBig());
        ads.put("GDT_FEEDS_BANNER_ID", buildGdtFeedsBanner());
        ads.put("DIAN_GUAN", buildDianGuan());
        ads.put("DIAN_GUAN_2", buildDianGuan2());
        ads.put("DIAN_GUAN_3", buildDianGuan3());
        ads.put("JUXIAO", buildJuxiao());
        ads.put("BAI_DU", buildBaidu());
        ads.put("BAI_DU_BIG", buildBaiduBig());
        ads.put("BAI_DU_URL", buildBaiduUrl());
        ads.put("LY_SDK_ID", buildLySdk());
    }

    /**
     * Each build method makes a fresh ADBean and a fresh slot map, so no two providers share a
     * map. A merge into one provider's slots therefore never shows up in another's.
     */
    private static ADBean buildTtSdk() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();

        // The app key and every unit id come from Android string resources through
        // getResourceString. GlobalApp must therefore be initialized before any defaults are
        // built.
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.ttsdk_app_id));
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.ttsdk_spread_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.ttsdk_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.ttsdk_read_page_id));
        map.put("GG-32", getResourceString(com.mianfeia.book.R.string.ttsdk_bookshelf_id));
        map.put("GG-69", getResourceString(com.mianfeia.book.R.string.ttsdk_board_banner_id));
        map.put("GG-74", getResourceString(com.mianfeia.book.R.string.ttsdk_store_feeds_id_1));
        map.put("GG-75", getResourceString(com.mianfeia.book.R.string.ttsdk_store_feeds_id_2));
        map.put("GG-76", getResourceString(com.mianfeia.book.R.string.ttsdk_store_feeds_id_3));
        map.put("GG-77", getResourceString(com.mianfeia.book.R.string.ttsdk_store_feeds_id_4));
        map.put("GG-78", getResourceString(com.mianfeia.book.R.string.ttsdk_chapter_end_id));
        adBean.setAds(map);
        return adBean;
    }

    /**
     * Several slots read the same resource: GG-6, GG-10, GG-14, GG-17, GG-27, GG-40, GG-55 and
     * GG-56 all get tt_banner_id. Each slot still holds its own string entry, so a remote override
     * of GG-6 alone leaves GG-10 unchanged.
     */
    private static ADBean buildTt() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();

        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.tt_app_id));
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.tt_spread_id));
        map.put("GG-3", getResourceString(com.mianfeia.book.R.string.tt_shelf_banner_id));
        map.put("GG-6", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-10", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-14", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-17", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-26", getResourceString(com.mianfeia.book.R.string.tt_pagecontent_id));
        map.put("GG-27", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.tt_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.tt_pagecontent_id));
        map.put("GG-40", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        // The board ids alternate over the slots: first for GG-45, GG-58 and GG-60, and second for
        // GG-57, GG-59 and GG-61.
        map.put("GG-45", getResourceString(com.mianfeia.book.R.string.tt_board_first));
        map.put("GG-55", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-56", getResourceString(com.mianfeia.book.R.string.tt_banner_id));
        map.put("GG-57", getResourceString(com.mianfeia.book.R.string.tt_board_second));
        map.put("GG-58", getResourceString(com.mianfeia.book.R.string.tt_board_first));
        map.put("GG-59", getResourceString(com.mianfeia.book.R.string.tt_board_second));
        map.put("GG-60", getResourceString(com.mianfeia.book.R.string.tt_board_first));
        map.put("GG-61", getResourceString(com.mianfeia.book.R.string.tt_board_second));
        map.put("GG-62", getResourceString(com.mianfeia.book.R.string.tt_board_carousel_banner_1));
        map.put("GG-63", getResourceString(com.mianfeia.book.R.string.tt_board_carousel_banner_2));
        map.put("GG-64", getResourceString(com.mianfeia.book.R.string.tt_board_carousel_banner_3));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildTt02() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();

        // TT_API_02 and TT_API_03 each have their own app id and fill only the GG-30 and GG-31
        // slots.
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.tt02_app_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.tt02_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.tt02_pagecontent_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildTt03() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();

        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.tt03_app_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.tt03_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.tt03_pagecontent_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildTtFeed() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        // Reuses tt_app_id, the same app key as TT_API, but takes its unit ids from the ttsdk_
        // feed resources. The put order has no effect on a HashMap.
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.tt_app_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.ttsdk_feed_read_banner_id));
        map.put("GG-14", getResourceString(com.mianfeia.book.R.string.ttsdk_feed_book_detail_banner_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildTtVideoSdk() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        // Also keyed by tt_app_id, with GG-72 as its only slot.
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.tt_app_id));
        map.put("GG-72", getResourceString(com.mianfeia.book.R.string.ttsdk_read_video_id));
        adBean.setAds(map);
        return adBean;
    }

    /**
     * Has the same slot layout as TT_API, plus GG-32, GG-37 and GG-39. GG-30 here reads the shared
     * gdt_banner_id rather than a separate read-banner resource.
     */
    private static ADBean buildGdt() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.gdt_app_id));
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.gdt_spread_id));
        map.put("GG-3", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-6", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-10", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-14", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-17", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-26", getResourceString(com.mianfeia.book.R.string.gdt_pagecontent_id));
        map.put("GG-27", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.gdt_pagecontent_id));

        map.put("GG-32", getResourceString(com.mianfeia.book.R.string.gdt_feed_id));
        map.put("GG-37", getResourceString(com.mianfeia.book.R.string.gdt_detail_h5_id));
        map.put("GG-39", getResourceString(com.mianfeia.book.R.string.gdt_feeds_h5_id));

        map.put("GG-40", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-45", getResourceString(com.mianfeia.book.R.string.gdt_board_first));
        map.put("GG-55", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-56", getResourceString(com.mianfeia.book.R.string.gdt_banner_id));
        map.put("GG-57", getResourceString(com.mianfeia.book.R.string.gdt_board_second));
        map.put("GG-58", getResourceString(com.mianfeia.book.R.string.gdt_board_first));
        map.put("GG-59", getResourceString(com.mianfeia.book.R.string.gdt_board_second));
        map.put("GG-60", getResourceString(com.mianfeia.book.R.string.gdt_board_first));
        map.put("GG-61", getResourceString(com.mianfeia.book.R.string.gdt_board_second));
        map.put("GG-62", getResourceString(com.mianfeia.book.R.string.gdt_board_carousel_banner_1));
        map.put("GG-63", getResourceString(com.mianfeia.book.R.string.gdt_board_carousel_banner_2));
        map.put("GG-64", getResourceString(com.mianfeia.book.R.string.gdt_board_carousel_banner_3));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildGdtMd() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        // All GDT variants share gdt_app_id. Only the slot maps tell GDT, GDT_MD, GDT_MDWT,
        // GDT_MD_BIG and GDT_FEEDS_BANNER_ID apart.
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.gdt_app_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.gdt_md_pagecontent_id));
        map.put("GG-74", getResourceString(com.mianfeia.book.R.string.gdt_md_store_feeds_id_1));
        map.put("GG-75", getResourceString(com.mianfeia.book.R.string.gdt_md_store_feeds_id_2));
        map.put("GG-76", getResourceString(com.mianfeia.book.R.string.gdt_md_store_feeds_id_3));
        map.put("GG-77", getResourceString(com.mianfeia.book.R.string.gdt_md_store_feeds_id_4));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildGdtMdwt() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.gdt_app_id));
        // GG-31 is the only slot, read from its own resource.
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.gdt_mdwt_pagecontent_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildGdtMdBig() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.gdt_app_id));
        // GG-31 is the only slot, read from the mdlarge resource.
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.gdt_mdlarge_pagecontent_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildGdtFeedsBanner() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey(getResourceString(com.mianfeia.book.R.string.gdt_app_id));
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.gdt_spread_id));
        // Among all defaults, GG-4 appears only here. It shares the shelf feeds resource with
        // GG-3.
        map.put("GG-3", getResourceString(com.mianfeia.book.R.string.gdt_shelf_feeds_banner_id));
        map.put("GG-4", getResourceString(com.mianfeia.book.R.string.gdt_shelf_feeds_banner_id));
        map.put("GG-6", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-10", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-14", getResourceString(com.mianfeia.book.R.string.gdt_book_detail_feeds_banner_id));
        map.put("GG-17", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-27", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.gdt_read_feeds_banner_id));
        map.put("GG-40", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-55", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        map.put("GG-56", getResourceString(com.mianfeia.book.R.string.gdt_feeds_banner_id));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildJuxiao() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        // The app key is set to the empty string. mergeConfig replaces it only with a remote key
        // that is non-null and non-empty.
        adBean.setAppKey("");
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.jx_page_id));
        map.put("GG-32", getResourceString(com.mianfeia.book.R.string.jx_shelf_id));
        map.put("GG-43", getResourceString(com.mianfeia.book.R.string.jx_bookshelf_float_id));
        adBean.setAds(map);
        return adBean;
    }

    // 百度大图
    private static ADBean buildBaiduBig() {
        // BAI_DU_BIG fills only GG-31.
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.baidu_read_large_Insert_id));
        adBean.setAds(map);
        return adBean;
    }

    //百度
    private static ADBean buildBaidu() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");

        // GG-3 and GG-30 read the same baidu_read_banner_id resource. GG-14 is put last, but
        // HashMap ordering has no effect on lookups.
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.baidu_spread_id));
        map.put("GG-3", getResourceString(com.mianfeia.book.R.string.baidu_read_banner_id));

        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.baidu_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.baidu_read_Insert_id));

        map.put("GG-32", getResourceString(com.mianfeia.book.R.string.baidu_book_shelf_id));

        map.put("GG-69", getResourceString(com.mianfeia.book.R.string.baidu_board_banner_id));
        map.put("GG-74", getResourceString(com.mianfeia.book.R.string.baidu_store_feeds_id_1));
        map.put("GG-75", getResourceString(com.mianfeia.book.R.string.baidu_store_feeds_id_2));
        map.put("GG-76", getResourceString(com.mianfeia.book.R.string.baidu_store_feeds_id_3));
        map.put("GG-77", getResourceString(com.mianfeia.book.R.string.baidu_store_feeds_id_4));
        map.put("GG-78", getResourceString(com.mianfeia.book.R.string.baidu_chapter_end_id));
        map.put("GG-14", getResourceString(com.mianfeia.book.R.string.baidu_book_detail_banner_id));

        adBean.setAds(map);
        return adBean;
    }

    //百度 URL
    private static ADBean buildBaiduUrl() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        // BAI_DU_URL, like the other entries built with an empty app key, carries only unit ids;
        // it fills the single GG-30 slot.
        adBean.setAppKey("");

        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.baidu_url_read_banner_id));

        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildLySdk() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");

        // GG-3 and GG-30 share lysdk_read_banner_id, matching the layout of the BAI_DU entry.
        map.put("GG-1", getResourceString(com.mianfeia.book.R.string.lysdk_spread_id));

        map.put("GG-3", getResourceString(com.mianfeia.book.R.string.lysdk_read_banner_id));
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.lysdk_read_banner_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.lysdk_read_insert_id));

        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildDianGuan() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");
        // Carousel slots GG-62 to GG-64 follow the same three-slot layout as TT_API and GDT.
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.dg_read_banner_new_id));
        map.put("GG-31", getResourceString(com.mianfeia.book.R.string.dg_pagecontent_id));
        map.put("GG-62", getResourceString(com.mianfeia.book.R.string.dg_board_carousel_banner_1));
        map.put("GG-63", getResourceString(com.mianfeia.book.R.string.dg_board_carousel_banner_2));
        map.put("GG-64", getResourceString(com.mianfeia.book.R.string.dg_board_carousel_banner_3));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildDianGuan2() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");
        // DIAN_GUAN_2 and DIAN_GUAN_3 differ from DIAN_GUAN only in their single GG-30 resource.
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.dg_read_banner_new_id_2));
        adBean.setAds(map);
        return adBean;
    }

    private static ADBean buildDianGuan3() {
        ADBean adBean = new ADBean();
        Map<String, String> map = new HashMap<>();
        adBean.setAppKey("");
        map.put("GG-30", getResourceString(com.mianfeia.book.R.string.dg_read_banner_new_id_3));
        adBean.setAds(map);
        return adBean;
    }

    private static String getResourceString(int id) {
        // Resolves through the application's Resources, where an unknown id throws
        // Resources.NotFoundException. loadFromDb catches only ErrorMsgException, so such an
        // exception would pass out of it.
        return GlobalApp.getInstance().getResources().getString(id);
    }

    public void saveToDb(final String json) {
        // Starts a new thread on every call and returns at once. The write may still be running
        // when mergeConfig returns, and no write failure reaches the caller.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the map object that the field holds when the thread runs, so two saves
                // made against that same object write one after the other. The JSON text was
                // already built by the caller before the lock.
                synchronized (ads) {
                    // Passes the text to FileUtils.appendToFile at the path loadFromDb reads, with
                    // 0 as the third argument.
                    FileUtils.appendToFile(GlobalConstants.AD_ID_CONF_PATH, json, 0);
                }
            }
        });
        t.start();
    }


    // Overrides known ids with non-empty remote values and adds unknown providers, then persists the result
    public void mergeConfig(AdConfigBean source) {
        // A null source does nothing: no merge and no save.
        if (source != null) {
            // Any exception in the loop or in serialization is logged at debug level and ends the
            // merge partway. This includes a null getData() or a null slot map on a known
            // provider. Providers merged before the failure stay changed in memory, but nothing is
            // saved.
            try {

                for (Map.Entry<String, ADBean> entry : source.getData().entrySet()) {
                    ADBean adBean = entry.getValue();
                    String key = entry.getKey();
                    // A null provider value is skipped, so it never removes or blanks a local
                    // entry.
                    if (adBean == null) continue;
                    // For a known provider, the remote values are written into the existing ADBean
                    // in place. For an unknown provider, the remote ADBean object itself is
                    // stored.
                    if (ads.containsKey(key)) {
                        // A null or empty remote app key keeps the current one. For example,
                        // remote "" leaves the tt_app_id default in TT_API.
                        if (adBean.getAppKey() != null && !adBean.getAppKey().isEmpty()) {
                            ads.get(key).setAppKey(adBean.getAppKey());
                        }
                        // Only slots present remotely are touched, and local slots absent remotely
                        // keep their ids. For example, local GG-30 = a and GG-31 = b, merged with
                        // remote {GG-30: "x", GG-31: ""}, gives GG-30 = x and GG-31 = b.
                        for (Map.Entry<String, String> entry1 : adBean.getAds().entrySet()) {
                            String id = entry1.getValue();
                            if (id == null || id.isEmpty()) continue;
                            // The put also adds slot keys that the local provider did not have
                            // before.
                            ads.get(key).getAds().put(entry1.getKey(), id);
                        }
                    } else
                        ads.put(entry.getKey(), adBean);
                }
                // Serializes the whole map, including defaults that the remote config never
                // mentioned, so the file receives the full merged set.
                saveToDb(JsonUtils.toJson(ads));
            } catch (Exception e) {
                WvLogger.d(tag, "异常: " + e.getMessage());
            }
        }

    }


}
