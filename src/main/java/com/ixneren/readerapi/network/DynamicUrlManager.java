/*
 * Keeps a registry of server endpoint addresses, each a domain plus a request path, keyed by
 * numeric string ids. A built-in table is filled by initStaticAddresses. Overrides come from a
 * JSON file on disk, read by loadLocalInterfaceList, and from a network request,
 * requestInterfaceList, whose accepted entries are merged into dynamicAddresses and written back
 * to that file on a background thread. Callers reach addresses through InterfaceAddressLookup,
 * which goes to getAddress; it prefers a complete dynamic entry and otherwise uses the static one.
 * loadLocalInterfaceList must run before any lookup, because it is the only caller of
 * initStaticAddresses.
 */
package com.ixneren.readerapi.network;

import android.text.TextUtils;

import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.entity.BaseBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Final singleton with a private constructor, reached only through INSTANCE, so both address maps
 * exist once per process.
 */
public final class DynamicUrlManager {

    /**
     * Simple class name used as the log tag for every message written here.
     */
    private static final String TAG = DynamicUrlManager.class.getSimpleName();

    private static final boolean DEBUG = false;
    /**
     * Tag put on the interface-list request, so the next call to requestInterfaceList can cancel
     * one still pending under the same name.
     */
    private static final String INTERFACE_LIST_TAG = "TAG_GET_INTERFACE_LIST";
    /**
     * This path is built when the class is first loaded. GlobalApp.getInstance() must already return a
     * usable context by then, or class initialisation fails.
     */
    private static final String CONFIG_FILE_PATH = GlobalApp.getInstance().getFilesDir().getAbsolutePath() + "/"
            + "interfaces_config.conf";
    /**
     * Created eagerly during class initialisation; static fields initialise in textual order, so
     * CONFIG_FILE_PATH is already set when this runs.
     */
    private static final DynamicUrlManager INSTANCE = new DynamicUrlManager();

    public static DynamicUrlManager getInstance() {
        return INSTANCE;
    }

    /**
     * Overrides keyed by id, taken from the config file and the server response; a concurrent map
     * lets lookups run while a response handler merges new entries.
     */
    private final ConcurrentHashMap<String, InterfaceAddressBean> dynamicAddresses = new ConcurrentHashMap<>();
    /**
     * Built-in fallback table keyed by id; initStaticAddresses fills it and a second call only
     * overwrites the same keys with freshly read base URLs.
     */
    private final ConcurrentHashMap<String, InterfaceAddressBean> staticAddresses = new ConcurrentHashMap<>();

    private DynamicUrlManager() {
    }

