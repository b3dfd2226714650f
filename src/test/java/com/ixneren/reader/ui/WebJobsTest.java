/*
 * Drives the reader app's web screens end to end on Robolectric, with a real local HTTP server
 * supplying the pages. The private helpers replay a page the way a WebView would. show fetches the
 * URL the web view last loaded, hands the page title to the chrome client and replays the first
 * bridge call in each inline script. tap finds a button's onclick call, and invoke runs the
 * matching annotated method of the "stub" object on its own thread. The tests then check the
 * activities, services, dialogs, toasts and javascript: callbacks that follow.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixneren.reader.ui.util.AppDriver.follow;
import static com.ixneren.reader.ui.util.AppDriver.idle;
import static com.ixneren.reader.ui.util.AppDriver.startMainFrame;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.live.LivePluginManager;
import com.ixneren.push.PushHelper;
import com.ixneren.push.PushLandingActivity;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.dialog.AreaSeletedCityDialog;
import com.ixneren.reader.ui.dialog.AreaSeletedProvinceDialog;
import com.ixneren.reader.ui.dialog.LiveDownloadApkDialog;
import com.ixneren.reader.ui.dialog.BirthDaySeletedDialog;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.dialog.SelectPhotoDialog;
import com.ixneren.reader.ui.dialog.VersionUpdateDialog;
import com.ixneren.reader.ui.dialog.WebDialog;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.H5Android;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.ui.view.DetailWebViewActivity;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.encript.PluginInfoBean;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app web pages, the JS bridge ("stub") driven by the local server's pages, share
 * and third-party login, push landing, the live plug-in and the small dialogs. Robolectric's WebView
 * runs no JavaScript, so a page is shown as the WebView would show it: the server's HTML is fetched,
 * its title goes to the chrome client, its on-load script calls and its buttons' calls go to the
 * object the web view got as "stub".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class WebJobsTest {
    /**
     * Matches one bridge call in one of three forms: stub.name(), stub.name('text') or
     * stub.name(123). Group 1 is the method name. Group 2 is the single-quoted text with its
     * backslash escapes still in place. Group 3 is the unsigned digits. For example,
     * stub.jsControlAds('a\'b') gives group 1 jsControlAds and group 2 a\'b. A double-quoted
     * argument or a second argument does not match.
     */
    private static final Pattern CALL = Pattern.compile("stub\\.(\\w+)\\((?:'((?:[^'\\\\]|\\\\.)*)'|(\\d+))?\\)");

    /**
     * Runs the shared idle step before each test, so work queued while the test application
     * started is handled before any screen is driven.
     */
    @Before
    public void deliverServiceConnections() {
        idle();
    }

    // ---- the page driver ----

    private static WebView webView(View root) {
        // The root may be an activity's decor view, a dialog's decor view or a fragment's view;
        // each holds the page under the same id. The result is null if the id is absent, and the
        // cast throws if the view is not a WebView.
        return (WebView) root.findViewById(R.id.inner_web_view);
    }

    private static String fetch(String url) throws Exception {
        // Both the stream and the scanner are closed by try-with-resources, even when reading
        // fails.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter never matches after the start, so next() returns the whole body as
            // one token, decoded as UTF-8. An empty body makes next() throw
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Loads the web view's page as the WebView would: the title, then the calls its scripts make on load. */
    private static String show(View root) throws Exception {
        // Idles first, so a loadUrl the screen posted has reached the shadow before its address is
        // read.
        idle();
        WebView web = webView(root);
        // The last loaded URL must still be a fetchable page address, not a javascript: callback.
        // Call show right after a page loads, before any callback replaces it.
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        // The match is non-greedy and has no DOTALL flag. Only the first title is taken, and only
        // when it sits on one line.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find()) {
            // The title bars in these screens read their text from onReceivedTitle. Without this
            // call the title assertions would see no page title.
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, title.group(1));
        }
        // Each one-line script block is replayed in page order. A block with no stub call makes
        // group() throw IllegalStateException after the failed find, and only the first call in a
        // block is replayed.
        Matcher script = Pattern.compile("<script>(.*?)</script>").matcher(html);
        while (script.find()) {
            Matcher call = CALL.matcher(script.group(1));
            call.find();
            invoke(web, call);
        }
        // Bridge methods often post their UI work to the main looper. This idle lets that work run
        // before the caller asserts.
        idle();
        return html;
    }

    /** Taps the page's button whose label is given: its onclick call reaches the bridge. */
    private static void tap(View root, String html, String label) throws Exception {
        // Expects the exact markup <button onclick="...">label</button>, with the label quoted
        // literally, and takes the first such button. Callers pass a slice of the HTML that starts
        // at a row, so "first" picks that row's button.
        Matcher button = Pattern.compile("<button onclick=\"([^\"]*)\">" + Pattern.quote(label) + "</button>").matcher(html);
        assertTrue("no button " + label, button.find());
        // Undoes the two HTML entities the onclick attribute needs. &quot; is replaced before
        // &amp;, so the text &amp;quot; ends as &quot; rather than a bare quote. In the advert
        // test, the JSON's &quot; marks turn back into quotes here.
        Matcher call = CALL.matcher(button.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
        call.find();
        invoke(webView(root), call);
        // Idles after the call, as show does, so toasts, dialogs and started activities are in
        // place for the asserts.
        idle();
    }

    /** Calls the bridge method on the JavaScript thread, as the WebView does. */
    private static void invoke(WebView web, Matcher call) throws Exception {
        // Takes the object the screen registered under the name "stub". If none was registered,
        // this is null and the getClass calls below throw NullPointerException.
        final Object stub = shadowOf(web).getJavascriptInterface("stub");
        // Unescapes \' first and then \\. For example, the source text it\'s becomes it's.
        final String arg = call.group(2) == null ? null : call.group(2).replace("\\'", "'").replace("\\\\", "\\");
        // The pattern allows only digits, so the number is never negative. A value over
        // Integer.MAX_VALUE makes valueOf throw NumberFormatException.
        final Integer number = call.group(3) == null ? null : Integer.valueOf(call.group(3));
        // Chooses the overload by the argument's form: an int parameter for digits, no parameter
        // for stub.name(), and a String parameter otherwise. getMethod sees only public methods,
        // including inherited ones, and throws NoSuchMethodException when the form and name do not
        // fit.
        final Method method = number != null ? stub.getClass().getMethod(call.group(1), int.class)
                : arg == null ? stub.getClass().getMethod(call.group(1)) : stub.getClass().getMethod(call.group(1), String.class);
        // Since API 17 a real WebView exposes only methods carrying @JavascriptInterface to page
        // scripts. This assert keeps the test from reaching a method a page could not call.
        assertNotNull(method.getAnnotation(android.webkit.JavascriptInterface.class));
        // A one-slot array carries the exception out of the lambda, because captured locals must
        // be effectively final.
        final Exception[] failure = new Exception[1];
        // A WebView calls bridge methods on its own background thread, not the main thread.
        // Calling from a fresh thread exercises the bridge's hand-off of UI work to the main
        // looper.
        Thread js = new Thread(() -> {
            try {
                if (number != null) {
                    method.invoke(stub, number);
                } else if (arg == null) {
                    method.invoke(stub);
                } else {
                    method.invoke(stub, arg);
                }
            } catch (Exception e) {
                // Reflection wraps the bridge's own exceptions in InvocationTargetException, and
                // they are rethrown in that wrapped form. Only Exception subclasses are captured
                // here.
                failure[0] = e;
            }
        });
        js.start();
        // join blocks until the call has returned, so the idle that follows sees everything the
        // call posted.
        js.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static String lastLoaded(View root) {
        // This includes javascript: URLs, so after a bridge call it holds the callback the app
        // sent back to the page.
        return shadowOf(webView(root)).getLastLoadedUrl();
    }

    private static <T extends Fragment> T dialog(Activity activity, Class<T> type) {
        // Idles first so a pending fragment transaction is committed. The lookup uses the class
        // name as tag, and the result is null when the dialog was never shown or has been
        // dismissed. A fragment of another type under that tag makes cast throw
        // ClassCastException.
        idle();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(type.getName());
        return fragment != null && fragment.isAdded() ? type.cast(fragment) : null;
    }

    private static <T extends Activity> T start(Class<T> type, String url) {
        // Every web screen here reads its page address from the "url" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", url);
        // setup() takes the activity through create, start and resume to visible. Its web view has
        // therefore been given its first load before the method returns.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent nextStarted(Activity from, Class<?> type) {
        // Drains the shadow's queue of started activities until one matches the class. Intents
        // skipped on the way are consumed, so a later call cannot find them. Intents with no
        // component, such as ACTION_VIEW ones, are skipped, and null means the queue ran out.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static Intent nextStartedService(Activity from, Class<?> type) {
        // Drains started services in the same way. It calls getComponent() on each intent without
        // a null check, so every service intent started here must be explicit.
        for (Intent next = shadowOf(from).getNextStartedService(); next != null; next = shadowOf(from).getNextStartedService()) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static TitleBarView titleBar(Activity activity) {
        return (TitleBarView) activity.findViewById(R.id.title_bar_view);
    }

    // ---- job 1: the in-app web pages ----

    @Test
    public void integralShopTakesTitleAndRightButtonFromPageAndOpensDetailPage() throws Exception {
        // Each test starts from the main frame or builds the activity it needs, so no screen
        // carries over between tests.
        FrameActivity frame = startMainFrame();
        ReaderNavigator.openIntegralShop(frame);
        // follow yields the StartNewWebActivity the frame opened. The shop page is then replayed
        // so its title and on-load calls arrive.
        StartNewWebActivity shop = follow(frame, StartNewWebActivity.class);
        View page = shop.getWindow().getDecorView();
        String html = show(page);
        assertEquals("积分商城", titleBar(shop).getTitle());

        // The page's setTitleBtn turned the right button into its link.
        shop.findViewById(R.id.title_right_view).performClick();
        // The right button's click leads to a page load the test reads only after idling.
        idle();
        assertTrue(lastLoaded(page).contains("/h5/integralRules"));

        // showAd != 0 opens the page with the banner; its title comes from the page, home opens the frame.
        tap(page, html, "签到活动");
        // The detail page is replayed as well, because its title comes from its own HTML, not from
        // the opening call.
        DetailWebViewActivity detail = follow(shop, DetailWebViewActivity.class);
        assertTrue(lastLoaded(detail.getWindow().getDecorView()).contains("/h5/dailySign?"));
        show(detail.getWindow().getDecorView());
        assertEquals("每日签到", titleBar(detail).getTitle());
        // The banner container exists only on the page opened with a non-zero showAd.
        assertNotNull(detail.findViewById(R.id.ll_adview));
        detail.findViewById(R.id.title_right_view).performClick();
        // nextStarted drains the queue until it finds the frame, so other activities started on
        // the way are ignored.
        assertNotNull(nextStarted(detail, FrameActivity.class));
    }

    @Test
    public void integralShopOffersAnswerInstallStateDownloadAndOpenTheirPages() throws Exception {
        FrameActivity frame = startMainFrame();
        ReaderNavigator.openIntegralShop(frame);
        StartNewWebActivity shop = follow(frame, StartNewWebActivity.class);
        View page = shop.getWindow().getDecorView();
        String html = show(page);

        // The first number in the answer reflects whether the package is installed: 0 before
        // installPackage and 1 after. The other two arguments are checked only as they stand.
        tap(page, html, "随手记是否安装");
        assertEquals("javascript:jsIsInstalled_callBack(0,0,50)", lastLoaded(page));
        // packageInfo fills in applicationInfo as well as the package name for the shadow package
        // manager.
        shadowOf(shop.getPackageManager()).installPackage(packageInfo("com.localoffer.notes"));
        tap(page, html, "随手记是否安装");
        assertEquals("javascript:jsIsInstalled_callBack(1,0,50)", lastLoaded(page));

        tap(page, html, "下载随手记");
        Intent download = nextStartedService(shop, AdvertisementService.class);
        // The download goes to the advertisement service as an extra holding the package address.
        assertTrue(download.getStringExtra("Down_App_Action").endsWith("/apk/notes.apk"));

        // A click offer opens its page, and the click is reported to the server for its points.
        tap(page, html, "去看推荐书单");
        assertTrue(nextStarted(shop, WebViewActivity.class).getStringExtra("url").endsWith("/h5/recommend?id=31"));
        String paid = shop.getString(R.string.txt_earn_integral_success);
        // The points report makes a round trip to the server before the toast appears, so await
        // polls rather than checking once.
        assertTrue(await(() -> paid.equals(ShadowToast.getTextOfLatestToast())));

        // The banner slider keeps the page's swipes while it is held; the cache button clears the history.
        android.view.ViewParent controller = webView(page).getParent();
        // Walks up from the web view to the nearest WebViewController. The loop assumes one
        // exists; if none does, getParent() eventually returns null and the loop throws.
        while (!(controller instanceof WebViewController)) {
            controller = controller.getParent();
        }
        tap(page, html, "按住横幅");
        // Holding the banner sets the disallow-intercept flag on the controller's parent, so
        // horizontal swipes stay in the page. Releasing clears it.
        assertTrue(shadowOf((ViewGroup) controller.getParent()).getDisallowInterceptTouchEvent());
        tap(page, html, "松开横幅");
        assertFalse(shadowOf((ViewGroup) controller.getParent()).getDisallowInterceptTouchEvent());
        tap(page, html, "清除缓存");
        // The cache button's effect is checked only through clearHistory on the shadow.
        assertTrue(shadowOf(webView(page)).wasClearHistoryCalled());

        // The WeChat payment needs WeChat: without it a tip, with it the order's pay page opens in WeChat.
        tap(page, html, "微信开通包月");
        // Before com.tencent.mm is installed, the payment call stops at a toast and starts
        // nothing.
        assertEquals(shop.getString(R.string.txt_weixin_not_install), ShadowToast.getTextOfLatestToast());
        shadowOf(shop.getPackageManager()).installPackage(packageInfo("com.tencent.mm"));
        tap(page, html, "微信开通包月");
        // Reads the queue directly, so the pay intent must be the very next activity started after
        // the tap.
        Intent pay = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().contains("/h5/pay?orderId="));
    }

    @Test
    public void adPageSharesThroughPageTitleAndReopensFrameWhenFromPush() throws Exception {
        // frompush marks this as opened from a notification, and ad_adid carries the advert's id.
        // Both are extras the web activity reads at start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", UrlManager.getShareContentUrl()).putExtra("frompush", true).putExtra("ad_adid", 77);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        View page = web.getWindow().getDecorView();
        show(page);

        web.findViewById(R.id.title_right_view).performClick();
        // The share sheet is started for a result, so the page can be told of its outcome later.
        Intent share = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(SocialShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("h5Web", share.getStringExtra("share"));

        // With no WeChat here the sheet says so; a share that succeeds answers 200, and the page is told.
        SocialShareActivity sheet = Robolectric.buildActivity(SocialShareActivity.class, share).setup().get();
        // The sheet is built from the very intent the page started, so it sees the same extras.
        sheet.findViewById(R.id.umeng_share_wechat).performClick();
        idle();
        assertEquals(sheet.getString(R.string.txt_install_weixin), ShadowToast.getTextOfLatestToast());
        // onResult reports a finished share for the given platform. The sheet then sets result
        // code 200.
        sheet.onResult(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
        assertEquals(200, shadowOf(sheet).getResultCode());
        // Feeds the sheet's result back to the web activity as the system would, with request
        // intent, result code and no data.
        shadowOf(web).receiveResult(share, 200, null);
        idle();
        assertEquals("javascript:jsShareComplete_callback()", lastLoaded(page));

        // A download link starts the download service and closes the blank page, back to the frame.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(UrlManager.getMainUrl() + "/plugin/x.apk", "", "", "", 1);
        assertNotNull(nextStartedService(web, AdvertisementService.class));
        assertNotNull(nextStarted(web, FrameActivity.class));
        assertTrue(web.isFinishing());
    }

    @Test
    public void bottomSheetPageOpensFromPageAndClosesFromItsOwnPage() throws Exception {
        // The sign page's address is wrapped by getCommonUrl before it is loaded.
        StartNewWebActivity sign = start(StartNewWebActivity.class, UrlManager.getCommonUrl(UrlManager.getDailySignUrl()));
        String html = show(sign.getWindow().getDecorView());
        tap(sign.getWindow().getDecorView(), html, "签到规则");
        // The sheet is a dialog fragment on the same activity; its own web view is found in the
        // dialog window.
        WebDialog sheet = dialog(sign, WebDialog.class);
        assertNotNull(sheet);
        View sheetPage = sheet.getDialog().getWindow().getDecorView();
        assertTrue(lastLoaded(sheetPage).contains("/h5/integralRules"));

        // Replays the sheet's own page, then taps its close button, which dismisses only the sheet
        // and leaves the host open.
        tap(sheetPage, show(sheetPage), "知道了");
        assertNull(dialog(sign, WebDialog.class));
        assertFalse(sign.isFinishing());
    }

    // ---- job 2: the bridge's book calls from a page ----

    @Test
    public void findPageGetsNativeAdvertsAndReportsTheirShowAndClick() throws Exception {
        StartNewWebActivity find = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        View page = find.getWindow().getDecorView();
        show(page);
        // Native adverts arrive asynchronously. The page is answered with a fetchAdsInNative call
        // whose single argument is a JSON text in a JavaScript string literal.
        assertTrue(await(() -> lastLoaded(page).startsWith("javascript:fetchAdsInNative(\"")));
        String loaded = lastLoaded(page);
        // Takes the text between the first '(' and the last ')'. JSONTokener.nextValue reads it as
        // a quoted string, undoing the escapes, and that string is then parsed as the JSON object.
        // For example, fetchAdsInNative("{\"data\":[]}") yields the object {"data":[]}.
        org.json.JSONObject ads = new org.json.JSONObject((String) new org.json.JSONTokener(
                loaded.substring(loaded.indexOf('(') + 1, loaded.lastIndexOf(')'))).nextValue());
        org.json.JSONObject ad = ads.getJSONArray("data").getJSONObject(0);
        assertEquals("GDT", ad.getString("master"));
        // The server records each report line. The show of advert GG-39 must appear exactly once
        // as 0,GG-39,39; the click check below expects 1,GG-39,39.
        assertTrue(await(() -> java.util.Collections.frequency(backend.LocalServer.recordedText("/pvuvreport"), "0,GG-39,39") == 1));

        // The page's tap on the advert sends its adsid back: the SDK's advert is clicked and the click reported.
        String click = new org.json.JSONObject().put("fun", "clickAdsData").put("data", new org.json.JSONObject()
                .put("adsid", ad.getString("adsid")).put("advId", "GG-39").put("adId", 39).put("id", 39).toString()).toString();
        // Builds a one-button snippet so tap's matcher drives the call. Its double quotes are
        // written as &quot;, which tap turns back before invoking jsControlAds.
        tap(page, "<button onclick=\"stub.jsControlAds('" + click.replace("\"", "&quot;") + "')\">广告</button>", "广告");
        assertTrue(await(() -> java.util.Collections.frequency(backend.LocalServer.recordedText("/pvuvreport"), "1,GG-39,39") == 1));
    }

    @Test
    public void recommendPageAddsBookToShelfAndOpensReaderAndContents() throws Exception {
        StartNewWebActivity recommend = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        View page = recommend.getWindow().getDecorView();
        String html = show(page);
        // The loop keeps the last book link on the page, so bookId and bookName end up as the
        // final row's values.
        Matcher last = Pattern.compile("bookId=(\\d+)\">([^<]*)</a>").matcher(html);
        String bookId = null;
        String bookName = null;
        while (last.find()) {
            bookId = last.group(1);
            bookName = last.group(2);
        }
        // Cuts the HTML at that book's link. Taps below then match the first buttons after it,
        // which are that row's buttons.
        String row = html.substring(html.indexOf("bookId=" + bookId + "\""));

        tap(page, row, "加入书架");
        // A final copy for the lambda, since bookId is reassigned in the loop.
        String added = bookId;
        assertTrue(await(() -> {
            try {
                return GlobalApp.getDbService().hasShelfBook(added);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        }));
        // The toast names the book taken from the page's link text.
        assertEquals(recommend.getString(R.string.txt_added_bookshelf, bookName), ShadowToast.getTextOfLatestToast());

        tap(page, row, "目录");
        Intent contents = nextStarted(recommend, ChapterContentActivity.class);
        assertEquals(bookId, contents.getStringExtra("bookId"));

        tap(page, row, "试读");
        // Opening the reader waits on asynchronous work, so the started activity is polled rather
        // than read once.
        assertTrue(await(() -> nextStarted(recommend, ReadActivity.class) != null));
    }

    @Test
    public void pagesJumpToShelfMyPageMonthlyAndShareSheets() throws Exception {
        StartNewWebActivity recommend = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        View page = recommend.getWindow().getDecorView();
        String html = show(page);
        tap(page, html, "去书架");
        // Going to the shelf starts the frame with the shelf tab shown and finishes the page.
        assertTrue(com.ixneren.reader.ui.util.AppDriver.shownTab(follow(recommend, FrameActivity.class))
                instanceof com.ixneren.reader.index.fragment.BookShelfFragment);
        assertTrue(recommend.isFinishing());
        // The page's web view is still usable after finish(), so the next tap reaches the bridge.
        tap(page, html, "我的");
        // The frame is started with flag 4 here; the value is checked as it stands.
        assertEquals(4, nextStarted(recommend, FrameActivity.class).getIntExtra("flag", 0));

        StartNewWebActivity shop = start(StartNewWebActivity.class, UrlManager.getCommonUrl(UrlManager.getIntegralShopUrl()));
        tap(shop.getWindow().getDecorView(), show(shop.getWindow().getDecorView()), "开通包月");
        assertNotNull(nextStarted(shop, com.ixneren.reader.monthly.MonthlyActivity.class));

        // On an ad page the page's share goes to the sheet for a result; the app share needs no page values.
        WebViewActivity web = start(WebViewActivity.class, UrlManager.getShareContentUrl());
        View sharePage = web.getWindow().getDecorView();
        html = show(sharePage);
        tap(sharePage, html, "分享给好友");
        // On an ad page the share sheet is started for a result, carrying the page's share values
        // as ContentValues.
        Intent share = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("jsWeb", share.getStringExtra("share"));
        assertEquals("分享", ((android.content.ContentValues) share.getParcelableExtra("content_value")).getAsString("share_title"));
        tap(sharePage, html, "分享应用");
        // The app share starts the sheet without the content_value extra.
        Intent app = nextStarted(web, SocialShareActivity.class);
        assertFalse(app.hasExtra("content_value"));
    }

    // ---- job 3: share and third-party login ----

    @Test
    public void accountPageFromExitDialogLogsInOnlyThroughInstalledApps() throws Exception {
        // A reader whose account is bound to no phone or app is offered the account page.
        com.ixneren.dbservice.entity.AccountData user = new com.ixneren.dbservice.entity.AccountData();
        // The user id makes the page server answer as a reader with no binding.
        user.setId(1516);
        GlobalApp.getInstance().setUser(user);
        FrameActivity frame = startMainFrame();
        // The first back press does not exit. The second brings up the exit confirmation, whose
        // cancel button opens the account page.
        frame.onBackPressed();
        frame.onBackPressed();
        idle();
        SampleConfirmDialog exit = (SampleConfirmDialog) frame.getFragmentManager().findFragmentByTag(SampleConfirmDialog.class.getName());
        exit.getDialog().findViewById(R.id.sample_confirm_cancel).performClick();
        StartNewWebActivity account = follow(frame, StartNewWebActivity.class);
        View page = account.getWindow().getDecorView();
        // The account page is loaded from the bind-third-user address before show replays it.
        assertTrue(lastLoaded(page).startsWith(UrlManager.getBindThirduserUrl()));
        String html = show(page);

        tap(page, html, "微信登录");
        // The toast formats app_not_installed with the app's display name from the page call.
        assertEquals(account.getString(R.string.app_not_installed, "微信"), ShadowToast.getTextOfLatestToast());
        tap(page, html, "QQ登录");
        assertEquals(account.getString(R.string.app_not_installed, "QQ"), ShadowToast.getTextOfLatestToast());

        // With WeChat installed the sign-in runs; the share SDK stand-in answers with an error.
        shadowOf(account.getPackageManager()).installPackage(packageInfo("com.tencent.mm"));
        tap(page, html, "微信登录");
        // After com.tencent.mm is installed, login runs, the share SDK reports an error, and the
        // page gets no oauthLogin callback.
        assertEquals(account.getString(R.string.oauth_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(lastLoaded(page).contains("oauthLogin"));
        // Removes the package again once the check is done.
        shadowOf(account.getPackageManager()).deletePackage("com.tencent.mm");
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        // The shadow package manager needs applicationInfo filled in, not just the package name,
        // to treat the package as installed.
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    // ---- job 4: push ----

    @Test
    public void pushNotificationLandsOnItsWebPage() {
        Context app = RuntimeEnvironment.getApplication();
        // Posts a message push whose payload is a relative page address. showPush builds the
        // notification and its tap intent.
        PushHelper.showPush(app, PushHelper.PushProvider.JPush, PushHelper.PushType.Message, "p15", "1", "新消息", "点开看看", "/h5/push?id=15");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // Notifications need a channel on Android 8 and above; the push ones use the channel id
        // "push".
        assertEquals("push", shown.getChannelId());
        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent, which is
        // what a tap would deliver.
        Intent landing = shadowOf(shown.contentIntent).getSavedIntent();
        PushLandingActivity push = Robolectric.buildActivity(PushLandingActivity.class, landing).setup().get();
        Intent next = shadowOf(push).getNextStartedActivity();
        assertEquals(StartNewWebActivity.class.getName(), next.getComponent().getClassName());
        // The landing screen turns the relative address into a main-host URL with the user id
        // appended, opens it and finishes.
        assertTrue(next.getStringExtra("url").startsWith(UrlManager.getMainUrl() + "/h5/push?id=15&uid="));
        assertTrue(push.isFinishing());
    }

    // ---- job 5: the live plug-in ----

    @Test
    public void liveTabOpensRoomsAndPluginPromptDownloadsThePlugin() throws Exception {
        // The live tab (as "FrameActivity.LiveFragment" picks it) shows the live host's home page.
        FrameActivity frame = startMainFrame();
        // Switches the frame to the live tab; the idle lets the fragment transaction commit.
        frame.setCurrentView(FragmentTabIndex.LIVE);
        idle();
        android.support.v4.app.Fragment tab = com.ixneren.reader.ui.util.AppDriver.shownTab(frame);
        assertTrue(tab instanceof com.ixneren.live.LiveFragment);
        // The tab's fragment view holds the web view, so the page helpers work on it directly.
        assertEquals(UrlManager.getLiveUrl(), lastLoaded(tab.getView()));
        tap(tab.getView(), show(tab.getView()), "进入直播间");
        Intent room = nextStarted(frame, StartNewWebActivity.class);
        assertEquals(UrlManager.getLiveUrl() + "/h5/live?room=1", room.getStringExtra("url"));

        final PluginInfoBean[] info = new PluginInfoBean[1];
        LivePluginManager.getInstance().loadPluginInfo(bean -> info[0] = bean);
        // Polls up to 50 times at 50 ms, about 2.5 seconds, for the callback, idling so the answer
        // can be delivered.
        for (int i = 0; i < 50 && info[0] == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(info[0].getUrl().endsWith("/plugin/live_plugin.apk"));
        // The reported size must equal the length of the fetched package body.
        assertEquals(fetch(info[0].getUrl()).length(), info[0].getApkSize());

        // A link to a live-room page while the plug-in is missing offers the plug-in's download.
        frame.onNewIntent(new Intent().putExtra("other_activity", "com.ixneren.live.RoomActivity"));
        // The prompt is shown asynchronously after onNewIntent, so the test awaits the dialog.
        assertTrue(await(() -> dialog(frame, LiveDownloadApkDialog.class) != null));
        LiveDownloadApkDialog prompt = dialog(frame, LiveDownloadApkDialog.class);
        View content = prompt.getDialog().getWindow().getDecorView();
        // The size line is checked against the formatted string with "0.0".
        assertEquals(frame.getString(R.string.live_app_download_apk_size, "0.0"),
                ((TextView) content.findViewById(R.id.tv_live_dialog_size)).getText().toString());
        content.findViewById(R.id.tv_live_dialog_wifi).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(frame).getNextStartedActivity().getAction());

        // The download tap starts the service from the frame; the loop polls with the same bound
        // as above.
        content.findViewById(R.id.tv_live_dialog_download).performClick();
        Intent download = null;
        for (int i = 0; i < 50 && download == null; i++) {
            Thread.sleep(50);
            idle();
            download = nextStartedService(frame, AdvertisementService.class);
        }
        assertEquals(info[0].getUrl(), download.getStringExtra("Down_App_Action"));
        // The plugin_dl marker tells the service this download is the plug-in.
        assertEquals("plugin_dl", download.getStringExtra("Down_apk_plugin_Action"));
        assertNull(dialog(frame, LiveDownloadApkDialog.class));

        // The service fetches the server's package into the plug-in folder and offers its install.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Creates the service and delivers the download intent with flags 0 and start id 1.
        AdvertisementService service = Robolectric.buildService(AdvertisementService.class, download).create().startCommand(0, 1).get();
        // Once the file is saved, the service starts the installer for it.
        assertTrue(await(() -> shadowOf(service).peekNextStartedActivity() != null));
        assertTrue(shadowOf(service).getNextStartedActivity().getData().getPath().endsWith("/live_plugin.apk"));
        // The saved file must match the server's package byte for byte after both are decoded as
        // UTF-8.
        assertEquals(fetch(info[0].getUrl()), new String(java.nio.file.Files.readAllBytes(
                new java.io.File(com.ixneren.readerapi.common.GlobalConstants.PLUGIN_DIR, "live_plugin.apk").toPath()), "UTF-8"));
    }

    // ---- job 6: the small dialogs ----

    @Test
    public void cityPickerListsAreaFileAndHandsPickedCityToPage() throws Exception {
        StartNewWebActivity account = start(StartNewWebActivity.class, UrlManager.getBindThirduserUrl());
        View page = account.getWindow().getDecorView();
        // The location button opens the province dialog.
        tap(page, show(page), "所在地");
        AreaSeletedProvinceDialog provinces = dialog(account, AreaSeletedProvinceDialog.class);
        ListView provinceList = (ListView) provinces.getDialog().findViewById(R.id.provice_list);
        // Clicks the second province, at position 1. That opens the city dialog with the
        // province's name in its header.
        provinceList.performItemClick(null, 1, 1);
        AreaSeletedCityDialog cities = dialog(account, AreaSeletedCityDialog.class);
        String province = ((TextView) cities.getDialog().findViewById(R.id.city_province_name)).getText().toString();
        ListView cityList = (ListView) cities.getDialog().findViewById(R.id.city_list);
        // The city name comes from the adapter's first item, which is the one clicked below.
        String city = ((com.ixneren.readerapi.entity.LocationBean.CityBean) cityList.getAdapter().getItem(0)).getName();
        cityList.performItemClick(null, 0, 0);
        idle();
        // The page receives province and city joined by "·" inside a quoted string, and both
        // dialogs are gone.
        assertEquals("javascript:jsUpdateCity_callBack(\"" + province + "·" + city + "\")", lastLoaded(page));
        assertNull(dialog(account, AreaSeletedCityDialog.class));
        assertNull(dialog(account, AreaSeletedProvinceDialog.class));
    }


    /** Idles the main looper until the condition holds, while network answers arrive (bounded). */
    private static boolean await(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls up to 300 times with a 50 ms sleep and an idle each time, about 15 seconds plus
        // idle time. The condition is checked before the first sleep. A false result is left for
        // the caller to assert.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            idle();
        }
        return false;
    }

    @Test
    public void accountPageSetsBirthdayPicksPhotoAndDownloadsNewVersion() throws Exception {
        StartNewWebActivity account = start(StartNewWebActivity.class, UrlManager.getBindThirduserUrl());
        View page = account.getWindow().getDecorView();
        String html = show(page);

        // The birthday button opens the date dialog.
        tap(page, html, "生日");
        BirthDaySeletedDialog birthday = dialog(account, BirthDaySeletedDialog.class);
        ((android.widget.DatePicker) birthday.getDialog().findViewById(R.id.birthday_picker)).updateDate(1990, 4, 20);
        // DatePicker months count from zero, so updateDate(1990, 4, 20) selects 20 May 1990. That
        // is why the server page must contain 1990-05-20.
        birthday.getDialog().findViewById(R.id.ygz_common_bottom_sure).performClick();
        assertTrue(await(() -> account.getString(R.string.txt_modify_success).equals(ShadowToast.getTextOfLatestToast())));
        // The server keeps it: the user's own account page now offers it.
        assertTrue(fetch(UrlManager.getBindThirduserUrl()).contains("1990-05-20"));

        tap(page, html, "头像");
        // Choosing the album starts ACTION_PICK for a result and dismisses the photo dialog.
        dialog(account, SelectPhotoDialog.class).getDialog().findViewById(R.id.select_photo_album).performClick();
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertNull(dialog(account, SelectPhotoDialog.class));

        // The version check finds the app up to date until a newer version is published.
        tap(page, html, "检查更新");
        // While the server publishes the app's own version, the check answers with a toast and
        // shows no dialog.
        assertEquals(account.getString(R.string.txt_app_already_newversion), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(account, VersionUpdateDialog.class));
        // Fetches the account page while 1.1.0 is published, so the html holds that version's
        // data, then publishes 1.0.0 again at once.
        backend.LocalServer.publishVersion("1.1.0");
        html = fetch(UrlManager.getBindThirduserUrl());
        backend.LocalServer.publishVersion("1.0.0");
        tap(page, html, "检查更新");
        VersionUpdateDialog update = dialog(account, VersionUpdateDialog.class);
        String info = ((TextView) update.getDialog().findViewById(R.id.txt_udapte_info)).getText().toString();
        // The update dialog shows release notes that appear in the fetched page.
        assertTrue(html.contains(info));
        // A device with its storage mounted downloads the package there and installs it. (The app
        // keeps the storage path it saw first; each test here gets another one unless told.)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Points external storage at the parent of FREEBOOK_DIR, so the download lands in
        // FREEBOOK_DIR itself.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                new java.io.File(com.ixneren.readerapi.common.GlobalConstants.FREEBOOK_DIR).getParentFile().toPath());
        update.getDialog().findViewById(R.id.update_btn).performClick();
        Intent[] install = new Intent[1];
        // Each poll stores the intent it takes from the queue. Started activities that are not
        // ACTION_VIEW are consumed and the polling continues.
        assertTrue(await(() -> (install[0] = shadowOf(account).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction())));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer reads the package through the app's file provider.
        assertEquals(account.getPackageName() + ".fileprovider", install[0].getData().getAuthority());
        // The saved package is named after the channel id with an .apk suffix.
        String apk = GlobalApp.getInstance().getCnid() + ".apk";
        assertTrue(install[0].getData().getPath().endsWith("/FreeBook/" + apk));
        assertTrue(new java.io.File(com.ixneren.readerapi.common.GlobalConstants.FREEBOOK_DIR, apk).length() > 0);
    }

    @Test
    public void bindMobilePromptOpensBindPageThatReportsTheBindAndCloses() throws Exception {
        com.ixneren.dbservice.entity.AccountData user = new com.ixneren.dbservice.entity.AccountData();
        // A signed-in user is needed so the bind prompt and page run as that account.
        user.setId(1515);
        GlobalApp.getInstance().setUser(user);
        idle();
        StartNewWebActivity host = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        // Shows the bind prompt with "10001" as argument; its bind button opens the bind page.
        com.ixneren.reader.ui.dialog.BindMobileNumber.newInstance("10001").showInActivity(host);
        dialog(host, com.ixneren.reader.ui.dialog.BindMobileNumber.class).getDialog().findViewById(R.id.btnBind).performClick();
        StartNewWebActivity bind = follow(host, StartNewWebActivity.class);
        View page = bind.getWindow().getDecorView();
        // The bind page is a form with a mobile field.
        assertTrue(show(page).contains("name=\"mobile\""));

        // The form's submit loads the page with the number: a wrong one is toasted by the page, a
        // right one is bound and the page reports the bind to the app.
        String form = lastLoaded(page);
        // Loads the submitted address and replays it. The page's on-load script produces the toast
        // for a number that is too short.
        webView(page).loadUrl(form + "&mobile=1380");
        show(page);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());
        webView(page).loadUrl(form + "&mobile=13800000000");
        show(page);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // A valid number makes the page report the bind, which closes the screen and marks the
        // current user as bound.
        assertTrue(bind.isFinishing());
        assertTrue(GlobalApp.getInstance().getCurrentUser().isBind());
    }

    @Test
    public void signPageTakesAndDropsReadTaskAndAnswersPageWithIt() throws Exception {
        StartNewWebActivity sign = start(StartNewWebActivity.class, UrlManager.getCommonUrl(UrlManager.getDailySignUrl()));
        View page = sign.getWindow().getDecorView();
        String html = show(page);
        // Cuts the HTML at the read task's label, so the taps below reach that task's buttons.
        String task = html.substring(html.indexOf("阅读满120秒"));

        tap(page, task, "领取");
        assertTrue(com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache.hasReadTask998());
        // The progress call answers the page with earnReadTime, carrying the held task's data. The
        // id 998 appears in it.
        tap(page, html, "阅读进度");
        assertTrue(lastLoaded(page).startsWith("javascript:earnReadTime({"));
        assertTrue(lastLoaded(page).contains("998"));

        // The tap reports the task to the server; its answer comes before the user is back from the
        // shelf to drop the task.
        java.lang.reflect.Field queueField = com.ixneren.readerapi.network.request.ApiRequests.class.getDeclaredField("requestQueue");
        queueField.setAccessible(true);
        // Keeps a flag that becomes true once any finished request URL contains
        // receiveTaskOrReward, and then stays true through the |= below.
        final boolean[] answered = new boolean[1];
        ((com.android.volley.RequestQueue) queueField.get(null)).addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains("receiveTaskOrReward"));
        tap(page, task, "去阅读");
        // The reading tap starts the frame with flag 5 and reports the task. The answer is awaited
        // before the task is dropped.
        assertEquals(5, nextStarted(sign, FrameActivity.class).getIntExtra("flag", 0));
        assertTrue(await(() -> answered[0]));

        tap(page, task, "放弃");
        assertFalse(com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache.hasReadTask998());
        tap(page, html, "阅读进度");
        // With no task held, the page receives earnReadTime(null).
        assertEquals("javascript:earnReadTime(null)", lastLoaded(page));

        // Dropping the live task clears its flag and the live (type 3) read-time entries.
        com.ixneren.reader.ui.util.AdDatePrefs.getInstance().setHasLiveTask(true);
        // Builds a type 3 task with id 77 and 30 units of type 3 read time, so dropping the live
        // task has something to clear.
        com.ixneren.reader.index.entity.EarnReadTimeData live = new com.ixneren.reader.index.entity.EarnReadTimeData();
        live.setType(3);
        live.setId(77);
        com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache.saveReadTask(live);
        com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache.addReadTime(30, 3);
        tap(page, html, "放弃直播任务");
        assertFalse(com.ixneren.reader.ui.util.AdDatePrefs.getInstance().getBoolean("has_live_task", true));
        // After the drop, the stored read time for type 3, id 77, is zero.
        assertEquals(0, com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache.getReadTime(3, 77));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void bridgeOpensPagesByAddressAndIgnoresTapsWithinOneSecond() throws Exception {
        StartNewWebActivity host = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        // Uses the bridge object directly; these calls run on the test thread, not on a separate
        // one.
        H5Android bridge = (H5Android) shadowOf(webView(host.getWindow().getDecorView())).getJavascriptInterface("stub");

        // This address opens a frame tab rather than a web page.
        bridge.startNewWebView("/cx/userscore/myscore", 1, 0);
        Intent frame = nextStarted(host, FrameActivity.class);
        assertEquals("FrameActivity.SearchFragment", frame.getStringExtra("other_activity"));
        bridge.startNewWebView("/h5/board?bdid=3", 1, 0);
        // A second call within one second of the last is ignored and starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());

        // Sleeps just over a second before each further call, so the one-second guard lets it
        // through.
        Thread.sleep(1001);
        // A book address on the main host opens the book detail screen.
        bridge.startNewWebView(UrlManager.getMainUrl() + "/h5/book?bookId=10002", 1, 0);
        assertNotNull(nextStarted(host, BookDetailActivity.class));
        Thread.sleep(1001);
        bridge.startNewWebView("/h5/myVip", 1, 0);
        assertNotNull(nextStarted(host, com.ixneren.reader.monthly.MonthlyActivity.class));
        Thread.sleep(1001);
        // With type 2 a plain address opens a new web page. The user id is appended, and the type
        // is passed on as web_refresh_flag.
        bridge.startNewWebView("/h5/board?bdid=3", 2, 0);
        Intent plain = nextStarted(host, StartNewWebActivity.class);
        assertTrue(plain.getStringExtra("url").startsWith(UrlManager.getMainUrl() + "/h5/board?bdid=3&uid="));
        assertEquals(2, plain.getIntExtra("web_refresh_flag", 0));
        Thread.sleep(1001);
        // The earn page's address with type 3 is a plain page; showAd != 0 gives the page with the banner.
        bridge.startNewWebView("/cx/userscore/myscore", 3, 1);
        assertNotNull(nextStarted(host, DetailWebViewActivity.class));
    }

    @Test
    public void webViewKeepsWebLinksAndHandsBookVipAndAppLinksToTheApp() {
        StartNewWebActivity host = start(StartNewWebActivity.class, UrlManager.getRecommendUrl());
        WebView web = webView(host.getWindow().getDecorView());
        // Calls shouldOverrideUrlLoading on the registered client directly: true means the app
        // handled the address, false means the web view loads it.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, UrlManager.getMainUrl() + "/h5/book?bookId=10001"));
        // The book id from the query string goes to the detail screen as extra_book_id.
        assertEquals("10001", nextStarted(host, BookDetailActivity.class).getStringExtra("extra_book_id"));
        assertTrue(client.shouldOverrideUrlLoading(web, UrlManager.getMainUrl() + "/h5/myVip?uid=1"));
        assertNotNull(nextStarted(host, com.ixneren.reader.monthly.MonthlyActivity.class));
        // A tapped web link stays in the web view; another scheme goes to the app that handles it.
        assertFalse(client.shouldOverrideUrlLoading(web, UrlManager.getMainUrl() + "/h5/board?bdid=3"));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business?t=1"));
        // A non-web scheme is opened through ACTION_VIEW with the address as data.
        Intent app = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("weixin://dl/business?t=1", app.getDataString());
    }

    @Test
    public void pageCloseCallTypesPickWhatFollows() {
        StartNewWebActivity host = start(StartNewWebActivity.class, UrlManager.getCommonUrl(UrlManager.getDailySignUrl()));
        View page = host.getWindow().getDecorView();
        H5Android bridge = (H5Android) shadowOf(webView(page)).getJavascriptInterface("stub");
        // Records the reload count before the call, so only the reload caused by type 5 is
        // counted.
        int reloads = shadowOf(webView(page)).getReloadInvocations();
        bridge.jsCommonCloseDialog("{\"type\":5}");
        idle();
        assertEquals(reloads + 1, shadowOf(webView(page)).getReloadInvocations());
        // Type 4 loads the given address in the same web view, on the main host with a query
        // appended.
        bridge.jsCommonCloseDialog("{\"type\":4,\"url\":\"/h5/integralRules\"}");
        idle();
        assertTrue(lastLoaded(page).startsWith(UrlManager.getMainUrl() + "/h5/integralRules?"));
        // Type 2 opens the address in a bottom sheet dialog; "heihgt" is the key as the code uses
        // it.
        bridge.jsCommonCloseDialog("{\"type\":2,\"url\":\"/h5/integralRules\",\"heihgt\":0.4}");
        assertNotNull(dialog(host, WebDialog.class));
        // Type 1 closes the open sheet and opens the address as a new web page.
        bridge.jsCommonCloseDialog("{\"type\":1,\"url\":\"/h5/board?bdid=3\"}");
        assertNull(dialog(host, WebDialog.class));
        assertNotNull(nextStarted(host, StartNewWebActivity.class));
        // Type 3 finishes the host screen.
        bridge.jsCommonCloseDialog("{\"type\":3}");
        idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageCloseCallToLoadAPageLeavesAnAdPageOpen() {
        WebViewActivity web = start(WebViewActivity.class, UrlManager.getShareContentUrl());
        H5Android bridge = (H5Android) shadowOf(webView(web.getWindow().getDecorView())).getJavascriptInterface("stub");
        // On the ad web activity a type 4 call leaves the screen open.
        bridge.jsCommonCloseDialog("{\"type\":4,\"url\":\"/h5/integralRules\"}");
        idle();
        assertFalse(web.isFinishing());
    }

    private static Intent land(String url, boolean spread) {
        // Builds the landing intent as a notification would, with the given address and the spread
        // flag, which the test names "in background".
        Intent push = PushLandingActivity.newIntent(RuntimeEnvironment.getApplication(), PushHelper.PushProvider.GeTui,
                PushHelper.PushType.Notification, "p16", url, spread);
        PushLandingActivity landing = Robolectric.buildActivity(PushLandingActivity.class, push).setup().get();
        // The landing screen always finishes after routing; the helper returns the activity it
        // started.
        assertTrue(landing.isFinishing());
        return shadowOf(landing).getNextStartedActivity();
    }

    @Test
    public void pushLandingRoutesByUrlAndGoesThroughSplashInBackground() {
        // With no address, the landing starts the splash screen.
        assertEquals(FlashActivity.class.getName(), land(null, false).getComponent().getClassName());
        assertEquals(com.ixneren.reader.monthly.MonthlyActivity.class.getName(),
                land("FREEBOOK/OriginPage/com.ixneren.reader.monthly.MonthlyActivity", false).getComponent().getClassName());
        // A FrameActivity tab name opens the frame with the name in other_activity.
        Intent tab = land("FREEBOOK/OriginPage/FrameActivity.SearchFragment", false);
        assertEquals(FrameActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("FrameActivity.SearchFragment", tab.getStringExtra("other_activity"));
        // A class that cannot be found falls back to the frame.
        assertEquals(FrameActivity.class.getName(), land("FREEBOOK/OriginPage/com.example.Gone", false).getComponent().getClassName());

        // With spread set, the route goes through the splash screen, which carries the tab name or
        // the full page address on.
        Intent splash = land("FREEBOOK/OriginPage/FrameActivity.SearchFragment", true);
        assertEquals(FlashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("FrameActivity.SearchFragment", splash.getStringExtra("other_activity"));
        splash = land("/h5/push?id=16", true);
        assertEquals(FlashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getStringExtra("url").startsWith(UrlManager.getMainUrl() + "/h5/push?id=16&"));

        // A live address (once the live host differs from the main one) opens the live page.
        String main = UrlManager.getLiveUrl();
        // Points the live host elsewhere for these checks; the finally block restores it even if
        // an assert fails.
        UrlManager.setLiveUrl("http://zb.reader.example");
        try {
            // An address on the live host opens a web page with that address unchanged.
            Intent live = land("http://zb.reader.example/room/1", false);
            assertEquals(StartNewWebActivity.class.getName(), live.getComponent().getClassName());
            assertEquals("http://zb.reader.example/room/1", live.getStringExtra("url"));
            // Without the plug-in a live push is dropped.
            PushHelper.showPush(RuntimeEnvironment.getApplication(), PushHelper.PushProvider.GeTui, PushHelper.PushType.Message,
                    "p17", "0", "直播", "开播了", "http://zb.reader.example/room/1");
            // A live push with no plug-in installed posts nothing that opens a screen.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            UrlManager.setLiveUrl(main);
        }
    }
}
