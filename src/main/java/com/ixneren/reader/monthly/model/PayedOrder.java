/*
 * Holds one paid monthly order: the original and paid prices in cents, the period's start and end
 * dates, and the order time. MonthlyRecordAdapter formats it for the record list.
 */
package com.ixneren.reader.monthly.model;

/**
 * 已支付的包月订单：原价和实付（单位：分）、包月起止日期、下单时间。
 */
public class PayedOrder {

    /**
     * Both prices are in cents. MonthlyRecordAdapter divides by 100 to show yuan, so 990 becomes
     * 9.9.
     */
    private int oldPrice;
    private int price;
    /**
     * Dates are text and are shown as given.
     */
    private String startDate;
    private String endDate;
    private String createTime;

    public int getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
