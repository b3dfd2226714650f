/*
 * Builds the reading-settings popup that controls screen brightness, the eye-shield mode and the
 * page-turn animation, writing choices into the shared ReadSettings and, for the eye shield,
 * through ReadSettingsService. The constructor inflates the layout and wires the listeners once.
 * Each showAtLocation then syncs the bar and the animation radios from the saved settings and
 * repaints the panel for the current screen mode before the window opens. Brightness changes go to
 * the hosting ReadActivity, so the context must be that activity. Style changes notify the
 * ReadMenuListener, and most controls log an event through LogService.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.service.ReadSettingsService;
import com.ixneren.reader.ui.config.ServiceLocator;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.view.widget.SwitchButton;
import com.mianfeia.book.R;

import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

public class ReadSettingPopup extends ReadMenuBasePopupWindow {
    private LinearLayout rootLayout;
    private SeekBar brightnessBar;
    private CheckBox systemBrightnessCheck;

    private SwitchButton eyeShieldSwitch;
    private RadioGroup animationGroup;
    private RadioButton curlRadio;
    private RadioButton slideRadio;
    private RadioButton shiftRadio;
    private RadioButton noneRadio;

    private TextView lightLabel;
    private TextView systemLabel;
    private TextView turnStyleLabel;
    private TextView eyeShieldLabel;

    private ReadMenuListener menuCallback;
    private ReadSettings settings = null;


    private ReadSettingsService readSettingsService;

    public ReadSettingPopup(Context context, ReadMenuListener menuCallback) {
        super(context, true);

        this.settings = ReadSettings.getInstance();

        this.readSettingsService = ServiceLocator.get(ReadSettingsService.class);
        this.menuCallback = menuCallback;
        initViews();
    }

    /**
     * Must run before the popup is shown, since every field used by the listeners and applyTheme
     * is assigned here; the bind calls come last because they use those views.
     */
    public void initViews() {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pop_read_setting_pop, null);

        setContentView(viewGroup);

        brightnessBar = (SeekBar) findView(R.id.rv3_reader_light_seekbar);
        systemBrightnessCheck = (CheckBox) findView(R.id.read_use_system_default);

        eyeShieldSwitch = (SwitchButton) findView(R.id.switch_eyeshield);
        animationGroup = (RadioGroup) findView(R.id.rg_turnpage_animation_style);
        curlRadio = (RadioButton) findView(R.id.rb_turnpage_animation_style_simulation);
        slideRadio = (RadioButton) findView(R.id.rb_turnpage_animation_style_slide);
        shiftRadio = (RadioButton) findView(R.id.rb_turnpage_animation_style_shift);
        noneRadio = (RadioButton) findView(R.id.rb_turnpage_animation_style_none);

        //初始化文字label
        rootLayout = (LinearLayout) findView(R.id.ll_parent);

        lightLabel = (TextView) findView(R.id.tv_label_light);
        systemLabel = (TextView) findView(R.id.tv_label_system);
        turnStyleLabel = (TextView) findView(R.id.tv_label_turnpage_style);
        eyeShieldLabel = (TextView) findView(R.id.tv_label_eyeshield);

        bindBrightness();
        bindEyeShield();
        bindAnimationListener();
    }

    /**
     * Picks one of two palettes from settings.isScreenStatus(): when true, the white background
     * and its colours, otherwise the menu_bg_91 background and the resources named for night. It
     * runs on every showAtLocation, so a mode change made while the popup was closed is picked up.
     */
    private void applyTheme() {
        //背景及字体颜色
        if (settings.isScreenStatus()) {
            rootLayout.setBackgroundResource(R.drawable.white);
            lightLabel.setTextColor(context.getResources().getColor(R.color.menu_item_font_size_btn_bg_color_night));
            systemLabel.setTextColor(context.getResources().getColor(R.color.orange_font));
            turnStyleLabel.setTextColor(context.getResources().getColor(R.color.menu_item_font_size_btn_bg_color_night));
            eyeShieldLabel.setTextColor(context.getResources().getColor(R.color.menu_item_font_size_btn_bg_color_night));
            eyeShieldSwitch.setButtonColor(context.getResources().getColor(R.color.white));
            brightnessBar.setProgressDrawable(GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_seekbar_style));
            brightnessBar.setThumb(GlobalApp.getInstance().getResources().getDrawable(R.drawable.rv3_menu_seek_btn));

            eyeShieldSwitch.setUncheckColor(context.getResources().getColor(R.color.menu_item_switch_unchecked_color_white));
        } else {
            rootLayout.setBackgroundResource(R.drawable.menu_bg_91);
            lightLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            systemLabel.setTextColor(context.getResources().getColor(R.color.menu_item_font_size_defalut));
            turnStyleLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            eyeShieldLabel.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            eyeShieldSwitch.setButtonColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            eyeShieldSwitch.setUncheckColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            brightnessBar.setProgressDrawable(GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_menu_seekbar_style_night));
            brightnessBar.setThumb(GlobalApp.getInstance().getResources().getDrawable(R.drawable.rv3_menu_seek_btn_night));
        }
    }

    private void bindAnimationListener() {
        animationGroup.setOnCheckedChangeListener(animationListener);
    }

    /**
     * Each radio writes its animation to settings and notifies the callback, and the first three
     * also log their own event id. Any other id, the none button included, falls to default and
     * sets Animation.none without logging.
     */
    private RadioGroup.OnCheckedChangeListener animationListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_turnpage_animation_style_simulation:
                    //根据类型设置阅读的动画效果
                    settings.setAnimation(ZLView.Animation.curl);
                    if (menuCallback != null) {
                        menuCallback.onStyleChanged();
                    }
                    //2004-4-26 | 阅读样式-点击仿真按钮
                    trackEvent("2004", "4-26", "");
                    break;

                case R.id.rb_turnpage_animation_style_slide:
                    settings.setAnimation(ZLView.Animation.slide);
                    if (menuCallback != null) {
                        menuCallback.onStyleChanged();
                    }
                    //2004-4-27 | 阅读样式-点击覆盖按钮
                    trackEvent("2004", "4-27", "");
                    break;

                case R.id.rb_turnpage_animation_style_shift:
                    settings.setAnimation(ZLView.Animation.shift);
                    if (menuCallback != null) {
                        menuCallback.onStyleChanged();
                    }
                    //2004-4-28 | 阅读样式-点击平移按钮
                    trackEvent("2004", "4-28", "");
                    break;

                default:
                    settings.setAnimation(ZLView.Animation.none);
                    if (menuCallback != null) {
                        menuCallback.onStyleChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Package-private listener attached in bindBrightness and detached in release.
     */
    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        // Logs once when the drag ends, with the final progress as the did value; e.g. a bar left
        // at 120 logs "120".
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //2004-4-22 阅读设置-调整屏幕亮度
            trackEvent("2004", "4-22", Integer.toString(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Runs for every progress change, including setProgress from showAtLocation, because
        // fromUser is not checked. Unchecking the system box turns auto brightness off: if it was
        // checked, its listener fires, stores false and calls applyStoredBrightness, and if it was
        // already unchecked nothing more happens.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((ReadActivity) context).setScreenBrightness(progress);
            systemBrightnessCheck.setChecked(false);
        }
    };

    /**
     * The service is bound before use, and the switch is set from settings before its listener is
     * attached, so the initial state does not call setEyeMode.
     */
    private void bindEyeShield() {
        readSettingsService.bind(context);
        //设置switch的状态
        eyeShieldSwitch.setChecked(settings.isEyeMode());
        eyeShieldSwitch.setOnCheckedChangeListener(new SwitchButton.OnSwitchCheckedListener() {
            @Override
            public void onSwitchChecked(SwitchButton button, boolean isChecked) {
                readSettingsService.setEyeMode(isChecked);
            }
        });
    }

    /**
     * Same order as the eye shield: state first, listener after, so restoring the saved auto flag
     * neither writes settings nor logs an event.
     */
    private void bindBrightness() {
        systemBrightnessCheck.setChecked(settings.isAutoReadLight());
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

        // Checking hands brightness back through resetScreenBrightness, and unchecking reapplies
        // the brightness the activity has stored. Either way the flag is saved first and an event
        // is logged afterwards.
        systemBrightnessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                settings.setAutoReadLight(checked);
                if (checked) {
                    ((ReadActivity) context).resetScreenBrightness();
                } else {
                    //恢复之前设置的亮度值
                    ((ReadActivity) context).applyStoredBrightness();
                }
                //2004-4-23 | 阅读设置-设置勾选自动调整亮度
                trackEvent("2004", "4-23", "");
            }
        });
    }

    /**
     * The parameters are reordered for logWithDid, which takes the did first, then the page and
     * the event id; every caller here passes an empty did except the brightness bar.
     */
    private void trackEvent(String page, String eventID, String did) {
        LogService logService = LogService.getInstance();
        logService.logWithDid(did, page, eventID);
    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The bar is synced only when auto brightness is off; setProgress then fires
        // onProgressChanged, which applies that level and leaves the already unchecked box alone.
        // With auto on, the bar keeps its last position.
        if (!settings.isAutoReadLight()) {
            brightnessBar.setProgress(ZLAndroidLibrary.Instance().ScreenBrightnessLevelOption.getValue());
        }

        super.setVipAllowed(true);

        //设置动画
        ZLView.Animation type = settings.getAnimation();
        if (type == ZLView.Animation.slide) {
            slideRadio.setChecked(true);
        } else if (type == ZLView.Animation.shift) {
            shiftRadio.setChecked(true);
        } else if (type == ZLView.Animation.curl) {
            curlRadio.setChecked(true);
        } else if (type == ZLView.Animation.none) {
            noneRadio.setChecked(true);
        }

        // The theme is applied just before showing, so the colours match the mode at that moment.
        applyTheme();
        super.showAtLocation(parent, gravity, x, y);


    }


    @Override
    public void release() {
        // Detaches the brightness checkbox and bar listeners after the base release, so later
        // changes to those views run no callback.
        super.release();
        systemBrightnessCheck.setOnCheckedChangeListener(null);
        brightnessBar.setOnSeekBarChangeListener(null);
    }
}
