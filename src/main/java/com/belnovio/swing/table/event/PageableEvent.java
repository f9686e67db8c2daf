/*
 * Carries a page request from a pageable table to its listeners: a zero-based page index and a
 * page size, both fixed once the event is built.
 */
package com.belnovio.swing.table.event;

import java.util.EventObject;

/**
 * A page asked of a pageable table: its index, from 0, and its number of rows.
 */
public class PageableEvent extends EventObject {

	private final int page;
	private final int size;

	public PageableEvent(Object source, int page, int size) {
		super(source);
		this.page = page;
		this.size = size;
	}

	public int getPage() {
		return page;
	}

	public int getSize() {
		return size;
	}
}
