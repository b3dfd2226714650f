/*
 * Holds one book bought with points: its name, price, time, points spent and cover URL. All fields
 * are read and written through plain getters and setters.
 */
package com.ixneren.reader.integral.model;

/**
 * 图书记录的一条：用积分换的书、价格、时间、花掉的积分、封面。
 */
public class BookRecordItem {

    private String bookName;
    /**
     * The price is text and is shown as given.
     */
    private String price;
    private String createTime;
    /**
     * Points spent. IntegralBookRecordAdapter adds a minus sign when showing it.
     */
    private int integral;
    private String bookCover;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public String getBookCover() {
        return bookCover;
    }

    public void setBookCover(String bookCover) {
        this.bookCover = bookCover;
    }
}
