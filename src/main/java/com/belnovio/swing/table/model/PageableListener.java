/*
 * Callback that is handed a PageableEvent when pagination is performed.
 */
package com.belnovio.swing.table.model;

import com.belnovio.swing.table.event.PageableEvent;

public interface PageableListener {
    void paginationPerformed(PageableEvent e);
}