    /**
     * Returns at once when the device is offline; otherwise cancels any pending list request,
     * builds a GET-style request to the interface config URL and queues it, with the result
     * handled later by the listener below.
     */
    public void requestInterfaceList() {
        if (!DeviceUtils.isOnline())
            return;
        // Cancelling before queuing keeps at most one request under this tag pending, so two
        // responses are not both merged.
        ApiRequests.cancelRequest(INTERFACE_LIST_TAG);
        UrlRequest urlRequest = new UrlRequest(UrlManager.getInterfaceConfigUrl(), 0) {
            @Override
            public String getPath() {
                // Starts empty so that, if encoding throws, the query still carries an appname key
                // with an empty value; UTF-8 support is required of every Java platform, so the
                // catch should not be reached.
                String encodeAppName = "";
                try {
                    encodeAppName = URLEncoder.encode("cxb", "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The version name is appended without URL encoding; for a version name V and
                // encoded name N the path becomes "/interface/list?version=V&appname=N".
                String version = "?version=" + GlobalApp.getInstance().getVersionName();
                String appname = "&appname=" + encodeAppName;
                return "/interface/list" + version + appname;
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                // The query string is built into getPath, so no separate form parameters are
                // supplied.
                return null;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return null;
            }
        };

        // Parses the response body into InterfaceBean and hands the listener either a result or a
        // RequestDataException.
        DataRequest<InterfaceBean> dataRequest = new DataRequest<>(InterfaceBean.class, new ResponseListener<InterfaceBean>() {
            @Override
            public void onResponse(InterfaceBean result, RequestDataException exception) {
                handleInterfaceResponse(result, exception);
            }

            private void handleInterfaceResponse(InterfaceBean result, RequestDataException exception) {
                // Any of these failure cases leaves both maps untouched, so lookups keep using the
                // file-loaded or built-in addresses.
                if (exception != null || result == null || result.getCode() != 0) {
                    LogUtil.e(TAG, "加载动态接口列表失败");
                    return;
                }
                LogUtil.i(TAG, "加载动态接口列表成功");
                // Only a response with code 0 and a non-null bean reaches the merge step.
                applyInterfaceList(result);
            }
        }, urlRequest);
        // The tag is set before the request is queued, so a later cancelRequest call can find it.
        dataRequest.setTag(INTERFACE_LIST_TAG);
        ApiRequests.addRequest(dataRequest);
    }

    // Falls back to the built-in address when the dynamic one is missing or incomplete.
    private InterfaceAddressBean getAddress(String key) {
        // Example: if the dynamic entry for "4" has a domain but an empty request address, it is
        // treated as missing and the static "4" entry, mainHttpsUrl with "/cx/book/recommend", is
        // returned.
        InterfaceAddressBean address = dynamicAddresses.get(key);
        if (address == null || TextUtils.isEmpty(address.getDomainName()) || TextUtils.isEmpty(address.getRequestAddress())) {
            // The key must be one that initStaticAddresses registers, and loadLocalInterfaceList
            // must already have run, since the log line below reads fields of the static entry.
            address = staticAddresses.get(key);
            LogUtil.i(TAG, "dynamic urls is empty, load static urls" + " id: " + key
                    + " domain: " + address.getDomainName()
                    + " address: " + address.getRequestAddress());
        } else {
            LogUtil.i(TAG, "dynamic urls" + " id: " + key
                    + " domain: " + address.getDomainName()
                    + " address: " + address.getRequestAddress());
        }
        // Returns the instance stored in the map, not a copy, so a caller using the setters
        // changes the entry every later lookup sees.
        return address;
    }

    /**
     * Fills the static table first, then loads overrides from the config file; entries read from
     * the file are not checked for empty fields here, since getAddress checks each one when it is
     * looked up.
     */
    public void loadLocalInterfaceList() {
        initStaticAddresses();
        try {
            // The file is read as UTF-8, matching the Gson JSON that saveToFile writes.
            String json = FileUtils.readFileAsString(CONFIG_FILE_PATH, "UTF-8");
            if (!TextUtils.isEmpty(json)) {
                // The TypeToken carries the generic map type to the JSON parser, so values come
                // back as InterfaceAddressBean objects rather than generic maps.
                ConcurrentHashMap<String, InterfaceAddressBean> map = (ConcurrentHashMap<String, InterfaceAddressBean>) JsonUtils.parseObjectWithType(json,
                        new TypeToken<ConcurrentHashMap<String, InterfaceAddressBean>>() {
                        }.getType());
                // An empty or unparsable file adds nothing; putAll replaces dynamic entries with
                // the same id and keeps any others already present.
                if (map != null && !map.isEmpty()) {
                    LogUtil.i(TAG, "加载本地接口列表文件成功");
                    dynamicAddresses.putAll(map);
                }
            }
        } catch (com.ixneren.dbservice.Exception.ErrorMsgException e) {
            // A read failure is only logged, so lookups fall back to the static table that was
            // filled before the read.
            LogUtil.e(TAG, "加载本地接口列表文件失败: " + e.getMessage());
        }
    }

    /**
     * Merges server entries into dynamicAddresses, skipping any with an empty id, a null value, or
     * an empty domain or request address, so an incomplete server entry never replaces a stored
     * one. Example: data {"4": domain D, path "/x"} and {"8": domain D, path ""} stores only "4".
     * It then serialises the whole map, including entries loaded earlier from the file, and saves
     * it.
     */
    private void applyInterfaceList(InterfaceBean result) {
        // An empty data map returns before anything is written, so the saved file keeps its
        // previous content.
        if (result == null || result.getData().isEmpty())
            return;
        try {
            Map<String, InterfaceAddressBean> data = result.getData();
            Set<Map.Entry<String, InterfaceAddressBean>> entries = data.entrySet();
            String key;
            InterfaceAddressBean value;
            // Entries are put one at a time, so lookups running at the same moment may see some of
            // the new entries before others.
            for (Map.Entry<String, InterfaceAddressBean> entry : entries) {
                key = entry.getKey();
                value = entry.getValue();
                if (TextUtils.isEmpty(key) || value == null
                        || TextUtils.isEmpty(value.getDomainName()) || TextUtils.isEmpty(value.getRequestAddress()))
                    continue;
                dynamicAddresses.put(key, value);
            }
            // The whole dynamic map is serialised, not just this response, so the file holds the
            // merged result of file and server entries.
            saveToFile(JsonUtils.toJson(dynamicAddresses));
        } catch (Exception e) {
            LogUtil.e(TAG, "接口列表保存失败");
        }
    }

    /**
     * Writes on a new thread so file I/O does not block the caller, which may be the network
     * callback; two saves started close together run in no fixed order.
     */
    private void saveToFile(final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The JSON string was built before the thread started, so the writer never reads
                // the live map.
                FileUtils.appendToFile(CONFIG_FILE_PATH, json, 0);
            }
        }).start();
    }

    /**
     * Reads three base URLs from UrlManager on each call and registers one entry per id, a base
     * URL plus a fixed path; the lookup methods below depend on these id strings matching.
     */
    private void initStaticAddresses() {
        String mainHttpsUrl = UrlManager.getMainHttpsUrl();
        String mainUrl1 = UrlManager.getmMainUrl1();
        String adUrl = UrlManager.getAdUrl();
        // Ids are strings, so they must be written exactly as the lookup methods and server
        // response use them, with no padding or leading zeros.
        staticAddresses.put("1", new InterfaceAddressBean(mainHttpsUrl, "/book/bookBlack/list"));
        staticAddresses.put("2", new InterfaceAddressBean(mainHttpsUrl, "/book/manage"));
        staticAddresses.put("3", new InterfaceAddressBean(mainHttpsUrl, "/book/manage/delete"));
        staticAddresses.put("4", new InterfaceAddressBean(mainHttpsUrl, "/cx/book/recommend"));
        staticAddresses.put("5", new InterfaceAddressBean(mainHttpsUrl, "/cx/share/bookinfo"));
        staticAddresses.put("7", new InterfaceAddressBean(mainHttpsUrl, "/cx/event"));
        staticAddresses.put("8", new InterfaceAddressBean(mainHttpsUrl, "/cx/newUserIgnoreChannel"));
        staticAddresses.put("9", new InterfaceAddressBean(mainHttpsUrl, "/cx/springFestival"));
        staticAddresses.put("10", new InterfaceAddressBean(mainHttpsUrl, "/cx/getUserRecord"));
        staticAddresses.put("11", new InterfaceAddressBean(mainHttpsUrl, "/cx/checklock"));
        staticAddresses.put("12", new InterfaceAddressBean(mainHttpsUrl, "/cx/bookComment/list"));
        staticAddresses.put("13", new InterfaceAddressBean(mainHttpsUrl, "/cx/bookComment/add"));
        staticAddresses.put("14", new InterfaceAddressBean(mainHttpsUrl, "/cx/bookComment/thumbup"));
        staticAddresses.put("15", new InterfaceAddressBean(mainHttpsUrl, "/cx/bookComment/thumbup/cancel"));
        staticAddresses.put("16", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/indexys"));
        staticAddresses.put("17", new InterfaceAddressBean(mainHttpsUrl, "/cx/change/books"));
        staticAddresses.put("18", new InterfaceAddressBean(mainHttpsUrl, "/cx/indexys/banner"));
        staticAddresses.put("19", new InterfaceAddressBean(mainHttpsUrl, "/cx/refreshbd"));
        staticAddresses.put("20", new InterfaceAddressBean(mainHttpsUrl, "/cx/indexys"));
        staticAddresses.put("21", new InterfaceAddressBean(mainHttpsUrl, "/cx/exchange"));
        staticAddresses.put("22", new InterfaceAddressBean(mainHttpsUrl, "/cx/morebdbooks"));
        staticAddresses.put("23", new InterfaceAddressBean(mainHttpsUrl, "/cx/searchMorebdbooks"));
        staticAddresses.put("24", new InterfaceAddressBean(mainHttpsUrl, "/cx/bookDetailYS"));
        staticAddresses.put("25", new InterfaceAddressBean(mainHttpsUrl, "/cx/searchassociationwords"));
        staticAddresses.put("26", new InterfaceAddressBean(mainHttpsUrl, "/cx/search"));
        staticAddresses.put("27", new InterfaceAddressBean(mainHttpsUrl, "/cx/searchbooks"));
        staticAddresses.put("28", new InterfaceAddressBean(mainHttpsUrl, "/cx/getAdv"));
        staticAddresses.put("29", new InterfaceAddressBean(mainHttpsUrl, "/cx/integral/earnList"));
        staticAddresses.put("30", new InterfaceAddressBean(mainHttpsUrl, "/cx/integral/conversionList"));
        staticAddresses.put("31", new InterfaceAddressBean(mainHttpsUrl, "/cx/integral/subsidyList"));
        staticAddresses.put("32", new InterfaceAddressBean(mainHttpsUrl, "/cx/integral/task/pineCone/callback"));
        staticAddresses.put("33", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/subSidyMessage"));
        staticAddresses.put("34", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/inseartPresent"));
        staticAddresses.put("35", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/duibaCreditConsume"));
        staticAddresses.put("36", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/changeVirtualCard"));
        staticAddresses.put("37", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/duibaCreditAdd"));
        staticAddresses.put("38", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/taskSynchro"));
        staticAddresses.put("39", new InterfaceAddressBean(mainHttpsUrl, "/cx/intShop/virtualConsume"));
        staticAddresses.put("40", new InterfaceAddressBean(mainHttpsUrl, "/cx/vip/order/status"));
        staticAddresses.put("41", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/lbsbd"));
        staticAddresses.put("42", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/lbsbdByUid"));
        staticAddresses.put("43", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/addLbsUser"));
        staticAddresses.put("44", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/delLbsUser"));
        staticAddresses.put("45", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/regUser"));
        staticAddresses.put("46", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/mySidebar"));
        staticAddresses.put("47", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/regUserByHttps"));
        staticAddresses.put("48", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/updateBirthDay"));
        staticAddresses.put("49", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/uploadIcon"));
        staticAddresses.put("50", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/uploadIconIOS"));
        staticAddresses.put("51", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/myRed"));
        staticAddresses.put("52", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/checkBookIntegral"));
        staticAddresses.put("53", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/listEarnIntegral"));
        staticAddresses.put("54", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/listEarnIntegral_test"));
        staticAddresses.put("55", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/listEarnIntegralByHd"));
        staticAddresses.put("56", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/addIntegral"));
        staticAddresses.put("57", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/addIntegral2"));
        staticAddresses.put("58", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/clickAdLog"));
        staticAddresses.put("59", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/delEarnData"));
        staticAddresses.put("60", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/list_sdk_info"));
        staticAddresses.put("61", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getExChangeBookInfo"));
        staticAddresses.put("62", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/gtInfo"));
        staticAddresses.put("63", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/taskInfo"));
        staticAddresses.put("64", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/drCallBack"));
        staticAddresses.put("65", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getRootPathInfo"));
        staticAddresses.put("66", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/list_user_inte"));
        staticAddresses.put("67", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/checkVersionUpdate"));
        staticAddresses.put("68", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/checkVersion"));
        staticAddresses.put("69", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/finger"));
        staticAddresses.put("70", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/bookshelflist"));
        staticAddresses.put("71", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getvolume"));
        staticAddresses.put("72", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/isChapterUpdate"));
        staticAddresses.put("73", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/shelfUpdate"));
        staticAddresses.put("74", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/packageBookInfo"));
        staticAddresses.put("75", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getchapter"));
        staticAddresses.put("76", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getChapterContentByCid"));
        staticAddresses.put("77", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/weChatPay"));
        staticAddresses.put("78", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/weChatPayCallback"));
        staticAddresses.put("79", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/giveUserVip"));
        staticAddresses.put("80", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/userbyinfo"));
        staticAddresses.put("81", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/updateNickName"));
        staticAddresses.put("82", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/addVipToCache"));
        staticAddresses.put("83", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/clearCachePattern"));
        staticAddresses.put("84", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/getChapterContentPreAndNextChapterIdByCid"));
        staticAddresses.put("85", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/chapterRead"));
        staticAddresses.put("86", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/downloadBookDialog"));
        staticAddresses.put("87", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/downLoadBook"));
        staticAddresses.put("88", new InterfaceAddressBean(mainHttpsUrl, "/cx/phindexys"));
        staticAddresses.put("89", new InterfaceAddressBean(mainHttpsUrl, "/cx/randomXmbdData"));
        staticAddresses.put("90", new InterfaceAddressBean(mainHttpsUrl, "/cx/reading/playback"));
        staticAddresses.put("91", new InterfaceAddressBean(mainHttpsUrl, "/cx/reading/video"));
        staticAddresses.put("92", new InterfaceAddressBean(mainHttpsUrl, "/cx/popup"));
        staticAddresses.put("93", new InterfaceAddressBean(mainHttpsUrl, "/cx/popup/giveUserVip"));
        staticAddresses.put("94", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/rankList"));
        staticAddresses.put("95", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/flindexys"));
        staticAddresses.put("96", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/catelistnew"));
        staticAddresses.put("97", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/phindexys"));
        staticAddresses.put("98", new InterfaceAddressBean(mainHttpsUrl, "/cx/new/catelogue"));
        staticAddresses.put("99", new InterfaceAddressBean(mainHttpsUrl, "/cx/applet/getUserInfo"));
        staticAddresses.put("100", new InterfaceAddressBean(mainHttpsUrl, "/cx/applet/vipMessage"));
        staticAddresses.put("101", new InterfaceAddressBean(mainHttpsUrl, "/cx/applet/user"));
        staticAddresses.put("102", new InterfaceAddressBean(mainHttpsUrl, "/cx/applet/orderInfo"));
        staticAddresses.put("103", new InterfaceAddressBean(mainHttpsUrl, "/cx/user/vipInfo"));
        staticAddresses.put("104", new InterfaceAddressBean(mainHttpsUrl, "/cx/comment/addComment"));
        staticAddresses.put("105", new InterfaceAddressBean(mainHttpsUrl, "/cx/comment/getComments"));
        staticAddresses.put("106", new InterfaceAddressBean(mainHttpsUrl, "/cx/user/login"));
        staticAddresses.put("107", new InterfaceAddressBean(mainHttpsUrl, "/cx/userscore/taskStatus"));
        staticAddresses.put("108", new InterfaceAddressBean(mainHttpsUrl, "/cx/userscore/receiveTaskOrReward"));
        staticAddresses.put("109", new InterfaceAddressBean(mainHttpsUrl, "/cx/userscore/taskStatusUpdate"));
        staticAddresses.put("110", new InterfaceAddressBean(mainHttpsUrl, "/cx/userscore/updateTaskStatus"));
        staticAddresses.put("111", new InterfaceAddressBean(mainHttpsUrl, "/cx/zb/userInfo"));
        staticAddresses.put("112", new InterfaceAddressBean(mainHttpsUrl, "/cx/zb/updateInte"));
        staticAddresses.put("113", new InterfaceAddressBean(mainHttpsUrl, "/cx/zb/getZbAd"));
        staticAddresses.put("114", new InterfaceAddressBean(mainHttpsUrl, "/cx/zb/livelog"));
        staticAddresses.put("115", new InterfaceAddressBean(mainHttpsUrl, "/cx/zb/getUserListByMacImei"));
        staticAddresses.put("116", new InterfaceAddressBean(mainHttpsUrl, "/cx/user/checkNickName"));
        staticAddresses.put("117", new InterfaceAddressBean(mainHttpsUrl, "/cx/user/updateCity"));
        // Ids 118 to 120 use other base URLs: 118 uses mainUrl1, while 119 and 120 use adUrl;
        // every other entry uses mainHttpsUrl.
        staticAddresses.put("118", new InterfaceAddressBean(mainUrl1, "/adConfigure/getAdConfigure"));
        staticAddresses.put("119", new InterfaceAddressBean(adUrl, "/getAd"));
        staticAddresses.put("120", new InterfaceAddressBean(adUrl, "/pvuvreport"));
        // Id 121 comes after the ad entries but uses the main HTTPS base like the rest.
        staticAddresses.put("121", new InterfaceAddressBean(mainHttpsUrl, "/cx/itf/loadingChapter"));
    }

    /**
     * Response wrapper for the interface list; the status code read by the listener comes from
     * BaseBean, and data maps ids to addresses.
     */
    public static final class InterfaceBean extends BaseBean {

        /**
         * Starts as an empty HashMap, so a bean built from JSON without a data field returns an
         * empty map rather than null.
         */
        private Map<String, InterfaceAddressBean> data = new HashMap<>();

        @Override
        public Object parseJson(String jsonStr) {
            // Returns a new parsed instance rather than filling this one; a null or empty string
            // yields null.
            return !TextUtils.isEmpty(jsonStr) ? JsonUtils.parseObject(jsonStr, InterfaceBean.class) : null;
        }

        /**
         * Returns the bean's own map, which applyInterfaceList reads entry by entry.
         */
        public Map<String, InterfaceAddressBean> getData() {
            return data;
        }

    }

    /**
     * A domain and request path pair, stored in both maps and written to the config file;
     * Serializable lets instances be passed through Java serialisation.
     */
    public static final class InterfaceAddressBean implements Serializable {

        private String domainName;
        private String requestAddress;

        /**
         * A no-argument constructor lets reflective JSON parsers create an instance before setting
         * its fields.
         */
        public InterfaceAddressBean() {
        }

        /**
         * Used by initStaticAddresses for the built-in entries; either argument may be empty,
         * which getAddress treats as incomplete only for dynamic entries.
         */
        public InterfaceAddressBean(String domainName, String requestAddress) {
            this.domainName = domainName;
            this.requestAddress = requestAddress;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public String getRequestAddress() {
            return requestAddress;
        }

        public void setRequestAddress(String requestAddress) {
            this.requestAddress = requestAddress;
        }
    }

    /**
     * Named static accessors, each mapping one endpoint to its id through getAddress, so a dynamic
     * override applies wherever these are used; only some registered ids have an accessor here.
     */
    static class InterfaceAddressLookup {

        public static InterfaceAddressBean getRecommendAddress() {
            // With no usable dynamic entry, id "4" resolves to mainHttpsUrl with
            // "/cx/book/recommend".
            return getInstance().getAddress("4");
        }

        public static InterfaceAddressBean getChannelAddress() {
            // Id "8" falls back to the built-in "/cx/newUserIgnoreChannel" path.
            return getInstance().getAddress("8");
        }

        public static InterfaceAddressBean getBookCommentListAddress() {
            // Ids 12 to 15 cover the comment list, add, thumb-up and cancel paths, each with its
            // own accessor.
            return getInstance().getAddress("12");
        }

        public static InterfaceAddressBean getBookCommentAddAddress() {
            return getInstance().getAddress("13");
        }

        public static InterfaceAddressBean getThumbUpAddress() {
            return getInstance().getAddress("14");
        }

        public static InterfaceAddressBean getCancelThumbUpAddress() {
            return getInstance().getAddress("15");
        }

        public static InterfaceAddressBean getNewIndexAddress() {
            return getInstance().getAddress("16");
        }

        public static InterfaceAddressBean getChangeBooksAddress() {
            return getInstance().getAddress("17");
        }

        public static InterfaceAddressBean getRefreshBookAddress() {
            return getInstance().getAddress("19");
        }

        public static InterfaceAddressBean getExchangeAddress() {
            return getInstance().getAddress("21");
        }

        public static InterfaceAddressBean getMoreBookAddress() {
            return getInstance().getAddress("22");
        }

        public static InterfaceAddressBean getSearchMoreBookAddress() {
            return getInstance().getAddress("23");
        }

        public static InterfaceAddressBean getBookDetailAddress() {
            // Id "24" falls back to "/cx/bookDetailYS" on the main HTTPS base.
            return getInstance().getAddress("24");
        }

        public static InterfaceAddressBean getSearchAssociationAddress() {
            return getInstance().getAddress("25");
        }

        public static InterfaceAddressBean getSearchAddress() {
            return getInstance().getAddress("26");
        }

        public static InterfaceAddressBean getSearchBooksAddress() {
            return getInstance().getAddress("27");
        }

        public static InterfaceAddressBean getEarnListAddress() {
            return getInstance().getAddress("29");
        }

        public static InterfaceAddressBean getConversionListAddress() {
            return getInstance().getAddress("30");
        }

        public static InterfaceAddressBean getSubsidyListAddress() {
            return getInstance().getAddress("31");
        }

        public static InterfaceAddressBean getSubsidyMessageAddress() {
            return getInstance().getAddress("33");
        }

        public static InterfaceAddressBean getInsertPresentAddress() {
            return getInstance().getAddress("34");
        }

        public static InterfaceAddressBean getVipOrderStatusAddress() {
            return getInstance().getAddress("40");
        }

        public static InterfaceAddressBean getSidebarAddress() {
            return getInstance().getAddress("46");
        }

        public static InterfaceAddressBean getBirthDayAddress() {
            return getInstance().getAddress("48");
        }

        public static InterfaceAddressBean getUploadIconAddress() {
            return getInstance().getAddress("49");
        }

        public static InterfaceAddressBean getCheckBookIntegralAddress() {
            return getInstance().getAddress("52");
        }

        public static InterfaceAddressBean getEarnIntegralByHdAddress() {
            return getInstance().getAddress("55");
        }

        public static InterfaceAddressBean getAddIntegralAddress() {
            return getInstance().getAddress("56");
        }

        public static InterfaceAddressBean getClickAdLogAddress() {
            return getInstance().getAddress("58");
        }

        public static InterfaceAddressBean getGtInfoAddress() {
            return getInstance().getAddress("62");
        }

        public static InterfaceAddressBean getTaskInfoAddress() {
            return getInstance().getAddress("63");
        }

        public static InterfaceAddressBean getCheckVersionAddress() {
            // Id "68" maps to "/cx/itf/checkVersion", while the next accessor uses "67" for
            // "/cx/itf/checkVersionUpdate"; order in this class does not follow id order.
            return getInstance().getAddress("68");
        }

        public static InterfaceAddressBean getCheckVersionUpdateAddress() {
            // Listed after "68", but it resolves through the same getAddress call, so the order of
            // accessors makes no difference.
            return getInstance().getAddress("67");
        }

        public static InterfaceAddressBean getBookShelfListAddress() {
            return getInstance().getAddress("70");
        }

        public static InterfaceAddressBean getVolumeAddress() {
            return getInstance().getAddress("71");
        }

        public static InterfaceAddressBean getChapterUpdateAddress() {
            return getInstance().getAddress("72");
        }

        public static InterfaceAddressBean getShelfUpdateAddress() {
            return getInstance().getAddress("73");
        }

        public static InterfaceAddressBean getWeChatPayAddress() {
            // Id "77" falls back to "/cx/itf/weChatPay"; a server entry for "77" with both fields
            // set takes precedence.
            return getInstance().getAddress("77");
        }

        public static InterfaceAddressBean getUserByInfoAddress() {
            return getInstance().getAddress("80");
        }

        public static InterfaceAddressBean getChapterReadAddress() {
            return getInstance().getAddress("85");
        }

        public static InterfaceAddressBean getDownloadBookDialogAddress() {
            return getInstance().getAddress("86");
        }

        public static InterfaceAddressBean getDownloadBookAddress() {
            return getInstance().getAddress("87");
        }

        public static InterfaceAddressBean getPhIndexAddress() {
            return getInstance().getAddress("88");
        }

        public static InterfaceAddressBean getPlaybackAddress() {
            return getInstance().getAddress("90");
        }

        public static InterfaceAddressBean getVideoAddress() {
            return getInstance().getAddress("91");
        }

        public static InterfaceAddressBean getPopupAddress() {
            return getInstance().getAddress("92");
        }

        public static InterfaceAddressBean getPopupVipAddress() {
            return getInstance().getAddress("93");
        }

        public static InterfaceAddressBean getRankListAddress() {
            return getInstance().getAddress("94");
        }

        public static InterfaceAddressBean getFlIndexAddress() {
            return getInstance().getAddress("95");
        }

        public static InterfaceAddressBean getCateListAddress() {
            return getInstance().getAddress("96");
        }

        public static InterfaceAddressBean getNewPhIndexAddress() {
            return getInstance().getAddress("97");
        }

        public static InterfaceAddressBean getCatalogueAddress() {
            return getInstance().getAddress("98");
        }

        public static InterfaceAddressBean getVipInfoAddress() {
            // Id "103" resolves to "/cx/user/vipInfo" unless a complete dynamic entry replaces it.
            return getInstance().getAddress("103");
        }

        public static InterfaceAddressBean getAddCommentAddress() {
            return getInstance().getAddress("104");
        }

        public static InterfaceAddressBean getCommentsAddress() {
            return getInstance().getAddress("105");
        }

        public static InterfaceAddressBean getReceiveTaskRewardAddress() {
            return getInstance().getAddress("108");
        }

        public static InterfaceAddressBean getTaskStatusUpdateAddress() {
            return getInstance().getAddress("109");
        }

        public static InterfaceAddressBean getAdConfigureAddress() {
            // Id "118" is the only one built on mainUrl1, so its fallback domain differs from most
            // others here.
            return getInstance().getAddress("118");
        }

        public static InterfaceAddressBean getAdAddress() {
            // Ids "119" and "120" both fall back to adUrl, with "/getAd" and "/pvuvreport" as
            // paths.
            return getInstance().getAddress("119");
        }

        public static InterfaceAddressBean getPvUvReportAddress() {
            // Shares the adUrl base with the previous accessor; a server entry can move either one
            // without affecting the other.
            return getInstance().getAddress("120");
        }

        public static InterfaceAddressBean getLoadingChapterAddress() {
            // Id "121" falls back to "/cx/itf/loadingChapter" on mainHttpsUrl.
            return getInstance().getAddress("121");
        }

    }

}
