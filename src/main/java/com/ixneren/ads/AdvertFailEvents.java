/*
 * Holds a second ID-to-record table for the same ad slots and resolves a slot ID to its record.
 * Each constant stores a "GG-n" slot ID in adID and a two-element array in adData, set by the
 * constructor and exposed by Lombok getters; every record starts with "2900" and its second
 * element is "4-" plus a number. getData walks values() in declaration order and hands back the
 * adData of the first constant whose adID equals the argument. The slot IDs and the numbers after
 * the prefix mirror AdvertClickEvents one for one, with "4-" in place of "1-".
 */
package com.ixneren.ads;

import android.text.TextUtils;

import lombok.Getter;

public enum AdvertFailEvents {
    /**
     * The suffix number is taken from the table, not from the slot: GG-5 gives "4-16", GG-32 gives
     * "4-10" and GG-16 gives "4-36", so a new slot needs its pair written out explicitly.
     */
    SPLASHID("GG-1", new String[]{"2900", "4-1"}),
    //书海内封page-view-3
    BOOKADVTITLE("GG-3", new String[]{"2900", "4-5"}),
    //书海内封插片
    BOOKADVPLAQUE("GG-5", new String[]{"2900", "4-16"}),
    //书海内封公告
    BOOKADVNOTICE("GG-2", new String[]{"2900", "4-34"}),
    //书架页广告条
    BOOKADVSHELF("GG-32", new String[]{"2900", "4-10"}),
    //竞争内封page-view-4
    COMPETITIVEADVTITLE("GG-6", new String[]{"2900", "4-2"}),
    //竞争内封插片
    COMPETITIVEADPLAQUE("GG-8", new String[]{"2900", "4-11"}),
    //排行页广告条
    RANKSTITLE("GG-10", new String[]{"2900", "4-3"}),
    //分类页广告条
    CLASSIFYADVTITLE("GG-12", new String[]{"2900", "4-20"}),
    //搜索页广告条
    SEARCHADVTITLE("GG-17", new String[]{"2900", "4-4"}),
    //分卷广告条
    VOLUME_ADV_TITLE("GG-27", new String[]{"2900", "4-9"}),
    //下载广告条
    DOWNLOAD_ADV_BOOK("GG-26", new String[]{"2900", "4-8"}),
    //阅读全面大图广告
    READINGADVPAGE("GG-31", new String[]{"2900", "4-33"}),
    //阅读支付底部广告条
    READING_ADV_BOTTOM("GG-30", new String[]{"2900", "4-6"}),
    //阅读翻章节插片广告
    READING_ADV_PLAQUE("GG-29", new String[]{"2900", "4-13"}),
    //书籍内容介绍详情H5
    BOOKINFO_ADV_H5_DETAIL("GG-37", new String[]{"2900", "4-37"}),
    //我的积分广告
    MYINTEGRAL_ADV_H5("GG-38", new String[]{"2900", "4-38"}),
    //我的发现
    MyFIND_ADV_H5("GG-39", new String[]{"2900", "4-39"}),
    //赚积分
    EARN_INTEGRAL_banner("GG-40", new String[]{"2900", "4-42"}),
    //书架中下浮动
    SHELF_FLOAT_RIGHT("GG-43", new String[]{"2900", "4-43"}),
    //书籍中下浮动
    DETAI_FLOAT_RIGHT("GG-44", new String[]{"2900", "4-44"}),
    //分类竞争中间两端H5
    COMPETITIVE_BOTH_H5("GG-45", new String[]{"2900", "4-45"}),
    //竞争右下浮动
    COMPETITIVE_FLOAT_RIGHT("GG-46", new String[]{"2900", "4-46"}),
    //分类右下浮动
    CLASSFIY_FLOAT_RIGHT("GG-47", new String[]{"2900", "4-47"}),
    //排行右下浮动
    RANKINGS_FLOAT_RIGHT("GG-48", new String[]{"2900", "4-48"}),
    //搜索右下浮动
    SEARCH_FLOAT_RIGHT("GG-49", new String[]{"2900", "4-49"}),
    //竞争最新书籍入口
    COMPETITIVE_BOOK("GG-50", new String[]{"2900", "4-50"}),
    //书架页弹出框
    SHELF_PUPOP_VIEW("GG-51", new String[]{"2900", "4-51"}),
    //赚钱插片
    EARN_MONEY_PLAQUE("GG-52", new String[]{"2900", "4-52"}),
    //竞争H5 banner
    COMPETITIVE_H5_BANNER("GG-53", new String[]{"2900", "4-53"}),
    //读书 每隔8章插片
    READ_CHAPTER_PLAQUE("GG-54", new String[]{"2900", "4-54"}),
    //我的点米顶部banner
    EARAN_MONEY_TOP_BANNER("GG-55", new String[]{"2900", "4-55"}),
    //书籍详情底部banner条
    RECOMMEND_BOTTOM_BANNER("GG-56", new String[]{"2900", "4-56"}),
    //57-67 为 书架（10）~分类页（11）  共十一个入口
    BOARD_AD_57("GG-57", new String[]{"2900", "4-57"}),
    BOARD_AD_58("GG-58", new String[]{"2900", "4-58"}),
    BOARD_AD_59("GG-59", new String[]{"2900", "4-59"}),
    BOARD_AD_60("GG-60", new String[]{"2900", "4-60"}),
    BOARD_AD_61("GG-61", new String[]{"2900", "4-61"}),
    BOARD_AD_62("GG-62", new String[]{"2900", "4-62"}),
    BOARD_AD_63("GG-63", new String[]{"2900", "4-63"}),
    BOARD_AD_64("GG-64", new String[]{"2900", "4-64"}),
    BOARD_AD_65("GG-65", new String[]{"2900", "4-65"}),
    BOARD_AD_66("GG-66", new String[]{"2900", "4-66"}),
    BOARD_AD_67("GG-67", new String[]{"2900", "4-67"}),
    //68-71 排行页面
    BOARD_AD_68("GG-68", new String[]{"2900", "4-68"}),
    BOARD_AD_69("GG-69", new String[]{"2900", "4-69"}),
    BOARD_AD_70("GG-70", new String[]{"2900", "4-70"}),
    BOARD_AD_71("GG-71", new String[]{"2900", "4-71"}),
    //赚钱  视频广告
    VIDEO_AD_72("GG-72", new String[]{"2900", "4-72"}),
    //赚钱排行榜
    RANKING_AD_73("GG-73", new String[]{"2900", "4-73"}),
    //书城feed流
    BOOK_STORE_FEED_AD_74("GG-74", new String[]{"2900", "4-74"}),
    BOOK_STORE_FEED_AD_75("GG-75", new String[]{"2900", "4-75"}),
    BOOK_STORE_FEED_AD_76("GG-76", new String[]{"2900", "4-76"}),
    BOOK_STORE_FEED_AD_77("GG-77", new String[]{"2900", "4-77"}),
    //书籍内容介绍
    BOOKINFO_ADV_TITLE("GG-14", new String[]{"2900", "4-14"}),
    //书籍内容插片位
    BOOKINFO_ADV_PLAQUE("GG-16", new String[]{"2900", "4-36"}),
    //章节结束抖样框
    CHAPTER_END_AD_78("GG-78", new String[]{"2900", "4-78"});


    /**
     * getData matches on this string; no two constants here share an ID, so a lookup finds at most
     * one record.
     */
    @Getter
    private String adID;//广告位ID
    /**
     * The same array instance is returned on every call, so callers own none of it and must not
     * write into it, or later lookups would see the change.
     */
    @Getter
    private String[] adData;//统计数据


    AdvertFailEvents(String advertId, String[] datas) {
        this.adID = advertId;
        this.adData = datas;
    }

    /**
     * 根据广告位ID获取统计数据
     */
    public static String[] getData(String id) {
        String[] event = null;
        // An empty or null ID returns null before any constant is examined.
        if (TextUtils.isEmpty(id)) {
            return event;
        }
        for (AdvertFailEvents advertEnum : AdvertFailEvents.values()) {
            // Comparison uses equals, so getData("GG-78") returns {"2900", "4-78"} but "GG-078" or
            // "gg-78" returns nothing.
            if (advertEnum.getAdID().equals(id)) {
                event = advertEnum.getAdData();
                return event;
            }
        }
        // Only reached when the loop finds no equal adID, so callers get null for an unknown ID as
        // for an empty one and must check before reading either element.
        return event;
    }


}
