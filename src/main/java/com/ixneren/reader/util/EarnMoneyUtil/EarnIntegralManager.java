/*
 * Keeps a local copy of earn entries (install entries tagged ZT and task entries tagged TASK) in
 * the db service reached through GlobalApp.getDbService(). Records are stored as JSON
 * EarnIntegralItem objects keyed by their pack. syncIntegralData adds records for server entries
 * not yet stored. syncAndReport prunes stale install records through refreshLocalItems and then
 * marks records from the make-up log with status "2". The remaining methods read, merge, remove or
 * clear single records; they skip their db work when the service is null and print rather than
 * throw a RemoteException.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

import android.os.RemoteException;

import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.CacheManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于管理安装数据和任务数据，作为客户端缓存
 */
public class EarnIntegralManager {

    /**
     * Created lazily by getInstance; the manager has no other fields, so all state lives in the db
     * service.
     */
    private static EarnIntegralManager instance;
    /**
     * Type tags written into EarnIntegralItem.type; refreshLocalItems re-saves only records tagged
     * TASK or ZT, so a record with any other type, or none, is dropped on the next refresh.
     */
    public static final String TYPE_ZT = "ZT";
    public static final String TYPE_AYANG = "AYANG";
    public static final String TYPE_TASK = "TASK";

    public static EarnIntegralManager getInstance() {
        if (instance == null) {
            instance = new EarnIntegralManager();
        }
        return instance;
    }

