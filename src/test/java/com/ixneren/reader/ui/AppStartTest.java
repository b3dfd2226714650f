/*
 * Drives the app's start and main-frame jobs under Robolectric, with TestGlobalApp as the
 * application and a local server that records what the app posts. Tests build FlashActivity and
 * FrameActivity through Robolectric controllers or the AppDriver helpers. They then advance the
 * main looper with idle() or idleFor(), because the app's timers and queued callbacks only run
 * when that looper is pumped. Work that goes over the network is polled: each wait loop sleeps in
 * real time, pumps the looper and re-reads the server's recorded counts, giving up after a fixed
 * number of rounds. Shared singletons such as AdDatePrefs, GlobalApp's user and the server's
 * published version carry state from one test to the next.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixneren.reader.ui.util.AppDriver.launcherIntent;
import static com.ixneren.reader.ui.util.AppDriver.shownTab;
import static com.ixneren.reader.ui.util.AppDriver.startMainFrame;
import static com.ixneren.reader.ui.util.AppDriver.startSplash;
import static com.ixneren.reader.ui.util.AppDriver.tab;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.ixneren.dbservice.aidl.IDBManager;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.index.fragment.BookStoreFragment;
import com.ixneren.reader.index.fragment.CompetitiveFragment;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.index.fragment.RankingsFragment;
import com.ixneren.reader.index.view.IndexGuideView;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs from the app's own start: the launcher the manifest names, the splash and the
 * main frame it opens, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class AppStartTest {

    /**
     * Empties the main looper's queue before each test, so callbacks queued during application
     * start-up, such as service connections, run before the test body reaches GlobalApp.
     */
    @Before
    public void deliverServiceConnections() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher intent must name FlashActivity. The extras put on it check what the splash
     * forwards: url, other_activity and bookId reach FrameActivity, while flag is dropped.
     */
    @Test
    public void coldStartOpensMainFrameWithForwardedExtrasAfterSplashTimeout() {
        assertEquals(FlashActivity.class.getName(), launcherIntent().getComponent().getClassName());
        Intent intent = launcherIntent().putExtra("url", "http://127.0.0.1/page")
                .putExtra("other_activity", "RankingsFragment").putExtra("bookId", "42")
                .putExtra("flag", "cold");
        FlashActivity splash = Robolectric.buildActivity(FlashActivity.class, intent).setup().get();
        // At 2.5 s of simulated time the splash has started nothing yet, so the hand-over is shown
        // not to be immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Its own timeout at 3 s, or the advert's show time when one has come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // getNextStartedActivity pops the recorded intent, so it is read once and kept in next for
        // every assertion below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", next.getStringExtra("url"));
        assertEquals("RankingsFragment", next.getStringExtra("other_activity"));
        assertEquals("42", next.getSerializableExtra("bookId"));
        // flag is the one extra not passed on; the return-from-background test shows a splash
        // started with flag onlyShow behaving differently.
        assertFalse(next.hasExtra("flag"));
        // The splash finishes itself after starting the frame, so it does not stay in the back
        // stack under the frame.
        assertTrue(splash.isFinishing());
    }

    /**
     * A return after one minute in the background must start no splash. After four minutes the
     * frame starts FlashActivity with flag onlyShow, and that splash finishes without opening
     * another frame. The three-minute threshold in the test's name lies between the two gaps
     * tried.
     */
    @Test
    public void splashOnReturnAfterThreeMinutesFinishesWithoutMainFrame() {
        ActivityController<FrameActivity> frame = Robolectric.buildActivity(FrameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        frame.pause().stop();
        // Rather than waiting, backgroundFor moves the recorded stop time back one minute, which
        // is below the threshold.
        backgroundFor(Duration.ofMinutes(1));
        frame.restart().resume();
        // Drains every activity the frame started on resume and fails if any of them is the
        // splash; other starts are allowed.
        while (shadowOf(frame.get()).peekNextStartedActivity() != null) {
            assertFalse(FlashActivity.class.getName().equals(shadowOf(frame.get()).getNextStartedActivity().getComponent().getClassName()));
        }

        frame.pause().stop();
        // Four minutes is past the threshold, so this resume is expected to start the splash.
        backgroundFor(Duration.ofMinutes(4));
        frame.restart().resume();
        Intent next = shadowOf(frame.get()).getNextStartedActivity();
        // Skips the frame's other started activities until the splash's intent turns up; if none
        // does, next is null and the line below throws.
        while (next != null && !FlashActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(frame.get()).getNextStartedActivity();
        }
        assertEquals("onlyShow", next.getStringExtra("flag"));
        // The splash ends after its own timeout, or after the advert's show time when one comes.
        FlashActivity splash = Robolectric.buildActivity(FlashActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(splash.isFinishing());
        // A splash started with onlyShow starts nothing when it ends, because the frame it covers
        // still exists.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Moves back the time the app recorded going to the background, as if that long had passed. */
    private static void backgroundFor(Duration time) {
        // Reads the Application's lifecycle callback list by reflection and changes only callbacks
        // whose class name ends in ActivityLifecycleHandler. Subtracting the duration from
        // lastStopTime lengthens the gap seen on the next start: after a real 10 ms pause,
        // backgroundFor(4 min) leaves a gap of 240010 ms. The field names must match the handler's
        // fields, or ReflectionHelpers throws.
        for (Object callback : (List<?>) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks")) {
            if (callback.getClass().getName().endsWith("ActivityLifecycleHandler")) {
                long stop = ReflectionHelpers.getField(callback, "lastStopTime");
                ReflectionHelpers.setField(callback, "lastStopTime", stop - time.toMillis());
            }
        }
    }

    /**
     * Depth-first search of the view tree for the first IndexGuideView. It returns null once the
     * guide has been removed from the window, which is how the Back test tells that the guide
     * closed.
     */
    private static IndexGuideView guide(View view) {
        if (view instanceof IndexGuideView) {
            return (IndexGuideView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                IndexGuideView found = guide(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clears the static dbService, binds again, and calls getDbService on a separate thread while
     * the test thread, Robolectric's main thread, blocks in wait.get. The result can only come
     * within ten seconds if the binding reaches the waiting thread without the main looper being
     * pumped. The thread is a daemon, so a wait that never ends cannot keep the JVM alive.
     */
    @Test
    public void databaseWaitEndsWhileTheMainThreadIsBusy() throws Exception {
        // As in a process whose first activity asks for the database before the main thread is free.
        ReflectionHelpers.setStaticField(GlobalApp.class, "dbService", null);
        ReflectionHelpers.callInstanceMethod(GlobalApp.getInstance(), "bindDbService");
        FutureTask<IDBManager> wait = new FutureTask<IDBManager>(GlobalApp::getDbService);
        Thread waiter = new Thread(wait);
        waiter.setDaemon(true);
        waiter.start();
        assertNotNull(wait.get(10, TimeUnit.SECONDS));
    }

    /**
     * Setting a past date and then calling initLoginInfo(null) must store the local date in
     * yyyy-MM-dd form. A non-null argument is stored as given, even when it is earlier than today.
     */
    @Test
    public void loginOnALaterDayStoresThatDay() {
        FrameActivity frame = startMainFrame();
        AdDatePrefs prefs = AdDatePrefs.getInstance();
        prefs.setLastLoginDate("2000-01-01");
        frame.initLoginInfo(null);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getLastLoginDate());
        // A date the server gives wins.
        frame.initLoginInfo("2000-01-02");
        assertEquals("2000-01-02", prefs.getLastLoginDate());
    }

    @Test
    public void bottomTabsSwitchFragmentsAndBackOnShelfAsksToExit() {
        AdDatePrefs.getInstance().put("index_guide_shown", false); // a first run
        FrameActivity frame = startMainFrame();
        // Each click is followed by idle(), because a fragment transaction commits only when the
        // main looper runs.
        tab(frame, FragmentTabIndex.BOUTIQUE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(frame) instanceof CompetitiveFragment);
        tab(frame, FragmentTabIndex.BOOK_STACKS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(frame) instanceof BookStoreFragment);
        tab(frame, FragmentTabIndex.BOOKSHELF).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(frame) instanceof BookShelfFragment);

        // On the first run Back first closes the guide over the frame, then asks to exit.
        assertTrue(guide(frame.getWindow().getDecorView()).isShowing());
        frame.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first Back the guide is gone and no exit dialog is shown yet. The second Back
        // adds the SampleConfirmDialog, found by its class-name tag, and the frame only finishes
        // once the dialog's OK button is clicked.
        assertNull(guide(frame.getWindow().getDecorView()));
        assertNull(frame.getFragmentManager().findFragmentByTag(SampleConfirmDialog.class.getName()));
        frame.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        SampleConfirmDialog exit = (SampleConfirmDialog) frame.getFragmentManager().findFragmentByTag(SampleConfirmDialog.class.getName());
        assertFalse(frame.isFinishing());
        exit.getDialog().findViewById(R.id.sample_confirm_ok).performClick();
        assertTrue(frame.isFinishing());
    }

    @Test
    public void actionLogsArePostedToServer() throws Exception {
        // The server keeps recording across tests, so the check is for a rise over the count taken
        // before this test.
        int before = backend.LocalServer.recordedCount("/cx/log/reportDatas");
        FrameActivity frame = startMainFrame();
        // Each tab switch is an action log; the log service posts them in batches of ten.
        for (int i = 0; i < 6; i++) {
            tab(frame, FragmentTabIndex.BOUTIQUE).performClick();
            tab(frame, FragmentTabIndex.BOOKSHELF).performClick();
        }
        int after = before;
        for (int i = 0; i < 100 && after == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            after = backend.LocalServer.recordedCount("/cx/log/reportDatas");
        }
        assertTrue(after > before);
    }

    @Test
    public void uncaughtExceptionOnAppThreadReachesServerAsCrashLog() throws Exception {
        // A thrown exception on a plain thread is expected to reach the app's default handler. The
        // loop polls the bodies posted to reportError, URL-decoding each one, and the |= keeps
        // reported true once any body matches.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash on an app thread");
        });
        worker.start();
        worker.join();
        boolean reported = false;
        for (int i = 0; i < 100 && !reported; i++) {
            Thread.sleep(100);
            for (String body : backend.LocalServer.recordedText("/cx/log/reportError")) {
                reported |= java.net.URLDecoder.decode(body, "UTF-8").contains("crash on an app thread");
            }
        }
        assertTrue(reported);
    }

    @Test
    public void addressTableIsFetchedAgainOnReturnToForeground() throws Exception {
        ActivityController<FrameActivity> frame = Robolectric.buildActivity(FrameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        frame.pause().stop();
        // The count is taken after the stop, so the fetch made at setup is excluded; the assertion
        // expects exactly one more request, so a second fetch fails it too.
        int before = backend.LocalServer.recordedCount("/interface/list");
        frame.restart().resume();
        int after = before;
        for (int i = 0; i < 100 && after == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            after = backend.LocalServer.recordedCount("/interface/list");
        }
        assertEquals(before + 1, after);
    }

    @Test
    public void leftMenuListsServerSlidersAndOpensTheirPages() throws Exception {
        FrameActivity frame = startMainFrame();
        ListView list = (ListView) frame.findViewById(R.id.left_menu_list_view);
        // The left menu's adapter stays empty until the server's slider list arrives; the local
        // server serves two sliders.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 must open StartNewWebActivity with a url ending in /h5/dailySign.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(frame).getNextStartedActivity();
        assertEquals(StartNewWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/h5/dailySign"));
    }

    @Test
    public void quickTapsOnShelfTabOpenAppInfo() {
        FrameActivity frame = startMainFrame();
        View shelf = tab(frame, FragmentTabIndex.BOOKSHELF);
        // The first tap of a run starts the count at 0; the page opens when it reaches 8.
        for (int i = 0; i < 9; i++) {
            shelf.performClick();
            // Taps 100 ms apart count as one quick run; nine taps take the count from 0 to 8.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = shadowOf(frame).getNextStartedActivity();
        while (next != null && !AppInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(frame).getNextStartedActivity();
        }
        assertNotNull(next);
        // Building AppInfoActivity from the found intent checks only that the page can be set up.
        Robolectric.buildActivity(AppInfoActivity.class, next).setup();
    }

    @Test
    public void setUserReachesGetUserThroughMessageBusAndSwitchClearsEarnCache() {
        AccountData user = new AccountData();
        user.setId(7);
        user.setName("reader7");
        GlobalApp.getInstance().setUser(user);
        // setUser goes through the message bus, so getUser_2 and getUserName only change after
        // idle() delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, GlobalApp.getInstance().getUser_2().getId());
        assertEquals("reader7", GlobalApp.getInstance().getUserName());

        // The earn page's cache survives a refresh of the same account and is cleared on a switch.
        CacheManager cache = CacheManager.get(GlobalApp.getInstance());
        cache.put("my_integral_data_key", "earned by 7");
        // Setting the same id, 7, again keeps the cache entry; only an account with another id, 8
        // here, clears my_integral_data_key.
        GlobalApp.getInstance().setUser(user);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("earned by 7", cache.getAsString("my_integral_data_key"));
        AccountData other = new AccountData();
        other.setId(8);
        GlobalApp.getInstance().setUser(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, GlobalApp.getInstance().getMyUserId());
        assertNull(cache.getAsString("my_integral_data_key"));
    }
    @Test
    public void otherActivityPagesShowInTheirTabsPlace() {
        // other_activity names a page as FrameActivity.<Fragment>. Whether it comes through the
        // splash or onNewIntent, the frame shows that page in place of a tab's content and selects
        // the tab it belongs under: search under MAKE_MONEY, rankings under BOOK_STACKS.
        Intent push = launcherIntent().putExtra("other_activity", "FrameActivity.SearchFragment");
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class,
                shadowOf(startSplash(push)).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame.isSearchFragmentVisiable());
        assertTrue(tab(frame, FragmentTabIndex.MAKE_MONEY).isSelected());
        // The tab itself still shows its own page.
        tab(frame, FragmentTabIndex.MAKE_MONEY).performClick();
        assertFalse(frame.isSearchFragmentVisiable());

        frame.onNewIntent(new Intent().putExtra("other_activity", "FrameActivity.RankingsFragment"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame.getSupportFragmentManager().findFragmentByTag(RankingsFragment.class.getName()).isVisible());
        assertTrue(tab(frame, FragmentTabIndex.BOOK_STACKS).isSelected());

        frame.onNewIntent(new Intent().putExtra("other_activity", "FrameActivity.LiveFragment"));
        shadowOf(Looper.getMainLooper()).idle();
        // The live page is looked up by the LIVE tab's enum name rather than by a class name.
        assertTrue(frame.getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.LIVE.name()).isVisible());
    }

    @Test
    public void versionCheckOffersUpdateOnlyWhenServerHasNewerVersion() throws Exception {
        assertFalse(waitForVersionDialog(startMainFrame()));
        // The first frame sees the server's default version and offers no update; after 1.1.0 is
        // published, a new frame must show the version dialog. The finally block restores 1.0.0 so
        // that later tests sharing the server start from it, even when the assertion fails.
        backend.LocalServer.publishVersion("1.1.0");
        try {
            assertTrue(waitForVersionDialog(startMainFrame()));
        } finally {
            backend.LocalServer.publishVersion("1.0.0");
        }
    }

    /**
     * Polls up to 50 rounds of 100 ms, so false means no dialog appeared within about five
     * seconds, not that none would ever come.
     */
    private static boolean waitForVersionDialog(FrameActivity frame) throws InterruptedException {
        for (int i = 0; i < 50 && !frame.isVersionDialogShow(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return frame.isVersionDialogShow();
    }
}
