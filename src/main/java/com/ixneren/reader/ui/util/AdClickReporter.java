/*
 * Sends earn-integral task completions through ApiRequests.addEarnIntegral and keeps local task
 * items in step with them. reportTask stores an item as taken (status "1") in the database
 * service, and report marks it finished (status "2") once the server accepts the completion. The
 * reportClick and reportAdClick overloads only forward to the five-argument report. Results arrive
 * later in the ResponseListener, so a report call returns before the server answers.
 */
package com.ixneren.reader.ui.util;

import android.os.RemoteException;

import com.common.libraries.util.WvLogger;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.mianfeia.book.R;

/**
 * 赚积分任务的点击/完成上报（addEarnIntegral：earnId、名称、etype、adType），以及任务报名的本地记录。
 * report / reportClick / reportAdClick 是调用方对同一上报的不同叫法。
 */
public class AdClickReporter {

    private static final String TAG = AdClickReporter.class.getSimpleName();

    // EarnIntegralItem 的状态值：1 已领取（报名），2 已完成
    private static final String STATUS_GET = "1";
    private static final String STATUS_FINISH = "2";

    private AdClickReporter() {
    }

    public static void report(int earnId, int etype, int adType, String name) {
        report(earnId, etype, adType, name, null);
    }

    /**
     * 上报一次任务完成；服务端接受（code 0，或 2 表示已领过）后，把对应的本地任务项记为已完成。
     */
    public static void report(int earnId, int etype, int adType, String name, final EarnIntegralItem item) {
        WvLogger.i3(TAG, "report earnId=" + earnId + ", etype=" + etype + ", adType=" + adType + ", name=" + name);
        // A null name is sent as an empty string, so the request never carries null.
        ApiRequests.addEarnIntegral(earnId, name == null ? "" : name, etype, adType, new ResponseListener<EarnIntegralAddBean>() {
            @Override
            public void onResponse(EarnIntegralAddBean result, RequestDataException exception) {
                // Network errors and missing bodies are dropped silently: there is no toast and
                // the local item keeps its status.
                if (exception != null || result == null) {
                    return;
                }
                // Code 0 is a fresh award and 2 an award already given. Both count as done, so the
                // item is still marked finished; any other code changes nothing.
                if (result.getCode() == 0 || result.getCode() == 2) {
                    ToastUtil.showToast(result.getCode() == 0 ? R.string.txt_earn_integral_success
                            : R.string.txt_earn_integral_again);
                    if (item != null) {
                        item.setStatus(STATUS_FINISH);
                        EarnIntegralManager.getInstance().updateItem(item);
                    }
                }
            }
        });
    }

    public static void reportClick(int earnId, int etype, int adType, String name) {
        report(earnId, etype, adType, name, null);
    }

    public static void reportClick(int earnId, int etype, int adType, String name, EarnIntegralItem item) {
        report(earnId, etype, adType, name, item);
    }

    public static void reportAdClick(int earnId, int etype, int adType, String name) {
        report(earnId, etype, adType, name, null);
    }

    /**
     * 任务报名：把任务项以“已领取”状态存入本地（完成时再由 report 上报），并提示。
     */
    public static void reportTask(int adType, EarnIntegralItem item, int toastResId) {
        if (item == null) {
            return;
        }
        WvLogger.i3(TAG, "reportTask adType=" + adType + ", pack=" + item.getPack());
        item.setStatus(STATUS_GET);
        // Without the database service the item is not saved, but its status field has already
        // changed and the toast still shows.
        if (GlobalApp.getDbService() != null) {
            try {
                GlobalApp.getDbService().saveEarnItem(JsonUtils.toJson(item));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        ToastUtil.showToast(toastResId);
    }
}
