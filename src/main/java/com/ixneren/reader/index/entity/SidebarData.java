/*
 * One sidebar menu entry as deserialized, read-only data: id, name, icon, link, notice flag and
 * tip text.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 侧边栏菜单的一项（id 为 "100" 时是分割线）。isNotice 为 1 时显示提醒。
 */
public class SidebarData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String icon;
    private String url;
    private int isNotice;
    private String tips;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public int getIsNotice() {
        return isNotice;
    }

    public String getTips() {
        return tips;
    }

    public boolean isNotice() {
        // Turns the int flag into a boolean. Only 1 counts, so 0, 2 or any other value reads as no
        // notice.
        return isNotice == 1;
    }
}
