package com.ixneren.reader.ui.service;

import android.content.Context;

import com.ixneren.reader.ui.util.ReadSettings;

/**
 * Saves the reading settings the setting popup changes. They are the app's ReadSettings
 * preferences, so binding to a screen keeps nothing.
 */
public class ReadSettingsService {

    public void bind(Context context) {
    }

    public void setEyeMode(boolean isEyeMode) {
        ReadSettings.getInstance().setEyeMode(isEyeMode);
    }
}
