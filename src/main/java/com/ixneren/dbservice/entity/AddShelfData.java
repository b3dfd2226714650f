package com.ixneren.dbservice.entity;

/**
 * 分组中"添加书籍"的一格。
 */
public class AddShelfData implements IBook {

    @Override
    public Long getLastReadTime() {
        return 0L;
    }
}
