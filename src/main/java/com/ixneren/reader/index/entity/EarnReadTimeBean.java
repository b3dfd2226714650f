/*
 * Serializable wrapper around a list of EarnReadTimeData entries, read and replaced whole through
 * getData and setData. The list stays null until it is set.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 阅读、听书计时任务的本地记录。
 */
public class EarnReadTimeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<EarnReadTimeData> data;

    public List<EarnReadTimeData> getData() {
        return data;
    }

    public void setData(List<EarnReadTimeData> data) {
        this.data = data;
    }
}
