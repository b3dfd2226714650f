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

        public static class DataListBean implements Serializable {
            private String bookid;
            private String newBookName;
            private String authorName;
            private String cover;
            private String intro;
            private String wordCount; // 字数文字
            private String categoryName;
            private String categoryColor; // 分类颜色，如 "#ff6600"

            public String getBookid() {
                return bookid;
            }

            public String getNewBookName() {
                return newBookName;
            }

            public String getAuthorName() {
                return authorName;
            }

            public String getCover() {
                return cover;
            }

            public String getIntro() {
                return intro;
            }

            public String getWordCount() {
                return wordCount;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public String getCategoryColor() {
                return categoryColor;
            }
        }
    }
}
