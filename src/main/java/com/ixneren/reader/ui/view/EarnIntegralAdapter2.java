/*
 * Backs a list of earn-points offers: setItems keeps only EarnIntegralDataInfo rows and puts those
 * without an earn-log record ahead of those with one. getView binds each row's logo, text and
 * corner mark and attaches a click handler. Click offers (earnType 1) log the click, may ask the
 * hosting EarnIntegralActivity for points and open the offer URL. Install offers (earnType 2)
 * start AdvertisementService to download the app and record the click in a cached earn log. The
 * earn log is read from CacheManager under a key that is itself stored under
 * "earn_integral_data_key"; release must be the last call, since it drops the activity and the
 * cache.
 */
package com.ixneren.reader.ui.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.FileDownloader;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * 赚取积分广告适配器
 */
public class EarnIntegralAdapter2 extends BaseAdapter {
    private static final String TAG = EarnIntegralAdapter2.class.getSimpleName();

    /**
     * Cache entry that release removes; nothing else in this adapter reads or writes it.
     */
    public static final String FEEDS_CACHE_KEY = "acache_feeds_ay";

    private View parent;

    private EarnIntegralActivity activity;

    private List<Object> items; //列表条目数据
    private EarnIntegralData data; //包装好的积分广告数据
    /**
     * Read once in the constructor, so a later change to the stored key does not reach
     * recordEarnLog, which builds its own key from this value.
     */
    private String cachedDataKey;
    private CacheManager cache;

    /**
     * Top padding of the layout, captured from the first inflated row; only position 0 gets it
     * back, and every other row has its top padding set to zero.
     */
    private int paddingTop = 0;

    /**
     * Builds the cache handle before anything else, because orderItems, getView and recordEarnLog
     * all read through it.
     */
    public EarnIntegralAdapter2(EarnIntegralActivity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        cache = CacheManager.get(activity);
        cachedDataKey = cache.getAsString("earn_integral_data_key");
    }

