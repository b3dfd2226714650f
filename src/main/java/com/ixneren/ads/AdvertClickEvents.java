/*
 * Maps each ad slot ID of the form "GG-n" to a fixed two-string statistics record and looks that
 * record up by ID. Every constant holds the slot ID as adID and the record as adData, both set
 * once by the constructor and read through Lombok getters; the first element is "2900" in every
 * constant and the second is "1-" followed by a number. getData scans values() in declaration
 * order and returns the record of the first constant whose adID equals the given string.
 * AdvertFailEvents lists the same slot IDs with records of the same shape but a "4-" prefix, so
 * one ID resolves to a different record there.
 */
package com.ixneren.ads;

import android.text.TextUtils;

import lombok.Getter;

public enum AdvertClickEvents {
    /**
     * The number after "1-" does not always equal the slot number: GG-3 maps to "1-5", GG-2 to
     * "1-34" and GG-40 to "1-42", so each pair must be read from this table, not derived from the
     * ID.
     */
    SPLASHID("GG-1", new String[]{"2900", "1-1"}),
    //书海内封page-view-3
    BOOKADVTITLE("GG-3", new String[]{"2900", "1-5"}),
    //书海内封插片
    BOOKADVPLAQUE("GG-5", new String[]{"2900", "1-16"}),
    //书海内封公告
    BOOKADVNOTICE("GG-2", new String[]{"2900", "1-34"}),
    //书架页广告条
    BOOKADVSHELF("GG-32", new String[]{"2900", "1-10"}),
    //竞争内封page-view-4
    COMPETITIVEADVTITLE("GG-6", new String[]{"2900", "1-2"}),
    //竞争内封插片
    COMPETITIVEADPLAQUE("GG-8", new String[]{"2900", "1-11"}),
    //排行页广告条
    RANKSTITLE("GG-10", new String[]{"2900", "1-3"}),
    //分类页广告条
    CLASSIFYADVTITLE("GG-12", new String[]{"2900", "1-20"}),
    //搜索页广告条
    SEARCHADVTITLE("GG-17", new String[]{"2900", "1-4"}),
    //分卷广告条
    VOLUME_ADV_TITLE("GG-27", new String[]{"2900", "1-9"}),
    //下载广告条
    DOWNLOAD_ADV_BOOK("GG-26", new String[]{"2900", "1-8"}),
    //阅读全面大图广告
    READINGADVPAGE("GG-31", new String[]{"2900", "1-33"}),
    //阅读支付底部广告条
    READING_ADV_BOTTOM("GG-30", new String[]{"2900", "1-6"}),
    //阅读翻章节插片广告
    READING_ADV_PLAQUE("GG-29", new String[]{"2900", "1-13"}),
    //书籍内容介绍详情H5
    BOOKINFO_ADV_H5_DETAIL("GG-37", new String[]{"2900", "1-37"}),
    //我的积分广告
    MYINTEGRAL_ADV_H5("GG-38", new String[]{"2900", "1-38"}),
    //我的发现
    MyFIND_ADV_H5("GG-39", new String[]{"2900", "1-39"}),
    //赚积分
    EARN_INTEGRAL_banner("GG-40", new String[]{"2900", "1-42"}),
    //书架中下浮动
    SHELF_FLOAT_RIGHT("GG-43", new String[]{"2900", "1-43"}),
    //书籍中下浮动
    DETAI_FLOAT_RIGHT("GG-44", new String[]{"2900", "1-44"}),
    //分类竞争中间两端H5
    COMPETITIVE_BOTH_H5("GG-45", new String[]{"2900", "1-45"}),
    //竞争右下浮动
    COMPETITIVE_FLOAT_RIGHT("GG-46", new String[]{"2900", "1-46"}),
    //分类右下浮动
    CLASSFIY_FLOAT_RIGHT("GG-47", new String[]{"2900", "1-47"}),
    //排行右下浮动
    RANKINGS_FLOAT_RIGHT("GG-48", new String[]{"2900", "1-48"}),
    //搜索右下浮动
    SEARCH_FLOAT_RIGHT("GG-49", new String[]{"2900", "1-49"}),
    //竞争最新书籍入口
    COMPETITIVE_BOOK("GG-50", new String[]{"2900", "1-50"}),
    //书架页弹出框
    SHELF_PUPOP_VIEW("GG-51", new String[]{"2900", "1-51"}),
    //赚钱插片
    EARN_MONEY_PLAQUE("GG-52", new String[]{"2900", "1-52"}),
    //竞争H5 banner
    COMPETITIVE_H5_BANNER("GG-53", new String[]{"2900", "1-53"}),
    //读书 每隔8章插片
    READ_CHAPTER_PLAQUE("GG-54", new String[]{"2900", "1-54"}),
    //我的点米顶部banner
    EARAN_MONEY_TOP_BANNER("GG-55", new String[]{"2900", "1-55"}),
    //书籍详情底部banner条
    RECOMMEND_BOTTOM_BANNER("GG-56", new String[]{"2900", "1-56"}),
    //57-67 为 书架（10）~分类页（11）  共十一个入口
    BOARD_AD_57("GG-57", new String[]{"2900", "1-57"}),
    BOARD_AD_58("GG-58", new String[]{"2900", "1-58"}),
    BOARD_AD_59("GG-59", new String[]{"2900", "1-59"}),
    BOARD_AD_60("GG-60", new String[]{"2900", "1-60"}),
    BOARD_AD_61("GG-61", new String[]{"2900", "1-61"}),
    BOARD_AD_62("GG-62", new String[]{"2900", "1-62"}),
    BOARD_AD_63("GG-63", new String[]{"2900", "1-63"}),
    BOARD_AD_64("GG-64", new String[]{"2900", "1-64"}),
    BOARD_AD_65("GG-65", new String[]{"2900", "1-65"}),
    BOARD_AD_66("GG-66", new String[]{"2900", "1-66"}),
    BOARD_AD_67("GG-67", new String[]{"2900", "1-67"}),
    //68-71 排行页面
    BOARD_AD_68("GG-68", new String[]{"2900", "1-68"}),
    BOARD_AD_69("GG-69", new String[]{"2900", "1-69"}),
    BOARD_AD_70("GG-70", new String[]{"2900", "1-70"}),
    BOARD_AD_71("GG-71", new String[]{"2900", "1-71"}),
    //赚钱  视频广告
    VIDEO_AD_72("GG-72", new String[]{"2900", "1-72"}),
    //赚钱排行榜
    RANKING_AD_73("GG-73", new String[]{"2900", "1-73"}),
    //书城feed流
    BOOK_STORE_FEED_AD_74("GG-74", new String[]{"2900", "1-74"}),
    BOOK_STORE_FEED_AD_75("GG-75", new String[]{"2900", "1-75"}),
    BOOK_STORE_FEED_AD_76("GG-76", new String[]{"2900", "1-76"}),
    BOOK_STORE_FEED_AD_77("GG-77", new String[]{"2900", "1-77"}),

