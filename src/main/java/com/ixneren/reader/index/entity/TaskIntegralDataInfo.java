/*
 * One task on the points page as deserialized, read-only data: ids, sort order, name, description,
 * logo, target type, status, target time, and the reward and deposit points. Two static helpers
 * classify a raw target type without needing an instance.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 赚积分页中的一个任务（阅读计时、听书计时等）。targetType：2 阅读任务，3 听书任务；status 为任务状态。
 */
public class TaskIntegralDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int taskId;
    private int idx; // 排序序号
    private String taskName;
    private String taskDisp; // 任务描述
    private String logoUrl;
    private int targetType;
    private int status;
    private int num; // 目标时长
    private int myTaskId; // 领取任务后服务端返回的id
    private int rewardIntegral; // 奖励积分
    private int mortgageIntegral; // 领取任务需抵押的积分

    public int getId() {
        return id;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getIdx() {
        return idx;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskDisp() {
        return taskDisp;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getStatus() {
        return status;
    }

    public int getNum() {
        return num;
    }

    public int getMyTaskId() {
        return myTaskId;
    }

    public int getRewardIntegral() {
        return rewardIntegral;
    }

    public int getMortgageIntegral() {
        return mortgageIntegral;
    }

    public static boolean isReadTask(int targetType) {
        // Static, so a raw type can be tested before any object exists. For example, isReadTask(2)
        // is true and isReadTask(3) is false. Any value other than 2 or 3 fails both helpers.
        return targetType == 2;
    }

    public static boolean isLiveTask(int targetType) {
        return targetType == 3;
    }
}
