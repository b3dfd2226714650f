/*
 * Keeps two client-side caches in CacheManager: a list of clicked install entries, deduplicated by
 * package name, and an EarnReadTimeBean of read tasks that adds up read time per task type.
 * addReadTime drives a reward chain: once the entry with id 998 reaches a read time of 120 or
 * more, reportReadReward calls reportEarnMoney. A non-empty reply triggers reportSignTask, and a
 * reply with code 0 shows a toast and removes the task through removeReadTask. The mutating
 * methods read the cached object, change it in memory and put it back under the same key.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

import android.text.TextUtils;

import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnReadTimeBean;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.entity.ZTAdApkDwonBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EarnMoneyCache {
    // 点击安装缓存
    private static final String EARN_MONEY_CLICK_DATA_KEY = "EARN_MONEY_CLICKED_DATA";
    /**
     * Cache key for the EarnReadTimeBean holding all read tasks.
     */
    private static final String EARN_READ_TASK_KEY = "earn_read_task_key";
    private static CacheManager cacheManager;

    private EarnMoneyCache() {
    }

    /**
     * Fetches the application's CacheManager on first use; synchronized so concurrent first calls
     * share one instance.
     */
    private static synchronized CacheManager getCache() {
        if (cacheManager == null) {
            cacheManager = CacheManager.get(GlobalApp.getInstance());
        }
        return cacheManager;
    }

    //存储点击下载位置
    public static void saveClickedData(EarnIntegralDataInfo data) {
        List<EarnIntegralDataInfo> list = (List<EarnIntegralDataInfo>) getCache().getAsObject(EARN_MONEY_CLICK_DATA_KEY);
        // A missing or empty list is replaced by a new one holding data; otherwise data is
        // appended only when no entry has the same package name, so the first saved entry for a
        // package is kept.
        if (list == null || list.isEmpty()) {
            list = new ArrayList<>();
            list.add(data);
            getCache().put(EARN_MONEY_CLICK_DATA_KEY, (Serializable) list);
        } else {
            int index = indexOfPackage(list, data);
            if (index < 0) {
                list.add(data);
            }
            getCache().put(EARN_MONEY_CLICK_DATA_KEY, (Serializable) list);
        }
    }

    private static int indexOfPackage(List<EarnIntegralDataInfo> list, EarnIntegralDataInfo info) {
        if (list == null || list.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < list.size(); i++) {
            EarnIntegralDataInfo data = list.get(i);
            // Entries with a null package name never match, and a null info matches nothing, so -1
            // is returned.
            if (data == null || info == null || (data.getPackageName() == null ||
                    !data.getPackageName().equals(info.getPackageName()))) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns the first entry whose package name equals pack, or null; equals is called on pack,
     * so pack must not be null here.
     */
    public static EarnIntegralDataInfo findByPackage(List<EarnIntegralDataInfo> list, String pack) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        Iterator<EarnIntegralDataInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            EarnIntegralDataInfo item = iterator.next();
            if (pack.equals(item.getPackageName())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Inserts task, or replaces the stored task with the same id, then writes the whole bean back.
     */
    public static void saveReadTask(EarnReadTimeData task) {
        EarnReadTimeBean bean = (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY);
        if (bean == null) {
            bean = new EarnReadTimeBean();
            ArrayList<EarnReadTimeData> list = new ArrayList<>();
            list.add(task);
            bean.setData(list);
        } else {
            List<EarnReadTimeData> data = bean.getData();
            // 查找是否已经记录了该任务(查找依据：任务id)
            int index = indexOfTask(data, task.getId());
            if (index > -1) {
                data.set(index, task);
            } else {
                data.add(task);
            }
            bean.setData(data);
        }
        getCache().put(EARN_READ_TASK_KEY, bean);
    }

    private static int indexOfTask(List<EarnReadTimeData> list, int id) {
        if (list == null || list.isEmpty()) {
            return -1;
        }

        for (int i = 0, size = list.size(); i < size; i++) {
            EarnReadTimeData data = list.get(i);
            if (data != null && data.getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adds readTime to every stored entry whose type matches, regardless of id; does nothing when
     * no bean is cached.
     */
    public static void addReadTime(int readTime, int type) {
        EarnReadTimeBean bean = (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY);
        if (bean != null) {
            List<EarnReadTimeData> data = bean.getData();
            if (data != null && !data.isEmpty()) {
                for (EarnReadTimeData entity : data) {
                    if (entity.getType() == type) {
                        entity.setReadtime(entity.getReadtime() + readTime);
                        entity.setType(type);
                        // 阅读任务
                        if (entity.getReadtime() >= 120 && entity.getId() == 998) {
                            // The check runs after each addition, so the report is sent on every
                            // matching call once the total reaches the threshold, until the entry
                            // is removed: 100 plus 30 gives 130, which passes 120 and calls
                            // reportReadReward.
                            reportReadReward(entity.getMyTaskId(), entity.getId());
                        }
                    }
                }
            }
            // Written back even when no entry matched.
            getCache().put(EARN_READ_TASK_KEY, bean);
        }
    }

    /**
     * Returns the read time of the entry matching both type and id, or 0 when none matches.
     */
    public static int getReadTime(int type, int id) {
        EarnReadTimeBean bean = (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY);
        if (bean != null) {
            List<EarnReadTimeData> data = bean.getData();
            if (data != null && !data.isEmpty()) {
                for (EarnReadTimeData entity : data) {
                    if (entity.getType() == type && entity.getId() == id) {
                        return entity.getReadtime();
                    }
                }
            }
        }
        return 0;
    }

    public static void removeReadTask(int type, int id) {
        EarnReadTimeBean bean = (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY);
        if (bean != null) {
            List<EarnReadTimeData> data = bean.getData();
            if (data != null && !data.isEmpty()) {
                EarnReadTimeData remove = null;
                // When several entries match both type and id, only the last one found is removed.
                for (int i = 0; i < data.size(); i++) {
                    EarnReadTimeData entity = data.get(i);
                    if (entity.getType() == type) {
                        if (entity.getId() == id) {
                            remove = entity;
                        }
                    }
                }
                if (remove != null) {
                    data.remove(remove);
                }
            }
            getCache().put(EARN_READ_TASK_KEY, bean);
        }
    }

    public static ZTAdApkDwonBean getApkDownBean(String key) {
        return (ZTAdApkDwonBean) getCache().getAsObject(key);
    }

    /**
     * True whenever a bean is cached, even one with an empty task list.
     */
    public static boolean hasReadTask() {
        return (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY) != null;
    }

    /**
     * True when any entry has id 998, whatever its type.
     */
    public static boolean hasReadTask998() {
        EarnReadTimeBean bean = (EarnReadTimeBean) getCache().getAsObject(EARN_READ_TASK_KEY);
        if (bean != null) {
            List<EarnReadTimeData> data = bean.getData();
            if (data != null && !data.isEmpty()) {
                EarnReadTimeData result = null;
                for (int i = 0; i < data.size(); i++) {
                    EarnReadTimeData entity = data.get(i);
                    if (entity.getId() == 998) {
                        result = entity;
                    }
                }
                return result != null;
            }
        }
        return false;
    }

    private static void reportReadReward(final int myTaskId, final int id) {
        // Reports with "2" and myTaskId; any non-empty response, whatever the exception argument,
        // continues to reportSignTask.
        ApiRequests.reportEarnMoney(new ResponseListener<String>() {
            @Override
            public void onResponse(String data, RequestDataException exception) {
                if (!TextUtils.isEmpty(data)) {
                    //补签任务完成
                    reportSignTask(myTaskId, id);
                }
            }
        }, "2", myTaskId);
    }

    private static void reportSignTask(final int myTaskId, final int id) {
        ApiRequests.reportEarnTask(new ResponseListener<EarnReportTaskBean>() {
            @Override
            public void onResponse(EarnReportTaskBean data, RequestDataException exception) {
                // Only a reply without exception and with code 0 completes the chain; removal uses
                // type 2, so an entry of another type with this id stays cached.
                if (exception == null && data != null) {
                    if (data.getCode() == 0) {
                        ToastUtil.showToast("您的补签任务已完成~");
                        removeReadTask(2, id);
                    }
                }
            }
        }, id, 2, myTaskId, 2);
    }
}
