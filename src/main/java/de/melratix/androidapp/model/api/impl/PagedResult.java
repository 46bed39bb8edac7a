/*
 * Holds one page of a paged response: its page number, the total page count and that page's items,
 * all final and set once at construction.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

class PagedResult<E> {
    public final int currentPage;
    public final int totalPages;
    public final ImmutableList<E> currentPageResults;

    public PagedResult(int currentPage, int totalPages, ImmutableList<E> currentPageResults) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.currentPageResults = currentPageResults;
    }
}
