/*
 * Holds a user's monthly subscription state: whether it is active, its end time, and the original
 * and current prices in cents, with plain getters and setters.
 */
package com.ixneren.reader.monthly.model;

/**
 * 包月信息：是否包月、到期时间、原价和现价（单位：分）。
 */
public class MonthlyInfo {

    private String endTime;
    private boolean vip;
    /**
     * Prices are whole cents, so 1990 means 19.90.
     */
    private int oldVipPrice;
    private int vipPrice;

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getOldVipPrice() {
        return oldVipPrice;
    }

    public void setOldVipPrice(int oldVipPrice) {
        this.oldVipPrice = oldVipPrice;
    }

    public int getVipPrice() {
        return vipPrice;
    }

    public void setVipPrice(int vipPrice) {
        this.vipPrice = vipPrice;
    }
}
