/*
 * Extends BookDetail for one book shown in a board. The book id, author, cover, intro and category
 * are not stored here; they are forwarded to the inherited BookDetail setters. Only the name,
 * word-count text, category colour, board id, board type and position are fields of this class.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.readerapi.entity.BookDetail;

/**
 * 专区（Board）中的一本书。书的 id（详情页由 getTitle 取）、作者、封面、简介、分类沿用 BookDetail 的字段：
 * setBookId/setAuthorName/setCover/setIntro/setCategoryName 分别写入 title/author/coverUrl/summary/category。
 */
public class BoardBookInfo extends BookDetail {
    private String bookName;
    private String words;           // 字数文字
    private int categoryColor;      // 分类标签颜色
    private int boardId;            // 所属专区id
    private BoardType boardType;    // 所属专区类型
    private int index;              // 在专区内的序号（BoardPresenter 以 setPosition 写入）

    public String getBookId() {
        // The id is kept in the inherited title. Calling setTitle elsewhere overwrites the book
        // id, and getTitle returns the id rather than the name, which lives in bookName.
        return getTitle();
    }

    public void setBookId(String bookId) {
        setTitle(bookId);
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setAuthorName(String authorName) {
        setAuthor(authorName);
    }

    public void setCover(String cover) {
        setCoverUrl(cover);
    }

    public void setIntro(String intro) {
        setSummary(intro);
    }

    public void setCategoryName(String categoryName) {
        setCategory(categoryName);
    }

    public String getWords() {
        return words;
    }

    public void setWordCount(String wordCount) {
        this.words = wordCount;
    }

    public int getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public BoardType getBoardType() {
        return boardType;
    }

    public void setBoardType(BoardType boardType) {
        this.boardType = boardType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 同 {@link #setIndex(int)}：BoardPresenter 写入的序号即适配器按 getIndex 排列的序号。
     */
    public void setPosition(int position) {
        // Writes the same field as setIndex, so whichever of the two runs last decides the value
        // getIndex returns.
        this.index = position;
    }
}
