/*
 * Carries the points-earning response, made up of current points, login day count, a timestamp, a
 * date string, a log list and a task list. parseJson turns a JSON string into a fresh instance,
 * and callers then read that instance through the getters.
 */
package com.ixneren.reader.index.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;
import com.common.libraries.util.WvLogger;

import java.util.List;

/**
 * 赚取积分相关Bean对象
 */
public class EarnIntegralBean extends BaseBean {
    /**
     * 当前日期
     */
    private String dataTime;

    /**
     * 当前积分
     */
    private int integral;

    /**
     * 登录了多少天
     */
    private int loginNum;

    private double InteDouble;

    private long currTime;// 当前时间

    private List<EarnLogBean> listLog;

    private List<EarnIntegralData> listObj;

    public List<EarnIntegralData> getListObj() {
        return listObj;
    }

    public void setListObj(List<EarnIntegralData> listObj) {
        this.listObj = listObj;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public List<EarnLogBean> getListLog() {
        return listLog;
    }

    public void setListLog(List<EarnLogBean> listLog) {
        this.listLog = listLog;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getLoginNum() {
        return loginNum;
    }

    public void setLoginNum(int loginNum) {
        this.loginNum = loginNum;
    }

    public double getInteDouble() {
        return InteDouble;
    }

    public void setInteDouble(double inteDouble) {
        InteDouble = inteDouble;
    }

    public long getCurrTime() {
        return currTime;
    }

    public void setCurrTime(long currTime) {
        this.currTime = currTime;
    }

    @Override
    public Object parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        EarnIntegralBean bean = null;
        // Logs the whole raw JSON before parsing, so it is recorded even when parsing then fails.
        WvLogger.i4(this, "EarnIntegralBean json>>>>>>>>>>>>>>" + json);
        try {
            // Any exception from parsing is swallowed and bean stays null, so callers get null
            // both for "no data" and for "bad data".
            bean = JsonUtils.parseObject(json, EarnIntegralBean.class);
        } catch (Exception e) {
            // 解析失败时返回null
        }
        return bean;
    }
}
