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

    public void setData(List<DataBean> data) {
        this.data = data;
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

        public void setName(String name) {
            this.name = name;
        }

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        public static class ListBean implements Serializable {
            private int type;
            private List<ItemBean> item;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public List<ItemBean> getItem() {
                return item;
            }

            public void setItem(List<ItemBean> item) {
                this.item = item;
            }

            public static class ItemBean implements Serializable {
                private String name;
                private String actionUrl; // 榜单链接，其中的 bdid 参数为榜单id
                private int type;
                private long bdid;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getActionUrl() {
                    return actionUrl;
                }

                public void setActionUrl(String actionUrl) {
                    this.actionUrl = actionUrl;
                }

                public int getType() {
                    return type;
                }

                public void setType(int type) {
                    this.type = type;
                }

                public long getBdid() {
                    return bdid;
                }

                public void setBdid(Long bdid) {
                    this.bdid = bdid == null ? 0 : bdid;
                }
            }
        }
    }
}
