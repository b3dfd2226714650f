/*
 * One volume of a book's table of contents: an id, a name, a buyout flag and the volume's
 * chapters.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.entity.Chapter;

import java.io.Serializable;
import java.util.List;

/**
 * 卷。字段名与目录接口一致（bookChapters），保存的目录文件能由 ResponseParser.parseVolumes 读回。
 */
public class Volume implements Serializable {
    private String id;
    private String name;
    private int buyout;
    /**
     * setChapters stores the given list itself and getChapters returns that same list, so edits
     * through either reference change this volume.
     */
    private List<Chapter> bookChapters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBuyout() {
        return buyout;
    }

    public void setBuyout(int buyout) {
        this.buyout = buyout;
    }

    public List<Chapter> getChapters() {
        return bookChapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.bookChapters = chapters;
    }
}
