/*
 * Keeps a process-wide list of shelf books in a static Vector, with membership decided by
 * ShelfBook equals. add and addBooks hold the vector's lock across the contains check and the add,
 * so two threads cannot insert the same book. Most read helpers work on snapshot copies, and the
 * group helpers scan books by group id.
 */
package com.ixneren.reader.ui.util;

import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.IBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ShelfBookCache {

    /**
     * Shared by every caller. add and addBooks use equals through contains to keep duplicates out.
     */
    public static Vector<ShelfBook> books = new Vector<>();

    public static void add(ShelfBook book) {
        synchronized (books) {
            if (!books.contains(book)) {
                books.add(book);
            }
        }
    }

    public static void addBooks(List<ShelfBook> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        synchronized (books) {
            for (ShelfBook book : list) {
                if (!books.contains(book)) {
                    books.add(book);
                }
            }
        }
    }

    /**
     * Removes the first equal entry. Because adds skip duplicates, there is at most one.
     */
    public static void remove(ShelfBook book) {
        if (books.contains(book)) {
            books.remove(book);
        }
    }

    public static void removeBooks(List<ShelfBook> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        for (ShelfBook book : list) {
            if (books.contains(book)) {
                books.remove(book);
            }
        }
    }

    /**
     * Checks a copy taken by snapshot rather than the live vector.
     */
    public static boolean contains(ShelfBook book) {
        List<ShelfBook> books = snapshot();
        return books.contains(book);
    }

    /**
     * Unlike List.containsAll, this returns false for a null or empty argument.
     */
    public static boolean containsAll(List<ShelfBook> books) {
        if (books == null || books.isEmpty()) {
            return false;
        }

        return snapshot().containsAll(books);
    }

    public static void clear() {
        books.clear();
    }

    public static int size() {
        return snapshot().size();
    }

    /**
     * Counts books whose group id equals groupId. An empty or null groupId, or an empty cache,
     * gives 0.
     */
    public static int countByGroupId(String groupId) {
        int count = 0;

        if (TextUtils.isEmpty(groupId) || books.isEmpty()) {
            return count;
        }

        synchronized (books) {
            for (ShelfBook book : books) {
                if (groupId.equals(book.getGroupId())) {
                    count += 1;
                }
            }
        }

        return count;
    }

    public static List<ShelfBook> snapshot() {
        return new ArrayList<ShelfBook>(books);
    }

    /**
     * Returns true as soon as one cached book has a non-empty group id.
     */
    public static boolean hasGroupedBook() {
        if (books == null || books.isEmpty()) {
            return false;
        }

        synchronized (books) {
            for (int i = 0; i < books.size(); i++) {
                ShelfBook shelfBook = books.get(i);
                if (!TextUtils.isEmpty(shelfBook.getGroupId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Expects a non-null list. Returns true only if every shelf book, and every book inside each
     * group, is cached. The freebook_recommend group, groups with no books and other IBook types
     * are skipped, so an empty list returns true.
     */
    public static boolean containsAllBooks(List<IBook> books) {
        synchronized (ShelfBookCache.books) {
            for (IBook iBook : books) {
                if (iBook instanceof ShelfBook) {
                    ShelfBook book = (ShelfBook) iBook;
                    if (!contains(book))
                        return false;
                } else if (iBook instanceof ShelfBookGroup) {
                    ShelfBookGroup group = (ShelfBookGroup) iBook;
                    if ("freebook_recommend".equals(group.getGroupId())) {
                        continue;
                    }
                    List<ShelfBook> groupBooks = group.getBooks();
                    if (groupBooks == null || groupBooks.isEmpty())
                        continue;
                    for (ShelfBook gb : groupBooks) {
                        if (!contains(gb)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }
}
