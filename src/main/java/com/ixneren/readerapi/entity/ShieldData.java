/*
 * Holds the ad-shield reply. There are setters for code, isNew, isVip and data, but only data has
 * a getter, so the other three are written and never read inside this class.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 新用户渠道的广告屏蔽：data.advId 中的广告位不展示。
 */
public class ShieldData implements Serializable {
    private int code;
    private boolean isNew;
    private boolean isVip;
    private DataBean data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {
        private String channelId;
        /**
         * Starts as an empty list, so getAdvId is non-null on a fresh object, though setAdvId can
         * still replace it with null.
         */
        private List<String> advId = new ArrayList<String>();

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public List<String> getAdvId() {
            return advId;
        }

        public void setAdvId(List<String> advId) {
            this.advId = advId;
        }
    }
}
