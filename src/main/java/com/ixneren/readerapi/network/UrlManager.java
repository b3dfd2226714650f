/*
 * Builds server, page and API URLs from one base address. init loads the base into serverUrl and
 * copies it to liveUrl, and server() calls init lazily, so the domain getters work before any
 * explicit setup. Fixed URLs append a path to the base, while API URLs join an
 * InterfaceAddressBean from InterfaceAddressLookup through toUrl. getCommonUrl and
 * getUrlForMoreParams add the shared uid, cnid, version, platform and appname parameters, and
 * UrlConfig maps endpoint names to lookup entries.
 */
package com.ixneren.readerapi.network;

import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.encrypt.DeviceInfo;
import com.ixneren.readerapi.network.DynamicUrlManager.InterfaceAddressBean;
import com.ixneren.readerapi.network.DynamicUrlManager.InterfaceAddressLookup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 所有服务器地址。每个域名都来自同一个设置：系统属性 freebook.server（协议、主机、端口，结尾没有 "/"），
 * 默认是本机的 http://127.0.0.1:8901。接口地址（UrlConfig）通过 DynamicUrlManager 的接口表查找。
 */
public class UrlManager {
    public static final String SERVER_PROPERTY = "freebook.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8901";

    /** 网页地址（在 WebView 中打开） */
    private static final String BOOK_DETAIL_PAGE = "/h5/book";
    /**
     * isMyVipUrl matches this text anywhere in a URL, not only as the path.
     */
    private static final String MY_VIP_PAGE = "/h5/myVip";

    private static String serverUrl;
    /**
     * Kept apart from serverUrl so setLiveUrl can move live requests without touching any other
     * domain.
     */
    private static String liveUrl;

    /** 读取服务器设置；每个进程启动时调用一次，在 DynamicUrlManager 之前。 */
    public static void init() {
        // Calling init again resets liveUrl to the base and drops any earlier setLiveUrl value.
        serverUrl = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        liveUrl = serverUrl;
    }

    // 静态初始化中用到的地址可能在 init() 之前取用
    private static String server() {
        // System.getProperty with a default never returns null, so after one init this check stays
        // false and init is not run again here.
        if (serverUrl == null) {
            init();
        }
        return serverUrl;
    }

    public static String getVersionName() {
        // GlobalApp.getInstance() is used without a null check, so the application instance must
        // exist.
        return GlobalApp.getInstance().getVersionName();
    }

    /** 应用信息页与本机信息一起上报：本进程所用的服务器地址 */
    public static DeviceInfo getTestDeviceInfo() {
        // DeviceInfo.put stores a null version name as an empty string.
        return new DeviceInfo().put("server", server()).put("version", getVersionName());
    }

    // ---------------- 域名 ----------------

    public static String getMainUrl() {
        // This getter and every domain getter through getMiGuUrl return the same base, so one
        // property moves them all.
        return server();
    }

    public static String getMainHttpsUrl() {
        return server();
    }

    /** 广告配置域名（接口 118） */
    public static String getmMainUrl1() {
        return server();
    }

    /** 广告域名（接口 119、120） */
    public static String getAdUrl() {
        return server();
    }

    public static String getInterfaceConfigUrl() {
        return server();
    }

    public static String getImgServerUrl() {
        return server();
    }

    public static String getMiGuUrl() {
        return server();
    }

    public static String getLiveUrl() {
        // Called for its side effect: it runs init when needed, which also fills liveUrl before it
        // is read.
        server();
        return liveUrl;
    }

    public static void setLiveUrl(String url) {
        // Set this only after the base is loaded: a value set while serverUrl is still null is
        // replaced when init runs.
        liveUrl = url;
    }

    // ---------------- 完整地址 ----------------

    public static String getReportDatasUrl() {
        // A fixed path on the main base, for example base + /cx/log/reportDatas, with no lookup
        // table involved.
        return getMainUrl() + "/cx/log/reportDatas";
    }

