package com.ixneren.ads;

import static com.ixneren.reader.ui.util.AppDriver.*;

import android.content.Intent;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.FrameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThrowawayShots {
    @Test
    public void shots() throws Exception {
        idle();
        FlashActivity splash = Robolectric.buildActivity(FlashActivity.class, launcherIntent()).setup().get();
        for (int i = 0; i < 15; i++) { Thread.sleep(100); idleFor(100); }
        screenshot(splash, "ads_splash");
        FrameActivity frame = startMainFrame();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); idleFor(100); }
        screenshot(frame, "ads_shelf");
        tab(frame, FragmentTabIndex.BOOK_STACKS).performClick();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); idleFor(100); }
        screenshot(frame, "ads_store");
    }
}
