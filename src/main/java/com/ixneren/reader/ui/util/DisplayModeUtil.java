/*
 * Lets an activity's content draw under the status bar. On 6.0 and later the bar is transparent
 * with dark icons; on 4.4 to 5.1 the translucent flag is used. shouldTintStatusBar tells callers
 * when the bar still needs a dark backing.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：内容延伸到状态栏下（TitleBarView 在顶部留出状态栏高度）。
 */
public class DisplayModeUtil {

    private DisplayModeUtil() {
    }

    public static void setTranslucent(Activity activity) {
        // Before 4.4 the window is left unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 6.0 起状态栏图标可设为深色，状态栏透明即可
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor below only takes effect while the window draws system bar
            // backgrounds and the translucent flag is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 状态栏图标不能变深色（6.0 以下）时，需给状态栏区域加一层深色，保证白色图标可见。
     */
    public static boolean shouldTintStatusBar() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
