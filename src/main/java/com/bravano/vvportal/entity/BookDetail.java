/*
 * Data for a book's detail view: a Book plus catalogue facts, counts and related books. It is
 * filled entirely by the constructor. Equality and hashing use the same fields and leave out
 * wordCount and serverStatus.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class BookDetail implements Serializable {
    public Book book;
    public String isbn;
    public long openTime;
    public String bookMark;
    public String size;
    public int categoryId;
    public String categoryName;
    public int buyCount;
    public int readCount;
    public int coll;
    public ArrayList<Book> relativeBooks;

    public int wordCount;
    public int serverStatus;

    /**
     * The serverState parameter is stored in serverStatus.
     */
    public BookDetail(Book book, String isbn, String bookMark, long openTime, String size, int categoryId, String categoryName, int buyCount, int readCount, ArrayList<Book> relativeBooks, int coll, int serverState, int wordCount) {
        this.serverStatus = serverState;
        this.book = book;
        this.isbn = isbn;
        this.bookMark = bookMark;
        this.openTime = openTime;
        this.size = size;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.buyCount = buyCount;
        this.readCount = readCount;
        this.relativeBooks = relativeBooks;
        this.coll = coll;
        this.wordCount = wordCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookDetail that = (BookDetail) o;

        if (openTime != that.openTime) return false;
        if (categoryId != that.categoryId) return false;
        if (buyCount != that.buyCount) return false;
        if (readCount != that.readCount) return false;
        if (coll != that.coll) return false;
        if (book != null ? !book.equals(that.book) : that.book != null) return false;
        if (isbn != null ? !isbn.equals(that.isbn) : that.isbn != null) return false;
        if (bookMark != null ? !bookMark.equals(that.bookMark) : that.bookMark != null)
            return false;
        if (size != null ? !size.equals(that.size) : that.size != null) return false;
        if (categoryName != null ? !categoryName.equals(that.categoryName) : that.categoryName != null)
            return false;
        return !(relativeBooks != null ? !relativeBooks.equals(that.relativeBooks) : that.relativeBooks != null);

    }

    @Override
    public int hashCode() {
        int result = book != null ? book.hashCode() : 0;
        result = 31 * result + (isbn != null ? isbn.hashCode() : 0);
        result = 31 * result + (bookMark != null ? bookMark.hashCode() : 0);
        result = 31 * result + (int) (openTime ^ (openTime >>> 32));
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (categoryName != null ? categoryName.hashCode() : 0);
        result = 31 * result + buyCount;
        result = 31 * result + readCount;
        result = 31 * result + (relativeBooks != null ? relativeBooks.hashCode() : 0);
        result = 31 * result + coll;
        return result;
    }
}
