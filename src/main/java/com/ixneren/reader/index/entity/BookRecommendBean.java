package com.ixneren.reader.index.entity;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 读完一本书后：本书状态（bookStatue 为 "03" 表示已完结）与推荐的其他书籍。
 */
public class BookRecommendBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookRecommendBean.class);
    }

    public static class DataBean implements Serializable {
        private ThisBookInfoBean thisBookInfo;
        private List<OtherBookInfoBean> otherBookInfo;

        public ThisBookInfoBean getThisBookInfo() {
            return thisBookInfo;
        }

        public void setThisBookInfo(ThisBookInfoBean thisBookInfo) {
            this.thisBookInfo = thisBookInfo;
        }

        public List<OtherBookInfoBean> getOtherBookInfo() {
            return otherBookInfo;
        }

        public void setOtherBookInfo(List<OtherBookInfoBean> otherBookInfo) {
            this.otherBookInfo = otherBookInfo;
        }

        public static class ThisBookInfoBean implements Serializable {
            private String bookStatue;

            public String getBookStatue() {
                return bookStatue;
            }

            public void setBookStatue(String bookStatue) {
                this.bookStatue = bookStatue;
            }
        }

        public static class OtherBookInfoBean implements Serializable {
            private String bookId;
            private String bookName;
            private String authorName;
            private String bookImg;
            private String introduction;
            private String wordCount;
            private String categoryName;
            private String categoryColor;

            public String getBookId() {
                return bookId;
            }

            public void setBookId(String bookId) {
                this.bookId = bookId;
            }

            public String getBookName() {
                return bookName;
            }

            public void setBookName(String bookName) {
                this.bookName = bookName;
            }

            public String getAuthorName() {
                return authorName;
            }

            public void setAuthorName(String authorName) {
                this.authorName = authorName;
            }

            public String getBookImg() {
                return bookImg;
            }

            public void setBookImg(String bookImg) {
                this.bookImg = bookImg;
            }

            public String getIntroduction() {
                return introduction;
            }

            public void setIntroduction(String introduction) {
                this.introduction = introduction;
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
