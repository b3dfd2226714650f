/*
 * Serializable holder for a reading-time earning task record: a task id, a record id, a read time,
 * a type code and a date string, with no logic beyond getters and setters.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 赚取阅读时长时任务对象
 */

public class EarnReadTimeData implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    private int myTaskId;
    private int id;
    private int readtime;
    private int type;
    private String datatime;

    public int getMyTaskId() {
        return myTaskId;
    }

    public void setMyTaskId(int myTaskId) {
        this.myTaskId = myTaskId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReadtime() {
        return readtime;
    }

    public void setReadtime(int readtime) {
        this.readtime = readtime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public String getDatatime() {
        return datatime;
    }
}
