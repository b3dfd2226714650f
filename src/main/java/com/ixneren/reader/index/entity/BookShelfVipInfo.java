/*
 * Bookshelf VIP status parsed from JSON. data carries the isVip flag and a gift bag with its id
 * and day count. parseJson returns a new instance from JsonUtils.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 书架的VIP信息：isVip（0 非VIP，1 VIP），以及非VIP用户可领取的礼包。
 */
public class BookShelfVipInfo extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookShelfVipInfo.class);
    }

    public static class DataBean implements Serializable {
        private int isVip;
        /**
         * Stays null when the response carries no gift bag, so check it before calling getId or
         * getDays.
         */
        private GiftBagBean giftBag;

        public int getIsVip() {
            return isVip;
        }

        /**
         * isVip is the only value in this tree with a setter. It can be changed after parsing
         * while the gift bag stays as received.
         */
        public void setIsVip(int isVip) {
            this.isVip = isVip;
        }

        public GiftBagBean getGiftBag() {
            return giftBag;
        }

        public static class GiftBagBean implements Serializable {
            private long id;
            private int days; // 礼包的免费天数

            public long getId() {
                return id;
            }

            public int getDays() {
                return days;
            }
        }
    }
}
