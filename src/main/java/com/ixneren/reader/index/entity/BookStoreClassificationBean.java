/*
 * Store categories parsed from JSON as a three-level tree. Each DataBean is a top-level category,
 * each ListBean a typed group inside it, and each ItemBean a sub-category with id, name, type and
 * position. parseJson returns a fresh instance built by JsonUtils rather than filling the
 * receiver.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 书城分类：一级分类（name）→ 分组（type，11/12 为二级分类的网格/列表）→ 二级分类（item）。
 */
public class BookStoreClassificationBean extends BaseBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookStoreClassificationBean.class);
    }

    public static class DataBean implements Serializable {
        private String name;
        private List<ListBean> list;

        public String getName() {
            return name;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean implements Serializable {
            private int type;
            private List<ItemBean> item;

            public int getType() {
                return type;
            }

            public List<ItemBean> getItem() {
                return item;
            }

            public static class ItemBean implements Serializable {
                private int id;
                private String name;
                private int type;
                private int position;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public int getType() {
                    return type;
                }

                /**
                 * An item's type can be rewritten after parsing and is read back by getType,
                 * independent of the enclosing ListBean's type.
                 */
                public void setType(int type) {
                    this.type = type;
                }

                /**
                 * position has a setter but no getter in this class, so nothing here reads it
                 * back.
                 */
                public void setPosition(int position) {
                    this.position = position;
                }
            }
        }
    }
}
