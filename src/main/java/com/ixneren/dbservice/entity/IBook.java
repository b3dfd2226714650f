/*
 * Common contract for shelf cells: a cover image, pinyin initials, a sort value and a last read
 * time, with BookType naming the three book kinds.
 */
package com.ixneren.dbservice.entity;

/**
 * 书架上的一格：书籍、分组或"添加书籍"。
 */
public interface IBook {

    /** 序号存入 SHELF_BOOK.BOOK_TYPE，旧版本的在线书迁移为 0，所以 Type_IxneRen 必须在首位 */
    enum BookType {
        Type_IxneRen, Type_Txt, Type_Epub
    }

    String getBookImg();

    String getPinYinHeadChar();

    int getSort();

    Long getLastReadTime();
}
