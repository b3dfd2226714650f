/*
 * Holds one board id and its tags. The list starts empty, so getTags, addTag and getTagCount never
 * meet a null list.
 */
package com.ixneren.reader.index.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个标签专区的全部标签。getId() 为所属专区id。
 */
public class TagGroup {
    private int boardId;
    private List<TagItem> tags = new ArrayList<>();

    public int getId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public List<TagItem> getTags() {
        return tags;
    }

    public void setTags(List<TagItem> tags) {
        // A null argument becomes a new empty list. Otherwise the caller's own list is kept, not a
        // copy, so addTag also changes that list.
        this.tags = tags == null ? new ArrayList<TagItem>() : tags;
    }

    public void addTag(TagItem tag) {
        tags.add(tag);
    }

    public int getTagCount() {
        return tags.size();
    }
}
