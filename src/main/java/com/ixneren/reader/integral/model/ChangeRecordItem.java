/*
 * Holds one prize exchanged with points: its name, record id, time, points spent and prize image
 * URL, with plain getters and setters.
 */
package com.ixneren.reader.integral.model;

/**
 * 积分兑换记录的一条：奖品、记录 id、时间、花掉的积分、奖品图。
 */
public class ChangeRecordItem {

    private String prizeName;
    private String id;
    /**
     * The update time is what the record list shows as the record time.
     */
    private String updateTime;
    /**
     * Points spent. IntegralChangeRecordAdapter adds a minus sign when showing it.
     */
    private int integral;
    private String prizeImg;

    public String getPrizeName() {
        return prizeName;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public String getPrizeImg() {
        return prizeImg;
    }

    public void setPrizeImg(String prizeImg) {
        this.prizeImg = prizeImg;
    }
}
