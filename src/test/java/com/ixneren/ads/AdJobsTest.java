/*
 * Robolectric tests that drive the app's advertising code from end to end. They cover fetching and
 * merging ad config, filling the shelf, store, splash and popup slots, routing clicks, downloading
 * APKs, caching inserted-page adverts, click quotas and per-slot logs. Background network work is
 * waited on with await, which alternates real sleeps with idling the main looper. Server reports
 * are counted with reports() before and after an action, because the recorded list grows across
 * tests. Managers such as AdManager, AdConfigManager, AdDatePrefs and the signed-in user are
 * static and shared, so setup resets the user and tests restore flags in finally blocks.
 */
package com.ixneren.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixneren.reader.ui.util.AppDriver.idle;
import static com.ixneren.reader.ui.util.AppDriver.idleFor;
import static com.ixneren.reader.ui.util.AppDriver.launcherIntent;
import static com.ixneren.reader.ui.util.AppDriver.shownTab;
import static com.ixneren.reader.ui.util.AppDriver.startMainFrame;
import static com.ixneren.reader.ui.util.AppDriver.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import com.ak.torch.shell.nati.TorchNativeAd;
import com.baidu.mobad.feeds.NativeResponse;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdLifecycleListener;
import com.ixneren.ads.ttapi.TTApiClient;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiCallback;
import com.ixneren.ads.utils.AdBookShelfUtil;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdSdkInitializer;
import com.ixneren.ads.utils.AdvertDisplayHelper;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.BookDetailActivity;
import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.MakeMoneyActivity;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ZTAdApkDwonBean;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.LocalServer;