    /** 赚积分任务的广告日志（接口 58） */
    public static String getReportAdsUrl() {
        // Looked up on every call rather than cached in this class.
        return toUrl(InterfaceAddressLookup.getClickAdLogAddress());
    }

    public static String getReportErrorUrl() {
        return getMainUrl() + "/cx/log/reportError";
    }

    /** 带上版本号，服务器据此判断是否有新版本 */
    public static String getVersionInfoUrl() {
        // getUrlForMoreParams adds the version parameter and picks ? or & from whatever query the
        // looked-up address already has.
        return getUrlForMoreParams(toUrl(InterfaceAddressLookup.getCheckVersionAddress()));
    }

    public static String getRecommendUrl() {
        return getMainUrl() + "/h5/recommend";
    }

    /** 签到页的路径，调用者在前面加 getMainUrl() */
    public static String getDailySignUrl() {
        return "/h5/dailySign";
    }

    /** 积分商城页的路径：调用者用 getCommonUrl 补全，UrlWhitelist 按路径结尾匹配 */
    public static String getIntegralShopUrl() {
        return "/h5/integralShop";
    }

    public static String getIntegralRulesUrl() {
        return getMainUrl() + "/h5/integralRules";
    }

    public static String getBindThirduserUrl() {
        // The URL already starts with http, so getCommonUrl only appends the common parameters.
        return getCommonUrl(getMainUrl() + "/h5/bindThirdUser");
    }

    /** 调用者会接上 "&bindType=1"，所以地址里已经有 "?" */
    public static String getBindMobileNumberUrl() {
        return getMainUrl() + "/h5/bindMobile?from=app";
    }

    public static String getShareImgUrl() {
        // The image server getter returns the same base as the main domain.
        return getImgServerUrl() + "/img/share.png";
    }

    public static String getShareContentUrl() {
        return getMainUrl() + "/h5/share";
    }

    public static String getWXShareContentUrl() {
        // Already holds a query, so getUrlForMoreParams would join any extra parameters with &.
        return getMainUrl() + "/h5/share?channel=wx";
    }

    // ---------------- 带参数的地址 ----------------

    /** 分享落地页就是书籍详情页，isBookDetailUrl 能从中取回书号 */
    public static String getShareLandingUrl(String bookId) {
        // Not passed through getCommonUrl, so the link carries only bookId; for id 12 it is base +
        // /h5/book?bookId=12.
        return getMainUrl() + BOOK_DETAIL_PAGE + "?bookId=" + encode(bookId);
    }

    public static String getCategoryUrl(String category) {
        // The id is encoded before getCommonUrl adds uid and the rest, so an id containing & or =
        // stays one parameter.
        return getCommonUrl(getMainUrl() + "/h5/category?id=" + encode(category));
    }

    public static String getAuthorIndexUrl(String author) {
        // Author names are URL-encoded, so spaces and non-ASCII characters survive in the query.
        return getCommonUrl(getMainUrl() + "/h5/author?name=" + encode(author));
    }

    public static String getBoardUrl(String boardId) {
        return getCommonUrl(getMainUrl() + "/h5/board?bdid=" + encode(boardId));
    }

    public static String getPushUrl(String pushUrl) {
        // Relative push paths get the main base prefixed; absolute ones only gain the common
        // parameters.
        return getCommonUrl(pushUrl);
    }

    public static String getShelfAdImageUrl(String relPath) {
        // Adds a slash only when missing: img/a.png and /img/a.png both give base + /img/a.png. A
        // null relPath throws.
        return getImgServerUrl() + (relPath.startsWith("/") ? "" : "/") + relPath;
    }

    public static String getBirthday(String uid, String birthday) {
        // No common parameters are added; both values are encoded, and null becomes an empty
        // value.
        return toUrl(InterfaceAddressLookup.getBirthDayAddress()) + "?uid=" + encode(uid) + "&birthday=" + encode(birthday);
    }

