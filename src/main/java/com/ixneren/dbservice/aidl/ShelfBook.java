/*
 * Shelf book entity with Lombok accessors plus a few hand-written helpers. Equality and hashing
 * use bookId only: two rows with different ids but the same bookId are equal, and a book whose
 * bookId is null equals nothing, not even itself.
 */
package com.ixneren.dbservice.aidl;

import com.ixneren.dbservice.entity.IBook;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 书架书籍，表 SHELF_BOOK 的实体。以 JSON 在进程间传递，所以只实现 Serializable（不是 Parcelable）。
 */
@Getter
@Setter
public class ShelfBook implements IBook, Serializable {

    private Long id;
    private String bookId;
    private String bookName;
    private String authorId;
    private String authorName;
    private Long lastReadTime;
    /** IBook.BookType 的序号 */
    private int bookType;
    private int updateCount;
    private Long updateTime;
    private String groupId;
    private int isRed;
    private String bookImg;
    private String firstChapter;
    private String lastChapter;
    private String status;
    private String buyout;

    public ShelfBook() {
    }

    public ShelfBook(Long id) {
        this.id = id;
    }

    /** 书籍 id 转为数字，非数字为 0 */
    public static int paresBookId(String bookId) {
        try {
            // Example: "123" gives 123, while "abc", null and "99999999999" (beyond int range) all
            // throw NumberFormatException and give 0.
            return Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A second, differently named setter for bookImg, alongside Lombok's setBookImg.
     */
    public void setBookImgUrl(String bookImg) {
        this.bookImg = bookImg;
    }

    public void setCustomBookType(BookType type) {
        // Stores the ordinal, so reordering the BookType constants changes what stored values
        // mean.
        this.bookType = type.ordinal();
    }

    /** status 是更新检查带回的连载状态："1" 连载中（同书城筛选的 1），其余为已完结；未检查过为 null */
    public boolean isEnd() {
        return status != null && !"1".equals(status);
    }

    @Override
    public String getPinYinHeadChar() {
        // Shelf books give no pinyin initial and a fixed sort value of 0.
        return null;
    }

    @Override
    public int getSort() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // A null bookId on this side always gives false, even when o is this same object.
        return o instanceof ShelfBook && bookId != null && bookId.equals(((ShelfBook) o).bookId);
    }

    @Override
    public int hashCode() {
        return bookId == null ? 0 : bookId.hashCode();
    }
}
