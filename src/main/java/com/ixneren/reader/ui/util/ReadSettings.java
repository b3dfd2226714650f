/*
 * Holds the reader's display and reading preferences in one app-wide object. Simple flags, strings
 * and counters go to a single SharedPreferences file through the private get/set helpers. Font,
 * line-space and page-animation values go to the text engine's own option objects instead. Theme
 * lookups all start from getCurrentTheme, which picks one WALLPAPER_* id and uses it as the key
 * into the static maps filled once when the class loads. Subsidy entries are stored per user by
 * appending the current user id to each key.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.text.TextUtils;

import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.HashMap;

import org.geometerplus.fbreader.fbreader.ScrollingPreferences;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.view.ZLTextTitleElement;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.util.ZLAndroidColorUtil;

public class ReadSettings {
    /**
     * Stored flag: true, the default when unset, means the chosen day theme is shown; false makes
     * getCurrentTheme return WALLPAPER_NIGHT whatever background is saved, and saveReadTheme sets
     * it back to true.
     */
    public static final String KEY_SCREEN_STATUS = "screenstatus";
    public static final String KEY_FONT_FAMILY = "fontfamily";
    /**
     * The five subsidy keys are only prefixes; every read and write appends GlobalApp's current
     * user id, so each user has a separate entry and switching user switches the values seen.
     */
    public static final String KEY_SUBSIDY_PRIVILEGE_TIME = "subsidization_privilege_time";
    public static final String KEY_SUBSIDY_BOOK_ID = "subsidization_privilege_bookId";
    public static final String KEY_SUBSIDY_CHAPTER_ID = "subsidization_privilege_chapterId";
    public static final String KEY_SUBSIDY_IS_SHOW = "subsidization_privilege_isShow";
    public static final String KEY_SUBSIDY_PRICE = "subsidization_privilege_price";

    /**
     * Holds one of the WALLPAPER_* ids as a plain string; an id that later stops being a map key
     * is treated as WALLPAPER_DEFAULT by getCurrentTheme.
     */
    public static final String KEY_READ_BACKGROUND = "read_background";
    /**
     * Every WALLPAPER_* id below is a key in all eight static maps, so adding a theme means adding
     * it to each map, or lookups for it return null.
     */
    public static final String WALLPAPER_BLUEGRAY = "READWALLPAPER_BLUEGRAY";
    public static final String WALLPAPER_EYESHELT = "READWALLPAPER_EYESHELT";
    public static final String WALLPAPER_NIGHT = "READWALLPAPER_NIGHT";
    public static final String WALLPAPER_PAPER = "READWALLPAPER_PAPER";
    public static final String WALLPAPER_PINK = "READWALLPAPER_PINK";
    public static final String WALLPAPER_RICE = "READWALLPAPER_RICE";
    public static final String WALLPAPER_WOOD = "READWALLPAPER_WOOD";
    public static final String WALLPAPER_XUAN = "READWALLPAPER_XUAN";
    public static final String WALLPAPER_YANGPI = "READWALLPAPER_YANGPI";
    public static final String WALLPAPER_DEFAULT = "READWALLPAPER_DEFAULT";
    public static final String WALLPAPER_HUANG = "READWALLPAPER_HUANG";
    public static final String WALLPAPER_FENSE = "READWALLPAPER_FENSE";
    public static final String WALLPAPER_LANSE = "READWALLPAPER_LANSE";
    public static final String WALLPAPER_LVSE = "READWALLPAPER_LVSE";

    /**
     * One minute in milliseconds (1000 * 60 = 60000); getSleepTime reports any stored value below
     * this as Integer.MAX_VALUE.
     */
    public static final int MIN_SLEEP_MILLIS = 1000 * 60;

    /**
     * All preferences of this class share this one file; MODE_MULTI_PROCESS asks Android to reload
     * it when opened from another process of the app.
     */
    private static final String PREFS_NAME = "readsettings";
    private static final int PREFS_MODE = Context.MODE_MULTI_PROCESS;

    private static final String KEY_EYE_MODE = "eye_mode_read_setting";
    private static final String KEY_AUTO_READ_LIGHT = "auto_read_light";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_KEY_FLIP = "iskeyflip";
    private static final String KEY_SLEEP_TIME = "sleeptime";
    private static final String KEY_COMMENT_GUIDE = "comment_guide";
    /**
     * Counters read and written only through the int helpers; the read counter starts at 0 when
     * unset.
     */
    private static final String KEY_READ_VIP_COUNT = "read_vip_count";
    private static final String KEY_SMOOTH_VIP_COUNT = "smooth_vip_count";

    /**
     * Lazily created by getInstance; the class keeps no instance fields, so all state lives in
     * preferences and the static maps.
     */
    private static ReadSettings instance = null;

    /**
     * Synchronized so two threads making the first call together still get the same object.
     */
    public static synchronized ReadSettings getInstance() {
        if (instance == null) {
            instance = new ReadSettings();
        }
        return instance;
    }

    private ReadSettings() {

    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background; a
     * null Boolean throws when it is unboxed for putBoolean.
     */
    private void setBooleanPref(String key, Boolean v) {
        GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).edit().putBoolean(key, v).apply();
    }

    private boolean getBooleanPref(String key, boolean def) {
        return GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).getBoolean(key, def);
    }

    private void setStringPref(String key, String v) {
        GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).edit().putString(key, v).apply();
    }

    /**
     * Returns an empty string when the key was never written, so callers test with isEmpty rather
     * than for null.
     */
    public String getStringPref(String key) {
        return GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).getString(key, "");
    }

    /**
     * Public, so other classes can write any int key into the same preferences file; the subsidy
     * price uses it with a per-user key.
     */
    public void setIntPref(String key, int v) {
        GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).edit().putInt(key, v).apply();
    }

    public int getIntPref(String key, int def) {
        return GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, PREFS_MODE).getInt(key, def);
    }

    /**
     * Writes four text-engine options in order: body font size, title size, paragraph margin from
     * paraSpace and row padding from lineSpace, then raises ZLTextTitleElement.resetFlag; if one
     * call throws, the options set before it keep their new values and the exception is only
     * printed.
     */
    public void applyFontSettings(int selectedSize, int titleSize, int lineSpace, int paraSpace) {
        try {
            ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(selectedSize);
            ZLTextStyleCollection.Instance().getBaseStyle().TitleSizeOption.setValue(titleSize);
            //paraGap
            ZLTextStyleCollection.Instance().getBaseStyle().CommonParagraphMarginOption.setValue(paraSpace);
            // lineSpace here feeds row padding; the engine's LineSpaceOption is set separately
            // through setLineSpace.
            ZLTextStyleCollection.Instance().getBaseStyle().CommonParagraphROWPaddingOption.setValue(lineSpace);
            ZLTextTitleElement.resetFlag = true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the engine's body font size and, if it lies outside the pixel range given by the min
     * and max dimension resources, replaces it with the default dimension; for example, with a min
     * of 30 and a max of 60, a stored 80 becomes the default size.
     */
    public int getFontSize(){
        ZLTextStyleCollection styleCollection = ZLTextStyleCollection.Instance();
        ZLTextBaseStyle baseStyle = styleCollection.getBaseStyle();
        int fontSize = baseStyle.FontSizeOption.getValue();
        int minFoneSize = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_min);
        int maxFoneSize = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_max);
        if(fontSize < minFoneSize || fontSize > maxFoneSize){
            fontSize = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize);
        }
        // The result is written back even when unchanged, so after any call the engine option
        // holds the same in-range value that is returned.
        baseStyle.FontSizeOption.setValue(fontSize);
        return fontSize;
    }

    /**
     * Unlike getFontSize, the title size is returned without any range check.
     */
    public int getTitleSize() {
        return ZLTextStyleCollection.Instance().getBaseStyle().TitleSizeOption.getValue();
    }

    /**
     * 自动亮度调节
     */
    public void setAutoReadLight(boolean autoReadLight) {
        setBooleanPref(KEY_AUTO_READ_LIGHT, autoReadLight);
    }

    /**
     * 自动亮度调节
     */
    public boolean isAutoReadLight() {
        // Defaults to true, so automatic brightness is on until the user turns it off.
        return getBooleanPref(KEY_AUTO_READ_LIGHT, true);
    }

    /**
     * Saves the background id and forces day mode, so picking any theme, including from night
     * mode, makes it show at once; the id is not checked here, and an unknown one is corrected
     * later by checkBackground or getCurrentTheme.
     */
    public void saveReadTheme(String backgroundId) {
        WvLogger.d3("READ_THEME", "SAVEREADTHEME ------------->" + backgroundId);
        setStringPref(KEY_READ_BACKGROUND, backgroundId);
        setBooleanPref(KEY_SCREEN_STATUS, true);
    }

    /**
     * Looks up BACKGROUND_COLORS, the map filled under the battery fill colors heading, not the
     * page background in BACKGROUND_VALUES.
     */
    public ZLColor getBackgroundColor() {
        return BACKGROUND_COLORS.get(getCurrentTheme());
    }

    /**
     * The result is either a ZLColor or a String asset path, depending on the theme, so callers
     * must check its type before using it.
     */
    public Object getBackgroundValue() {
        return BACKGROUND_VALUES.get(getCurrentTheme());
    }

    /**
     * Only in day mode: if the saved background id is unset or not a known theme, it is rewritten
     * as WALLPAPER_DEFAULT, which also sets the screen status true again.
     */
    public void checkBackground() {
        if (isScreenStatus()) {
            String background = getStringPref(KEY_READ_BACKGROUND);
            if (!BACKGROUND_VALUES.containsKey(background)) {
                saveReadTheme(WALLPAPER_DEFAULT); // reset
            }
        }
    }

    /**
     * Static maps keyed by WALLPAPER_* id; all eight hold the same fourteen keys, and
     * getCurrentTheme returns only ids from that set, so lookups through it never return null.
     */
    private static HashMap<String, ZLColor> BACKGROUND_COLORS = new HashMap<String, ZLColor>();
    private static HashMap<String, ZLColor> TEXT_COLORS = new HashMap<String, ZLColor>();
    private static HashMap<String, ZLColor> ACCENT_COLORS = new HashMap<String, ZLColor>();
    /**
     * Besides the page background (a ZLColor or an asset path), the key set of this map is used as
     * the list of valid theme ids.
     */
    private static HashMap<String, Object> BACKGROUND_VALUES = new HashMap<String, Object>();
    private static HashMap<String, String> BATTERY_FRAME_PATHS = new HashMap<String, String>();
    private static HashMap<String, Integer> BOOKMARK_ICONS = new HashMap<String, Integer>();
    private static HashMap<String, ZLColor> SHADOW_COLORS = new HashMap<String, ZLColor>();
    private static HashMap<String, ZLColor> HIGHLIGHT_COLORS = new HashMap<String, ZLColor>();

    static {
        // read background(pic or color value)
        BACKGROUND_VALUES.put(WALLPAPER_BLUEGRAY, new ZLColor(0xdbdeea));
        BACKGROUND_VALUES.put(WALLPAPER_EYESHELT, new ZLColor(0xd1e1d5));
        BACKGROUND_VALUES.put(WALLPAPER_NIGHT, new ZLColor(0x000000));
        BACKGROUND_VALUES.put(WALLPAPER_PINK, new ZLColor(0xf2d7d7));
        BACKGROUND_VALUES.put(WALLPAPER_RICE, new ZLColor(0xf1ece1));
        // Paths relative to the app's assets; the other themes in this map use a flat color
        // instead of an image.
        BACKGROUND_VALUES.put(WALLPAPER_PAPER, "wallpapers/read_bg_paper.png");
        BACKGROUND_VALUES.put(WALLPAPER_WOOD, "wallpapers/read_bg_wood.png");
        BACKGROUND_VALUES.put(WALLPAPER_XUAN, "wallpapers/read_bg_xuan.png");
        BACKGROUND_VALUES.put(WALLPAPER_YANGPI, "wallpapers/read_bg_yangpi.png");
        BACKGROUND_VALUES.put(WALLPAPER_DEFAULT, new ZLColor(0xF7F7F7));
        BACKGROUND_VALUES.put(WALLPAPER_HUANG, "wallpapers/read_nostalgia_bg.png");
        BACKGROUND_VALUES.put(WALLPAPER_FENSE, "wallpapers/read_peachblossom_bg.png");
        BACKGROUND_VALUES.put(WALLPAPER_LANSE, "wallpapers/read_quiet_bg.png");
        BACKGROUND_VALUES.put(WALLPAPER_LVSE, "wallpapers/read_comfort_bg.png");

        // battery fill colors
        BACKGROUND_COLORS.put(WALLPAPER_HUANG, new ZLColor(GlobalApp.getInstance().getResources().getColor(R.color.battery_fill_color_nostalgia)));
        // These entries read color resources through GlobalApp while the class is being loaded, so
        // GlobalApp.getInstance() must already return a usable instance the first time
        // ReadSettings is touched.
        BACKGROUND_COLORS.put(WALLPAPER_FENSE, new ZLColor(GlobalApp.getInstance().getResources().getColor(R.color.battery_fill_color_peachblossom)));
        BACKGROUND_COLORS.put(WALLPAPER_LANSE, new ZLColor(GlobalApp.getInstance().getResources().getColor(R.color.battery_fill_color_quiet)));
        BACKGROUND_COLORS.put(WALLPAPER_LVSE, new ZLColor(GlobalApp.getInstance().getResources().getColor(R.color.battery_fill_color_comfort)));
        BACKGROUND_COLORS.put(WALLPAPER_DEFAULT, new ZLColor(0x3d3a33));
        BACKGROUND_COLORS.put(WALLPAPER_BLUEGRAY, new ZLColor(0x2d303a));
        BACKGROUND_COLORS.put(WALLPAPER_EYESHELT, new ZLColor(0x28332b));
        BACKGROUND_COLORS.put(WALLPAPER_NIGHT, new ZLColor(0x2e2e2e));
        BACKGROUND_COLORS.put(WALLPAPER_PAPER, new ZLColor(0x3d3a33));
        BACKGROUND_COLORS.put(WALLPAPER_PINK, new ZLColor(0x513939));
        BACKGROUND_COLORS.put(WALLPAPER_RICE, new ZLColor(0x3d3a33));
        BACKGROUND_COLORS.put(WALLPAPER_WOOD, new ZLColor(0x605134));
        BACKGROUND_COLORS.put(WALLPAPER_XUAN, new ZLColor(0x3e3e3e));
        BACKGROUND_COLORS.put(WALLPAPER_YANGPI, new ZLColor(0x563c22));

        // battery frame(drawable)
        BATTERY_FRAME_PATHS.put(WALLPAPER_BLUEGRAY, "batterys/battery_frame_bluegray.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_EYESHELT, "batterys/battery_frame_eyeshelt.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_NIGHT, "batterys/battery_frame_night.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_PAPER, "batterys/battery_frame_paper.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_PINK, "batterys/battery_frame_pink.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_RICE, "batterys/battery_frame_rice.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_WOOD, "batterys/battery_frame_wood.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_XUAN, "batterys/battery_frame_xuan.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_YANGPI, "batterys/battery_frame_yangpi.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_HUANG, "batterys/icon_battery_bg_nostalgia.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_FENSE, "batterys/icon_battery_bg_peachblossom.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_LANSE, "batterys/icon_battery_bg_quiet.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_LVSE, "batterys/icon_battery_bg_comfort.png");
        BATTERY_FRAME_PATHS.put(WALLPAPER_DEFAULT, "batterys/icon_battery_bg_white.png");

        TEXT_COLORS.put(WALLPAPER_BLUEGRAY, new ZLColor(0xdbdeea));
        TEXT_COLORS.put(WALLPAPER_EYESHELT, new ZLColor(0xd1e1d5));
        TEXT_COLORS.put(WALLPAPER_NIGHT, new ZLColor(0x000000));
        TEXT_COLORS.put(WALLPAPER_PAPER, new ZLColor(0xe2e1de));
        TEXT_COLORS.put(WALLPAPER_PINK, new ZLColor(0xf2d7d7));
        TEXT_COLORS.put(WALLPAPER_RICE, new ZLColor(0xf1ece1));
        TEXT_COLORS.put(WALLPAPER_WOOD, new ZLColor(0xe8e3d6));
        TEXT_COLORS.put(WALLPAPER_XUAN, new ZLColor(0xe7e6e5));
        TEXT_COLORS.put(WALLPAPER_YANGPI, new ZLColor(0xd1ad7b));
        TEXT_COLORS.put(WALLPAPER_DEFAULT, new ZLColor(0xf1ece1));
        TEXT_COLORS.put(WALLPAPER_HUANG, new ZLColor(0xd1ad7b));
        TEXT_COLORS.put(WALLPAPER_FENSE, new ZLColor(0xf2d7d7));
        TEXT_COLORS.put(WALLPAPER_LANSE, new ZLColor(0xdbdeea));
        TEXT_COLORS.put(WALLPAPER_LVSE, new ZLColor(0xe7e6e5));

        // book mark icon(drawable)
        BOOKMARK_ICONS.put(WALLPAPER_BLUEGRAY, R.drawable.book_mark_bluegray);
        BOOKMARK_ICONS.put(WALLPAPER_EYESHELT, R.drawable.book_mark_eyeshelt);
        BOOKMARK_ICONS.put(WALLPAPER_NIGHT, R.drawable.book_mark_night);
        BOOKMARK_ICONS.put(WALLPAPER_PAPER, R.drawable.book_mark_paper);
        BOOKMARK_ICONS.put(WALLPAPER_PINK, R.drawable.book_mark_pink);
        BOOKMARK_ICONS.put(WALLPAPER_RICE, R.drawable.book_mark_rice);
        BOOKMARK_ICONS.put(WALLPAPER_WOOD, R.drawable.book_mark_wood);
        BOOKMARK_ICONS.put(WALLPAPER_XUAN, R.drawable.book_mark_xuan);
        BOOKMARK_ICONS.put(WALLPAPER_YANGPI, R.drawable.book_mark_yangpi);
        BOOKMARK_ICONS.put(WALLPAPER_DEFAULT, R.drawable.book_mark_rice);
        BOOKMARK_ICONS.put(WALLPAPER_HUANG, R.drawable.book_mark_yangpi);
        BOOKMARK_ICONS.put(WALLPAPER_FENSE, R.drawable.book_mark_pink);
        BOOKMARK_ICONS.put(WALLPAPER_LANSE, R.drawable.book_mark_bluegray);
        BOOKMARK_ICONS.put(WALLPAPER_LVSE, R.drawable.book_mark_eyeshelt);

        // accent color
        ACCENT_COLORS.put(WALLPAPER_BLUEGRAY, new ZLColor(0xfe815f));
        ACCENT_COLORS.put(WALLPAPER_EYESHELT, new ZLColor(0x03c688));
        ACCENT_COLORS.put(WALLPAPER_NIGHT, new ZLColor(0x2e2e2e));
        ACCENT_COLORS.put(WALLPAPER_PAPER, new ZLColor(0x7c6029));
        ACCENT_COLORS.put(WALLPAPER_PINK, new ZLColor(0xfe4949));
        ACCENT_COLORS.put(WALLPAPER_RICE, new ZLColor(0xff7500));
        ACCENT_COLORS.put(WALLPAPER_WOOD, new ZLColor(0xfd9613));
        ACCENT_COLORS.put(WALLPAPER_XUAN, new ZLColor(0xf1bb01));
        ACCENT_COLORS.put(WALLPAPER_YANGPI, new ZLColor(0x7e460e));
        ACCENT_COLORS.put(WALLPAPER_DEFAULT, new ZLColor(-13290187));
        ACCENT_COLORS.put(WALLPAPER_HUANG, new ZLColor(-11914723));
        ACCENT_COLORS.put(WALLPAPER_FENSE, new ZLColor(-11918819));
        ACCENT_COLORS.put(WALLPAPER_LANSE, new ZLColor(-15517867));
        ACCENT_COLORS.put(WALLPAPER_LVSE, new ZLColor(-15184069));

        // 阴影色
        SHADOW_COLORS.put(WALLPAPER_BLUEGRAY, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_EYESHELT, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_NIGHT, new ZLColor(0x2e, 0x2e, 0x2e, 125));
        SHADOW_COLORS.put(WALLPAPER_PAPER, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_PINK, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_RICE, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_WOOD, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_XUAN, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_YANGPI, new ZLColor(0, 0, 0, 125));
        SHADOW_COLORS.put(WALLPAPER_DEFAULT, new ZLColor(-6710887));
        SHADOW_COLORS.put(WALLPAPER_HUANG, new ZLColor(-7512268));
        SHADOW_COLORS.put(WALLPAPER_FENSE, new ZLColor(-6075316));
        SHADOW_COLORS.put(WALLPAPER_LANSE, new ZLColor(-11111026));
        SHADOW_COLORS.put(WALLPAPER_LVSE, new ZLColor(-11105425));

        // 高亮色
        HIGHLIGHT_COLORS.put(WALLPAPER_BLUEGRAY, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_EYESHELT, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_NIGHT, new ZLColor(0x2e2e2e));
        HIGHLIGHT_COLORS.put(WALLPAPER_PAPER, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_PINK, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_RICE, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_WOOD, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_XUAN, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_YANGPI, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_DEFAULT, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_HUANG, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_FENSE, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_LANSE, new ZLColor(0xffffff));
        HIGHLIGHT_COLORS.put(WALLPAPER_LVSE, new ZLColor(0xffffff));
    }

    /**
     * Returns the asset path of the battery frame for the theme getCurrentTheme picks.
     */
    public String getBatteryFrame() {
        String theme = getCurrentTheme();
        return BATTERY_FRAME_PATHS.get(theme);
    }

    /**
     * Picks the active theme id: night mode gives WALLPAPER_NIGHT whatever is stored; otherwise
     * the stored id is used if it is a key of BACKGROUND_VALUES, else WALLPAPER_DEFAULT. For
     * example, day mode with "READWALLPAPER_WOOD" stored gives that id, and day mode with an
     * unknown id gives the default.
     */
    public String getCurrentTheme() {
        String backgroundValue;
        if (!isScreenStatus()) {
            backgroundValue = WALLPAPER_NIGHT;
        } else {
            backgroundValue = getStringPref(KEY_READ_BACKGROUND);
            if (!BACKGROUND_VALUES.containsKey(backgroundValue)) {
                backgroundValue = WALLPAPER_DEFAULT;
            }
        }
        return backgroundValue;
    }

    /**
     * Converts the text color for the current theme to an Android int with ZLAndroidColorUtil.rgb;
     * in night mode getCurrentTheme already yields WALLPAPER_NIGHT, so both branches read the same
     * entry then.
     */
    public int getTextColorRgb() {
        if (isScreenStatus()) {
            return ZLAndroidColorUtil.rgb(TEXT_COLORS.get(getCurrentTheme()));
        } else {
            return ZLAndroidColorUtil.rgb(TEXT_COLORS.get(WALLPAPER_NIGHT));
        }
    }

    /**
     * Unboxes the Integer from BOOKMARK_ICONS; this cannot hit null because every id
     * getCurrentTheme returns is a key of that map.
     */
    public int getBookmarkIcon() {
        return BOOKMARK_ICONS.get(getCurrentTheme());
    }

    public ZLColor getAccentColor() {
        return ACCENT_COLORS.get(getCurrentTheme());
    }

    public ZLColor getShadowColor() {
        return SHADOW_COLORS.get(getCurrentTheme());
    }

    public ZLColor getHighlightColor() {
        return HIGHLIGHT_COLORS.get(getCurrentTheme());
    }

    /**
     * Reads the comment-guide flag, defaulting to true when it was never written.
     */
    public boolean isCommentGuide() {
        return getBooleanPref(KEY_COMMENT_GUIDE, true);
    }

    public void markCommentGuideShown() {
        setBooleanPref(KEY_COMMENT_GUIDE, true);
    }

    /**
     * Read-modify-write in two separate preference calls, for example a stored 4 becomes 5, and an
     * unset counter becomes 1.
     */
    public void incrementReadVipCount() {
        int v = getIntPref(KEY_READ_VIP_COUNT, 0);
        setIntPref(KEY_READ_VIP_COUNT, v + 1);
    }

    /**
     * Sets the read counter to 0 and the smooth counter to 5; if the smooth counter was never
     * written, getSmoothVipCount returns 40 instead.
     */
    public void resetVipCounts() {
        setIntPref(KEY_READ_VIP_COUNT, 0);
        setIntPref(KEY_SMOOTH_VIP_COUNT, 5);
    }

    public void resetReadVipCount() {
        setIntPref(KEY_READ_VIP_COUNT, 0);
    }

    public int getReadVipCount() {
        return getIntPref(KEY_READ_VIP_COUNT, 0);
    }

    public int getSmoothVipCount() {
        return getIntPref(KEY_SMOOTH_VIP_COUNT, 40);
    }

    public void setEyeMode(boolean isEyeMode) {
        setBooleanPref(KEY_EYE_MODE, isEyeMode);
    }

    public boolean isEyeMode() {
        return getBooleanPref(KEY_EYE_MODE, false);
    }

    public void setScreenStatus(boolean status) {
        setBooleanPref(KEY_SCREEN_STATUS, status);
    }

    /**
     * Defaults to true, so a fresh install starts in day mode.
     */
    public boolean isScreenStatus() {
        return getBooleanPref(KEY_SCREEN_STATUS, true);
    }

    /**
     * Stored as free text with no validation; getOrientation returns an empty string until it is
     * set.
     */
    public void setOrientation(String orient) {
        setStringPref(KEY_ORIENTATION, orient);
    }

    public String getOrientation() {
        return getStringPref(KEY_ORIENTATION);
    }

    /**
     * The page-turn animation lives in the engine's ScrollingPreferences option, not in this
     * preferences file.
     */
    public void setAnimation(ZLView.Animation animation) {
        ScrollingPreferences.Instance().AnimationOption.setValue(animation);
    }

    /**
     * Static and stored in the engine's base style, so it works without getInstance; this is the
     * LineSpaceOption that applyFontSettings leaves untouched.
     */
    public static void setLineSpace(int lineSpace) {
        ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption.setValue(lineSpace);
    }

    public static int getLineSpace(){
        return ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption.getValue();
    }

    public ZLView.Animation getAnimation() {
        return ScrollingPreferences.Instance().AnimationOption.getValue();
    }

    public void setKeyFlip(boolean isKeyFlip) {
        setBooleanPref(KEY_KEY_FLIP, isKeyFlip);
    }

    public boolean isKeyFlip() {
        return getBooleanPref(KEY_KEY_FLIP, false);
    }

    /**
     * Defaults to Integer.MAX_VALUE when unset; a stored value under one minute is also reported
     * as Integer.MAX_VALUE, so 30000 becomes Integer.MAX_VALUE while 120000 is returned as is.
     */
    public int getSleepTime() {
        int sleepTime = getIntPref(KEY_SLEEP_TIME, Integer.MAX_VALUE);
        return sleepTime >= MIN_SLEEP_MILLIS ? sleepTime : Integer.MAX_VALUE;
    }

    public void setFontFamily(String fontFamily) {
        setStringPref(KEY_FONT_FAMILY, fontFamily);
    }

    /**
     * Returns an empty string until a font family has been saved.
     */
    public String getFontFamily() {
        return getStringPref(KEY_FONT_FAMILY);
    }

    /**
     * Static lookup for any theme id, not only the current one; an id outside the fourteen known
     * ones returns null.
     */
    public static ZLColor getBackgroundColorFor(String theme) {
        return BACKGROUND_COLORS.get(theme);
    }

    /**
     * 剩余补贴缓存时间
     */
    public void setSubsidyTime(Long orderTime) {
        // Stores the expiry as a decimal string: the order time plus 30 days in milliseconds,
        // where 30L keeps the product (2592000000) in long range; an order time of 1000 stores
        // "2592001000", and a null orderTime throws when it is unboxed.
        setStringPref(KEY_SUBSIDY_PRIVILEGE_TIME + GlobalApp.getInstance().getMyUserId(), (orderTime + 30L * 24 * 60 * 60 * 1000) + "");//30L * 24 * 60 * 60 * 1000 一个月
    }

    public Long getSubsidyTime() {
        // Returns 0 when no expiry is stored for the current user, otherwise the parsed long; a
        // stored string that is not a number makes parseLong throw NumberFormatException.
        return TextUtils.isEmpty(getStringPref(KEY_SUBSIDY_PRIVILEGE_TIME + GlobalApp.getInstance().getMyUserId())) ? 0L : Long.parseLong(getStringPref(KEY_SUBSIDY_PRIVILEGE_TIME + GlobalApp.getInstance().getMyUserId()));
    }

    /**
     * 补贴缓存的书籍
     */
    public void setSubsidyBook(String bookId, String bookChapter) {
        // Book and chapter ids are saved under separate per-user keys and are read back one at a
        // time by the two getters below.
        setStringPref(KEY_SUBSIDY_BOOK_ID + GlobalApp.getInstance().getMyUserId(), bookId);
        setStringPref(KEY_SUBSIDY_CHAPTER_ID + GlobalApp.getInstance().getMyUserId(), bookChapter);
    }

    /**
     * Clears by writing empty strings rather than removing the keys, so the getters then return
     * empty strings.
     */
    public void clearSubsidyBook() {
        setStringPref(KEY_SUBSIDY_BOOK_ID + GlobalApp.getInstance().getMyUserId(), "");
        setStringPref(KEY_SUBSIDY_CHAPTER_ID + GlobalApp.getInstance().getMyUserId(), "");
    }

    public String getSubsidyBookId() {
        return getStringPref(KEY_SUBSIDY_BOOK_ID + GlobalApp.getInstance().getMyUserId());
    }

    public String getSubsidyChapterId() {
        return getStringPref(KEY_SUBSIDY_CHAPTER_ID + GlobalApp.getInstance().getMyUserId());
    }

    public boolean isSubsidyShown(){
        // Per-user flag, false until setSubsidyShown is called and again after clearSubsidyShown.
        return getBooleanPref(KEY_SUBSIDY_IS_SHOW + GlobalApp.getInstance().getMyUserId(), false);
    }
    public void setSubsidyShown(){
        setBooleanPref(KEY_SUBSIDY_IS_SHOW + GlobalApp.getInstance().getMyUserId(), true);
    }
    public void clearSubsidyShown(){
        setBooleanPref(KEY_SUBSIDY_IS_SHOW + GlobalApp.getInstance().getMyUserId(), false);
    }

    public int getSubsidyPrice(){
        // Per-user price, 0 when unset or after clearSubsidyPrice.
        return getIntPref(KEY_SUBSIDY_PRICE + GlobalApp.getInstance().getMyUserId(), 0);
    }

    public void setSubsidyPrice(int price){
        setIntPref(KEY_SUBSIDY_PRICE + GlobalApp.getInstance().getMyUserId(),  price);
    }
    public void clearSubsidyPrice(){
        setIntPref(KEY_SUBSIDY_PRICE + GlobalApp.getInstance().getMyUserId(),  0);
    }
}
