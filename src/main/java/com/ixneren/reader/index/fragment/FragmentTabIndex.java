package com.ixneren.reader.index.fragment;

/**
 * 主页底部的各个Tab（name() 同时用作 Fragment 的 tag）
 */
public enum FragmentTabIndex {
    BOOKSHELF,   //书架
    BOUTIQUE,    //精选
    BOOK_STACKS, //书库
    MAKE_MONEY,  //排行
    LIVE         //直播
}
