package com.ixneren.reader.ui.config;

import com.ixneren.reader.ui.util.ReadSettings;

/**
 * The reader's line space (message 20561 from the reader's style menu).
 */
public class LineSpaceConfig {

    public void setLineSpace(int lineSpace) {
        ReadSettings.setLineSpace(lineSpace);
    }

    public static int getCurrentLineSpace() {
        return ReadSettings.getLineSpace();
    }
}
