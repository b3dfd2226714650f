/*
 * One module of the points page as deserialized, read-only data: an id, a module type and name,
 * two lists of promotion tasks sharing EarnIntegralDataInfo, and one list of TaskIntegralDataInfo
 * tasks. Each list is null when it was never filled.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 赚积分页的一个模块（一个标签页）：modelType 为模块类型，hdname 为模块名称；listZT/listSDK 为应用推广任务，listTask 为阅读、听书等任务。
 */
public class EarnIntegralData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int modelType;
    private String hdname;
    private List<EarnIntegralDataInfo> listZT;
    private List<EarnIntegralDataInfo> listSDK;
    private List<TaskIntegralDataInfo> listTask;

    public int getId() {
        return id;
    }

    public int getModelType() {
        return modelType;
    }

    public String getHdname() {
        return hdname;
    }

    public List<EarnIntegralDataInfo> getListZT() {
        return listZT;
    }

    public List<EarnIntegralDataInfo> getListSDK() {
        return listSDK;
    }

    public List<TaskIntegralDataInfo> getListTask() {
        return listTask;
    }
}