    //书籍内容介绍
    BOOKINFO_ADV_TITLE("GG-14", new String[]{"2900", "1-14"}),
    //书籍内容插片位
    BOOKINFO_ADV_PLAQUE("GG-16", new String[]{"2900", "1-36"}),
    //章节结束抖样框
    CHAPTER_END_AD_78("GG-78", new String[]{"2900", "1-78"});


    /**
     * This is the value getData compares against; the IDs in this enum are all distinct, so at
     * most one constant can match a lookup.
     */
    @Getter
    private String adID;//广告位ID
    /**
     * The getter returns this constant's own array, so callers must treat a returned record as
     * read-only; writing into it would change what every later lookup sees.
     */
    @Getter
    private String[] adData;//统计数据

    AdvertClickEvents(String advertId, String[] datas) {
        this.adID = advertId;
        this.adData = datas;
    }

    /**
     * 根据广告位ID获取统计数据
     */
    public static String[] getData(String id) {
        String[] event = null;
        // Null and "" return null at once without scanning the constants.
        if (TextUtils.isEmpty(id)) {
            return event;
        }
        for (AdvertClickEvents advertEnum : AdvertClickEvents.values()) {
            // Matching is exact and case-sensitive: getData("GG-3") returns {"2900", "1-5"}, while
            // "gg-3" or " GG-3" matches nothing.
            if (advertEnum.getAdID().equals(id)) {
                event = advertEnum.getAdData();
                return event;
            }
        }
        // Reached only when no constant matches, so an unknown ID yields null just like an empty
        // one, and callers have to check for null before indexing.
        return event;
    }
}
