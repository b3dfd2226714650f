/*
 * Shelf group entity that is also an IBook, so groups and books can share one list: the group id
 * stands in as the cover key and the creation time as the last-read time. Equality and hashing use
 * groupId only.
 */
package com.ixneren.dbservice.aidl;

import com.ixneren.dbservice.entity.IBook;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 书架分组，表 SHELF_BOOK_GROUP 的实体。dataBaseBooks 由数据库服务填入，随 JSON 一同传递。
 */
@Getter
@Setter
public class ShelfBookGroup implements IBook {

    private String groupId;
    private String groupName;
    private Long groupCreateTime;
    /**
     * Starts empty, but setDataBaseBooks can still store null, which isEmpty treats as empty.
     */
    private List<ShelfBook> dataBaseBooks = new ArrayList<ShelfBook>();

    public ShelfBookGroup() {
    }

    public ShelfBookGroup(String groupId, String groupName, Long groupCreateTime) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupCreateTime = groupCreateTime;
    }

    /**
     * The same list getDataBaseBooks returns, not a copy.
     */
    public List<ShelfBook> getBooks() {
        return dataBaseBooks;
    }

    public boolean isEmpty() {
        return dataBaseBooks == null || dataBaseBooks.isEmpty();
    }

    /** 分组封面的缓存键 */
    @Override
    public String getBookImg() {
        return groupId;
    }

    @Override
    public Long getLastReadTime() {
        // Creation time stands in for last-read time, so ordering by last read places a group by
        // when it was created.
        return groupCreateTime;
    }

    @Override
    public String getPinYinHeadChar() {
        return null;
    }

    @Override
    public int getSort() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Like ShelfBook with bookId, a null groupId makes the group equal to nothing.
        return o instanceof ShelfBookGroup && groupId != null && groupId.equals(((ShelfBookGroup) o).groupId);
    }

    @Override
    public int hashCode() {
        return groupId == null ? 0 : groupId.hashCode();
    }
}
