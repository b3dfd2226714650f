/*
 * One page of a store sub-category parsed from JSON. dataList holds the book rows, which reuse the
 * exchange-board row fields. cateListTwo holds the filters: the third-level category choices plus
 * the selected category, sort type and book status. Unlike the other list beans, both sit at the
 * top level rather than under data. parseJson returns a new instance from JsonUtils.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 书城二级分类下的一页书籍，及其筛选条件（三级分类、排序、连载状态）。
 */
public class BookStoreListBean extends BaseBean {
    private List<DataListBean> dataList;
    private CateListTwoBean cateListTwo;

    public List<DataListBean> getDataList() {
        return dataList;
    }

    public CateListTwoBean getCateListTwo() {
        return cateListTwo;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookStoreListBean.class);
    }

    public static class CateListTwoBean implements Serializable {
        private List<ThirdCateListBean> thirdCateList;
        /**
         * The three selected filter values have setters, so they can be changed locally after a
         * page is parsed. The thirdCateList choices are read-only.
         */
        private int thirdCateId;
        private int sortType;
        private int bookStatus;

        public List<ThirdCateListBean> getThirdCateList() {
            return thirdCateList;
        }

        public int getThirdCateId() {
            return thirdCateId;
        }

        public void setThirdCateId(int thirdCateId) {
            this.thirdCateId = thirdCateId;
        }

        public int getSortType() {
            return sortType;
        }

        public void setSortType(int sortType) {
            this.sortType = sortType;
        }

        public int getBookStatus() {
            return bookStatus;
        }

        public void setBookStatus(int bookStatus) {
            this.bookStatus = bookStatus;
        }

        public static class ThirdCateListBean implements Serializable {
            private int id;
            private String name;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }

    /** The same book row as the board exchange list. */
    public static class DataListBean extends BoardExchangeBookBean.DataBean {
    }
}
