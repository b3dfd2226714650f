/*
 * One page of a ranking list parsed from JSON. data carries the page index and the rows, and each
 * row reuses the exchange-board book fields through DataListBean. parseJson returns a fresh
 * instance from JsonUtils.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 一页排行榜书籍。
 */
public class BookRankingsListBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookRankingsListBean.class);
    }

    public static class DataBean implements Serializable {
        private int index;
        private List<DataListBean> dataList;

        public int getIndex() {
            return index;
        }

        public List<DataListBean> getDataList() {
            return dataList;
        }

        /** The same book row as the board exchange list. */
        public static class DataListBean extends BoardExchangeBookBean.DataBean {
        }
    }
}