    public static String getAdvertUrl(String advId, int pos, int retryCount) {
        // The address gets its own ? here, so getUrlForMoreParams appends uid and the rest with &.
        return getUrlForMoreParams(toUrl(InterfaceAddressLookup.getAdAddress()) + "?advId=" + encode(advId)
                + "&pos=" + pos + "&retryCount=" + retryCount);
    }

    public static String getDefaultRecommendUrl(String advId, int pos) {
        // Same endpoint as getAdvertUrl, with recommend=1 in place of retryCount.
        return getUrlForMoreParams(toUrl(InterfaceAddressLookup.getAdAddress()) + "?advId=" + encode(advId)
                + "&pos=" + pos + "&recommend=1");
    }

    public static String getAdvertReportUrl(int type, String advId, int adId, int maxLimit) {
        // The int values are appended as decimal text; only advId needs encoding.
        return getUrlForMoreParams(toUrl(InterfaceAddressLookup.getPvUvReportAddress()) + "?type=" + type
                + "&advId=" + encode(advId) + "&adId=" + adId + "&maxLimit=" + maxLimit);
    }

    // ---------------- 网页地址的处理 ----------------

    /** 相对路径补上主域名，再加上公共参数 */
    public static String getCommonUrl(String url) {
        // Null or empty input is returned unchanged, with no base or parameters added.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Anything starting with http, https included, counts as absolute; anything else is
        // treated as a path on the main base.
        if (!url.startsWith("http")) {
            // A missing leading slash is supplied: h5/x and /h5/x both become base + /h5/x.
            url = getMainUrl() + (url.startsWith("/") ? "" : "/") + url;
        }
        return getUrlForMoreParams(url);
    }

