/*
 * Response body of the task report, parsed by parseJson into integral, status and myTaskId on top
 * of BaseBean, whose getCode() EarnMoneyCache checks for 0. The static checks test status codes 1,
 * 4 and 5, which EarnReportTaskRequest describes as task to be claimed, completed but unclaimed,
 * and completed and claimed.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

public class EarnReportTaskBean extends BaseBean {
    int integral, status, myTaskId;

    public int getMyTaskId() {
        return myTaskId;
    }

    public void setMyTaskId(int myTaskId) {
        this.myTaskId = myTaskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public static boolean isReceiveTask(int status) {
        return status == 1;
    }

    public static boolean isReceiveReward(int status) {
        return status == 4;
    }

    public static boolean isReceive(int status) {
        return status == 5;
    }

    @Override
    public Object parseJson(String json) {
        // Null or empty json yields null instead of being parsed.
        return !TextUtils.isEmpty(json) ? JsonUtils.parseObject(json, EarnReportTaskBean.class) : null;
    }

    @Override
    public String toString() {
        return "EarnReportTaskBean{" +
                "myTaskId=" + myTaskId +
                ", status=" + status +
                ", integral=" + integral +
                '}';
    }
}
