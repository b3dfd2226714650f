package com.ixneren.reader.index.entity;

/**
 * The order of these constants fixes their ordinal values, so reordering changes ordinal() and
 * compareTo results.
 */
public enum BoardType {
    IMAGE_TAG,          // 图片Tag
    TXT_TAG,            // 文字Tag
    SMALL_BANNER,       // 小图Banner
    BIG_BANNER,         // 大图Banner
    SPECIAL,            // 编辑推荐横向排列
    GRID_BOOK,          // 九宫格图书列表
    LIST_BOOK,          // 列表形式的书籍
    SCROLL_BOOK,        // 横向滚动的书籍
    CAROUSEL_BANNER,    // 轮播Banner
    EXCHANGE_BOOK,      // 积分兑换专用
    ONE_PLUS_FOUR_BOOK, // 1（1大本书）+4（4小本图书）形式的书籍
    THREE_PLUS_THREE_BOOK, // 3+3形式的书籍
}
