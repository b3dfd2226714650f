/*
 * Base for reader dialogs that fill the screen. It passes the screen size to setHeight, stretches
 * the window to full screen without dimming, centres it and applies the chapter-end animation
 * style. When key flipping is on in ReadSettings, the volume keys close the dialog instead of
 * reaching the system.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public abstract class ReadInsertDialog extends BaseDialog {

    public ReadInsertDialog() {
        // Passes the second value of getScreenSize() to setHeight when the dialog is constructed.
        setHeight(DeviceUtils.getScreenSize().second);
    }

    @Override
    protected void applyWindowLayout() {
        super.applyWindowLayout();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // A zero dim amount leaves the page behind the window undimmed.
            attributes.dimAmount = 0.0f;
            window.setAttributes(attributes);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Volume keys are consumed only while key flipping is on; returning false in
                    // every other case lets the system handle the key, volume changes included.
                    if (ReadSettings.getInstance().isKeyFlip()) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                dismiss();
                                return true;
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                dismiss();
                                return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getWindowAnimations() {
        return R.style.rv3_chapter_end_style;
    }
}
