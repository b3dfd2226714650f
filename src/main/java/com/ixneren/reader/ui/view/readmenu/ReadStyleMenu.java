/*
 * A reading-settings popup lets the user change font size, line spacing and one of five reading
 * backgrounds, and writes each choice into the shared ReadSettings singleton. After each change it
 * broadcasts the new values through MessageCenter, and it notifies the ReadMenuListener for layout
 * or theme changes. The constructor inflates and wires the views once. showAtLocation re-syncs the
 * radio buttons, wallpaper selection and colours from settings each time the popup opens.
 * updateTheme is the common refresh step: it picks day or night resources from
 * settings.isScreenStatus() and re-checks the line-space radio that matches the stored spacing.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixneren.reader.ui.config.LineSpaceConfig;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.util.MessageCenter;
import com.mianfeia.book.R;

public class ReadStyleMenu extends ReadMenuBasePopupWindow implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Shared settings object; it must be assigned before initView runs, because initView already
     * reads the font size from it.
     */
    private ReadSettings settings = null;

    private RadioGroup lineSpaceGroup;
    private RadioButton lineSpace1Radio, lineSpace2Radio, lineSpace3Radio, lineSpace4Radio;
    private TextView decreaseButton, increaseButton, fontSizeText;
    private LinearLayout styleLayout;
    private TextView lineSpaceLabel, styleLabel, fontSizeLabel;
    private TextView fontSizeDefaultButton;
    private View mainTopMask;
    private ImageButton classicButton, nostalgiaButton, peachblossomButton, quietButton, comfortButton;
    private View styleShadow, leftShadow;

    /**
     * Receives onThemeChanged after a background button and onReadLayoutChanged after a font or
     * line-space change.
     */
    private ReadMenuListener callback;
    /**
     * Font size that the default button restores, compared in the same units as
     * settings.getFontSize() and the read_para_textsize dimensions.
     */
    private static final int DEFAULT_FONT_SIZE = 56;


    /**
     * The callback is stored and settings fetched before initView, since the view setup reads
     * settings.
     */
    public ReadStyleMenu(Context context, ReadMenuListener callback) {
        super(context);
        this.callback = callback;
        settings = ReadSettings.getInstance();
        initView();
    }

    /**
     * Inflates the popup, looks up every control, attaches this object as the click and
     * checked-change listener, shows the stored font size, and sizes the top mask.
     */
    public void initView() {
        View root = LayoutInflater.from(context).inflate(R.layout.pop_read_style_menu, null);
        setContentView((ViewGroup) root);

        lineSpaceGroup = (RadioGroup) findView(R.id.rg_linespace);
        decreaseButton = (TextView) findView(R.id.btn_decrease);
        increaseButton = (TextView) findView(R.id.btn_increase);
        fontSizeText = (TextView) findView(R.id.tv_font_size);
        lineSpace1Radio = (RadioButton) findView(R.id.rb_line_space1);
        lineSpace2Radio = (RadioButton) findView(R.id.rb_line_space2);
        lineSpace3Radio = (RadioButton) findView(R.id.rb_line_space3);
        lineSpace4Radio = (RadioButton) findView(R.id.rb_line_space4);
        styleLayout = (LinearLayout) findView(R.id.ll_read_style);
        lineSpaceLabel = (TextView) findView(R.id.tv_line_space_label);
        styleLabel = (TextView) findView(R.id.tv_style_label);
        fontSizeLabel = (TextView) findView(R.id.tv_font_size_label);
        fontSizeDefaultButton = (TextView) findView(R.id.btn_font_size_default);
        mainTopMask = findView(R.id.menu_main_top_mask);

        classicButton = (ImageButton) findView(R.id.btn_classic);
        nostalgiaButton = (ImageButton) findView(R.id.btn_nostalgia);
        peachblossomButton = (ImageButton) findView(R.id.btn_peachblossom);
        quietButton = (ImageButton) findView(R.id.btn_quiet);
        comfortButton = (ImageButton) findView(R.id.btn_comfort);

        classicButton.setOnClickListener(this);
        nostalgiaButton.setOnClickListener(this);
        fontSizeDefaultButton.setOnClickListener(this);
        peachblossomButton.setOnClickListener(this);
        quietButton.setOnClickListener(this);
        comfortButton.setOnClickListener(this);
        styleShadow = findView(R.id.v_style_shadow);
        leftShadow = findView(R.id.v_style_left_shadow);

        lineSpaceGroup.setOnCheckedChangeListener(this);
        increaseButton.setOnClickListener(this);
        decreaseButton.setOnClickListener(this);
        fontSizeText.setText("" + settings.getFontSize());
        // The top mask takes the measured height of the style panel
        styleLayout.measure(0, 0);
        int height = styleLayout.getMeasuredHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainTopMask.getLayoutParams();
        // The mask may have no layout params before layout, so a MATCH_PARENT-wide set is created
        // rather than dereferencing null.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.height = height;
        mainTopMask.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_decrease:
                changeFontSize(-1);
                updateFontSizeDefaultColor(settings.getFontSize());

                break;
            case R.id.btn_increase:
                changeFontSize(1);
                updateFontSizeDefaultColor(settings.getFontSize());
                break;
            case R.id.btn_font_size_default:
                // The delta is the default minus the current size, so the result is exactly the
                // default. For example, at 60 the call is changeFontSize(-4), giving 56. At 56 the
                // delta is 0 and the same size is re-applied and re-broadcast.
                changeFontSize(-(settings.getFontSize() - DEFAULT_FONT_SIZE));
                updateFontSizeDefaultColor(settings.getFontSize());

                break;

            case R.id.btn_classic://默认
                // Each background button follows the same order. It first forces screen status to
                // true, so the updateTheme and colour refresh that follow take their day branch.
                // It then saves the theme key, refreshes the selection, and sends the same key
                // string as the message payload.
                settings.setScreenStatus(true);
                settings.saveReadTheme("READWALLPAPER_DEFAULT");
                updateWallpaperSelection();
                updateTheme();
                updateFontSizeDefaultColor(settings.getFontSize());
                applyScreenStatus(Boolean.valueOf(true));
                callback.onThemeChanged();
                Message msg = Message.obtain(null, 1284);
                msg.obj = "READWALLPAPER_DEFAULT";
                MessageCenter.dispatchMessage(msg);
                break;
            case R.id.btn_nostalgia://怀旧
                settings.setScreenStatus(true);
                settings.saveReadTheme("READWALLPAPER_HUANG");
                updateWallpaperSelection();
                updateTheme();
                updateFontSizeDefaultColor(settings.getFontSize());
                applyScreenStatus(Boolean.valueOf(true));
                callback.onThemeChanged();
                Message msg2 = Message.obtain(null, 1284);
                msg2.obj = "READWALLPAPER_HUANG";
                MessageCenter.dispatchMessage(msg2);
                break;
            case R.id.btn_peachblossom://桃花
                settings.setScreenStatus(true);
                settings.saveReadTheme("READWALLPAPER_FENSE");
                updateWallpaperSelection();
                updateTheme();
                updateFontSizeDefaultColor(settings.getFontSize());
                applyScreenStatus(Boolean.valueOf(true));
                callback.onThemeChanged();
                Message msg3 = Message.obtain(null, 1284);
                msg3.obj = "READWALLPAPER_FENSE";
                MessageCenter.dispatchMessage(msg3);
                break;
            case R.id.btn_quiet://幽静
                settings.setScreenStatus(true);
                settings.saveReadTheme("READWALLPAPER_LANSE");
                updateWallpaperSelection();
                updateTheme();
                updateFontSizeDefaultColor(settings.getFontSize());
                applyScreenStatus(Boolean.valueOf(true));
                callback.onThemeChanged();
                Message msg4 = Message.obtain(null, 1284);
                msg4.obj = "READWALLPAPER_LANSE";
                MessageCenter.dispatchMessage(msg4);
                break;
            case R.id.btn_comfort://舒适
                settings.setScreenStatus(true);
                settings.saveReadTheme("READWALLPAPER_LVSE");
                updateWallpaperSelection();
                updateTheme();
                updateFontSizeDefaultColor(settings.getFontSize());
                applyScreenStatus(Boolean.valueOf(true));
                callback.onThemeChanged();
                Message msg5 = Message.obtain(null, 1284);
                msg5.obj = "READWALLPAPER_LVSE";
                MessageCenter.dispatchMessage(msg5);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_line_space1) {
            ReadSettings.setLineSpace(8);
        } else if (checkedId == R.id.rb_line_space2) {
            ReadSettings.setLineSpace(20);
        } else if (checkedId == R.id.rb_line_space3) {
            ReadSettings.setLineSpace(30);
        } else if (checkedId == R.id.rb_line_space4) {
            ReadSettings.setLineSpace(12);
        }
        // The value is read back from ReadSettings rather than taken from the branch, so the
        // broadcast carries what the settings actually hold.
        sendLineSpace(ReadSettings.getLineSpace());
        // updateTheme re-checks a radio. Because it picks the button that is already checked, the
        // group does not fire this listener again.
        updateTheme();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        updateTheme();
        updateWallpaperSelection();
        updateFontSizeDefaultColor(settings.getFontSize());
        super.showAtLocation(parent, gravity, x, y);
    }


    /**
     * An empty theme key is treated the same as the default key. A key that matches none of the
     * five leaves every background button unselected.
     */
    private void updateWallpaperSelection() {
        final String currentTheme = settings.getCurrentTheme();
        if (currentTheme.equals("") || currentTheme.equals("READWALLPAPER_DEFAULT")) {
            setSelectedStyles(true, false, false, false, false);
        } else if (currentTheme.equals("READWALLPAPER_HUANG")) {
            setSelectedStyles(false, true, false, false, false);
        } else if (currentTheme.equals("READWALLPAPER_FENSE")) {
            setSelectedStyles(false, false, true, false, false);
        } else if (currentTheme.equals("READWALLPAPER_LANSE")) {
            setSelectedStyles(false, false, false, true, false);
        } else if (currentTheme.equals("READWALLPAPER_LVSE")) {
            setSelectedStyles(false, false, false, false, true);
        } else {
            setSelectedStyles(false, false, false, false, false);
        }
    }

    /**
     * Expects exactly five flags in button order: classic, nostalgia, peachblossom, quiet,
     * comfort. Fewer than five throws ArrayIndexOutOfBoundsException.
     */
    private void setSelectedStyles(boolean... args) {
        classicButton.setSelected(args[0]);
        nostalgiaButton.setSelected(args[1]);
        peachblossomButton.setSelected(args[2]);
        quietButton.setSelected(args[3]);
        comfortButton.setSelected(args[4]);
    }

    /**
     * Chooses one of four colours from two conditions, day or night screen status and whether the
     * size differs from the default. The selected state marks the default button as active
     * whenever the size has moved away from the default.
     */
    private void updateFontSizeDefaultColor(int fontSize) {
        if (settings.isScreenStatus()) {
            if (fontSize != DEFAULT_FONT_SIZE) {
                fontSizeDefaultButton.setTextColor(context.getResources().getColor(R.color.orange_font));
            } else {
                fontSizeDefaultButton.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            }
        } else {
            if (fontSize != DEFAULT_FONT_SIZE) {
                fontSizeDefaultButton.setTextColor(context.getResources().getColor(R.color.menu_item_font_size_defalut));
            } else {
                fontSizeDefaultButton.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            }
        }
        fontSizeDefaultButton.setSelected(fontSize != DEFAULT_FONT_SIZE);
    }

    /**
     * Swaps every themed control between day and night resources according to screen status, then
     * syncs the checked line-space radio with the stored spacing.
     */
    private void updateTheme() {
        Drawable lineSpace1Drawable = null;
        Drawable lineSpace2Drawable = null;
        Drawable lineSpace3Drawable = null;
        if (settings.isScreenStatus()) {
            lineSpace1Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace1_peachblossom_selector);
            lineSpace2Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace2_peachblossom_selector);
            lineSpace3Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace3_peachblossom_selector);
            lineSpace1Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector);
            lineSpace2Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector);
            lineSpace3Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector);
            lineSpace4Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector);

            styleShadow.setBackgroundResource(R.drawable.shape_shadow_white);
            leftShadow.setBackgroundResource(R.drawable.shape_shadow_left_white);
            styleLayout.setBackgroundResource(R.drawable.white);

            fontSizeLabel.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            lineSpaceLabel.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            styleLabel.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));

            decreaseButton.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            increaseButton.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            fontSizeText.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
            decreaseButton.setBackgroundResource(R.drawable.read_menu_style_font_size_button);
            increaseButton.setBackgroundResource(R.drawable.read_menu_style_font_size_button);
        } else {
            lineSpace1Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace1_peachblossom_selector_night);
            lineSpace2Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace2_peachblossom_selector_night);
            lineSpace3Drawable = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_style_linespace3_peachblossom_selector_night);
            lineSpace1Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector_night);
            lineSpace2Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector_night);
            lineSpace3Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector_night);
            lineSpace4Radio.setBackgroundResource(R.drawable.read_menu_style_button_selector_night);

            styleShadow.setBackgroundResource(R.drawable.shape_shadow_night);
            leftShadow.setBackgroundResource(R.drawable.shape_shadow_left_night);
            styleLayout.setBackgroundResource(R.drawable.menu_bg_91);

            fontSizeLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            lineSpaceLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            styleLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));

            fontSizeText.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            decreaseButton.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_999));
            increaseButton.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_999));
            decreaseButton.setBackgroundResource(R.drawable.read_menu_style_font_size_button_night);
            increaseButton.setBackgroundResource(R.drawable.read_menu_style_font_size_button_night);
        }

        // Only the first three radios get a top icon. The fourth radio's compound drawables are
        // never set here.
        lineSpace1Radio.setCompoundDrawablesWithIntrinsicBounds(null, lineSpace1Drawable, null, null);
        lineSpace2Radio.setCompoundDrawablesWithIntrinsicBounds(null, lineSpace2Drawable, null, null);
        lineSpace3Radio.setCompoundDrawablesWithIntrinsicBounds(null, lineSpace3Drawable, null, null);

        // Spacing values 8, 20 and 30 check the matching radio, and every other value, including
        // 12, checks the fourth. If this changes the checked button, RadioGroup calls
        // onCheckedChanged, which stores and broadcasts that radio's spacing again.
        int lineSpace = LineSpaceConfig.getCurrentLineSpace();
        if (8 == lineSpace) {
            lineSpace1Radio.setChecked(true);
        } else if (20 == lineSpace) {
            lineSpace2Radio.setChecked(true);
        } else if (30 == lineSpace) {
            lineSpace3Radio.setChecked(true);
        } else {
            lineSpace4Radio.setChecked(true);
        }
    }

    /**
     * Derives the subtitle size, row padding and paragraph top margin from the new font size, then
     * applies and broadcasts all four values only if the font size lies within the min and max
     * dimensions.
     */
    private void changeFontSize(int dec) {
        int fontsize = settings.getFontSize() + dec;
        // ff is the new size relative to the base paragraph text size. All the derived sizes are
        // scaled by this ratio.
        float ff = (float) fontsize / GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize);
        int ts = (int) (GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.sub_title_font_size) * ff);
        int drt = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_common_para_row_padding);//行距
        int gt = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_common_para_top_margin);//段间距
        int spacing = (int) (drt * ff);//行距
        int topMargin = (int) (gt * ff);
        // Spacing is clamped to between drt / 1.5 and drt * 2. For example, with drt 30 and ff
        // 0.5, spacing 15 is raised to 20, and with ff 2.5, spacing 75 is cut to 60.
        if (spacing <= drt / 1.5f) {
            spacing = (int) (drt / 1.5f);
        } else if (spacing > drt * 2) {
            spacing = drt * 2;
        }
        // The top margin gets the same clamp relative to gt. Both values are truncated to int
        // after scaling.
        if (topMargin <= gt / 1.5f) {
            topMargin = (int) (gt / 1.5f);
        } else if (topMargin > gt * 2) {
            topMargin = gt * 2;
        }
        int vmin = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_min);
        int vmax = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_max);
        // The range check runs after the derived values are computed. A size outside the range
        // leaves the text, the settings and all listeners untouched, so pressing plus or minus at
        // a limit has no effect.
        if (fontsize < vmin || fontsize > vmax) {
            return;
        }
        fontSizeText.setText("" + fontsize);
        settings.applyFontSettings(fontsize, ts, spacing, topMargin);
        Message msg = Message.obtain(null, 1285);
        // The payload order is font size, subtitle size, spacing, top margin, the same order
        // passed to applyFontSettings. Receivers index the array by position.
        msg.obj = new int[]{fontsize, ts, spacing, topMargin};
        MessageCenter.dispatchMessage(msg);
        if (callback != null) {
            callback.onReadLayoutChanged();
        }
    }

    /**
     * Broadcasts the spacing as a one-element int array, then asks the listener to relayout if one
     * was supplied.
     */
    private void sendLineSpace(int linespace) {
        Message msg = Message.obtain(null, 20561);
        msg.obj = new int[]{linespace};
        MessageCenter.dispatchMessage(msg);
        if (callback != null) {
            callback.onReadLayoutChanged();
        }
    }

}
