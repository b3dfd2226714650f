/*
 * Chapter bean whose preChapter and nextChapter links form a doubly linked list; equality and
 * hashing depend on id, and custom serialization keeps each chapter self-contained.
 */
package com.ixneren.dbservice.entity;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 一章：目录项与（已加载时的）正文，前后章相连。
 */
@Getter
@Setter
public class Chapter implements Serializable {

    private String id;
    private String bookId;
    private String name;
    private String content;
    private String isVip;
    private boolean free;
    private Chapter preChapter;
    private Chapter nextChapter;

    public String getI() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Chapter)) {
            return false;
        }
        Chapter other = (Chapter) o;
        // A null id makes the chapter unequal to everything, itself included; otherwise the ids
        // must match, and the bookIds must match or both be null.
        return id != null && id.equals(other.id) && (bookId == null ? other.bookId == null : bookId.equals(other.bookId));
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which stays consistent with equals because equal chapters share an
        // id.
        return id == null ? 0 : id.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("id", id);
        fields.put("bookId", bookId);
        fields.put("name", name);
        fields.put("content", content);
        fields.put("isVip", isVip);
        fields.put("free", free);
        // The links are written as null so that serializing one chapter does not pull in the whole
        // chain; a deserialized chapter comes back unlinked.
        fields.put("preChapter", null);
        fields.put("nextChapter", null);
        out.writeFields();
    }
}
