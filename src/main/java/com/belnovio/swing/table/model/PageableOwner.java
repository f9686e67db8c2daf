/*
 * Paging control that can be reset, given row and page counts, and listened to for paging events.
 */
package com.belnovio.swing.table.model;

public interface PageableOwner {
    void reset();
    void setInfo( int totalFilteredRows,int totalPageRows,int firstPageRow, int pageIndex,int pageCount);
    void addPageableListener(PageableListener listener);
    void delPageableListener(PageableListener listener);
}