    /** 在地址后面加上用户与版本参数 */
    public static String getUrlForMoreParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // The application instance is dereferenced without a null check, so it must exist before
        // this is called.
        GlobalApp app = GlobalApp.getInstance();
        // Adds no joiner after a trailing ? or &, adds & when a query already exists, and
        // otherwise adds ?. So a.html?x=1 gains &uid=..., while a.html gains ?uid=....
        String separator = url.endsWith("?") || url.endsWith("&") ? "" : url.contains("?") ? "&" : "?";
        // cnid and version go through encode, so null becomes an empty value; platform and appname
        // are fixed strings.
        return url + separator + "uid=" + app.getMyUserId() + "&cnid=" + encode(app.getCnid())
                + "&version=" + encode(app.getVersionName()) + "&platform=android&appname=cxb";
    }

    public static boolean isMyVipUrl(String url) {
        // A plain substring test; null or empty input gives false.
        return !TextUtils.isEmpty(url) && url.contains(MY_VIP_PAGE);
    }

    /** 书籍详情页的地址返回其中的书号，其他地址返回 "" */
    public static String isBookDetailUrl(String url) {
        // Requires the literal /h5/book? text, so a book page without a query returns an empty
        // string.
        if (TextUtils.isEmpty(url) || !url.contains(BOOK_DETAIL_PAGE + "?")) {
            return "";
        }
        // getQueryParameter returns the decoded value, so an id encoded by getShareLandingUrl
        // comes back unchanged; a missing bookId gives an empty string.
        String bookId = Uri.parse(url).getQueryParameter("bookId");
        return bookId == null ? "" : bookId;
    }

    private static String toUrl(InterfaceAddressBean bean) {
        // Joins domain and path with no slash check, so the bean's path has to carry its own
        // leading slash.
        return bean.getDomainName() + bean.getRequestAddress();
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string, so a missing value still gives a well-formed key=
            // pair.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            return value;
        }
    }

    // ---------------- 接口地址 ----------------

    public static final UrlConfig urlConfig = new UrlConfig();

    /**
     * 各接口的域名与路径，从 DynamicUrlManager 的接口表中查找（服务器下发的地址优先，否则用内置地址）。
     */
    public static class UrlConfig {

        private static InterfaceAddressBean local(String path) {
            // For endpoints outside the lookup table: the main base plus a fixed path.
            return new InterfaceAddressBean(getMainHttpsUrl(), path);
        }

        // 书籍
        public static InterfaceAddressBean getBookDetailApi() {
            // Several entries here share one lookup address; getBookDetailApi, getBookInfo and
            // bookInfo all return the book detail entry.
            return InterfaceAddressLookup.getBookDetailAddress();
        }

        public static InterfaceAddressBean getBookInfo() {
            return InterfaceAddressLookup.getBookDetailAddress();
        }

        public static InterfaceAddressBean bookInfo() {
            return InterfaceAddressLookup.getBookDetailAddress();
        }

        public static InterfaceAddressBean downloadCheck() {
            return InterfaceAddressLookup.getDownloadBookDialogAddress();
        }

        public static InterfaceAddressBean purchaseBook() {
            return InterfaceAddressLookup.getDownloadBookAddress();
        }

        public static InterfaceAddressBean getChapterContentUrl() {
            return InterfaceAddressLookup.getLoadingChapterAddress();
        }

        public static InterfaceAddressBean getBookInfoUrl() {
            return InterfaceAddressLookup.getVolumeAddress();
        }

        public static InterfaceAddressBean getBookSyncUrl() {
            return InterfaceAddressLookup.getChapterUpdateAddress();
        }

        public static InterfaceAddressBean getShelfUpdateUrl() {
            return InterfaceAddressLookup.getShelfUpdateAddress();
        }

        public static InterfaceAddressBean getBookStatusUrl() {
            return InterfaceAddressLookup.getRecommendAddress();
        }

        public static InterfaceAddressBean getBookUpdatesUrl() {
            return InterfaceAddressLookup.getBookShelfListAddress();
        }

        public static InterfaceAddressBean getBookDetailUrl() {
            return InterfaceAddressLookup.getPlaybackAddress();
        }

        public static InterfaceAddressBean getChapterInfoUrl() {
            return InterfaceAddressLookup.getVideoAddress();
        }

        /** 用户的包月与该书的买断状态（VipStatusBean，接口 80） */
        public static InterfaceAddressBean getChapterListUrl() {
            return InterfaceAddressLookup.getUserByInfoAddress();
        }

        // 评论
        public static InterfaceAddressBean commentList() {
            return InterfaceAddressLookup.getBookCommentListAddress();
        }

        public static InterfaceAddressBean addComment() {
            return InterfaceAddressLookup.getBookCommentAddAddress();
        }

        public static InterfaceAddressBean writeComment() {
            return InterfaceAddressLookup.getAddCommentAddress();
        }

        public static InterfaceAddressBean thumbup() {
            return InterfaceAddressLookup.getThumbUpAddress();
        }

        public static InterfaceAddressBean cancelThumbup() {
            return InterfaceAddressLookup.getCancelThumbUpAddress();
        }

        public static InterfaceAddressBean getTopicReplyUrl() {
            return InterfaceAddressLookup.getCommentsAddress();
        }

        // 搜索
        public static InterfaceAddressBean searchMind() {
            return InterfaceAddressLookup.getSearchAssociationAddress();
        }

        public static InterfaceAddressBean hotWords() {
            return InterfaceAddressLookup.getSearchAddress();
        }

        public static InterfaceAddressBean search() {
            return InterfaceAddressLookup.getSearchBooksAddress();
        }

        public static InterfaceAddressBean hotBooks() {
            return InterfaceAddressLookup.getSearchMoreBookAddress();
        }

        // 积分
        public static InterfaceAddressBean getIntegralGotRecord() {
            return InterfaceAddressLookup.getEarnListAddress();
        }

        public static InterfaceAddressBean integralChangeRecord() {
            return InterfaceAddressLookup.getConversionListAddress();
        }

        public static InterfaceAddressBean integralBookRecord() {
            return InterfaceAddressLookup.getSubsidyListAddress();
        }

        public static InterfaceAddressBean earnStatus() {
            return InterfaceAddressLookup.getTaskStatusUpdateAddress();
        }

        public static InterfaceAddressBean earnReportTask() {
            return InterfaceAddressLookup.getReceiveTaskRewardAddress();
        }

        public static InterfaceAddressBean getAddIntegralUrl() {
            return InterfaceAddressLookup.getAddIntegralAddress();
        }

        public static InterfaceAddressBean getUserBookUpdatesUrl() {
            return InterfaceAddressLookup.getEarnIntegralByHdAddress();
        }

        public static InterfaceAddressBean getUserBookUrl() {
            return InterfaceAddressLookup.getCheckBookIntegralAddress();
        }

        public static InterfaceAddressBean getDeviceInfoUrl() {
            // FileEncryptHelper calls this through the urlConfig field; since the methods are
            // static, that field serves only as a handle for the call.
            return InterfaceAddressLookup.getSidebarAddress();
        }

        // 包月
        public static InterfaceAddressBean monthlyPayOrder() {
            return InterfaceAddressLookup.getWeChatPayAddress();
        }

        public static InterfaceAddressBean monthlyPayQuery() {
            return InterfaceAddressLookup.getVipOrderStatusAddress();
        }

        /** 直播插件的版本信息（接口 67）：下载地址、MD5、大小 */
        public static InterfaceAddressBean pluginInfo() {
            return InterfaceAddressLookup.getCheckVersionUpdateAddress();
        }

        public static InterfaceAddressBean getMonthlyInfo() {
            return InterfaceAddressLookup.getVipInfoAddress();
        }

        public static InterfaceAddressBean getVipInfoUrl() {
            return InterfaceAddressLookup.getPopupAddress();
        }

        /** 领取书架礼包的包月（接口 93） */
        public static InterfaceAddressBean getVipStatusUrl() {
            return InterfaceAddressLookup.getPopupVipAddress();
        }

        // 书城、榜单
        public static InterfaceAddressBean boardList() {
            return InterfaceAddressLookup.getNewIndexAddress();
        }

        public static InterfaceAddressBean boardUpdate() {
            return InterfaceAddressLookup.getRefreshBookAddress();
        }

        public static InterfaceAddressBean boardBooks() {
            return InterfaceAddressLookup.getMoreBookAddress();
        }

        public static InterfaceAddressBean boardTags() {
            // The only endpoint here built with local, so it always uses the main base rather than
            // a lookup entry.
            return local("/cx/board/tags");
        }

        public static InterfaceAddressBean exchangeBooks() {
            return InterfaceAddressLookup.getExchangeAddress();
        }

        public static InterfaceAddressBean getRankingClassificationUrl() {
            return InterfaceAddressLookup.getRankListAddress();
        }

        public static InterfaceAddressBean getRankingListUrl() {
            return InterfaceAddressLookup.getNewPhIndexAddress();
        }

        public static InterfaceAddressBean getBookStoreClassification() {
            return InterfaceAddressLookup.getFlIndexAddress();
        }

        public static InterfaceAddressBean getBookStoreList() {
            return InterfaceAddressLookup.getCateListAddress();
        }

        public static InterfaceAddressBean getBookStacks() {
            return InterfaceAddressLookup.getCatalogueAddress();
        }

        public static InterfaceAddressBean adConfig() {
            return InterfaceAddressLookup.getAdConfigureAddress();
        }

        public static InterfaceAddressBean taskValid() {
            return InterfaceAddressLookup.getTaskInfoAddress();
        }

        /** 屏蔽广告与新用户渠道（接口 8） */
        public static InterfaceAddressBean getInstance() {
            // Despite its name, this returns the channel address bean, not a UrlConfig instance.
            return InterfaceAddressLookup.getChannelAddress();
        }
    }
}