/**
 * The app's advertising logic on the local server's advert data (seed "ads", "adConfig"),
 * over the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class AdJobsTest {

    @Before
    public void deliverServiceConnectionsAndSignInAUserWithAds() {
        // Runs the main-looper work queued so far, so that it finishes before the user below
        // replaces whatever a previous test left.
        idle();
        // Other tests may leave a monthly VIP (no ads) signed in.
        setUser(1600, 0);
    }

    /** Idles the main looper while the network threads work, until done holds (bounded). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each try sleeps 50 ms of real time and then idles 100 ms of looper time. After at most
        // 100 tries (about 5 s of sleeping) the loop gives up.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        // The check is repeated so that a timeout fails the test instead of returning as if the
        // condition held.
        assertTrue(done.call());
    }

    /** How many show (0) or click (1) reports the server has recorded for the slot and advert. */
    private static int reports(String entry) {
        // Counts exact matches only, so "0,GG-3,3" and "1,GG-3,3" are separate tallies. Callers
        // compare against a count taken earlier because the recorded text keeps every report since
        // the server started.
        return java.util.Collections.frequency(LocalServer.recordedText("/pvuvreport"), entry);
    }

    private static View firstChild(ViewGroup group) {
        // Gives null for an empty group, so that await conditions can probe a slot before anything
        // has been added to it.
        return group.getChildCount() > 0 ? group.getChildAt(0) : null;
    }

    @Test
    public void serverAdCodesMergeOverDefaultsAndAreReloadedAtNextStart() throws Exception {
        // The fetch is asynchronous; waiting on the server's GG-12 code shows that the merged map
        // has been installed.
        AdManager.fetchAdConfig();
        await(() -> "local-tt-12".equals(AdManager.getAdField("TT_SDK", "GG-12")));
        // The merge keeps the defaults the server does not name.
        assertEquals(GlobalApp.getInstance().getString(R.string.gdt_app_id), AdManager.getAdAppKey("GDT"));
        // The TT_SDK app key comes from the server, while the GDT key above still equals the app's
        // bundled string resource.
        assertEquals("local-tt-app", AdManager.getAdAppKey("TT_SDK"));
        // Writing the file is waited on separately, since the in-memory merge can finish before
        // the file is saved.
        await(() -> new File(GlobalConstants.AD_ID_CONF_PATH).exists());

        // The next start reads the saved config instead of the defaults.
        AdConfigManager.getInstance().setAds(new HashMap<>());
        // Clearing the map first means the check below can only pass if init reads the saved file
        // back.
        AdSdkInitializer.getInstance().init(GlobalApp.getInstance(), GlobalApp.getInstance().getPackageName());
        assertEquals("local-tt-12", AdManager.getAdField("TT_SDK", "GG-12"));
        assertEquals(19, AdConfigManager.getInstance().getAds().size());
    }

    @Test
    public void shelfAdPlacesShowServerAdvertsAndTheirClicksRoute() throws Exception {
        // Baselines are taken before the frame starts, because the frame's own show and click
        // reports must be told apart from those of earlier tests.
        int shows = reports("0,GG-3,3"), clicks = reports("1,GG-3,3"), giftClicks = reports("1,GG-43,43");
        FrameActivity frame = startMainFrame();
        AdvtisementBannerView banner = (AdvtisementBannerView) shownTab(frame).getView().findViewById(R.id.ll_adview);
        ViewGroup slot = banner.getmImageLayout();
        // Three conditions must all hold: the slot has a child view, a new GG-3 show report has
        // arrived, and the plaque layout is visible.
        await(() -> firstChild(slot) != null && reports("0,GG-3,3") > shows
                && banner.findViewById(R.id.adv_plaque_layout).getVisibility() == View.VISIBLE);
        // The notice above the shelf scrolls the GG-2 advert's text.
        View notice = shownTab(frame).getView().findViewById(R.id.v_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("新书《雨夜书店》连载中，点击阅读", String.valueOf(((TextView) notice.findViewById(R.id.adv_notice_content)).getText()));

        // Clicking can start more than one activity, so the queue of started intents is drained
        // until the book detail one turns up.
        firstChild(slot).performClick();
        Intent next = shadowOf(frame).getNextStartedActivity();
        while (next != null && !BookDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(frame).getNextStartedActivity();
        }
        assertNotNull(next);
        // The advert's click leads to book 10001, which the detail screen receives as its book id
        // extra.
        assertEquals("10001", next.getStringExtra("extra_book_id"));
        // The click report reaches the server asynchronously, after the activity has already
        // started.
        await(() -> reports("1,GG-3,3") > clicks);

        // The gift in the shelf's corner leads to the earn tab.
        View gift = shownTab(frame).getView().findViewById(R.id.ad_float_view).findViewById(R.id.adv_plaque_view);
        assertEquals(View.VISIBLE, gift.getVisibility());
        gift.performClick();
        // Runs the queued tab switch so that shownTab reflects the new fragment.
        idle();
        assertTrue(shownTab(frame) instanceof com.ixneren.reader.index.fragment.BookRankingsFragment);
        await(() -> reports("1,GG-43,43") > giftClicks);
    }

    @Test
    public void storeBannerSdkSlotReachesSdkWithServerCodeAndReportsShow() throws Exception {
        // The config is fetched first so that the SDK slot is requested with the server's GG-12
        // code rather than the bundled default.
        AdManager.fetchAdConfig();
        await(() -> "local-tt-12".equals(AdManager.getAdField("TT_SDK", "GG-12")));
        int shows = reports("0,GG-12,12");
        FrameActivity frame = startMainFrame();
        // Switches to the store tab, whose banner hosts the GG-12 SDK slot.
        tab(frame, FragmentTabIndex.BOOK_STACKS).performClick();
        idle();
        AdvtisementBannerView banner = (AdvtisementBannerView) shownTab(frame).getView().findViewById(R.id.ll_adview);
        ViewGroup slot = banner.getmImageLayout();
        await(() -> reports("0,GG-12,12") > shows && firstChild(slot) != null);
        // The text of the view placed in the slot includes the code it was requested with, which
        // proves the server code reached the SDK call.
        assertTrue(String.valueOf(((TextView) firstChild(slot)).getText()).contains("local-tt-12"));
    }

    /** Receives the adverts posted on the event bus, as the ad views do. */
    public static class Subscriber {
        /**
         * A one-element array that the test also holds, so an advert delivered on the main thread
         * is visible to the test body.
         */
        private final AdvertData[] got;

        Subscriber(AdvertData[] got) {
            this.got = got;
        }

        /**
         * EventBus 2 calls methods named onEventMainThread on the main thread for each posted
         * event of the parameter's type. Only the last advert received is kept.
         */
        public void onEventMainThread(AdvertData data) {
            got[0] = data;
        }
    }

    /**
     * shieldAd 1 marks a user who gets no adverts, as the VIP test below relies on; the idle lets
     * listeners of the user change run.
     */
    private static void setUser(int id, int shieldAd) {
        AccountData user = new AccountData();
        user.setId(id);
        user.setShieldAd(shieldAd);
        GlobalApp.getInstance().setUser(user);
        idle();
    }

    @Test
    public void vipShieldListAndNoAdUserKeepSlotsEmpty() throws Exception {
        // A monthly VIP (the order paid by the test) gets the server's shield list for its slots.
        String server = System.getProperty("freebook.server");
        // Asks the server for a pay order for uid 1616, the same id the test signs in with below,
        // so that the paid order makes that user a monthly VIP.
        try (java.io.InputStream in = new java.net.URL(server + "/cx/itf/weChatPay?uid=1616&from=ads").openStream()) {
            // The \A delimiter makes the Scanner return the whole response body as a single token.
            String order = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // markOrderPaid answers true only for the order id the server just issued.
            assertTrue(LocalServer.markOrderPaid(new com.google.gson.JsonParser().parse(order).getAsJsonObject().get("orderId").getAsString()));
        }
        final AdvertData[] got = new AdvertData[1];
        de.greenrobot.event.EventBus bus = com.ixneren.readerapi.EventBus.EventBusManager.getInstance();
        Subscriber subscriber = new Subscriber(got);
        bus.register(subscriber);
        try {
            setUser(1616, 0);
            AdManager.fetchAdShield();
            // The shield list arrives asynchronously; GG-2 is shielded for this VIP while GG-3 is
            // not.
            await(() -> AdManager.isAdvIdShielded("GG-2"));
            assertFalse(AdManager.isAdvIdShielded("GG-3"));
            AdManager.dispatchAdvertById("GG-2");
            // Nothing is expected to be posted, and absence cannot be awaited, so the test sleeps
            // and idles for a fixed time before checking.
            Thread.sleep(300);
            idleFor(500);
            assertEquals(null, got[0]);
            // Slot 78 also gives no advert for this user.
            assertEquals(null, AdManager.getSlot78Advert(false));

            // A no-ad user gets no slot at all, only the splash's recommended advert.
            setUser(1617, 1);
            // For a no-ad user even an unshielded slot such as GG-3 posts nothing.
            AdManager.dispatchAdvertById("GG-3");
            Thread.sleep(300);
            idleFor(500);
            assertEquals(null, got[0]);
            // GG-1 is still dispatched to a no-ad user, and it arrives marked visible.
            AdManager.dispatchAdvertById("GG-1");
            await(() -> got[0] != null);
            assertEquals("GG-1", got[0].getAdvId());
            assertTrue(got[0].isVisiable());
        } finally {
            // Cleanup restores an ordinary user and refetches the shield list, waiting until GG-2
            // is no longer shielded, so later tests see adverts again.
            bus.unregister(subscriber);
            setUser(1618, 0);
            AdManager.fetchAdShield();
            await(() -> !AdManager.isAdvIdShielded("GG-2"));
        }
    }

    @Test
    public void ttApiClientTakesOfflinePathOnTheLocalServer() throws Exception {
        // 0 means no callback has arrived yet; the callback writes its result here from another
        // thread.
        final int[] code = {0};
        TTApiClient.loadBanner("tt-code", "tt-media", 1, new TtApiCallback() {
            @Override
            public void onResult(TtApiAd ad, int result) {
                code[0] = result;
            }
        });
        await(() -> code[0] != 0);
        // The local server makes the client report -1.
        assertEquals(-1, code[0]);
    }

    /**
     * Builds a visible advert that names the SDK through sdkId; every advert built here uses ad
     * type 4.
     */
    private static AdvertData sdkAdvert(String advId, String sdkId) {
        AdvertData data = new AdvertData();
        data.setAdvId(advId);
        data.setSdkId(sdkId);
        data.setAdType(4);
        data.setVisiable(true);
        return data;
    }

    @Test
    public void shelfGridAdGoesToTheSdkItsPrefixNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdBookShelfUtil util = new AdBookShelfUtil(activity);
        // All three adverts share slot GG-32 and differ only in sdkId. The class of each advert's
        // extra afterwards shows which SDK loader filled it.
        AdvertData torch = sdkAdvert("GG-32", "JUXIAO_2");
        AdvertData baidu = sdkAdvert("GG-32", "BAI_DU");
        AdvertData gdt = sdkAdvert("GG-32", "GDT");
        util.showAd(torch);
        util.showAd(baidu);
        util.showAd(gdt);
        idleFor(500);
        assertTrue(torch.getExtra() instanceof TorchNativeAd);
        assertTrue(baidu.getExtra() instanceof NativeResponse);
        assertTrue(gdt.getExtra() instanceof NativeADDataRef);

        // Offline, the Juxiao advert fails at once and the shelf is told so (1032).
        final List<Integer> told = new java.util.ArrayList<Integer>();
        // Collects the what code of every message the MessageCenter broadcasts while this handler
        // is registered.
        android.os.Handler shelf = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                told.add(msg.what);
            }
        };
        MessageCenter.addHandler(shelf);
        try {
            // A null active network makes the device look offline to code that checks
            // connectivity.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            util.showAd(sdkAdvert("GG-32", "JUXIAO_2"));
            idle();
        } finally {
            // The handler is removed even on failure, so that later tests do not feed this list.
            MessageCenter.removeHandler(shelf);
        }
        assertTrue(told.contains(1032));
    }

    /**
     * Builds an image advert whose picture is served from the server, shows it, and polls up to 20
     * times (about 1 s of sleeping) for onAdShown. There is no assertion inside; a show that did
     * not happen simply leaves shown[0] unchanged for the caller to check.
     */
    private static int[] showImage(AdvertDisplayHelper helper, String advId, int showTime, int[] shown) throws Exception {
        AdvertData image = new AdvertData();
        image.setAdvId(advId);
        image.setVisiable(true);
        image.setShowTime(showTime);
        image.setImageUrl(System.getProperty("freebook.server") + "/img/ad/" + advId + ".png");
        final int before = shown[0];
        helper.showAd(image, new AdLifecycleListener() {
            @Override
            public void onAdShown() {
                shown[0]++;
            }

            @Override
            public void onAdClicked() {
            }
        });
        for (int i = 0; i < 20 && shown[0] == before; i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        return shown;
    }

    @Test
    public void interstitialImageWaitsItsIntervalAndGg54ShowsOncePerDay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        AdvertDisplayHelper popup = new AdvertDisplayHelper(activity, anchor, "GG-52");
        int[] shown = {0};
        // showTime is 1, so after this first show the popup is held back for an hour.
        assertEquals(1, showImage(popup, "GG-52", 1, shown)[0]);
        // showTime is the interval in hours.
        assertEquals(1, showImage(popup, "GG-52", 1, shown)[0]);
        AdDatePrefs prefs = AdDatePrefs.getInstance();
        // Moves the saved last-show time 61 minutes back, one minute past the 60-minute interval,
        // so that the next call shows again and the count reaches 2.
        prefs.putLong("GG-52", prefs.getLong("GG-52") - 61 * 60 * 1000);
        assertEquals(2, showImage(popup, "GG-52", 1, shown)[0]);

        AdvertDisplayHelper chapterEnd = new AdvertDisplayHelper(activity, anchor, "GG-54");
        int[] daily = {0};
        // GG-54 has showTime 0 and still shows only once; the second call on the same day leaves
        // the count at 1.
        assertEquals(1, showImage(chapterEnd, "GG-54", 0, daily)[0]);
        assertEquals(1, showImage(chapterEnd, "GG-54", 0, daily)[0]);
    }

    @Test
    public void splashShowsServerAdvertWithSkipCountdownAndSkipOpensMainFrame() throws Exception {
        FlashActivity splash = Robolectric.buildActivity(FlashActivity.class, launcherIntent()).setup().get();
        // The skip countdown view appears only after the splash has loaded its advert.
        await(() -> splash.findViewById(R.id.txt_time_down) != null);
        TextView skip = (TextView) splash.findViewById(R.id.txt_time_down);
        // The skip label ends with the seconds suffix and the skip word, e.g. "3s 跳过".
        assertTrue(String.valueOf(skip.getText()).endsWith("s 跳过"));
        ViewGroup ad = (ViewGroup) splash.findViewById(R.id.adv_plaque_view);
        assertTrue(firstChild(ad) instanceof android.widget.ImageView);
        skip.performClick();
        // Skipping goes straight to the main frame and finishes the splash.
        assertEquals(FrameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Gives null when no activity was started, so the assertions fail on the compared class
        // name.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Every advert built here shares slot GG-40 and differs only in URL type and quote URL, which
     * together decide where a click leads.
     */
    private static AdvertData selfServed(int urlType, String quoteUrl) {
        AdvertData data = new AdvertData();
        data.setAdvId("GG-40");
        data.setAdUrlType(urlType);
        data.setQuoteUrl(quoteUrl);
        data.setVisiable(true);
        return data;
    }

    @Test
    public void adClickRoutesByUrlType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String server = System.getProperty("freebook.server");
        // A quote of the form FREEBOOK/EarnIntegral/ followed by a class name opens that activity.
        AdClickHandler.handleAdClick(activity, selfServed(1, "FREEBOOK/EarnIntegral/" + MakeMoneyActivity.class.getName()), null);
        assertEquals(MakeMoneyActivity.class.getName(), started(activity));
        // The server's /h5/myVip page opens the native monthly screen rather than a web view.
        AdClickHandler.handleAdClick(activity, selfServed(1, server + "/h5/myVip"), null);
        assertEquals(MonthlyActivity.class.getName(), started(activity));
        // Any other URL opens in WebViewActivity with the ${imei} placeholder replaced before
        // loading.
        AdClickHandler.handleAdClick(activity, selfServed(1, server + "/h5/event?dev=${imei}"), null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertFalse(web.getStringExtra("url").contains("${imei}"));

        // An APK off Wi-Fi asks first; the confirm starts the download service.
        AdClickHandler.handleAdClick(activity, selfServed(0, server + "/img/ad/app.apk"), null);
        idle();
        // The confirm dialog is found by the tag equal to its class name.
        AdApkDownLoadDialog dialog = (AdApkDownLoadDialog) activity.getFragmentManager().findFragmentByTag(AdApkDownLoadDialog.class.getName());
        dialog.getDialog().findViewById(R.id.btn_downLoad_dialog_right).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        // Other services may have been started before this one, so the queue is drained until the
        // download service appears.
        while (!AdvertisementService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(activity).getNextStartedService();
        }
        assertEquals(AdvertisementService.class.getName(), service.getComponent().getClassName());
        // The download service receives the APK URL in the Down_App_Action extra.
        assertEquals(server + "/img/ad/app.apk", service.getStringExtra("Down_App_Action"));
    }

    @Test
    public void downloadServiceSavesApkOpensInstallerAndClickReusesIt() throws Exception {
        String url = System.getProperty("freebook.server") + "/img/ad/GG-99.apk";
        // The saved APK is named by the URL's hashCode inside APK_DIR. Deleting it first forces a
        // real download.
        File apk = new File(GlobalConstants.APK_DIR + url.hashCode() + ".apk");
        apk.delete();
        // External storage is reported as mounted so that the service is able to write into
        // APK_DIR.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AdvertisementService service = Robolectric.buildService(AdvertisementService.class,
                new Intent().putExtra("Down_App_Action", url)).create().startCommand(0, 1).get();
        // The installer intent is started once the download has finished, so its arrival marks the
        // end of the download.
        await(() -> shadowOf(service).peekNextStartedActivity() != null);
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.length() > 0);
        // A ZTAdApkDwonBean is cached under the APK's path, and its recorded size equals the
        // length of the file on disk.
        ZTAdApkDwonBean saved = (ZTAdApkDwonBean) CacheManager.getInstance(GlobalApp.getInstance()).getAsObject(apk.getPath());
        assertEquals(apk.length(), saved.getApkSize());
        // The installer receives a content URI rather than a file path.
        assertEquals("content", install.getData().getScheme());
        service.onDestroy();

        // A later click on the same advert installs the saved APK without downloading again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdClickHandler.handleAdClick(activity, selfServed(0, url), null);
        // This time the installer opens at once with the same URI, and no download service is
        // involved.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, again.getAction());
        assertEquals(install.getData(), again.getData());
    }

    @Test
    public void adDownloadAfterAFailedPluginDownloadIsSavedAsAnApk() throws Exception {
        String url = System.getProperty("freebook.server") + "/img/ad/GG-98.apk";
        File apk = new File(GlobalConstants.APK_DIR + url.hashCode() + ".apk");
        apk.delete();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The first command is a plugin download from an address that cannot be reached, so that
        // it fails.
        AdvertisementService service = Robolectric.buildService(AdvertisementService.class, new Intent()
                .putExtra("Down_App_Action", "http://127.0.0.1:1/live.apk").putExtra("Down_apk_plugin_Action", "plugin_dl"))
                .create().startCommand(0, 1).get();
        // Waits for the LiveDownLoad broadcast with state 32, which this failed plugin download
        // sends.
        await(() -> shadowOf(GlobalApp.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixneren.LiveDownLoad".equals(i.getAction()) && i.getIntExtra("state", 0) == 32));
        // A second command (start id 2) for an ad URL without the plugin extra must still end in
        // an APK saved at the hash path.
        service.onStartCommand(new Intent().putExtra("Down_App_Action", url), 0, 2);
        await(() -> shadowOf(service).peekNextStartedActivity() != null);
        assertTrue(apk.length() > 0);
        service.onDestroy();
    }

    // The app's code reads the clock of the Android host, as here.
    @Test
    public void insertPageAdvertIsCachedForItsShowTimeThenFetchedAgain() throws Exception {
        // Passing false asks for a fresh advert; it arrives asynchronously and becomes the valid
        // cached one.
        AdManager.getSlot31Advert(false);
        await(() -> AdManager.getValidSlot31Advert() != null);
        AdvertData cached = AdManager.getValidSlot31Advert();
        // showTime 0 from the server becomes the 180 s default.
        assertEquals(180, cached.getShowTime());
        // Passing true returns the cached instance itself while it is still valid.
        assertTrue(cached == AdManager.getSlot31Advert(true));

        // Backdating the request by 181 s puts it one second past the 180 s show time, so the
        // cache entry turns invalid.
        cached.setRequestTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 181 * 1000);
        assertEquals(null, AdManager.getValidSlot31Advert());
        // A request for an expired advert gives null and starts a new fetch. The await below sees
        // a different instance arrive.
        assertEquals(null, AdManager.getSlot31Advert(false));
        await(() -> AdManager.getValidSlot31Advert() != null && AdManager.getValidSlot31Advert() != cached);
    }

    @Test
    public void clickLimitHoldsUntilTheDailyReset() throws Exception {
        AdvertData limited = selfServed(1, "");
        limited.setAdvId("GG-31");
        limited.setAdId(3101);
        // maxClick 1 means that one reported click for this slot, book and chapter uses up the
        // quota.
        limited.setMaxClick(1);
        assertTrue(com.ixneren.ads.utils.AdvertTracker.hasClickQuota(limited, "10001", "1001"));
        com.ixneren.ads.utils.AdvertTracker.reportClick(limited, "10001", "1001");
        assertFalse(com.ixneren.ads.utils.AdvertTracker.hasClickQuota(limited, "10001", "1001"));

        // The reset runs once a day: not again today, then on the next day's start.
        AdDatePrefs.getInstance().setLastDate(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        AdManager.refreshUserDataDaily();
        // The reset would run in the background; since its absence cannot be awaited, the test
        // waits a fixed 300 ms.
        Thread.sleep(300);
        assertFalse(com.ixneren.ads.utils.AdvertTracker.hasClickQuota(limited, "10001", "1001"));
        // A last date one day back (86,400,000 ms) makes this start count as the next day's, so
        // the reset runs and the quota returns.
        AdDatePrefs.getInstance().setLastDate(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        AdManager.refreshUserDataDaily();
        await(() -> com.ixneren.ads.utils.AdvertTracker.hasClickQuota(limited, "10001", "1001"));
    }

    @Test
    public void adLogIsAppendedPerSlotAndDayOnlyWhileEnabled() throws Exception {
        // Logs are kept as one file per slot inside a folder named by today's date.
        File log = new File(GlobalConstants.AD_DIR + com.ixneren.reader.util.DateUtils2.todayString(), "GG-88.txt");
        log.delete();
        // Logging is off by default, so this request writes no file.
        com.ixneren.ads.utils.AdvertTracker.logRequest("GG-88");
        idle();
        assertFalse(log.exists());
        AdDatePrefs.getInstance().setAdsLogEnabled(true);
        try {
            com.ixneren.ads.utils.AdvertTracker.logRequest("GG-88");
            com.ixneren.ads.utils.AdvertTracker.logSdkResponse("GG-88", "TT_SDK", 1, "no fill");
            idle();
            List<String> lines = java.nio.file.Files.readAllLines(log.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // One line for the request and one for the SDK's answer, appended in the order they
            // were logged.
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).contains("GG-88"));
            assertTrue(lines.get(1).contains("no fill"));
        } finally {
            // Logging is switched off again so that other tests do not write ad logs.
            AdDatePrefs.getInstance().setAdsLogEnabled(false);
        }
    }

    @Test
    public void storeFeedAdvertTakesItsBookPlaceAndTheSdkFillsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> items = new java.util.ArrayList<Object>(java.util.Arrays.asList("book 1", "book 2", "book 3"));
        // A minimal adapter; the loader only needs its item count and its change notifications.
        android.support.v7.widget.RecyclerView.Adapter adapter = new android.support.v7.widget.RecyclerView.Adapter() {
            @Override
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            @Override
            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        com.ixneren.ads.utils.NativeAdLoader loader = new com.ixneren.ads.utils.NativeAdLoader(activity, items, adapter);
        AdvertData feed = sdkAdvert("GG-74", "TT_SDK");
        // Book location 2 puts the advert at list index 1, between the first and second books.
        feed.setBookLocation(2);
        loader.loadAd("GG-74", feed);
        idle();
        com.ixneren.reader.index.entity.AdItem item = (com.ixneren.reader.index.entity.AdItem) items.get(1);
        assertEquals("GG-74", item.getAdvId());
        assertTrue(item.getAdData() instanceof com.bytedance.sdk.openadsdk.TTFeedAd);
        // The advert was inserted, not swapped in, so three books plus one advert make 4 items.
        assertEquals(4, items.size());

        // An empty answer for the slot takes the item out again.
        AdvertData none = sdkAdvert("GG-74", "TT_SDK");
        none.setBookLocation(2);
        // An invisible answer for the same slot and place removes the advert item and restores the
        // original list.
        none.setVisiable(false);
        loader.loadAd("GG-74", none);
        assertEquals(java.util.Arrays.asList("book 1", "book 2", "book 3"), items);
    }
}
