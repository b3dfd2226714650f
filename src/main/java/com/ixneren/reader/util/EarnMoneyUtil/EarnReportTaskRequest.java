/*
 * Builds the task report request: the constructor takes the host from UrlConfig.earnReportTask()
 * and keeps the task id, status, myTaskId and type. getQueryParamsMap sends these values, together
 * with the current user id, as query parameters.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class EarnReportTaskRequest extends UrlRequest {

    private int taskId;
    // status定义,1:任务待领取; 4:任务已完成未领取; 5:任务已完成已领取
    private int status;
    private int myTaskId;
    private int type;

    public EarnReportTaskRequest(int taskId, int status, int myTaskId, int type) {
        super(UrlManager.UrlConfig.earnReportTask().getDomainName(), 0);
        this.taskId = taskId;
        this.status = status;
        this.myTaskId = myTaskId;
        this.type = type;
    }

    @Override
    public String getPath() {
        return UrlManager.UrlConfig.earnReportTask().getRequestAddress();
    }

    @Override
    public Map<String, String> getFormParamsMap() {
        // No form body; every value travels in the query.
        return null;
    }

    @Override
    public Map<String, String> getQueryParamsMap() {
        // Each value becomes a string by concatenation, and uid is read from GlobalApp each time
        // the map is built.
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + GlobalApp.getInstance().getMyUserId());
        params.put("taskid", "" + taskId);
        params.put("status", "" + status);
        params.put("type", "" + type);
        params.put("myTaskId", "" + myTaskId);
        return params;
    }
}
