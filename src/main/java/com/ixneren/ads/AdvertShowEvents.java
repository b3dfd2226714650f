/*
 * Holds a fixed table from ad slot ids of the form "GG-n" to two-string data arrays, with the same
 * ids as AdvertLoadEvents. Here the second element begins with "2-" instead of "5-". getData finds
 * an entry by exact id through a linear search over the constants, and the getters return the
 * values the constructor stored.
 */
package com.ixneren.ads;

import android.text.TextUtils;

public enum AdvertShowEvents {

    /**
     * The second element's number is chosen per entry and can differ from the GG number. For
     * example, GG-5 maps to "2-16", GG-2 to "2-34" and GG-32 to "2-10", so callers must look it up
     * rather than derive it.
     */
    SPLASHID("GG-1", new String[]{"2900", "2-1"}),
    BOOKADVTITLE("GG-3", new String[]{"2900", "2-5"}),
    BOOKADVPLAQUE("GG-5", new String[]{"2900", "2-16"}),
    BOOKADVNOTICE("GG-2", new String[]{"2900", "2-34"}),
    BOOKADVSHELF("GG-32", new String[]{"2900", "2-10"}),
    COMPETITIVEADVTITLE("GG-6", new String[]{"2900", "2-2"}),
    COMPETITIVEADPLAQUE("GG-8", new String[]{"2900", "2-11"}),
    RANKSTITLE("GG-10", new String[]{"2900", "2-3"}),
    CLASSIFYADVTITLE("GG-12", new String[]{"2900", "2-20"}),
    SEARCHADVTITLE("GG-17", new String[]{"2900", "2-4"}),
    VOLUME_ADV_TITLE("GG-27", new String[]{"2900", "2-9"}),
    DOWNLOAD_ADV_BOOK("GG-26", new String[]{"2900", "2-8"}),
    READINGADVPAGE("GG-31", new String[]{"2900", "2-33"}),
    READING_ADV_BOTTOM("GG-30", new String[]{"2900", "2-6"}),
    READING_ADV_PLAQUE("GG-29", new String[]{"2900", "2-13"}),

    BOOKINFO_ADV_H5_DETAIL("GG-37", new String[]{"2900", "2-37"}),
    MYINTEGRAL_ADV_H5("GG-38", new String[]{"2900", "2-38"}),
    MyFIND_ADV_H5("GG-39", new String[]{"2900", "2-39"}),
    EARN_INTEGRAL_banner("GG-40", new String[]{"2900", "2-42"}),

    SHELF_FLOAT_RIGHT("GG-43", new String[]{"2900", "2-43"}),
    DETAI_FLOAT_RIGHT("GG-44", new String[]{"2900", "2-44"}),
    COMPETITIVE_BOTH_H5("GG-45", new String[]{"2900", "2-45"}),
    COMPETITIVE_FLOAT_RIGHT("GG-46", new String[]{"2900", "2-46"}),
    CLASSFIY_FLOAT_RIGHT("GG-47", new String[]{"2900", "2-47"}),
    RANKINGS_FLOAT_RIGHT("GG-48", new String[]{"2900", "2-48"}),
    SEARCH_FLOAT_RIGHT("GG-49", new String[]{"2900", "2-49"}),
    COMPETITIVE_BOOK("GG-50", new String[]{"2900", "2-50"}),
    SHELF_PUPOP_VIEW("GG-51", new String[]{"2900", "2-51"}),
    EARN_MONEY_PLAQUE("GG-52", new String[]{"2900", "2-52"}),
    COMPETITIVE_H5_BANNER("GG-53", new String[]{"2900", "2-53"}),
    READ_CHAPTER_PLAQUE("GG-54", new String[]{"2900", "2-54"}),
    EARAN_MONEY_TOP_BANNER("GG-55", new String[]{"2900", "2-55"}),
    RECOMMEND_BOTTOM_BANNER("GG-56", new String[]{"2900", "2-56"}),

    // 板块广告 57 - 71
    BOARD_AD_57("GG-57", new String[]{"2900", "2-57"}),
    BOARD_AD_58("GG-58", new String[]{"2900", "2-58"}),
    BOARD_AD_59("GG-59", new String[]{"2900", "2-59"}),
    BOARD_AD_60("GG-60", new String[]{"2900", "2-60"}),
    BOARD_AD_61("GG-61", new String[]{"2900", "2-61"}),
    BOARD_AD_62("GG-62", new String[]{"2900", "2-62"}),
    BOARD_AD_63("GG-63", new String[]{"2900", "2-63"}),
    BOARD_AD_64("GG-64", new String[]{"2900", "2-64"}),
    BOARD_AD_65("GG-65", new String[]{"2900", "2-65"}),
    BOARD_AD_66("GG-66", new String[]{"2900", "2-66"}),
    BOARD_AD_67("GG-67", new String[]{"2900", "2-67"}),
    BOARD_AD_68("GG-68", new String[]{"2900", "2-68"}),
    BOARD_AD_69("GG-69", new String[]{"2900", "2-69"}),
    BOARD_AD_70("GG-70", new String[]{"2900", "2-70"}),
    BOARD_AD_71("GG-71", new String[]{"2900", "2-71"}),

    VIDEO_AD_72("GG-72", new String[]{"2900", "2-72"}),

    RANKING_AD_73("GG-73", new String[]{"2900", "2-73"}),
    BOOK_STORE_FEED_AD_74("GG-74", new String[]{"2900", "2-74"}),
    BOOK_STORE_FEED_AD_75("GG-75", new String[]{"2900", "2-75"}),
    BOOK_STORE_FEED_AD_76("GG-76", new String[]{"2900", "2-76"}),
    BOOK_STORE_FEED_AD_77("GG-77", new String[]{"2900", "2-77"}),

    /**
     * No GG id is listed twice, so the first match found by getData is the only one, and moving
     * entries doesn't change any lookup result.
     */
    BOOKINFO_ADV_TITLE("GG-14", new String[]{"2900", "2-14"}),

    BOOKINFO_ADV_PLAQUE("GG-16", new String[]{"2900", "2-36"}),

    CHAPTER_END_AD_78("GG-78", new String[]{"2900", "2-78"}),

    ;

    /**
     * Both fields are set once, in the constructor, from the arguments in each constant's
     * declaration.
     */
    private String adID, adData[];

    public String getAdID() {
        return adID;
    }

    /**
     * Hands out the stored array itself. Callers that change its elements change what every later
     * lookup returns.
     */
    public String[] getAdData() {
        return adData;
    }

    AdvertShowEvents(String adID, String[] adData) {
        this.adID = adID;
        this.adData = adData;
    }

    /**
     * Returns null for null, empty or unlisted ids. Otherwise it returns the array of the constant
     * whose adID equals id exactly, e.g. "GG-14" gives {"2900", "2-14"}, while "gg-14" gives null.
     */
    public static String[] getData(String id) {
        // TextUtils.isEmpty covers both null and "", which keeps equals from ever being called
        // with a null argument.
        if (!TextUtils.isEmpty(id)) {
            // values() returns a new array copy on every call, and the loop is linear in the
            // number of constants.
            for (AdvertShowEvents events : AdvertShowEvents.values()) {
                if (events.getAdID().equals(id)) {
                    return events.getAdData();
                }
            }
        }
        return null;
    }
}
