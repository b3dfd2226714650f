/*
 * Holds one points-earned entry: the amount, the time and the description.
 */
package com.ixneren.reader.integral.model;

/**
 * 积分获得记录的一条：获得的积分、时间、说明。
 */
public class IntegralRecord {

    /**
     * Amount earned. IntegralGotRecordAdapter shows it with a plus sign.
     */
    private int unitIntegral;
    private String createTime;
    private String comment;

    public int getUnitIntegral() {
        return unitIntegral;
    }

    public void setUnitIntegral(int unitIntegral) {
        this.unitIntegral = unitIntegral;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
