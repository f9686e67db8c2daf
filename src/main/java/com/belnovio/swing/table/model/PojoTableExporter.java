/*
 * Exports either all rows or only the selected rows of a PojoTable.
 */
package com.belnovio.swing.table.model;

import com.belnovio.swing.table.PojoTable;

public interface PojoTableExporter {
    void exportAllRows(PojoTable pojoTable);

    void exportSelectedRows(PojoTable pojoTable);
}
