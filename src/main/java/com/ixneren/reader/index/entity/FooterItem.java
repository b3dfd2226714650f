package com.ixneren.reader.index.entity;

/**
 * 列表末尾的“加载更多”行。state：0 隐藏，1 加载中，2 加载失败（其他值由列表自定）；
 * data 为页脚前的最后一项数据。
 */
public class FooterItem {
    public int state;
    private Object data;

    public FooterItem(int state, Object data) {
        this.state = state;
        this.data = data;
    }

    public void update(int state, Object data) {
        this.state = state;
        this.data = data;
    }

    /**
     * 同 {@link #update(int, Object)}。
     */
    public void addItem(int state, Object data) {
        update(state, data);
    }

    public Object getData() {
        return data;
    }

    /**
     * 同 {@link #getData()}。
     */
    public Object getItem() {
        return data;
    }
}
