/*
 * Carries one book's descriptive data (title, author, publisher, cover, ISBN, summary, category,
 * status, score, tag, type and rank) between Android components as a Parcelable. writeToParcel
 * writes the twelve fields in a fixed order. The package-private Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.ixneren.readerapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BookDetail implements Parcelable {
	private String title;
	private String author;
	private String publisher;
	private String coverUrl;
	private String isbn;
	private String summary;
	private String category;
	private int status;
	private int score;
	private String tag;
	private String bookType;
	private int rank;

	public BookDetail() {
	}

	/**
	 * Must read in writeToParcel's order: nine strings and three ints, interleaved. Swapping two
	 * neighbours of the same type silently swaps their values, and a mismatched type corrupts
	 * everything read after it.
	 */
	BookDetail(Parcel in) {
		title = in.readString();
		author = in.readString();
		publisher = in.readString();
		coverUrl = in.readString();
		isbn = in.readString();
		summary = in.readString();
		category = in.readString();
		status = in.readInt();
		score = in.readInt();
		tag = in.readString();
		bookType = in.readString();
		rank = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(publisher);
		dest.writeString(coverUrl);
		dest.writeString(isbn);
		dest.writeString(summary);
		dest.writeString(category);
		dest.writeInt(status);
		dest.writeInt(score);
		dest.writeString(tag);
		dest.writeString(bookType);
		dest.writeInt(rank);
	}

	/**
	 * Lets Parcel readers rebuild instances; createFromParcel delegates to the Parcel constructor
	 * and newArray allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<BookDetail> CREATOR = new Parcelable.Creator<BookDetail>() {
		public BookDetail createFromParcel(Parcel source) {
			return new BookDetail(source);
		}

		public BookDetail[] newArray(int size) {
			return new BookDetail[size];
		}
	};

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Exposes bookType only as a test. It is true just when the value equals "03" and false for
	 * any other value, including null, because the constant is the receiver of equals.
	 */
	public boolean isBookType() {
		return "03".equals(bookType);
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}


}
