package com.ixneren.reader.ui.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.view.widget.BottomMenuView;
import com.mianfeia.book.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user does: the launcher intent, the splash, the main frame and its tabs. */
public final class AppDriver {
    private AppDriver() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for the given time, as it passes on a device. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher intent the manifest gives, as a tap on the icon sends it. */
    public static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Starts the splash and lets it run out: its own 3 s when no advert comes, else the advert's time. */
    public static FlashActivity startSplash(Intent intent) {
        FlashActivity splash = Robolectric.buildActivity(FlashActivity.class, intent).setup().get();
        idleFor(8000);
        return splash;
    }

    /** Cold start up to the main frame, following the intent the splash starts. */
    public static FrameActivity startMainFrame() {
        Intent next = shadowOf(startSplash(launcherIntent())).getNextStartedActivity();
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        idle();
        return frame;
    }

    /** Starts the activity that {@code from} started last of the given class (null if none). */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(type, next).setup().get();
                idle();
                return activity;
            }
        }
        return null;
    }

    public static View tab(FrameActivity frame, FragmentTabIndex index) {
        BottomMenuView bar = (BottomMenuView) frame.findViewById(R.id.buttom_view);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (((BottomMenuView.BottomMenuItem) child.getTag()).getTabIndex() == index) {
                return child;
            }
        }
        throw new AssertionError("no tab " + index);
    }

    public static Fragment shownTab(FrameActivity frame) {
        for (FragmentTabIndex index : FragmentTabIndex.values()) {
            Fragment fragment = frame.getSupportFragmentManager().findFragmentByTag(index.name());
            if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** Writes the activity's window as target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
