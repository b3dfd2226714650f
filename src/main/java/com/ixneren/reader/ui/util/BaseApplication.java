/*
 * Holds app-wide settings. On create it reads the package version and the manifest meta-data
 * (channel id and name, build target, flags), sets logging from the target, and measures the full
 * screen size. Getters re-run that read lazily while their value is still unset. It keeps the
 * signed-in AccountData in memory, backed by CacheManager. setUser only posts a message to other
 * processes, and saveUser, which the message handler calls, stores the user and resets per-user
 * state when the account changes.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ixneren.dbservice.common.Constants;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.push.jg.JgPushReporter;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.CacheManager;
import com.common.libraries.util.WvLogger;
import com.cysanor.du_dna.DNAHelper;
import com.morgoo.droidplugin.PluginHelper;

import java.lang.reflect.Method;

/**
 * 应用程序Application类, 用于保存和调用全局应用配置及访问参数
 */
public class BaseApplication extends MultiDexApplication {


    /**
     * 渠道号
     */
    private String mCnId;
    private AccountData mUser;
    private String mApplicationName;
    private String mCnName;
    private String mVersionName;
    private String mTarget;
    private int mVersionCode = -1;
    private CacheManager mACache;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean isShowAdCloseBtn;
    private boolean isSingle;


    @Override
    public void onCreate() {
        // The plugin framework gets the base context before the superclass create runs, and the
        // cache, meta-data and screen size are set up only after both.
        PluginHelper.getInstance().applicationOnCreate(getBaseContext());
        super.onCreate();
        // mACache must exist before any user lookup, because getUser_2 skips the cache while it is
        // still null.
        mACache = CacheManager.getInstance(this);
        init();
        getRealScreenSize();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The plugin framework sees the base context before the superclass attaches it.
        PluginHelper.getInstance().applicationAttachBaseContext(base);
        super.attachBaseContext(base);
    }

