/*
 * Drives the earn, integral-record and monthly-VIP screens under Robolectric against the local
 * server, with each test signing in its own user id first. Screens are opened either directly or
 * through a push landing, whose started intent is replayed into the target activity. Found views
 * are checked against what the server reports. Each network-bound step ends in await, which
 * alternates real sleeps (so server threads can answer) with main-looper time (so callbacks and UI
 * updates run). The helpers share no state. Balances and task states are read back through the
 * same ApiRequests and EarnMoneyCache calls the app itself uses.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.support.v7.widget.RecyclerView;

import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.aidl.IDBManager;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.push.PushHelper;
import com.ixneren.push.PushLandingActivity;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.fragment.SearchFragment;
import com.ixneren.reader.integral.IntegralChangeDetailActivity;
import com.ixneren.reader.integral.IntegralRecordActivity;
import com.ixneren.reader.integral.adapter.IntegralChangeRecordAdapter;
import com.ixneren.reader.integral.adapter.IntegralGotRecordAdapter;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.monthly.adapter.MonthlyRecordAdapter;
import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.EarnIntegralAdapter;
import com.ixneren.reader.ui.view.EarnIntegralAdapter2;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.LocalServer;

/**
 * Jobs on the local server: the make-money screen and the earn centre's offers, the
 * integral records and the monthly VIP, whose order pays only when the test marks it paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class EarnJobsTest {

    /**
     * Idles once before each test, so work queued while the test application started has run
     * before any test code relies on it.
     */
    @Before
    public void deliverServiceConnections() {
        AppDriver.idle();
    }

    /**
     * Sets an account carrying only an id as the app's user, then idles so whatever setUser posts
     * is handled before the test goes on. The tests use distinct ids, and several expect a
     * starting balance of 100, so one test's claims do not show up in another's balance.
     */
    private static void signIn(int uid) {
        AccountData user = new AccountData();
        user.setId(uid);
        GlobalApp.getInstance().setUser(user);
        AppDriver.idle();
    }

    /** Lets the local server answer (real time) and the main looper run, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep plus 200 ms of looper time, which bounds the wait at
        // about 5 s of real time and 20 s of main-looper time. Both are needed: the sleep lets the
        // server thread answer, and the idle lets the app's response handlers run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppDriver.idleFor(200);
        }
        // Checking again here turns a timeout into an assertion failure, rather than letting the
        // test continue on a condition that never held.
        assertTrue(done.getAsBoolean());
    }

    /** The intent a push landing starts for a "FREEBOOK/OriginPage/<class>" link, as the server sends them. */
    private static Intent pushed(Class<? extends Activity> type) {
        // Builds the push intent with a FREEBOOK/OriginPage link naming the class, so the landing
        // activity routes it the way it would route a server push.
        Intent push = PushLandingActivity.newIntent(RuntimeEnvironment.getApplication(), PushHelper.PushProvider.JPush,
                PushHelper.PushType.Notification, "earn-push", "FREEBOOK/OriginPage/" + type.getName(), false);
        // Running setup makes the landing handle the push and start its activities, which
        // Robolectric only records.
        Activity landing = Robolectric.buildActivity(PushLandingActivity.class, push).setup().get();
        // Drains the landing's queue of started activities and returns the first intent aimed at
        // the wanted class. Intents for other classes, such as a main frame started first, are
        // skipped and dropped.
        for (Intent next = shadowOf(landing).getNextStartedActivity(); next != null; next = shadowOf(landing).getNextStartedActivity()) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Reached only when the queue empties without a match.
        throw new AssertionError("the push opened no " + type.getSimpleName());
    }

    private static <T extends Activity> T openFromPush(Class<T> type) {
        // The target is built with the landing's own intent, so any extras the push added reach
        // the activity just as on a device.
        T activity = Robolectric.buildActivity(type, pushed(type)).setup().get();
        AppDriver.idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return (T) view;
        }
        // The instanceof test sits in the loop condition, so a plain view runs no rounds.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView list(Activity activity, Class<?> adapterType) {
        // Only lists that are shown count, so a list in a hidden tab is skipped. The adapter is
        // compared after unwrapping, which lets callers ask for the app's adapter class even when
        // the list has headers. This returns null until such a list exists, and the awaits rely on
        // that.
        return find(activity.getWindow().getDecorView(), v -> v instanceof ListView && v.isShown()
                && adapterType.isInstance(adapter((ListView) v)));
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A ListView with header or footer views wraps its adapter in HeaderViewListAdapter.
        // Unwrapping gives the app's own adapter, whose count leaves those extra rows out, unlike
        // ListView.getCount().
        return adapter instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a package with only its name in the shadow package manager, so the app's
        // installed-package checks find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String text(int resId, Object... args) {
        // Formats the string resource the same way the app does, so assertions compare against
        // exactly the text the screen shows. For example, txt_integral_num with "50" gives the
        // label on a 50-point offer.
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** The user's balance as the earn interface reports it. */
    private static int balance() throws InterruptedException {
        // Asks the server through the app's own request path. The listener stores whatever result
        // arrives and ignores the exception. A failed request therefore leaves the reference null,
        // and the await below fails after its timeout.
        AtomicReference<EarnIntegralBean> bean = new AtomicReference<>();
        ApiRequests.getEarnIntegral(new ResponseListener<EarnIntegralBean>() {
            @Override
            public void onResponse(EarnIntegralBean result, RequestDataException e) {
                bean.set(result);
            }
        }, 0);
        await(() -> bean.get() != null);
        return bean.get().getIntegral();
    }

    private static EarnIntegralActivity openEarnCentre(String tab) throws InterruptedException {
        // The tab extra picks which offers the centre shows. "2" gives the install offers in an
        // EarnIntegralAdapter list, and any other value gives the feed offers in an
        // EarnIntegralAdapter2 list.
        EarnIntegralActivity centre = Robolectric.buildActivity(EarnIntegralActivity.class,
                new Intent().putExtra("earn_integral_tab_value", tab)).setup().get();
        // The list is looked up twice per check because the first call may return null. The wait
        // ends only once the list is shown and has at least one row.
        await(() -> list(centre, tab.equals("2") ? EarnIntegralAdapter.class : EarnIntegralAdapter2.class) != null
                && list(centre, tab.equals("2") ? EarnIntegralAdapter.class : EarnIntegralAdapter2.class).getCount() > 0);
        return centre;
    }

    @Test
    public void makeMoneyFromPushShowsServerBalanceAndItsSectionsOpenTheOfferTab() throws Exception {
        // User 1403 is expected to start with a balance of 100 and a one-day login streak, which
        // the two text checks below read.
        signIn(1403);
        MakeMoneyActivity makeMoney = openFromPush(MakeMoneyActivity.class);
        TextView count = (TextView) makeMoney.findViewById(R.id.txt_my_integral_count);
        await(() -> count.getText().toString().startsWith("100"));
        assertTrue(((TextView) makeMoney.findViewById(R.id.txt_multiple_info)).getText().toString().startsWith("连续登录1天"));
        // For this user the download-app section is shown and the watch section is hidden. The
        // click below depends on the first being visible.
        assertEquals(View.VISIBLE, makeMoney.findViewById(R.id.do_down_app_layout).getVisibility());
        assertEquals(View.GONE, makeMoney.findViewById(R.id.do_watch_layout).getVisibility());

        makeMoney.findViewById(R.id.do_down_app_layout).performClick();
        // The section click starts the earn centre, and follow builds the activity the click
        // started. The check on its intent shows that this section opens the install-offer tab
        // "2".
        EarnIntegralActivity centre = AppDriver.follow(makeMoney, EarnIntegralActivity.class);
        await(() -> list(centre, EarnIntegralAdapter.class) != null);
        assertEquals("2", centre.getIntent().getStringExtra("earn_integral_tab_value"));
    }

    @Test
    public void installedOfferIsListedLastAndPaysOnceThenAlreadyGot() throws Exception {
        signIn(1402);
        // With this package installed, one of the two offers counts as installed. The app lists it
        // after the offer that is still to install.
        install("com.localoffer.notes");
        EarnIntegralActivity centre = openEarnCentre("2");
        ListView offers = list(centre, EarnIntegralAdapter.class);
        assertEquals(2, offers.getCount());
        // the installed app goes after the one still to install
        assertEquals("天气晴", ((EarnIntegralDataInfo) offers.getItemAtPosition(0)).getAppName());
        // Row 1 is the installed offer. Its view is built straight from the adapter, so its button
        // and title can be clicked and read without scrolling.
        View row = offers.getAdapter().getView(1, null, offers);
        assertEquals("随手记", ((TextView) row.findViewById(R.id.earn_dl_view_title)).getText().toString());
        assertEquals(text(R.string.txt_integral_num, "50"), ((TextView) row.findViewById(R.id.earn_dl_view_btn_desc)).getText().toString());

        // First claim: the server pays the offer's 50 points, so 100 + 50 = 150. The second claim
        // gets the already-got toast and the balance stays at 150, so the claim is paid only once.
        row.findViewById(R.id.earn_dl_view_btn).performClick();
        await(() -> ShadowToast.showedToast(text(R.string.txt_earn_integral_success)));
        assertEquals(150, balance());
        row.findViewById(R.id.earn_dl_view_btn).performClick();
        await(() -> ShadowToast.showedToast(text(R.string.txt_earn_integral_again)));
        assertEquals(150, balance());
    }

    @Test
    public void clickOfferPaysAndMovesBehindTheInstallOfferThatKeepsItsOwnPoints() throws Exception {
        signIn(1404);
        // Tab "0" shows the feed offers. Before any click the offer with id 31 stands first, worth
        // 5 points with its own task text.
        EarnIntegralActivity centre = openEarnCentre("0");
        ListView feeds = list(centre, EarnIntegralAdapter2.class);
        assertEquals(31, ((EarnIntegralDataInfo) feeds.getItemAtPosition(0)).getId());
        View row = feeds.getAdapter().getView(0, null, feeds);
        assertEquals(text(R.string.txt_earn_integral_click_string, "5", "浏览本周推荐书单"),
                ((TextView) row.findViewById(R.id.earn_feeds_desc_text)).getText().toString());
        // Clicking the row claims the offer, so the balance goes from 100 to 105.
        row.findViewById(R.id.earn_feeds_view).performClick();
        await(() -> ShadowToast.showedToast(text(R.string.txt_earn_integral_success)));
        assertEquals(105, balance());

        // Back later: the server's earn log puts the clicked offer last; the install offer now
        // first shows its own points, not those of the offer that stood first in the list.
        centre.finish();
        // A fresh centre reloads the list. The server's earn log now puts offer 31 after offer 32.
        // The check on row 0 shows that its text carries offer 32's own 35 points and task, not
        // the 5 points of the offer that stood first before.
        EarnIntegralActivity again = openEarnCentre("0");
        ListView reordered = list(again, EarnIntegralAdapter2.class);
        assertEquals(32, ((EarnIntegralDataInfo) reordered.getItemAtPosition(0)).getId());
        View first = reordered.getAdapter().getView(0, null, reordered);
        assertEquals(text(R.string.txt_earn_integral_install_string, "35", "安装后收听任意一章"),
                ((TextView) first.findViewById(R.id.earn_feeds_desc_text)).getText().toString());
        // Row 1 is the clicked offer, now marked with the corner badge.
        View clicked = reordered.getAdapter().getView(1, null, reordered);
        assertEquals(View.VISIBLE, clicked.findViewById(R.id.earn_feeds_corner_mark).getVisibility());
    }

    @Test
    public void integralRecordsArePagedAndAnExchangeOpensItsDetail() throws Exception {
        signIn(1405);
        // Opening through a push link proves that the push route reaches this screen. The
        // earned-records tab shows first.
        IntegralRecordActivity records = openFromPush(IntegralRecordActivity.class);
        await(() -> list(records, IntegralGotRecordAdapter.class) != null);
        ListView got = list(records, IntegralGotRecordAdapter.class);
        // The first page holds 10 records. The adapter count is used because the list may hold a
        // loading footer.
        assertEquals(10, adapter(got).getCount());
        // the user scrolls to the end of the first page
        AbsListView.OnScrollListener pager = shadowOf(got).getOnScrollListener();
        // Calls the app's own scroll listener with a position near the end of 11 rows (first
        // visible 2, 8 visible), then an idle state, as a fling to the bottom would. The listener
        // then loads the next page, which brings the count from 10 to 12.
        pager.onScroll(got, 2, 8, 11);
        pager.onScrollStateChanged(got, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> adapter(got).getCount() == 12);

        // Switches to the exchange tab by clicking the view whose text is that tab's label.
        find(records.getWindow().getDecorView(), v -> v instanceof TextView && "兑换记录".contentEquals(((TextView) v).getText())).performClick();
        await(() -> list(records, IntegralChangeRecordAdapter.class) != null
                && adapter(list(records, IntegralChangeRecordAdapter.class)).getCount() == 2);
        ListView changes = list(records, IntegralChangeRecordAdapter.class);
        // Clicking the first exchange record starts the detail page. Its url ends with that
        // record's id as the query, C2001 for this seed.
        changes.performItemClick(null, 0, 0);
        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(IntegralChangeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("url").endsWith("?id=C2001"));
    }

    @Test
    public void monthlyOrderStaysUnpaidUntilTheTestMarksItPaid() throws Exception {
        signIn(1406);
        // Installs the payment app's package so the pay button goes on to create an order. The
        // no-install case is covered by the next test.
        install("com.tencent.mm");
        ActivityController<MonthlyActivity> controller = Robolectric.buildActivity(MonthlyActivity.class, pushed(MonthlyActivity.class)).setup();
        MonthlyActivity monthly = controller.get();
        View pay = monthly.findViewById(R.id.monthly_header_pay_view);
        await(() -> pay.isShown());

        pay.performClick();
        // The pay page is an ACTION_VIEW intent. The test keeps the orderId query parameter to
        // mark the order paid later.
        await(() -> shadowOf(monthly).peekNextStartedActivity() != null);
        Intent payPage = shadowOf(monthly).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payPage.getAction());
        String orderId = payPage.getData().getQueryParameter("orderId");
        assertNotNull(orderId);

        // back from the pay page unpaid: the order is polled and stays unpaid
        controller.pause().resume();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppDriver.idleFor(500);
        }
        assertEquals(0, GlobalApp.getInstance().getUser_2().getIsVip());

        // Only from here does the local server report the order as paid. The 20 s of looper time
        // lets the app's next poll see that.
        assertTrue(LocalServer.markOrderPaid(orderId));
        AppDriver.idleFor(20000);
        await(() -> GlobalApp.getInstance().getUser_2().getIsVip() == 1);
        // A paid order sets both the VIP flag and the ad-shield flag on the user, and shows the
        // success toast.
        assertEquals(1, GlobalApp.getInstance().getUser_2().getShieldAd());
        assertTrue(ShadowToast.showedToast("包月支付成功"));
        // the page paid from turns to subscribed too, with no pay button left
        TextView paidTitle = (TextView) monthly.findViewById(R.id.monthly_header_title_view);
        await(() -> "您已经开通包月".contentEquals(paidTitle.getText()));
        assertFalse(pay.isShown());

        // A new page built without any push intent must also show the subscribed state, an expiry
        // date, and one monthly record.
        MonthlyActivity reopened = Robolectric.buildActivity(MonthlyActivity.class).setup().get();
        TextView title = (TextView) reopened.findViewById(R.id.monthly_header_title_view);
        await(() -> "您已经开通包月".contentEquals(title.getText()));
        assertFalse(reopened.findViewById(R.id.monthly_header_pay_view).isShown());
        assertTrue(((TextView) reopened.findViewById(R.id.monthly_header_des1_view)).getText().toString().startsWith("包月到期时间：20"));
        assertEquals(1, adapter(list(reopened, MonthlyRecordAdapter.class)).getCount());
    }

    @Test
    public void monthlyPayWithoutWeChatEndsTheSpinnerAndOpensNoPayPage() throws Exception {
        signIn(1407);
        // No payment app package is installed here, unlike the test above.
        MonthlyActivity monthly = Robolectric.buildActivity(MonthlyActivity.class).setup().get();
        View pay = monthly.findViewById(R.id.monthly_header_pay_view);
        await(() -> pay.isShown());
        pay.performClick();
        // Commits the loading dialog's pending fragment transaction, so the tag lookup can find
        // the dialog right after the click.
        monthly.getFragmentManager().executePendingTransactions();
        assertNotNull(monthly.getFragmentManager().findFragmentByTag(LoadingDialog.class.getName()));
        await(() -> ShadowToast.showedToast(text(R.string.txt_weixin_not_install)));
        // After the not-installed toast, the spinner is removed, no pay page is started and the
        // user stays non-VIP.
        AppDriver.idle();
        assertNull(monthly.getFragmentManager().findFragmentByTag(LoadingDialog.class.getName()));
        assertNull(shadowOf(monthly).getNextStartedActivity());
        assertEquals(0, GlobalApp.getInstance().getUser_2().getIsVip());
    }

    @Test
    public void earnPageFromAPushShowsBalanceTasksAndOpensItsSections() throws Exception {
        signIn(1401);
        // The frame is already running, so the landing's intent is handed to it through
        // onNewIntent instead of starting a second frame.
        FrameActivity frame = AppDriver.startMainFrame();
        Intent push = PushLandingActivity.newIntent(RuntimeEnvironment.getApplication(), PushHelper.PushProvider.JPush,
                PushHelper.PushType.Notification, "earn-page", "FREEBOOK/OriginPage/FrameActivity.SearchFragment", false);
        Activity landing = Robolectric.buildActivity(PushLandingActivity.class, push).setup().get();
        frame.onNewIntent(shadowOf(landing).getNextStartedActivity());
        AppDriver.idle();
        assertTrue(frame.isSearchFragmentVisiable());
        // The earn page lives in the SearchFragment found by its class-name tag. Its balance
        // starts at 100 and its task list holds two rows.
        View page = frame.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName()).getView();
        TextView count = (TextView) page.findViewById(R.id.txt_my_integral_count);
        await(() -> count.getText().toString().startsWith("100"));
        RecyclerView tasks = (RecyclerView) page.findViewById(R.id.ad_list);
        assertEquals(2, tasks.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.do_sign_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.do_watch_layout).getVisibility());

        // The click-ad section opens the centre at the feed tab "0". The sign section opens the
        // web activity on the daily sign url.
        page.findViewById(R.id.do_click_ad_layout).performClick();
        EarnIntegralActivity centre = AppDriver.follow(frame, EarnIntegralActivity.class);
        assertEquals("0", centre.getIntent().getStringExtra("earn_integral_tab_value"));
        page.findViewById(R.id.do_sign_layout).performClick();
        Intent sign = shadowOf(frame).getNextStartedActivity();
        assertEquals(StartNewWebActivity.class.getName(), sign.getComponent().getClassName());
        assertTrue(sign.getStringExtra("url").contains(UrlManager.getDailySignUrl()));
    }

    /** The earn page's read task row, as laid out (null while it is not). */
    private static View readTaskRow(RecyclerView tasks) {
        // Only rows the RecyclerView has laid out are searched. A row that is not yet bound, or is
        // off screen, gives null. Rows without a title view are skipped.
        for (int i = 0; i < tasks.getChildCount(); i++) {
            TextView title = (TextView) tasks.getChildAt(i).findViewById(R.id.earn_dl_view_title);
            if (title != null && "阅读满120秒".contentEquals(title.getText())) {
                return tasks.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean readTaskShows(RecyclerView tasks, int button) {
        View row = readTaskRow(tasks);
        // True only when the row exists and its button reads the given string resource.
        return row != null && text(button).contentEquals(((TextView) row.findViewById(R.id.earn_dl_view_btn)).getText());
    }

    @Test
    public void readTaskIsTakenDoneIn120SecondsOfReadingAndPaysItsRewardOnce() throws Exception {
        signIn(1409);
        FrameActivity frame = AppDriver.startMainFrame();
        // Selects the earn page with the extra that a push landing would set, without going
        // through the landing.
        frame.onNewIntent(new Intent().putExtra("other_activity", "FrameActivity.SearchFragment"));
        AppDriver.idle();
        View page = frame.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName()).getView();
        RecyclerView tasks = (RecyclerView) page.findViewById(R.id.ad_list);
        await(() -> readTaskShows(tasks, R.string.txt_get_task));
        // Taking the task turns its button to the in-progress text and shows the task-taken toast.
        readTaskRow(tasks).performClick();
        await(() -> ShadowToast.showedToast(text(R.string.txt_task_get)) && readTaskShows(tasks, R.string.txt_tasking));

        // 120 s in the reader, then back on the earn page: the task is done
        new Instrumentation().callActivityOnPause(frame);
        ReaderNavigator.openBookDetail(frame, "10001");
        BookDetailActivity detail = AppDriver.follow(frame, BookDetailActivity.class);
        // the read button shows once the server's detail is in
        await(() -> detail.findViewById(R.id.book_detail_to_read_view).isShown());
        detail.findViewById(R.id.book_detail_to_read_view).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        ReadActivity read = AppDriver.follow(detail, ReadActivity.class);
        // 120 s of looper time in the reader. The reader's pause is where the test then expects
        // the time to count and the task to be reported done.
        AppDriver.idleFor(120000);
        new Instrumentation().callActivityOnPause(read);
        await(() -> ShadowToast.showedToast("您的补签任务已完成~"));
        // Resuming the frame makes the earn page reload, and the task's button now offers the
        // reward.
        new Instrumentation().callActivityOnResume(frame);
        await(() -> readTaskShows(tasks, R.string.txt_get_reward));

        readTaskRow(tasks).performClick();
        await(() -> ShadowToast.showedToast(text(R.string.txt_earn_integral_success)));
        // Pause and resume again refresh the page after the claim. The balance is expected to
        // start with 120, and the button to show the task finished.
        new Instrumentation().callActivityOnPause(frame);
        new Instrumentation().callActivityOnResume(frame);
        TextView count = (TextView) page.findViewById(R.id.txt_my_integral_count);
        await(() -> count.getText().toString().startsWith("120") && readTaskShows(tasks, R.string.txt_task_finished));
        readTaskRow(tasks).performClick();
        // A click on the finished task must not pay again. The short sleep gives any stray request
        // time to land before the balance check.
        Thread.sleep(300);
        assertEquals(120, balance());
    }

    @Test
    public void readTaskIsReportedOnceItsReadTimeReaches120Seconds() throws Exception {
        signIn(1408);
        AtomicReference<EarnReportTaskBean> taken = new AtomicReference<>();
        // Takes task 998 on the server first. The returned myTaskId is what the cached read task
        // needs for its report to match the server's task.
        ApiRequests.reportEarnTask(new ResponseListener<EarnReportTaskBean>() {
            @Override
            public void onResponse(EarnReportTaskBean result, RequestDataException e) {
                taken.set(result);
            }
        }, 998, 0, 0, 0);
        await(() -> taken.get() != null);
        EarnReadTimeData task = new EarnReadTimeData();
        task.setId(998);
        task.setType(2);
        task.setMyTaskId(taken.get().getMyTaskId());
        EarnMoneyCache.saveReadTask(task);

        // Reading time is kept per type. Type 3 is listening and must not add to the type 2
        // reading total, so the 200 s here count for nothing.
        EarnMoneyCache.addReadTime(200, 3); // listening time does not count for reading
        // 119 s is one short of the 120 s goal. The idle rounds below show that nothing is
        // reported, the task stays cached and no toast appears.
        EarnMoneyCache.addReadTime(119, 2);
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            AppDriver.idleFor(200);
        }
        assertEquals(119, EarnMoneyCache.getReadTime(2, 998));
        assertTrue(EarnMoneyCache.hasReadTask998());
        assertFalse(ShadowToast.showedToast("您的补签任务已完成~"));

        // One more second brings the total to 120. The task is then reported and removed from the
        // cache, and the done toast shows.
        EarnMoneyCache.addReadTime(1, 2);
        await(() -> !EarnMoneyCache.hasReadTask998());
        assertTrue(ShadowToast.showedToast("您的补签任务已完成~"));
    }

    @Test
    public void clickedOffersAreKeptOnlyWithinTheirDays() throws Exception {
        IDBManager db = GlobalApp.getDbService();
        db.clearEarnItems();
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        EarnIntegralDataInfo offer = new EarnIntegralDataInfo();
        offer.setEarnType(1);
        offer.setDownUrl("http://127.0.0.1/h5/recommend?id=9");
        // Both offers keep a click for 7 days. The one clicked 2 days ago is inside that window
        // and the one clicked 9 days ago is outside it.
        offer.setEarnTimeLong(7);
        EarnIntegralDataInfo other = new EarnIntegralDataInfo();
        other.setEarnType(1);
        other.setDownUrl("http://127.0.0.1/h5/recommend?id=10");
        other.setEarnTimeLong(7);
        EarnIntegralItem recent = new EarnIntegralItem();
        recent.setPack(offer.getUnique());
        recent.setType(EarnIntegralManager.TYPE_ZT);
        recent.setTime(System.currentTimeMillis() - 2 * day);
        EarnIntegralItem old = new EarnIntegralItem();
        old.setPack(other.getUnique());
        old.setType(EarnIntegralManager.TYPE_ZT);
        old.setTime(System.currentTimeMillis() - 9 * day);
        // A task entry has no click time and is stored next to the two clicks, to show that the
        // sync leaves task entries alone.
        EarnIntegralItem task = new EarnIntegralItem();
        task.setPack("1");
        task.setType(EarnIntegralManager.TYPE_TASK);
        task.setMyTaskId("5");
        for (EarnIntegralItem item : new EarnIntegralItem[]{recent, old, task}) {
            // Items are saved through the database service as JSON, the same form the app stores
            // them in.
            db.saveEarnItem(JsonUtils.toJson(item));
        }

        // The sync keeps the 2-day-old click, drops the 9-day-old one, and keeps the task entry
        // with its myTaskId "5".
        EarnIntegralManager.getInstance().syncAndReport(java.util.Arrays.asList(offer, other), null);
        assertTrue(db.containsEarnItem(offer.getUnique()));
        assertFalse(db.containsEarnItem(other.getUnique()));
        assertEquals("5", EarnIntegralManager.getInstance().getItem("1").getMyTaskId());
    }
}
