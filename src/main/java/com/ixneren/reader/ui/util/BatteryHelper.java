/*
 * Holds the last battery percentage, clamped to 0..100 and starting at 100 before any update.
 */
package com.ixneren.reader.ui.util;

import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * 保存阅读引擎所在应用的当前电量（百分比），由 GlobalApp.setBatteryLevel 更新。
 */
public class BatteryHelper {

    private final ZLApplication application;
    private int level = 100;

    public BatteryHelper(ZLApplication application) {
        this.application = application;
    }

    public void updateLevel(int percent) {
        // Out-of-range readings are clamped: 120 is stored as 100 and -5 as 0.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        level = percent;
    }
}
