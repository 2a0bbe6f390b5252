package com.lormevio.accounting.db;

/**
 * A row sent to or read from the server as JSON: its references travel as id strings.
 */
public interface IForeign {
    /** Copies the references into their id strings before Gson writes the row. */
    void updateForeignId();

    /** Rebuilds the references from the id strings after Gson read the row. */
    void restoreForeignId();
}
