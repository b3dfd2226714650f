/*
 * Mutable holder for one page of search results, filled through the setters and addItem.
 */
package com.ixneren.reader.search;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页搜索结果：总数、总页数、页码与本页的书。
 */
public class SearchResultPage {
    private int count;
    private int pageCount;
    private int pageNo;
    /**
     * Created once and never replaced, so addItem appends to the same list that getItems returns;
     * order is insertion order and duplicates or nulls are not filtered.
     */
    private final List<SearchBookItem> items = new ArrayList<SearchBookItem>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void addItem(SearchBookItem item) {
        items.add(item);
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in this page.
     */
    public List<SearchBookItem> getItems() {
        return items;
    }
}
