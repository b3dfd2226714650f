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

    public void setId(int id) {
        this.id = id;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskDisp() {
        return taskDisp;
    }

    public void setTaskDisp(String taskDisp) {
        this.taskDisp = taskDisp;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getMyTaskId() {
        return myTaskId;
    }

    public void setMyTaskId(int myTaskId) {
        this.myTaskId = myTaskId;
    }

    public int getRewardIntegral() {
        return rewardIntegral;
    }

    public void setRewardIntegral(int rewardIntegral) {
        this.rewardIntegral = rewardIntegral;
    }

    public int getMortgageIntegral() {
        return mortgageIntegral;
    }

    public void setMortgageIntegral(int mortgageIntegral) {
        this.mortgageIntegral = mortgageIntegral;
    }

    public static boolean isReadTask(int targetType) {
        return targetType == 2;
    }

    public static boolean isLiveTask(int targetType) {
        return targetType == 3;
    }
}
