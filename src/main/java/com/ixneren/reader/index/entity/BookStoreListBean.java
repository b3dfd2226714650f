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

    public void setDataList(List<DataListBean> dataList) {
        this.dataList = dataList;
    }

    public CateListTwoBean getCateListTwo() {
        return cateListTwo;
    }

    public void setCateListTwo(CateListTwoBean cateListTwo) {
        this.cateListTwo = cateListTwo;
    }

    @Override
    public Object parseJson(String json) {
        return JsonUtils.parseObject(json, BookStoreListBean.class);
    }

    public static class CateListTwoBean implements Serializable {
        private List<ThirdCateListBean> thirdCateList;
        private int thirdCateId;
        private int sortType;
        private int bookStatus;

        public List<ThirdCateListBean> getThirdCateList() {
            return thirdCateList;
        }

        public void setThirdCateList(List<ThirdCateListBean> thirdCateList) {
            this.thirdCateList = thirdCateList;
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

            public void setId(int id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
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
