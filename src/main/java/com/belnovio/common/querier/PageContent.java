/*
 * Holds one page of a paged query, together with the totals a pager needs to show its position and
 * page count. The list is kept as it was passed in.
 */
package com.belnovio.common.querier;

import java.io.Serializable;
import java.util.List;

/**
 * One page of rows, with the number of pages and of rows that the whole query holds.
 */
public class PageContent<T> implements Serializable {

    private final List<T> content;
    private final int totalPages;
    /**
     * Counts the rows across every page, not the size of content.
     */
    private final int totalElements;

    public PageContent(List<T> content, int totalPages, int totalElements) {
        this.content = content;
        this.totalPages = totalPages;
        this.totalElements = totalElements;
    }

    public List<T> getContent() {
        return content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalElements() {
        return totalElements;
    }
}
