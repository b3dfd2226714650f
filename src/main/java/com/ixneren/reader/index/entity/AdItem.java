/*
 * Holds one ad slot in a list, keyed by its slot string advId. equals and hashCode use only advId,
 * so two items for the same slot match in sets and maps even when their numeric ids, ad objects or
 * times differ. The ad object is one Object field, reached through three getters and two setters.
 * createTime is likewise set under two names.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.ads.bean.AdvertData;

/**
 * 列表中的一个广告位。advId 为广告位编号（如 "GG-74"），同一广告位的两个 AdItem 视为相等；
 * adData 为填充该位的广告对象（服务端广告数据或某个 SDK 的原生广告）。
 */
public class AdItem {
    private String advId;
    private int id;
    /**
     * The numeric ad id is written only by setAdId(int), and no getter returns it; getAdId()
     * returns the slot string instead.
     */
    private int adId;
    private AdvertData advertData;
    private Object adData;
    private long createTime;

    public AdItem(String advId) {
        this.advId = advId;
    }

    public String getAdvId() {
        return advId;
    }

    /**
     * 广告位编号，同 {@link #getAdvId()}（调用方以此作为上报的 adId）。
     */
    public String getAdId() {
        return advId;
    }

    /**
     * 从同一广告位的另一项复制时使用。
     */
    public void setAdId(String advId) {
        // Which setAdId overload runs depends on the argument type. A String replaces the slot key
        // that equals and hashCode rely on, so changing it while the item is a HashSet member or
        // map key leaves it in the wrong bucket. An int only sets the numeric id.
        this.advId = advId;
    }

    /**
     * 广告数据中的数字广告id。
     */
    public void setAdId(int adId) {
        this.adId = adId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AdvertData getAdvertData() {
        return advertData;
    }

    public void setAdvertData(AdvertData advertData) {
        this.advertData = advertData;
    }

    public Object getAdData() {
        return adData;
    }

    /**
     * 同 {@link #getAdData()}。
     */
    public Object getAdObject() {
        return adData;
    }

    /**
     * 同 {@link #getAdData()}。
     */
    public Object getNativeData() {
        return adData;
    }

    public void setAdData(Object adData) {
        this.adData = adData;
    }

    /**
     * 同 {@link #setAdData(Object)}。
     */
    public void setNativeData(Object nativeData) {
        this.adData = nativeData;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * 同 {@link #setCreateTime(long)}。
     */
    public void setTimestamp(long timestamp) {
        this.createTime = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Items with a null advId never equal each other, not even when both are null. Only the
        // same instance matches, through the identity check above.
        return o instanceof AdItem && advId != null && advId.equals(((AdItem) o).advId);
    }

    @Override
    public int hashCode() {
        return advId == null ? 0 : advId.hashCode();
    }
}
