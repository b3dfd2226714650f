/*
 * Response bean of five numeric fields parsed from JSON. parseJson is declared to return
 * VipStatusBean, so callers need no cast, and it returns null when there is nothing to parse.
 */
package com.ixneren.readerapi.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;

public class VipStatusBean extends BaseBean {

    private int isVip;
    private long chargeVipDate;
    private int vipPrice;
    private int vipMarkPrice;
    private int buyout;

    public VipStatusBean() {
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public long getChargeVipDate() {
        return chargeVipDate;
    }

    public void setChargeVipDate(long chargeVipDate) {
        this.chargeVipDate = chargeVipDate;
    }

    public int getVipPrice() {
        return vipPrice;
    }

    public void setVipPrice(int vipPrice) {
        this.vipPrice = vipPrice;
    }

    public int getVipMarkPrice() {
        return vipMarkPrice;
    }

    public void setVipMarkPrice(int vipMarkPrice) {
        this.vipMarkPrice = vipMarkPrice;
    }

    public int getBuyout() {
        return buyout;
    }

    public void setBuyout(int buyout) {
        this.buyout = buyout;
    }

    @Override
    public VipStatusBean parseJson(String json) {
        // Null or empty JSON returns null before parsing. A parse exception is printed and also
        // yields null, so null covers both missing and malformed input.
        VipStatusBean resBean = null;
        if (TextUtils.isEmpty(json))
            return resBean;
        try {
            resBean = JsonUtils.parseObject(json, VipStatusBean.class);
        } catch (Exception e) {
            resBean = null;
            e.printStackTrace();
        }
        return resBean;
    }
}