    /**
     *
     * @param dataResult : 拉取到的全部数据
     */
    public void syncIntegralData(List<Object> dataResult) {
        try {
            // Only entries whose key is not yet stored are written, so a later pull never
            // overwrites a stored status; install entries are keyed by getUnique(), task entries
            // by their numeric id as a string.
            if (dataResult != null && !dataResult.isEmpty() && GlobalApp.getDbService() != null) {
                // 每次拉取后对数据进行同步
                for (int i = 0, size = dataResult.size(); i < size; i++) {
                    Object data = dataResult.get(i);
                    if (data instanceof EarnIntegralDataInfo) {
                        EarnIntegralDataInfo info = (EarnIntegralDataInfo) data;
                        String pack = info.getUnique();
                        if (!GlobalApp.getDbService().containsEarnItem(pack)) {
                            EarnIntegralItem item = new EarnIntegralItem();
                            item.setPack(pack);
                            // New install records always start at status "0".
                            item.setStatus("0");
                            // 第一次同步，根据上报类型来设置对应状态
                            if (5 == info.getEarnType()) {
                                // Only earn types 5 and 6 set a type here: ZT, unless the matching
                                // isPostComment or isPostBookComment check on that type is true,
                                // which leaves it null; for any other earn type setType is not
                                // called.
                                item.setType(EarnIntegralDataInfo.isPostComment(info.getEarnType()) ? null : TYPE_ZT);
                            } else if (6 == info.getEarnType()) {
                                item.setType(EarnIntegralDataInfo.isPostBookComment(info.getEarnType()) ? null : TYPE_ZT);
                            }
                            GlobalApp.getDbService().saveEarnItem(JsonUtils.toJson(item));
                        }
                    } else if (data instanceof TaskIntegralDataInfo) {
                        TaskIntegralDataInfo info = (TaskIntegralDataInfo) data;
                        if (!GlobalApp.getDbService().containsEarnItem(info.getId() + "")) {
                            EarnIntegralItem item = new EarnIntegralItem();
                            item.setPack(info.getId() + "");
                            // All three branches copy the server status as a string, so every task
                            // kind gets the same status value.
                            if (TaskIntegralDataInfo.isReadTask(info.getTargetType())) {
                                item.setStatus(info.getStatus() + "");
                            } else if (TaskIntegralDataInfo.isLiveTask(info.getTargetType())) {
                                item.setStatus(info.getStatus() + "");
                            } else {
                                item.setStatus(info.getStatus() + "");
                            }
                            item.setType(TYPE_TASK);
                            // The task's num is stored in the time field through its string form;
                            // a value that does not parse as a long throws NumberFormatException,
                            // which the RemoteException handler does not catch.
                            item.setTime(Long.parseLong(info.getNum() + ""));
                            item.setMyTaskId(info.getMyTaskId() + "");
                            GlobalApp.getDbService().saveEarnItem(JsonUtils.toJson(item));
                        } else {
                            // 已记录，且直播任务奖励已领取
                            if (TaskIntegralDataInfo.isLiveTask(info.getTargetType())
                                    && EarnIntegralItem.isGet(info.getStatus()+"")) {
                                // A task already stored is not rewritten; the only effect is that
                                // a live task whose server status counts as claimed per
                                // EarnIntegralItem.isGet sets the live-reward flag in AdDatePrefs.
                                AdDatePrefs.getInstance().setLiveRewardReceived(true);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步并根据补签记录将对应安装项设置成已主动补签
     * @param dataResult : 拉取到的全部数据
     * @param recordResult : 历史补签数据
     */
    public void syncAndReport(List<EarnIntegralDataInfo> dataResult,
                              List<EarnLogBean> recordResult) {
        // Both branches refresh first; with no make-up records nothing else happens, and a null db
        // service makes the whole call do nothing.
        if (GlobalApp.getDbService() != null) {
            if (recordResult != null && !recordResult.isEmpty()) {
                // The refresh clears the store and re-saves only TASK and ZT records, so it runs
                // before the records below are written and they are not passed through that clear.
                refreshLocalItems(dataResult);
                // 根据补签记录，更新安装项状态
                for (int i = 0, size = recordResult.size(); i < size; i++) {
                    EarnLogBean record = recordResult.get(i);
                    // Each record becomes a fresh item holding only its getEarnApkName() as pack
                    // and status "2"; a RemoteException on one record is printed and the loop
                    // moves on to the next.
                    EarnIntegralItem item = new EarnIntegralItem();
                    item.setPack(record.getEarnApkName());
                    item.setStatus("2");
                    try {
                        GlobalApp.getDbService().saveEarnItem(JsonUtils.toJson(item));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                refreshLocalItems(dataResult);
            }
        }
    }

    /**
     * 刷新本地存储的安装项和任务项数据，根据新拉取的数据，去除多余的数据项
     * @param dataResult
     */
    private void refreshLocalItems(List<EarnIntegralDataInfo> dataResult) {
        if (GlobalApp.getDbService() != null) {
            try {
                // zwData holds ZT records by pack so stale ones can be dropped by key; tasks holds
                // TASK records, which are re-saved unchanged.
                Map<String, EarnIntegralItem> zwData = new HashMap<>();
                List<EarnIntegralItem> tasks = new ArrayList<>();
                // Null entries and records of other types are gathered nowhere, so they do not
                // survive the clear below.
                String local = GlobalApp.getDbService().getEarnItems();
                List<EarnIntegralItem> items = (List<EarnIntegralItem>) JsonUtils.parseObjectWithType(local,
                        new com.google.gson.reflect.TypeToken<List<EarnIntegralItem>>() {
                        }.getType());
                if (items != null && !items.isEmpty()) {
                    for (EarnIntegralItem item : items) {
                        if (item != null) {
                            if (TYPE_TASK.equals(item.getType())) {
                                tasks.add(item);
                            } else if (TYPE_ZT.equals(item.getType())) {
                                zwData.put(item.getPack(), item);
                            }
                        }
                    }
                    items.clear();
                }

                // 先清空原数据然后在将转换后的数据保存
                GlobalApp.getDbService().clearEarnItems();
                // 将任务数据重新保存到本地
                GlobalApp.getDbService().saveEarnItems(JsonUtils.toJson(tasks));

                // Pruning runs only when there is server data and at least one ZT record;
                // otherwise every ZT record is written back as it was.
                if (dataResult != null && !dataResult.isEmpty() && !zwData.isEmpty()) {
                    // 过滤出所有可安装数据
                    List<EarnIntegralDataInfo> data = new ArrayList<>();
                    // Only entries passing isSkip are checked, so a ZT record whose pack matches
                    // no such entry is kept.
                    for (int i = 0, size = dataResult.size(); i < size; i++) {
                        EarnIntegralDataInfo info = dataResult.get(i);
                        if (EarnIntegralDataInfo.isSkip(info.getEarnType())) {
                            data.add(info);
                        }
                    }

                    for (EarnIntegralDataInfo info : data) {
                        String pack = null;
                        if (EarnIntegralDataInfo.isSkip(info.getEarnType())) {
                            pack = info.getUnique();

                            EarnIntegralItem item = zwData.get(pack);
                            if (item != null) {
                                // 若被点击过，就判断是否在规定的有效天数内
                                if (item.getTime() == null) {
                                    // A record with no stored time is removed whenever a skip
                                    // entry names its pack.
                                    zwData.remove(pack);
                                    continue;
                                }
                                // 去除已经失效的数据
                                if (!isWithinDays(item.getTime(), info.getEarnTimeLong())) {
                                    // Records older than the entry's getEarnTimeLong() calendar
                                    // days are dropped; see isWithinDays.
                                    zwData.remove(pack);
                                }
                            }
                        }
                    }
                    data.clear();
                }

                if (!zwData.isEmpty()) {
                    // 将转换后的数据保存
                    GlobalApp.getDbService().saveEarnItems(JsonUtils.toJson(zwData.values()));
                }
                zwData.clear();
                tasks.clear();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether the calendar day of time lies fewer than day days before today, counting by
     * DAY_OF_YEAR rather than elapsed hours. In the same year, stored day 100 and today day 103
     * give 3 < 3 for day 3, which is false, so the record is out of range; with day 4 it is true.
     */
    private boolean isWithinDays(long time, int day) {
        Calendar c = Calendar.getInstance();
        int todayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int todayYear = c.get(Calendar.YEAR);
        c.setTimeInMillis(time);
        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int year = c.get(Calendar.YEAR);
        if (todayYear != year) {
            int count = 0;
            // Across years, each full year from the stored year up to the one before this year
            // adds its length, with leap years by the Gregorian rule adding 366. For example,
            // stored day 364 of a 365-day year and today day 2 of the next year give 365 + (2 -
            // 364) = 3 days apart.
            for (int i = year; i < todayYear; i++) {
                if ((i % 4 == 0 && i % 100 != 0) || (i % 400 == 0)) {
                    // 闰年
                    count += 366;
                } else {
                    // 非闰年
                    count += 365;
                }
            }
            return (count + (todayOfYear - dayOfYear)) < day;
        }
        return (todayOfYear - dayOfYear) < day;
    }

    /**
     * 更新安装项
     * @param item
     */
    public void updateItem(EarnIntegralItem item) {
        if (GlobalApp.getDbService() != null) {
            try {
                if (item != null) {
                    // 以本地已存的数据为基础进行更新
                    EarnIntegralItem data = JsonUtils.parseObject(GlobalApp.getDbService()
                            .getEarnItem(item.getPack()), EarnIntegralItem.class);
                    // Only type, status, myTaskId and time are copied from the argument onto the
                    // stored copy, so other stored fields are kept; when nothing is stored under
                    // the pack, nothing is saved.
                    if (data != null) {
                        data.setType(item.getType());
                        data.setStatus(item.getStatus());
                        data.setMyTaskId(item.getMyTaskId());
                        data.setTime(item.getTime());
                        GlobalApp.getDbService().saveEarnItem(JsonUtils.toJson(data));
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取全部安装项
     */
    public List<EarnIntegralItem> getAllItems() {
        // Returns the parsed list of all stored records, or null when the db service is missing or
        // the call throws RemoteException.
        if (GlobalApp.getDbService() != null) {
            try {
                String local = GlobalApp.getDbService().getEarnItems();
                List<EarnIntegralItem> items = (List<EarnIntegralItem>) JsonUtils.parseObjectWithType(local,
                        new com.google.gson.reflect.TypeToken<List<EarnIntegralItem>>() {
                        }.getType());
                return items;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取某个安装项，通过包名
     * @param pack
     * @return
     */
    public EarnIntegralItem getItem(String pack) {
        if (GlobalApp.getDbService() != null) {
            try {
                String local = GlobalApp.getDbService().getEarnItem(pack);
                // Parses the single stored record for pack; null when the service is missing or a
                // RemoteException is thrown.
                return JsonUtils.parseObject(local, EarnIntegralItem.class);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 移除安装项
     * @param pack
     */
    public boolean removeItem(String pack) {
        if (GlobalApp.getDbService() != null) {
            try {
                // Returns false without calling remove when no record exists for pack, otherwise
                // whatever removeEarnItem reports.
                if (GlobalApp.getDbService().containsEarnItem(pack)) {
                    return GlobalApp.getDbService().removeEarnItem(pack);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 清理缓存的安装项目
     */
    public void clearCache() {
        try {
            // Removes the cached entry under "my_integral_data_key" first and then every stored
            // earn record; any exception is printed, so a failure in the first step also skips the
            // second.
            CacheManager.get(GlobalApp.getInstance()).remove("my_integral_data_key");

            if (GlobalApp.getDbService() != null) {
                GlobalApp.getDbService().clearEarnItems();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
