package com.ixneren.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the launcher activity the manifest names, as a tap on the
 * icon would, follows the activities it starts and writes a PNG of each screen to target/screens.
 * The splash (or its timeout when no advert comes) leads to the main frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            System.out.println("screen: " + activity.getClass().getName());
            AppDriver.screenshot(activity, activity.getClass().getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(activity instanceof FrameActivity);
    }
}
