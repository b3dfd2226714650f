/*
 * Holds the sidebar configuration response: sidebar entries, the account, a live tab, hot search
 * words and a festival activities string. parseJson builds it from JSON and drops one specific
 * sidebar entry before returning the result.
 */
package com.ixneren.reader.index.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.readerapi.entity.BaseBean;
import com.common.libraries.util.WvLogger;

import java.util.List;

public class SliderBean extends BaseBean {
    private List<SidebarData> data;
    private AccountData user;
    private LiveTab live;
    private List<String> hotWords;
    private String festivalActivities;

    public String getFestivalActivities() {
        return festivalActivities;
    }

    public void setFestivalActivities(String festivalActivities) {
        this.festivalActivities = festivalActivities;
    }

    public List<SidebarData> getData() {
        return data;
    }

    public void setData(List<SidebarData> data) {
        this.data = data;
    }

    public AccountData getUser() {
        return user;
    }

    public void setUser(AccountData user) {
        this.user = user;
    }

    public LiveTab getLive() {
        return live;
    }

    public void setLive(LiveTab live) {
        this.live = live;
    }

    public List<String> getHotWords() {
        return hotWords;
    }

    public void setHotWords(List<String> hotWords) {
        this.hotWords = hotWords;
    }

    @Override
    public Object parseJson(String json) {
        // Null or empty input skips everything and returns null; unlike the other beans' parsers,
        // any exception thrown while parsing is not caught here.
        SliderBean sidebean = null;
        if (!TextUtils.isEmpty(json)) {
            // 去掉com.ixneren.reader.util.JXADUtil.JXNewsEmbedPortalActivity这个侧边栏配置
            WvLogger.i4(this, "SliderBean json is " + json);
            sidebean = JsonUtils.parseObject(json, SliderBean.class);

            if (sidebean != null && sidebean.data != null) {
                SidebarData sidebarData = null;
                // Only the first entry whose url contains the marker is found, because the loop
                // stops there, so a second matching entry would stay in the list.
                for (SidebarData data : sidebean.data) {
                    if (!TextUtils.isEmpty(data.getUrl()) && data.getUrl().contains("com.ixneren.reader.util.JXADUtil.JXNewsEmbedPortalActivity")) {
                        sidebarData = data;
                        break;
                    }
                }
                // Removal happens after the loop because removing from a standard list during a
                // for-each iteration can throw ConcurrentModificationException.
                if (sidebarData != null) {
                    sidebean.data.remove(sidebarData);
                }
            }
        }
        return sidebean;
    }
}
