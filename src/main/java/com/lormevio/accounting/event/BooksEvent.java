/*
 * Carries a type code for the books drawer. The one-argument constructor leaves books and addParam
 * null, and only the three-argument form fills them.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.BooksType;

/**
 * Books drawer events. type 2: a book was made current; 3: add (books null, addParam set) or edit
 * books; 4: the selection changed in edit mode; 5: the current book was edited.
 */
public class BooksEvent {
    public final int type;
    /**
     * Not final: the fields stay null unless they are given to the constructor or set afterwards.
     */
    public BooksType books;
    public String addParam;

    public BooksEvent(int type) {
        this.type = type;
    }

    public BooksEvent(int type, BooksType books, String addParam) {
        this.type = type;
        this.books = books;
        this.addParam = addParam;
    }
}