    // 应用程序初始化配置, 读取版本信息及 Manifest 中的 meta-data
    private void init() {
        // Stays false when the manifest has no meta-data, so DNAHelper is then not initialised.
        boolean useDuDna = false;

        PackageManager pm = getPackageManager();
        try {
            // 获取 版本号
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            mVersionName = pi.versionName;
            mVersionCode = pi.versionCode;
            // 获取 设置的属性值
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            mApplicationName = getPackageName();
            // Without meta-data the channel, target and flags stay unset and the logger is not
            // configured here, so every target check returns false.
            if (appInfo != null && appInfo.metaData != null) {
                // String.valueOf turns a missing key into the text "null", which is not empty, so
                // getCnid does not re-run init for it.
                mCnId = String.valueOf(appInfo.metaData.get("APP_CNID"));
                mCnName = String.valueOf(appInfo.metaData.getString("UMENG_CHANNEL"));
                mTarget = appInfo.metaData.getString("TARGET");

                // The suffix depends on mTarget read just above. For example, channel "abc"
                // becomes "abc_test" with target "alpha" and "abc_beta" with "beta", while release
                // or qa keep "abc".
                if (isDebug()) {
                    mCnName += ("_test");
                } else if (isBeta()) {
                    mCnName += ("_beta");
                }

                isShowAdCloseBtn = appInfo.metaData.getBoolean("IS_SHOW_CLOSE");
                // Must run after mTarget is set, since init_log picks the log level from it.
                init_log();
                useDuDna = appInfo.metaData.getBoolean("USE_DU_DNA");
                isSingle = appInfo.metaData.getBoolean("IS_SINGLE");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding the app's own package is turned into an unchecked exception that stops
            // startup.
            throw new RuntimeException("Could not read the name in the manifest file.", e);
        }
        // Runs after the try so it uses the final mCnId.
        if (useDuDna) {
            DNAHelper.init(this, mCnId);
        }
    }

    public boolean isRelease() {
        return "release".equalsIgnoreCase(mTarget);
    }

    public boolean isBeta() {
        return "beta".equalsIgnoreCase(mTarget);
    }

    public boolean isQa() {
        return "qa".equalsIgnoreCase(mTarget);
    }

    /**
     * The alpha target is the one counted as debug.
     */
    public boolean isDebug() {
        return "alpha".equalsIgnoreCase(mTarget);
    }


    /**
     * Each lazy getter re-runs the whole init, including logger setup and the DNA init, whenever
     * its field is still empty.
     */
    public String getCnid() {
        if (TextUtils.isEmpty(mCnId))
            init();

        return mCnId;
    }

    public String getVersionName() {
        if (TextUtils.isEmpty(mVersionName))
            init();

        return mVersionName;
    }

    public String getApplicationName() {
        if (TextUtils.isEmpty(mApplicationName))
            init();

        return mApplicationName;
    }

    public String getCnName() {
        if (TextUtils.isEmpty(mCnName))
            init();

        return mCnName;
    }

    /**
     * -1 is the unread marker until init copies the real version code.
     */
    public int getVersionCode() {
        if (mVersionCode == -1)
            init();

        return mVersionCode;
    }

    public boolean isSingle() {
        return isSingle;
    }

    /**
     * 0 means not yet measured, so the size is measured again on demand.
     */
    public int getScreenWidth() {
        if (0 == mScreenWidth) {
            getRealScreenSize();
        }
        return mScreenWidth;
    }

    /**
     * getRealMetrics is reached by reflection and gives the full display size. If the lookup or
     * call throws, the resource display metrics are used instead.
     */
    private void getRealScreenSize() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class disPlayClass = Class.forName("android.view.Display");
            @SuppressWarnings({"unchecked", "JavaReflectionMemberAccess"})
            Method mGetRawH = disPlayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            mGetRawH.invoke(display, dm);
            mScreenHeight = dm.heightPixels;
            mScreenWidth = dm.widthPixels;
        } catch (Exception e) {
            //取回默认数据
            DisplayMetrics dm1 = getResources().getDisplayMetrics();
            mScreenWidth = dm1.widthPixels;
            mScreenHeight = dm1.heightPixels;
        }
    }

    public int getScreenHeight() {
        if (0 == mScreenHeight)
            getRealScreenSize();
        return mScreenHeight;
    }

    /**
     * Does not change mUser itself; it posts message 1538 with the user to other processes, whose
     * handler passes it to saveUser.
     */
    public void setUser(AccountData user) {
        Message msg = Message.obtain();
        msg.what = 1538;
        msg.obj = user;
        MessageCenter.sendToOtherProcesses(msg);
    }

    /**
     * 不同进程中调用
     */
    protected void saveUser(AccountData user) {
        // getMyUserId still sees the previous user because mUser is replaced afterwards. For
        // example, current id 5 and new id 7 give stealth false, so the earn cache is cleared and
        // JgPushReporter.onLogout is called; a null user or the same id skips both.
        boolean stealth = (user == null || user.getId() == getMyUserId());
        mUser = user;
        mACache.put(GlobalConstants.USER_INFO_KEY, user);
        if (!stealth) {
            EarnIntegralManager.getInstance().clearCache();
            JgPushReporter.onLogout();
        }
    }

    /**
     * 内存中没有用户时从缓存中读取
     *
     * @return 用户实体
     */
    public AccountData getUser_2() {
        AccountData accountData;
        // The cache is read only when nothing is in memory, and a hit is kept in mUser so later
        // calls skip the cache. Returns null when both are empty.
        if(mUser == null && mACache!=null) {
            accountData = (AccountData) mACache.get(GlobalConstants.USER_INFO_KEY);
            if (accountData != null) {
                mUser = accountData;
            }
        } else {
            accountData = mUser;
        }
        return accountData;
    }

    public AccountData getCurrentUser() {
        return getUser_2();
    }

    public AccountData getAccountData() {
        return getUser_2();
    }

    /**
     * 获取当前登录用户id
     *
     * @return 当前登录用户id,未登录为-1
     */
    public int getMyUserId() {
        int userId;
        // getUser_2 fills mUser from the cache, which is why mUser can be read right after it; no
        // user gives -1.
        if (mUser == null)
            userId = getUser_2() != null ? mUser.getId() : -1;
        else
            userId = mUser.getId();
        return userId;
    }

    public String getUserName() {
        String userName;
        // Same lookup as getMyUserId, giving "" when there is no user.
        if (mUser == null)
            userName = getUser_2() != null ? mUser.getName() : "";
        else
            userName = mUser.getName();
        return userName;
    }

    /**
     * 获取用户昵称
     *
     * @return String
     */
    public String getUserNickName() {
        // Falls back to the login name when the nickname is empty, and gives "" when there is no
        // user.
        if (mUser == null)
            getUser_2();
        String nickName;
        if (mUser != null) {
            nickName = mUser.getNickName();
            if (TextUtils.isEmpty(nickName))
                nickName = mUser.getName();
        } else {
            nickName = "";
        }
        return nickName;
    }

    public boolean getIsShowCloseBtn() {
        return isShowAdCloseBtn;
    }


    private void init_log() {
        // Debug, beta and qa targets log everything with forceLog off. Any other target, release
        // included, logs errors only with forceLog on, which GlobalApp later reads to choose ad
        // start-up and analytics mode.
        if (this.isDebug() || this.isBeta() || this.isQa()) {
            WvLogger.forceLog = false;
            WvLogger.enable(Log.VERBOSE);
        } else {
            WvLogger.forceLog = true;
            WvLogger.enable(Log.ERROR);
        }
        // A per-package config file under Constants.ROOT_PATH is loaded after the level is set.
        WvLogger.loadConfig(Constants.ROOT_PATH + "/" + this.getPackageName() + "/.debug");
    }

}
