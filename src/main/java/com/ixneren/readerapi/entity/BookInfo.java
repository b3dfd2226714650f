/*
 * Holds one book's display data for the IBook interface, and its identity rests on bookId alone.
 * equals and hashCode both use only that field, so two instances with the same id count as one
 * entry in hash sets and maps. setTime2 stores a millisecond timestamp and derives its text form
 * from it. getSortKey turns the last-read time into a string that sorts in the same order as the
 * number.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.entity.IBook;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookInfo implements IBook {

    private String title;
    private String author;
    private String bookId;
    private String timeText;
    private String description;
    private long time;
    /**
     * 书籍最后打开的时间
     */
    private long lastReadTime;

    private boolean checked = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setTime2(long time) {
        this.time = time;
        try {
            Date d = new Date();
            d.setTime(time);
            // Formats in the device's default time zone, and a Long is accepted as a Number of
            // milliseconds, so 0 in UTC gives 1970/01/01 00:00. If formatting throws, time is
            // already set but timeText keeps its old value.
            this.timeText = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAuthor() {
        // A null author, like a null description, is returned as an empty string, so callers can
        // use it without a null check.
        return null == author ? "" : author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }


    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getBookImg() {
        return null;
    }

    @Override
    public String getPinYinHeadChar() {
        return null;
    }

    @Override
    public int getSort() {
        return 0;
    }

    public void setChecked(final boolean b) {
        this.checked = b;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return null == description ? "" : description;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (null == obj || !(obj instanceof BookInfo))
            return false;
        BookInfo info = (BookInfo) obj;
        return this.bookId.equals(info.bookId);
    }

    @Override
    public int hashCode() {
        return null == bookId ? 0 : bookId.hashCode();
    }

    public void setLastReadTime(final long t) {
        this.lastReadTime = t;
    }


    public String getSortKey() {
        // Zero-pads to 64 digits so that string comparison matches numeric order for non-negative
        // times. For example, 1500 becomes 60 zeros then 1500, which sorts before 59 zeros then
        // 20000.
        return String.format("%064d", this.lastReadTime);
    }

    @Override
    public Long getLastReadTime() {
        return this.lastReadTime;
    }


}