    /**
     * Replaces the rows and the offer data together; getView and the click handlers read data for
     * the model type, so this form is the one that supplies it.
     */
    public void setItems(List<Object> items, EarnIntegralData data) {
        this.items.clear();
        if (null != items && !items.isEmpty()) {
            this.items.addAll(orderItems(items));
        }
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Replaces only the rows and keeps whatever data was set earlier, so it relies on an earlier
     * call to the two-argument form.
     */
    public void setItems(List<Object> items) {
        this.items.clear();
        if (null != items && !items.isEmpty()) {
            this.items.addAll(orderItems(items));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list of the EarnIntegralDataInfo entries only; any other object in the input
     * is dropped. Offers whose download URL activity.indexOfApk finds in the cached earn log go
     * last. For example, offers A, B, C where only B is logged come out as A, C, B.
     */
    private List<Object> orderItems(List<Object> items){
        List<Object> orderedItems = new ArrayList<>();
        List<Object> unplugeds = new ArrayList<>();
        List<Object> pluged = new ArrayList<>();
        List<EarnLogBean> logs = null;
        // The earn log is looked up on each call, so ordering reflects the cache at the time
        // setItems runs; with no stored key, logs stays null and the null list is passed to
        // indexOfApk as it is.
        String key = cache.getAsString("earn_integral_data_key");

        if (!TextUtils.isEmpty(key)) {
            logs = (List<EarnLogBean>) cache.getAsObject(key);
        }

        if (null != items && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof EarnIntegralDataInfo) {
                    int typeID = activity.indexOfApk(logs, ((EarnIntegralDataInfo) item).getDownUrl());
                    if (typeID>-1) {
                        pluged.add(item);
                    } else {
                        unplugeds.add(item);
                    }
                }
            }
        }

        //排序
        try {
            // InstalledLastComparator ignores its first argument and returns 1 whenever the second
            // is an EarnIntegralDataInfo, which every element of these lists is.
            Collections.sort(unplugeds, new InstalledLastComparator());
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        try {
            Collections.sort(pluged, new InstalledLastComparator());
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

        //放入order集合
        orderedItems.addAll(unplugeds);
        // Unlogged offers first, logged offers after them.
        orderedItems.addAll(pluged);
        return orderedItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever setItems reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WvLogger.d(TAG, "getView method position="+position);
        View inflated = convertView;
        ViewHolder holder;
        // Keeps the first parent ViewGroup passed in; later calls do not replace it.
        if(null==this.parent){
            this.parent = parent;
        }

        // Views are recycled: a new layout is inflated and its child views are looked up only when
        // no convertView is given, otherwise the ViewHolder stored in the tag is reused.
        if (inflated == null) {
            holder = new ViewHolder();
            inflated = LayoutInflater.from(activity).inflate(R.layout.earn_list_feeds_view, null);
            holder.itemLayout = (RelativeLayout) inflated.findViewById(R.id.earn_feeds_view);
            holder.mainImage = (BoardImageView) inflated.findViewById(R.id.earn_feeds_main_image);
            holder.cornerMark = (ImageView) inflated.findViewById(R.id.earn_feeds_corner_mark);
            holder.descText = (TextView) inflated.findViewById(R.id.earn_feeds_desc_text);
            inflated.setTag(holder);
            if(0==paddingTop){
                paddingTop = inflated.getPaddingTop();
            }
        } else {
            holder = (ViewHolder) inflated.getTag();
        }

        // Padding is set in both branches because a recycled view from position 0 would otherwise
        // keep its top padding at a later position, and the reverse.
        if(position==0){
            inflated.setPadding(inflated.getPaddingLeft(), paddingTop,
                    inflated.getPaddingRight(), inflated.getPaddingBottom());
        }else{
            inflated.setPadding(inflated.getPaddingLeft(), 0,
                    inflated.getPaddingRight(), inflated.getPaddingBottom());
        }

        Object dataObject = getItem(position);
        // The earn log is re-read from the cache for every bound row, so rows show the log as it
        // is at bind time.
        String key = cache.getAsString("earn_integral_data_key");
        WvLogger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+key);
        List<EarnLogBean> earnLog=null;
        if(!TextUtils.isEmpty(key)){
            earnLog = (List<EarnLogBean>)cache.getAsObject(key);
        }

        if (dataObject instanceof EarnIntegralDataInfo) {
            final EarnIntegralDataInfo info = (EarnIntegralDataInfo) dataObject;
            // The logo URL is stored on the image view's tag before loading it; when the URL is
            // empty, any pending load is cancelled and the image cleared, so a recycled view does
            // not show the previous row's logo.
            holder.mainImage.setTag(info.getLogoUrl());
            holder.mainImage.setRoundCorner(true, BoardImageView.Corner.TOP);
            if (!TextUtils.isEmpty(info.getLogoUrl())) {

                ImageLoader.getInstance().displayImage(info.getLogoUrl(),
                        holder.mainImage, GlobalApp.getInstance().getDisplayImageOptions());
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.mainImage);
                holder.mainImage.setImageDrawable(null);
            }
            if (!TextUtils.isEmpty(info.getBak())) {
                // 描述
                holder.descText.setText(info.getBak());
            }

            // An impression record with the "2-" prefix is saved every time the row is bound,
            // including when it scrolls back into view; clicks use the "1-" prefix instead.
            LogItem item = new LogItem();
            item.setDid("" + position);
            item.setPft("2700");
            item.setPfp("2-" + data.getModelType());
            if (info.getEarnType() == 1) {
                item.setMsg("zt_native_page");
            } else {
                item.setMsg("zt_native_" + info.getAppName());
            }
            LogService.getInstance().saveLogItem(item);

            // Both stay 0 when data or its listZT is missing, so the text then shows 0 points and
            // the click sends award id 0.
            int integral=0;
            int id=0;
            if (this.data != null && this.data.getListZT() != null && !this.data.getListZT().isEmpty()) {

                // falls back to the first entry when the id is not found
                int index=0;
                List<EarnIntegralDataInfo> listZT = this.data.getListZT();
                // Matches the row to a listZT entry by id: with ids 5, 8, 9 and a row id of 8,
                // index becomes 1 and the points and id come from that entry.
                for(int i=0; i<listZT.size() ; i++){
                    if(listZT.get(i).getId()==((EarnIntegralDataInfo)dataObject).getId()){
                        index=i;
                        break;
                    }
                }

                EarnIntegralData endata = this.data;
                integral = endata.getListZT().get(index).getIntegral();
                id = endata.getListZT().get(index).getId();
            }
            String packageName = info.getPackageName();
            // Installed state is read once while binding, and the click handlers of install offers
            // use this captured value rather than checking again on click.
            final boolean isInstall = DeviceUtils.isAppInstalled(packageName);
            int earnType = info.getEarnType();
            if (earnType == 1) {
                // With no earn log at all, every click on a click offer requests the award before
                // opening the URL, and the corner mark is hidden.
                if (null == earnLog || earnLog.isEmpty()) {
                    holder.descText.setText(GlobalApp.getInstance().getString(
                            R.string.txt_earn_integral_click_string, String.valueOf(integral), info.getBak()));
                    holder.cornerMark.setVisibility(View.GONE);
                    final int awardId = id;
                    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DeviceUtils.isNetworkAvailable()) {
                                ToastUtil.showToast(R.string.txt_network_exception);
                            } else {
                                LogService.getInstance().logWithMsg(
                                        "" + position,
                                        "2700",
                                        "1-" + data.getModelType(),
                                        "zt_native_page");
                                if (null != activity) {
                                    activity.sendEarnIntegral(EarnIntegralAdapter2.this, awardId, 0, 3, info.getDownUrl());
                                }
                                AdClickHandler.openUrl(activity, info.getDownUrl());
                            }
                        }
                    });
                } else {
                    // A download URL found in the earn log shows the plain description with the
                    // corner mark; one that is not found shows the points text without it.
                    int typeID = activity.indexOfApk(earnLog, info.getDownUrl());
                    if (typeID>-1) {
                        holder.descText.setText(info.getBak());
                        holder.cornerMark.setVisibility(View.VISIBLE);
                    } else {
                        holder.descText.setText(GlobalApp.getInstance().getString(
                                R.string.txt_earn_integral_click_string, String.valueOf(integral), info.getBak()));
                        holder.cornerMark.setVisibility(View.GONE);
                    }
                    final int awardId = id;
                    final int index = typeID;
                    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DeviceUtils.isNetworkAvailable()) {
                                ToastUtil.showToast(R.string.txt_network_exception);
                            } else {
                                LogService.getInstance().logWithMsg(
                                        "" + position,
                                        "2700",
                                        "1-" + data.getModelType(),
                                        "zt_native_page");
                                // Only rows whose URL was not found in the earn log request the
                                // award; every click still opens the URL.
                                if (null != activity&&index==-1) {
                                    activity.sendEarnIntegral(EarnIntegralAdapter2.this, awardId, 0, 3,info.getDownUrl());
                                }
                                AdClickHandler.openUrl(activity, info.getDownUrl());
                            }
                        }
                    });
                }
            } else if (earnType==2) {
                // Offer types other than 1 and 2 keep only the logo and, when present, the
                // description from above, and keep any click listener left on a recycled view.
                bindInstallButton(holder, earnLog, info, packageName, isInstall,position);
            }
        }

        return inflated;
    }

    /**
     * The offer's points and id come from the row's own listZT entry (info): orderItems may have
     * moved it from its position in listZT.
     */
    private void bindInstallButton(ViewHolder holder, List<EarnLogBean> earnLog, final EarnIntegralDataInfo info, final String packageName, final boolean isInstall, final int position) {
        String desc=null;
        int downInteger=0;
        int install=0;
        if(null!=info){
            desc = info.getBak();
            if (this.data!= null && this.data.getListZT() != null && !this.data.getListZT().isEmpty()) {
                EarnIntegralData endata = this.data;
                // getAzIntegral gives the points shown for installing and getIntegral the points
                // shown for an app that is already installed; both stay 0 when data has no listZT
                // entries.
                downInteger = info.getAzIntegral();
                install = info.getIntegral();
            }
        }
        if (null != earnLog && !earnLog.isEmpty()) {
            // Looked up by package name here, while orderItems and the click rows look up by
            // download URL.
            int apkName = activity.indexOfApk(earnLog, packageName);
            if (apkName >= 0) {//the earn log already has the current apk
                int etype = earnLog.get(apkName).getEtype();
                // A logged and installed app gets no click handler and is shown as done, with the
                // corner mark and the plain description.
                if (isInstall) {//already installed
                    holder.descText.setText(desc);
                    holder.itemLayout.setClickable(false);
                    holder.cornerMark.setVisibility(View.VISIBLE);
                    holder.itemLayout.setOnClickListener(null);
                } else {
                    holder.descText.setText(GlobalApp.getInstance().getString(
                            R.string.txt_earn_integral_install_string,String.valueOf(downInteger),desc));
                    holder.cornerMark.setVisibility(View.GONE);
                    // An earn-log entry with etype 1 replaces the install text with the plain
                    // description and shows the corner mark, but the row still starts a download
                    // when clicked.
                    if (etype==1) {
                        holder.descText.setText(desc);
                        holder.cornerMark.setVisibility(View.VISIBLE);
                    }
                    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogService.getInstance().logWithMsg(
                                    "" + position,
                                    "2700",
                                    "1-" + data.getModelType(),
                                    "zt_native_" + info.getAppName());
                            // The toast only warns when Wi-Fi is off; the download service is
                            // still started right after it.
                            if (!FileDownloader.isWifiConnected()) {
                                ToastUtil.showToast(R.string.txt_network_notwifi);
                            }

                            Intent intent = new Intent(activity, AdvertisementService.class);
                            intent.putExtra("Down_App_Action", info.getDownUrl());
                            activity.startService(intent);

                            ToastUtil.showToast(R.string.txt_app_downing);
                            // Keyed by package name, so a second click on the same app replaces
                            // its record instead of adding one.
                            recordEarnLog(info.getId(),packageName);
                        }
                    });
                }
            } else { // the earn log has not the current apk
                if (isInstall) {//already installed
                    holder.descText.setText(GlobalApp.getInstance().getString(
                            R.string.txt_earn_integral_click_string, String.valueOf(install), desc));
                } else {
                    holder.descText.setText(GlobalApp.getInstance().getString(
                            R.string.txt_earn_integral_install_string,String.valueOf(downInteger),desc));
                }
                holder.cornerMark.setVisibility(View.GONE);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LogItem item = new LogItem();
                        item.setDid("" + position);
                        item.setPft("2700");
                        item.setPfp("1-" + data.getModelType());
                        item.setMsg("zt_native_" + info.getAppName());
                        LogService.getInstance().saveLogItem(item);

                        if (!FileDownloader.isWifiConnected()) {
                            ToastUtil.showToast(R.string.txt_network_notwifi);
                        }
                        Intent intent = new Intent(activity, AdvertisementService.class);
                        intent.putExtra("Down_App_Action", info.getDownUrl());
                        activity.startService(intent);

                        ToastUtil.showToast(R.string.txt_app_downing);
                        // The award is requested only when the app was already installed when the
                        // row was bound.
                        if (null != activity&&isInstall) {
                            activity.sendEarnIntegral(EarnIntegralAdapter2.this, info.getId(), 0, 3, packageName);
                        }
                        recordEarnLog(info.getId(), packageName);
                    }
                });
            }
        } else {

            if (isInstall) {//already installed
                holder.descText.setText(GlobalApp.getInstance().getString(
                        R.string.txt_earn_integral_click_string, String.valueOf(install), desc));
            } else {
                holder.descText.setText(GlobalApp.getInstance().getString(
                        R.string.txt_earn_integral_install_string,String.valueOf(downInteger),desc));
            }
            holder.cornerMark.setVisibility(View.GONE);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogItem item = new LogItem();
                    item.setDid("" + position);
                    item.setPft("2700");
                    item.setPfp("1-" + data.getModelType());
                    item.setMsg("zt_native_" + info.getAppName());
                    LogService.getInstance().saveLogItem(item);

                    if (!FileDownloader.isWifiConnected()) {
                        ToastUtil.showToast(R.string.txt_network_notwifi);
                    }
                    Intent intent = new Intent(activity, AdvertisementService.class);
                    intent.putExtra("Down_App_Action", info.getDownUrl());
                    activity.startService(intent);

                    ToastUtil.showToast(R.string.txt_app_downing);
                    if (null != activity&&isInstall) {
                        activity.sendEarnIntegral(EarnIntegralAdapter2.this, info.getId(), 0, 3, packageName);
                    }
                    recordEarnLog(info.getId(), packageName);
                }
            });
        }
    }

    /**
     * Upserts a record into the list cached under cachedDataKey plus "_temp", a different entry
     * from the one getView and orderItems read, so a click does not change how rows are ordered or
     * marked here. A package already in the list has its entry replaced at the same index;
     * otherwise the record is appended, and the whole list is written back.
     */
    private void recordEarnLog(int earnId, String earnApkName) {
        String key = cachedDataKey+"_temp";
        EarnLogBean log = new EarnLogBean();
        log.setEarnId(earnId);
        log.setEarnApkName(earnApkName);
        List<EarnLogBean> earnLog = (List<EarnLogBean>) cache.getAsObject(key);
        if (null != earnLog && !earnLog.isEmpty()) {
            int commpareApkName = activity.indexOfApk(earnLog, earnApkName);
            if (commpareApkName>=0) {
                earnLog.set(commpareApkName,log);
            } else {
                earnLog.add(log);
            }
            cache.put(key, (Serializable) earnLog);
        } else {
            earnLog = new ArrayList<EarnLogBean>();
            earnLog.add(log);
            cache.put(key,(Serializable)earnLog);
        }
    }

    /**
     * Drops the activity, rows, data and cache; every method that reads the cache or the activity
     * needs them, so the adapter must not be bound or given items after this.
     */
    public void release() {
        this.activity = null;
        this.items.clear();
        this.data = null;
        if (null != cache) {
            cache.remove(FEEDS_CACHE_KEY);
            cache = null;
        }
    }

    /**
     * Orders by the second argument only: 1 when it is an EarnIntegralDataInfo, -1 otherwise.
     */
    private class InstalledLastComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            int result = 0;
            if (o2 instanceof EarnIntegralDataInfo) {
                result = 1;
            } else {
                result = -1;
            }
            return result;
        }

    }

    /**
     * Holds the four child views found once per inflated row, so rebinding a recycled row skips
     * the findViewById lookups.
     */
    private final class ViewHolder {
        private RelativeLayout itemLayout;
        private BoardImageView mainImage;
        private ImageView cornerMark;
        private TextView descText;
    }


}
