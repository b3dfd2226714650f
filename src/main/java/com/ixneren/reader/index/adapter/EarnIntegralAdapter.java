/*
 * Shows a RecyclerView list of earn-points entries, mixing app or link entries
 * (EarnIntegralDataInfo) with reading and listening time tasks (TaskIntegralDataInfo). updateData
 * rebuilds a pack-keyed copy of the task items held by EarnIntegralManager, then orders the
 * entries by that status, open ones first. Binding reads each entry's status to set the button
 * text, style and progress, and for time tasks it reconciles local and server status, storing and
 * reporting the result. Clicks start downloads, open links or call receiveTask, whose callback
 * updates the cached items and dispatches a MessageCenter message. An optional header row at
 * position 0 shifts every data index by one.
 */
package com.ixneren.reader.index.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.network.NetworkUtil;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EarnIntegralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for the optional header row; getItemViewType returns it only for position 0 while
     * headerShown is true.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Used for inflating, strings, colors and starting services; release sets it to null, so the
     * adapter must not be bound or clicked after release.
     */
    private Activity activity;
    /**
     * Also serves as the lock in updateData; it holds only EarnIntegralDataInfo and
     * TaskIntegralDataInfo entries that have a matching item in itemsByPack, already ordered by
     * sortByState.
     */
    private final List<Object> dataList;
    /** 按 pack 索引的任务项 **/
    private Map<String, EarnIntegralItem> itemsByPack = null;
    /**
     * Cache read and written by removeTask under "my_integral_data_key"; release re-creates it
     * from the application context if it is null.
     */
    private CacheManager cacheStore;

    /**
     * Supplies the model type for the report events, with 3 used when it is null; getIdOf also
     * returns 0 while it is null.
     */
    private EarnIntegralData modelData;
    /**
     * Supplies the date key used to reset the stored read and listen time after a reward is
     * received.
     */
    private AdDatePrefs userManager = AdDatePrefs.getInstance();
    private LayoutInflater inflater;
    /**
     * When true, position 0 is the header and data positions are shifted by one; see
     * getDataOffset.
     */
    private boolean headerShown;

    public EarnIntegralAdapter(Activity act, EarnIntegralData model) {
        this.activity = act;
        this.dataList = new ArrayList<>();
        this.itemsByPack = new HashMap<>();
        this.cacheStore = CacheManager.get(this.activity);
        this.headerShown = false;
        modelData = model;
        inflater = LayoutInflater.from(activity);
    }

    /** 更新对应的数据显示 ; 可以设置為空数据 **/
    public void updateData(List<Object> data, EarnIntegralData model) {
        // Holding the lock on dataList keeps the clear, rebuild and refill steps of two concurrent
        // calls from interleaving.
        synchronized (dataList) {
            dataList.clear();

            // The manager is synced with the new data before its items are read below, so the pack
            // map reflects this data set.
            EarnIntegralManager.getInstance().syncIntegralData(data);

            // copy item from cache map
            itemsByPack.clear();
            // itemsByPack must be rebuilt before sortByState runs, because sortByState drops every
            // entry whose key is missing from this map.
            List<EarnIntegralItem> allItems = EarnIntegralManager.getInstance().getAllItems();
            if (allItems != null) {
                for (EarnIntegralItem item : allItems) {
                    // Items with an empty pack are skipped, and for duplicate packs the first item
                    // from the manager wins because later ones fail the containsKey check.
                    if (!TextUtils.isEmpty(item.getPack()) &&
                            !itemsByPack.containsKey(item.getPack())) {
                        itemsByPack.put(item.getPack(), item);
                    }
                }
            }

            // A null or empty list leaves dataList empty, so only the header row, if shown,
            // remains.
            if (data != null && !data.isEmpty()) {
                List<Object> temps = sortByState(data);
                dataList.addAll(temps);
            }

            modelData = model;
            notifyDataSetChanged();
        }
    }

    /**
     * Calls are idempotent: the view is refreshed only when the flag actually changes, and
     * hideHeader mirrors this.
     */
    public void showHeader() {
        if (!headerShown) {
            headerShown = true;
            notifyDataSetChanged();
        }
    }

    public void hideHeader() {
        if (headerShown) {
            headerShown = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Number of rows in front of the data; for example, with the header shown adapter position 3
     * reads dataList index 2.
     */
    private int getDataOffset() {
        return headerShown ? 1 : 0;
    }

    /**
     * Splits entries into an open list and a closed list and returns open followed by closed, each
     * sorted by idx. For example, A (idx 3, open), B (idx 1, closed), C (idx 1, open) yields C, A,
     * B.
     */
    private List<Object> sortByState(List<Object> data) {
        List<Object> results = new ArrayList<>();
        List<Object> colses = new ArrayList<>();
        List<Object> lists = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                Object obj = data.get(i);
                if (obj instanceof EarnIntegralDataInfo) {
                    EarnIntegralDataInfo info = ((EarnIntegralDataInfo) obj);
                    // App entries are matched by their unique key, and entries with no matching
                    // item are dropped from the result.
                    EarnIntegralItem item = itemsByPack.get(info.getUnique());
                    if (item != null) {
                        // Skip-ad entries always go to the open list, whatever their status.
                        if (EarnIntegralDataInfo.isSkipAd(info.getEarnType())) {
                            lists.add(obj);
                        } else {
                            // For app entries, both the close and the finish statuses count as
                            // closed.
                            if (EarnIntegralItem.isColse(item.getStatus()) ||
                                    EarnIntegralItem.isFinish(item.getStatus())) {
                                colses.add(obj);
                            } else {
                                lists.add(obj);
                            }
                        }
                    }
                } else if (obj instanceof TaskIntegralDataInfo) {
                    TaskIntegralDataInfo info = ((TaskIntegralDataInfo) obj);
                    // Task entries are matched by their id as a string, and only the close status
                    // moves them to the closed list, so finished tasks stay among the open ones.
                    EarnIntegralItem item = itemsByPack.get("" + info.getId());
                    if (item != null) {
                        if (EarnIntegralItem.isColse(item.getStatus())) {
                            colses.add(obj);
                        } else {
                            lists.add(obj);
                        }
                    }
                }
            }
            // 排序，屬性 idx
            try {
                // Collections.sort is stable, so entries with equal idx keep the order they had in
                // the input.
                Collections.sort(colses, new ItemIndexComparator());
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            try {
                Collections.sort(lists, new ItemIndexComparator());
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
        results.addAll(lists);
        results.addAll(colses);

        // Only the temporary lists are cleared; results already holds the same entry references.
        lists.clear();
        colses.clear();

        return results;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header uses an anonymous subclass because RecyclerView.ViewHolder is abstract; that
        // row is never bound with data.
        if (viewType == VIEW_TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.my_integral_list_empty_view, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };
            return viewHolder;
        }
        View view = inflater.inflate(R.layout.my_integral_list_view, parent, false);
        return new EarnTaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The first row gets a 37dp top margin whether it is the header or a data row; every other
        // row is reset to 0 because holders are recycled.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        // 首个项目；添加上边距
        if (position == 0) {
            params.topMargin = DeviceUtils.dpToPx(37);
        } else {
            params.topMargin = 0;
        }

        // The header holder fails this check, so the dataList index below never becomes negative
        // for position 0.
        if (viewHolder instanceof EarnTaskViewHolder) {
            EarnTaskViewHolder holder = (EarnTaskViewHolder) viewHolder;

            // 实际数据项
            Object obj = dataList.get(position - getDataOffset());
            // 任务状态，未找到对应任务项时为空
            String pack = getStatusOf(obj);
            // 報表需要的數據
            String adname = "";

            // The button state is chosen by the status string and the earn type. When no branch
            // below matches, the empty text and disabled style set beforehand remain.
            if (obj instanceof EarnIntegralDataInfo) {
                EarnIntegralDataInfo data = (EarnIntegralDataInfo) obj;

                // 头像 与 标题
                bindLogoTitle(holder, data.getLogoUrl(), data.getAppName());

                // 描述
                if (!TextUtils.isEmpty(data.getBak())) {
                    holder.descView.setVisibility(View.VISIBLE);
                    holder.descView.setText(data.getBak());
                } else {
                    holder.descView.setVisibility(View.GONE);
                }
                // 時長任務
                holder.timeTaskLayout.setVisibility(View.GONE);

                // 积分
                if (EarnIntegralDataInfo.isDownLoadOpen(data.getEarnType())) {
                    // For download-and-open entries, the points shown depend on whether the
                    // package is installed: getAzIntegral when it is not, getIntegral when it is.
                    boolean isinstalled = DeviceUtils.isAppInstalled(data.getPackageName());
                    // 未安装应用, 则显示为可下载的总积分
                    if (!isinstalled) {
                        holder.integralView.setText(activity.getString(R.string.txt_integral_num, String.valueOf(data.getAzIntegral())));
                    } else {
                        holder.integralView.setText(activity.getString(R.string.txt_integral_num, String.valueOf(data.getIntegral())));
                    }
                } else {
                    holder.integralView.setText(activity.getString(R.string.txt_integral_num, String.valueOf(data.getIntegral())));
                }

                // 按任务状态设置按钮文字与样式
                holder.actionButton.setText("");
                // The button is reset before the branches so that a recycled holder does not keep
                // the text or style of the row it showed before.
                applyDisabledStyle(holder.actionButton);
                // The branches test finish, then init, then close, then get; an empty status from
                // getStatusOf is passed through these checks as it stands.
                if (EarnIntegralItem.isFinish(pack)) {
                    if (EarnIntegralDataInfo.isSkip(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoad(data.getEarnType()) &&
                            DeviceUtils.isAppInstalled(data.getPackageName())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isSkipAd(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_now_enter));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostBookComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoadOpen(data.getEarnType())) {
                        boolean isinstalled = DeviceUtils.isAppInstalled(data.getPackageName());
                        if (isinstalled) {
                            holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_open));
                            applyPrimaryStyle(holder.actionButton);
                        } else {
                            holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_down_install));
                            applyPrimaryStyle(holder.actionButton);
                        }
                    }
                } else if (EarnIntegralItem.isInit(pack)) {
                    if (EarnIntegralDataInfo.isSkip(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_click));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoad(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_install));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isSkipAd(data.getEarnType()) ||
                            EarnIntegralDataInfo.isPostComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_now_enter));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoadOpen(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_down_install));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostBookComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_get_task));
                        applyPrimaryStyle(holder.actionButton);
                    }
                } else if (EarnIntegralItem.isColse(pack)) {
                    if (EarnIntegralDataInfo.isDownLoadOpen(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_task_finished));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostBookComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        applyDisabledStyle(holder.actionButton);
                    }
                } else if (EarnIntegralItem.isGet(pack)) {
                    // 打开
                    if (EarnIntegralDataInfo.isDownLoadOpen(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_open));
                        applyPrimaryStyle(holder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostBookComment(data.getEarnType())) {
                        holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_tasking));
                        applyPendingStyle(holder.actionButton);
                    }
                }
                // The app name becomes the report label for both the impression and the click
                // events.
                adname = data.getAppName();
            } else if (obj instanceof TaskIntegralDataInfo) {
                TaskIntegralDataInfo data = (TaskIntegralDataInfo) obj;
                // 头像 与 标题
                bindLogoTitle(holder, data.getLogoUrl(), data.getTaskName());

                // 描述
                if (!TextUtils.isEmpty(data.getTaskDisp())) {
                    holder.descView.setVisibility(View.VISIBLE);
                    holder.descView.setText(data.getTaskDisp());
                } else {
                    holder.descView.setVisibility(View.GONE);
                }
                // 积分
                holder.integralView.setText(activity.getString(R.string.txt_integral_num, String.valueOf(data.getRewardIntegral())));

                // 任务类型：2 阅读，3 听书
                int targetType = -1;
                if (TaskIntegralDataInfo.isReadTask(data.getTargetType())) {
                    targetType = 2;
                } else if (TaskIntegralDataInfo.isLiveTask(data.getTargetType())) {
                    targetType = 3;
                }

                // 时长
                int nums = data.getNum();
                int readTimes = EarnMoneyCache.getReadTime(targetType, data.getTaskId());
                // The cached time is capped at the goal, for example 45 with a goal of 30 becomes
                // 30, so the equality checks below can match.
                if (readTimes >= nums) {
                    readTimes = nums;
                }

                // 任務狀態
                EarnIntegralItem realitem = EarnIntegralManager.getInstance().getItem("" + data.getId());
                // Without a matching manager item the status from getStatusOf is kept and nothing
                // is stored or reported.
                if (realitem != null) {
                    // With no personal task id, or "0", the server status overwrites the local one
                    // and is saved.
                    if (TextUtils.isEmpty(realitem.getMyTaskId()) ||
                            "0".equals(realitem.getMyTaskId())) {
                        // 尚未领取，采用服务器状态
                        realitem.setStatus(String.valueOf(data.getStatus()));
                        EarnIntegralManager.getInstance().updateItem(realitem);
                        pack = String.valueOf(data.getStatus());
                    } else if ("4".equals(realitem.getStatus()) ||
                            String.valueOf(data.getStatus()).equals(realitem.getStatus())) {
                        pack = realitem.getStatus();
                    } else {
                        // 本地与服务器状态不一致
                        if (data.getStatus() != 4) {
                            // 阅读時長完成，則變更為完成狀態
                            if (readTimes == nums) {
                                realitem.setStatus("2");
                            } else {
                                // 其餘狀態表示為領取；
                                realitem.setStatus("1");
                            }
                        } else {
                            // 服务器已关闭该任务
                            realitem.setStatus("4");
                        }
                        EarnIntegralManager.getInstance().updateItem(realitem);
                        pack = realitem.getStatus();
                    }

                    // 时长已满且处于领取状态时改为完成状态
                    if (readTimes == nums && "1".equals(pack)) {
                        realitem.setStatus("2");
                        EarnIntegralManager.getInstance().updateItem(realitem);
                        pack = realitem.getStatus();
                    }
                    // 状态与服务器不一致时上报本地状态
                    if (!(String.valueOf(data.getStatus()).equals(realitem.getStatus())) &&
                            !TextUtils.isEmpty(realitem.getMyTaskId())) {
                        reportTaskStatus(pack, Integer.parseInt(realitem.getMyTaskId()));
                    }
                }

                // 进度条
                holder.progressBar.setMax(nums);
                if (EarnIntegralItem.isFinish(pack)) {
                    readTimes = nums;
                }
                holder.progressBar.setProgress(readTimes);
                setProgressText(readTimes + "", nums + "", holder.progressLabel);
                // 按任务状态设置按钮文字、样式与进度显示
                if (EarnIntegralItem.isFinish(pack)) {
                    holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_get_reward));
                    applyPrimaryStyle(holder.actionButton);
                    holder.timeTaskLayout.setVisibility(View.VISIBLE);
                } else if (EarnIntegralItem.isGet(pack)) {
                    //上报阅读时长的上报
                    reportReadTimeOnce(data.getTaskId(), targetType);

                    holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_tasking));
                    applyPendingStyle(holder.actionButton);
                    holder.timeTaskLayout.setVisibility(View.VISIBLE);
                } else if (EarnIntegralItem.isColse(pack)) {
                    holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_task_finished));
                    applyDisabledStyle(holder.actionButton);
                    holder.timeTaskLayout.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_get_task));
                    applyPrimaryStyle(holder.actionButton);
                    holder.timeTaskLayout.setVisibility(View.GONE);
                }
                // Task rows report their id instead of a name.
                adname = data.getId() + "";
            }
            // 報表顯示：
            reportEvent("2700", "2-" + ((modelData != null) ? modelData.getModelType() : 3), "" + position, adname);
            // 有标记的点击事件
            bindItemClick(obj, position, holder.itemView, getIdOf(obj), adname);
        }
    }

    /** 主题色按钮 **/
    private void applyPrimaryStyle(TextView textView) {
        // Used for buttons that lead to an action: white text on the theme background.
        textView.setBackgroundResource(R.drawable.bg_btn_theme_solid);
        textView.setTextColor(0xFFFFFFFF);
    }

    /** 橙色文字按钮 **/
    private void applyPendingStyle(TextView textView) {
        // Used for tasks in progress; shares the disabled background and differs only by the
        // orange text color.
        textView.setBackgroundResource(R.drawable.bg_btn_disable);
        textView.setTextColor(activity.getResources().getColor(R.color.orange_font));
    }

    /** 灰色文字按钮 **/
    private void applyDisabledStyle(TextView textView) {
        // Used for finished, closed or default buttons: gray text on the disabled background.
        textView.setBackgroundResource(R.drawable.bg_btn_disable);
        textView.setTextColor(activity.getResources().getColor(R.color.gray_999));
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or the header is
        // toggled.
        return position;
    }

    @Override
    public int getItemCount() {
        // For example, two entries with the header shown give 3 rows.
        return getDataOffset() + dataList.size();
    }

    /**
     * Only the data is checked, so this returns true even while the header row is shown.
     */
    public boolean isDataEmpty() {
        return dataList == null || dataList.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        if (headerShown && position == 0) {
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_ITEM;
    }

    private void bindItemClick(final Object data, final int position, View itemView, final int mid, final String adname) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 领取操作
                if (data != null) {
                    // A fresh item holds the report data for this click; it is not the manager's
                    // stored item.
                    EarnIntegralItem item = new EarnIntegralItem();
                    if (data instanceof EarnIntegralDataInfo) {
                        EarnIntegralDataInfo zdata = ((EarnIntegralDataInfo) data);
                        final String downloadUrl = zdata.getDownUrl();
                        item.setType("ZT");
                        // Skip entries open the download URL and report the click with that URL as
                        // the pack.
                        if (EarnIntegralDataInfo.isSkip(zdata.getEarnType())) {
                            AdClickHandler.openUrl(activity, zdata.getDownUrl());

                            // 上报
                            item.setPack(downloadUrl);
                            item.setTime(System.currentTimeMillis());
                            AdClickReporter.reportClick(mid, 0, 8, downloadUrl, item);
                        } else if (EarnIntegralDataInfo.isDownLoad(zdata.getEarnType())) {
                            // The Wi-Fi check only shows a toast; the download still starts below.
                            if (!NetworkUtil.isWifiConnected()) {
                                ToastUtil.showToast(R.string.txt_network_notwifi);
                            }
                            // 如果未安装，则下载；否则提示已经安装的信息
                            boolean isinstalled = DeviceUtils.isAppInstalled(zdata.getPackageName());
                            if (!isinstalled) {
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra("Down_App_Action", zdata.getDownUrl());
                                activity.startService(intent);
                                ToastUtil.showToast(R.string.txt_app_downing);
                            } else {
                                ToastUtil.showToast(R.string.txt_app_installed);
                            }
                        } else if (EarnIntegralDataInfo.isSkipAd(zdata.getEarnType())) {
                            // For skip-ad and post-comment entries, a finished status only adds a
                            // toast before the link is opened anyway.
                            String earnSataus = getStatusOf(data);
                            if (EarnIntegralItem.isFinish(earnSataus)) {
                                ToastUtil.showToast(R.string.txt_earn_integral_again);
                            }
                            // 打开广告的方式
                            AdClickHandler.openUrlWithSource(activity, downloadUrl, AdClickHandler.SOURCE_EARN_MONEY_TASK, zdata.getId());
                        } else if (EarnIntegralDataInfo.isPostComment(zdata.getEarnType())) {
                            String earnSataus = getStatusOf(data);
                            if (EarnIntegralItem.isFinish(earnSataus)) {
                                ToastUtil.showToast(R.string.txt_earn_integral_again);
                            }
                            AdClickHandler.openUrlWithSource(activity, downloadUrl, AdClickHandler.SOURCE_EARN_MONEY_TASK, zdata.getId());
                        } else if (EarnIntegralDataInfo.isPostBookComment(zdata.getEarnType())) {
                            // 检测任务状态
                            String earnSataus = getStatusOf(data);
                            // Book-comment entries sign up only from the other statuses: finished,
                            // received or closed return at once, which also skips the click report
                            // at the end.
                            if (EarnIntegralItem.isFinish(earnSataus)) {
                                ToastUtil.showToast(R.string.txt_earn_integral_again);
                                return;
                            } else if (EarnIntegralItem.isGet(earnSataus) || EarnIntegralItem.isColse(earnSataus)) {
                                // 已领取或已关闭时不处理
                                return;
                            }
                            item.setPack("" + zdata.getId());
                            item.setTime(System.currentTimeMillis());
                            item.setType("" + zdata.getEarnType());

                            // 任务报名
                            AdClickReporter.reportTask(11, item, R.string.txt_task_get);
                        } else if (EarnIntegralDataInfo.isDownLoadOpen(zdata.getEarnType())) {
                            if (!NetworkUtil.isWifiConnected()) {
                                ToastUtil.showToast(R.string.txt_network_notwifi);
                            }

                            boolean isinstalled = DeviceUtils.isAppInstalled(zdata.getPackageName());
                            // Installed apps are launched and the click is reported with an
                            // "_open" suffix; otherwise the download service starts and the
                            // clicked entry is saved.
                            if (isinstalled) {
                                DeviceUtils.launchApp(GlobalApp.getInstance(), zdata.getPackageName());
                                item.setPack(downloadUrl);
                                AdClickReporter.reportClick(mid, 2, 4, (downloadUrl + "_open"), item);
                            } else {
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra("Down_App_Action", zdata.getDownUrl());
                                activity.startService(intent);
                                ToastUtil.showToast(R.string.txt_app_downing);

                                // 保存点击的下载信息
                                EarnMoneyCache.saveClickedData(zdata);
                            }
                        }
                    } else if (data instanceof TaskIntegralDataInfo) {
                        // 领取任务或领取奖励
                        final TaskIntegralDataInfo zdata = ((TaskIntegralDataInfo) data);
                        // Request mode: 0 when the stored status is init, 2 when finished, -1 for
                        // any other status, and -1 sends nothing.
                        int status = 0;
                        final int targetType = zdata.getTargetType();
                        String taskId = "" + zdata.getId();
                        // The lookup uses getId, while receiveTask is given getTaskId; the two may
                        // differ.
                        EarnIntegralItem realitem = EarnIntegralManager.getInstance().getItem(taskId);
                        if (realitem != null) {
                            if (!EarnIntegralItem.isInit(realitem.getStatus())) {
                                if (EarnIntegralItem.isFinish(realitem.getStatus())) {
                                    status = 2;
                                } else {
                                    status = -1;
                                }
                            }
                            // A request needs a logged-in user and a current points balance of at
                            // least the task's mortgage points.
                            if ((status == 0 || status == 2) && GlobalApp.getInstance().getCurrentUser() != null) {
                                if (zdata.getMortgageIntegral() > GlobalApp.getInstance().getCurrentUser().getIntegral()) {
                                    if (activity != null) {
                                        ToastUtil.showMessage(activity.getResources().getString(R.string.txt_integral_not_enough));
                                    } else {
                                        ToastUtil.showMessage("当前积分不足，请先赚取积分。");
                                    }
                                } else {
                                    // The stored status is parsed as an int, so it must be
                                    // numeric; an empty personal task id is sent as 0.
                                    receiveTask(zdata.getTaskId(), Integer.parseInt(realitem.getStatus()), TextUtils.isEmpty(realitem.getMyTaskId()) ? 0 : Integer.parseInt(realitem.getMyTaskId()), status, targetType, realitem);
                                }
                            }
                        }
                    }

                    // Click report; early returns above skip it.
                    reportEvent("2700", "1-" + ((modelData != null) ? modelData.getModelType() : 3), "" + position, adname);
                }
            }
        });
    }

    private void bindLogoTitle(EarnTaskViewHolder holder, String logoUrl, String title) {
        // Resets the image before the load so that a recycled holder does not keep the last logo;
        // with an empty URL no load starts.
        holder.boardImage.setImageDefault(false);
        if (!TextUtils.isEmpty(logoUrl)) {
            ImageLoader.getInstance().displayImage(logoUrl, holder.boardImage, GlobalApp.getInstance().getNoCacheOptions(), null);
        }
        // An empty title falls back to a fixed string resource.
        if (!TextUtils.isEmpty(title)) {
            holder.titleView.setText(title);
        } else {
            holder.titleView.setText(GlobalApp.getInstance().getString(R.string.txt_earn_and_get_gift));
        }
    }

    /** 从 data 中获取当前任务的状态值，未找到时返回空串 */
    private String getStatusOf(Object data) {
        // The key is built the same way as in sortByState: the unique key for app entries, the id
        // as a string for tasks.
        String key = null;
        if (data != null) {
            if (data instanceof EarnIntegralDataInfo) {
                key = ((EarnIntegralDataInfo) data).getUnique();
            } else if (data instanceof TaskIntegralDataInfo) {
                key = "" + ((TaskIntegralDataInfo) data).getId();
            }

        }
        // Returns "" for null data, an unknown type, an empty key or a key not in the map.
        if (!TextUtils.isEmpty(key) &&
                itemsByPack.containsKey(key)) {
            return itemsByPack.get(key).getStatus();
        }
        return "";
    }

    private int getIdOf(Object data) {
        // Returns 0 when modelData is null, even for a valid entry.
        if (data != null && modelData != null) {
            if (data instanceof EarnIntegralDataInfo) {
                return ((EarnIntegralDataInfo) data).getId();
            } else if (data instanceof TaskIntegralDataInfo) {
                return ((TaskIntegralDataInfo) data).getId();
            }
        }
        return 0;
    }

    /**
     * Colors the current value and the slash orange, for example "12/30" colors "12/" (span 0 to
     * 3); an empty current value leaves the label unchanged, and a null view is skipped.
     */
    public void setProgressText(String curNum, String allNum, TextView textView) {
        if (!TextUtils.isEmpty(curNum)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(curNum).append("/").append(allNum);

            String string = buffer.toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(string);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ffa037"));
            int curSize = curNum.length();
            builder.setSpan(span, 0, curSize + "/".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (textView != null) {
                textView.setText(builder);
            }
        }
    }

    /**
     * Looks up the row views once per inflated layout so that binding does not repeat the
     * findViewById calls.
     */
    private class EarnTaskViewHolder extends RecyclerView.ViewHolder {
        private BoardImageView boardImage;
        private TextView titleView;
        // 可有可无 的介绍描述
        private TextView descView;
        private TextView actionButton;
        // 积分展示
        private TextView integralView;

        /**
         * Holds the progress bar and its label; only time tasks in the finished or received status
         * show it.
         */
        private View timeTaskLayout;
        private ProgressBar progressBar;
        private TextView progressLabel;

        EarnTaskViewHolder(View view) {
            super(view);
            boardImage = (BoardImageView) view.findViewById(R.id.earn_dl_view_image);
            titleView = (TextView) view.findViewById(R.id.earn_dl_view_title);
            descView = (TextView) view.findViewById(R.id.earn_dl_view_text);
            actionButton = (TextView) view.findViewById(R.id.earn_dl_view_btn);
            integralView = (TextView) view.findViewById(R.id.earn_dl_view_btn_desc);

            timeTaskLayout = view.findViewById(R.id.ll_time_task_pg);
            progressBar = (ProgressBar) view.findViewById(R.id.time_task_progress_bar);
            progressLabel = (TextView) view.findViewById(R.id.txt_time_task_long);
        }
    }

    /**
     * Orders entries by ascending idx; any object of neither type counts as idx 0.
     */
    private class ItemIndexComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            int diff = 0;
            int index1 = 0;
            int index2 = 0;
            if (o1 instanceof EarnIntegralDataInfo) {
                index1 = ((EarnIntegralDataInfo) o1).getIdx();
            }
            if (o2 instanceof EarnIntegralDataInfo) {
                index2 = ((EarnIntegralDataInfo) o2).getIdx();
            }
            if (o1 instanceof TaskIntegralDataInfo) {
                index1 = ((TaskIntegralDataInfo) o1).getIdx();
            }
            if (o2 instanceof TaskIntegralDataInfo) {
                index2 = ((TaskIntegralDataInfo) o2).getIdx();
            }
            // Returns -1, 0 or 1 from the comparison alone, which avoids the overflow a
            // subtraction of two idx values could cause.
            if (index1 < index2) {
                diff = -1;
            } else if (index1 == index2) {
                diff = 0;
            } else if (index1 > index2) {
                diff = 1;
            }
            return diff;
        }
    }

    /* 领取任务的操作 */
    private void receiveTask(int taskId, int taskStatus, int myTaskId, int status, final int targetType, final EarnIntegralItem item) {
        // status:0 领取任务 status:2 领取完成
        ApiRequests.reportEarnTask(new ResponseListener() {
            @Override
            public void onResponse(Object response, RequestDataException exception) {
                handleReport((EarnReportTaskBean) response, exception);
            }

            private void handleReport(EarnReportTaskBean bean, RequestDataException exception) {
                // A request exception or a null response is ignored, and a non-zero code only
                // shows a failure toast.
                if (exception == null) {
                    if (null != bean) {
                        if (bean.getCode() == 0) {
                            // When the response reports a received task, the status and personal
                            // task id from the response are stored, and a read-time record is
                            // saved with type 2 for reading or 3 for listening.
                            if (EarnReportTaskBean.isReceiveTask(bean.getStatus())) {
                                item.setStatus("" + bean.getStatus());
                                item.setMyTaskId("" + bean.getMyTaskId());
                                EarnIntegralManager.getInstance().updateItem(item);
                                // 阅读,听书 领取任务
                                if (TaskIntegralDataInfo.isReadTask(targetType)) {
                                    reportReadTime(taskId, 2);
                                } else if (TaskIntegralDataInfo.isLiveTask(targetType)) {
                                    AdDatePrefs.getInstance().setListenTaskRunning(true);
                                    reportReadTime(taskId, 3);
                                }
                                ToastUtil.showToast(R.string.txt_task_get);

                                // 发送变更了任务状态的通知；让任务页面变化；
                                Message statusMsg = new Message();
                                // Message 1287 is dispatched without obj here; the reward branch
                                // sends the same code with the task id as obj.
                                statusMsg.what = 1287;
                                MessageCenter.dispatchMessage(statusMsg);
                            } else if (EarnReportTaskBean.isReceiveReward(bean.getStatus())) {
                                // 从任务列表删除该任务
                                if (!TextUtils.isEmpty(item.getPack())) {
                                    EarnIntegralManager.getInstance().removeItem(item.getPack());
                                    removeTask(taskId);
                                }
                                if (TaskIntegralDataInfo.isReadTask(targetType)) {
                                    // 清除已读取的历史任务记录 以便重新计时
                                    AdDatePrefs.getInstance().setReadTime(userManager.getDateKey(), 0);
                                    EarnMoneyCache.removeReadTask(2, taskId);
                                } else if (TaskIntegralDataInfo.isLiveTask(targetType)) {
                                    AdDatePrefs.getInstance().setListenTaskRunning(false);
                                    // 清除已听取历史任务记录 以便重新计时
                                    AdDatePrefs.getInstance().setListenTime(userManager.getDateKey(), 0);
                                    EarnMoneyCache.removeReadTask(3, taskId);
                                }
                                ToastUtil.showToast(R.string.txt_earn_integral_success);

                                // 发送任务状态变更的通知，携带任务 id
                                Message userMessage = new Message();
                                userMessage.what = 1287;
                                userMessage.obj = taskId;
                                MessageCenter.dispatchMessage(userMessage);
                            }
                        } else {
                            ToastUtil.showMessage("领取失败");
                        }
                    }
                }
            }
        }, taskId, taskStatus, myTaskId, status);
    }

    /** 从我的积分缓存列表中删除对应的任务 **/
    private void removeTask(int taskId) {
        // Loads the cached bean, removes the task with the given task id from the first model of
        // type 3 and writes the bean back. It writes back even when nothing matched; a missing
        // bean is left alone.
        EarnIntegralBean bean = (EarnIntegralBean) cacheStore.getAsObject("my_integral_data_key");
        if (bean != null) {
            TaskIntegralDataInfo target = null;
            List<EarnIntegralData> listObj = bean.getListObj();
            if (listObj != null && !listObj.isEmpty()) {
                for (EarnIntegralData temp : listObj) {
                    if (temp.getModelType() == 3) {
                        List<TaskIntegralDataInfo> listTask = temp.getListTask();
                        if (listTask != null && !listTask.isEmpty()) {
                            // 查找对应的任务
                            for (TaskIntegralDataInfo info : listTask) {
                                // Only the first task with the given task id is removed.
                                if (info.getTaskId() == taskId) {
                                    target = info;
                                    break;
                                }
                            }
                            if (target != null) {
                                listTask.remove(target);
                            }
                        }
                        // The search stops after the first model of type 3, even when its task
                        // list is null or empty.
                        break;
                    }
                }
            }
            cacheStore.put("my_integral_data_key", bean);
        }
    }

    // 任务进行过程中上报当前任务状态
    private void reportTaskStatus(String status, int myTaskId) {
        // Sends the status and personal task id; the reply is only logged when non-empty, and
        // failures are ignored.
        ApiRequests.reportEarnMoney(new ResponseListener() {
            @Override
            public void onResponse(Object response, RequestDataException exception) {
                handleResult((String) response, exception);
            }

            private void handleResult(String bean, RequestDataException exception) {
                if (!TextUtils.isEmpty(bean)) {
                    WvLogger.d(this, "reportTaskStatusbean:" + bean);
                }
            }
        }, status, myTaskId);
    }

    // 统计上报
    private void reportEvent(String code, String cname, String plocation, String aplt) {
        // The arguments are forwarded in a different order: location first, then code, name and
        // label.
        LogService.getInstance().logWithMsg(plocation, code, cname, aplt);
    }

    /**
     * Saves a read-time record of the given type, 2 for reading and 3 for listening, for the given
     * task id.
     */
    private void reportReadTime(int id, int type) {
        EarnReadTimeData data = new EarnReadTimeData();
        data.setType(type);
        data.setId(id);
        EarnMoneyCache.saveReadTask(data);
    }

    // 阅读、听书任务没有记录时进行上报
    private void reportReadTimeOnce(int taskId, int taskType) {
        // Does nothing for types other than 2 or 3, and does nothing while any read-task record
        // exists.
        if (2 == taskType || 3 == taskType) {
            if (!EarnMoneyCache.hasReadTask()) {
                reportReadTime(taskId, taskType);
            }
        }
    }

    /**
     * After this call, the activity and model are null and the list is empty, so no view should be
     * bound with this adapter again.
     */
    public void release() {
        dataList.clear();
        this.activity = null;
        this.modelData = null;
        if (cacheStore == null) {
            cacheStore = CacheManager.get(GlobalApp.getInstance());
        }
        // Removes this cache entry each time the adapter is released.
        cacheStore.remove("ACACHE_SEARCH_AY");
    }
}
