/*
 * End-of-book recommendations parsed from JSON. data holds the finished book's status in
 * thisBookInfo and the other books in otherBookInfo, and parseJson returns a new object from
 * JsonUtils. The other-book rows are their own type with their own names (bookId, bookImg,
 * introduction), unlike the exchange-board row (bookid, cover, intro). They therefore cannot be
 * passed where that row type is expected.
 */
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

        public List<OtherBookInfoBean> getOtherBookInfo() {
            return otherBookInfo;
        }

        public static class ThisBookInfoBean implements Serializable {
            /**
             * The status is a String, so compare it to "03" with equals rather than ==. It stays
             * null when never set, so call equals on the constant.
             */
            private String bookStatue;

            public String getBookStatue() {
                return bookStatue;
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
            /**
             * The colour is text here, while BoardBookInfo stores an int colour, so it has to be
             * converted before it is copied across.
             */
            private String categoryColor;

            public String getBookId() {
                return bookId;
            }

            public String getBookName() {
                return bookName;
            }

            public String getAuthorName() {
                return authorName;
            }

            public String getBookImg() {
                return bookImg;
            }

            public String getIntroduction() {
                return introduction;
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
