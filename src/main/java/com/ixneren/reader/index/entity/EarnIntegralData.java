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

    public void setId(int id) {
        this.id = id;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public String getHdname() {
        return hdname;
    }

    public void setHdname(String hdname) {
        this.hdname = hdname;
    }

    public List<EarnIntegralDataInfo> getListZT() {
        return listZT;
    }

    public void setListZT(List<EarnIntegralDataInfo> listZT) {
        this.listZT = listZT;
    }

    public List<EarnIntegralDataInfo> getListSDK() {
        return listSDK;
    }

    public void setListSDK(List<EarnIntegralDataInfo> listSDK) {
        this.listSDK = listSDK;
    }

    public List<TaskIntegralDataInfo> getListTask() {
        return listTask;
    }

    public void setListTask(List<TaskIntegralDataInfo> listTask) {
        this.listTask = listTask;
    }
}
