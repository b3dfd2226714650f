/*
 * Ranking categories parsed from JSON as a three-level tree. Each DataBean is a named group, each
 * ListBean in it a typed section, and each ItemBean one ranking with its name, link, type and
 * numeric id. parseJson returns a new instance built by JsonUtils rather than filling the
 * receiver.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 排行榜分类：分组（name）→ 类型（type）→ 榜单（item）。
 */
public class BookRankingsClassificationBean extends BaseBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookRankingsClassificationBean.class);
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
                private String name;
                private String actionUrl; // 榜单链接，其中的 bdid 参数为榜单id
                private int type;
                private long bdid;

                public String getName() {
                    return name;
                }

                public String getActionUrl() {
                    return actionUrl;
                }

                /**
                 * ItemBean has setType but no getType, so a type written here is not read back
                 * through this class.
                 */
                public void setType(int type) {
                    this.type = type;
                }

                public long getBdid() {
                    return bdid;
                }

                public void setBdid(Long bdid) {
                    // Takes a boxed Long so that a missing id becomes 0 instead of failing on
                    // unboxing. For example, setBdid(null) leaves getBdid() at 0, and setBdid(42L)
                    // gives 42.
                    this.bdid = bdid == null ? 0 : bdid;
                }
            }
        }
    }
}
