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

    public void setData(DataBean data) {
        this.data = data;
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

        public void setIndex(int index) {
            this.index = index;
        }

        public List<DataListBean> getDataList() {
            return dataList;
        }

        public void setDataList(List<DataListBean> dataList) {
            this.dataList = dataList;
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

            public void setBookid(String bookid) {
                this.bookid = bookid;
            }

            public String getNewBookName() {
                return newBookName;
            }

            public void setNewBookName(String newBookName) {
                this.newBookName = newBookName;
            }

            public String getAuthorName() {
                return authorName;
            }

            public void setAuthorName(String authorName) {
                this.authorName = authorName;
            }

            public String getCover() {
                return cover;
            }

            public void setCover(String cover) {
                this.cover = cover;
            }

            public String getIntro() {
                return intro;
            }

            public void setIntro(String intro) {
                this.intro = intro;
            }

            public String getWordCount() {
                return wordCount;
            }

            public void setWordCount(String wordCount) {
                this.wordCount = wordCount;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public void setCategoryName(String categoryName) {
                this.categoryName = categoryName;
            }

            public String getCategoryColor() {
                return categoryColor;
            }

            public void setCategoryColor(String categoryColor) {
                this.categoryColor = categoryColor;
            }
        }
    }
}
