/*
 * Text colorer for a PaymentsPanel document table. Rows whose document is "Devolución" or "Salida"
 * get red text, and all other rows get the given default color. It reads each row from the table
 * passed in, and it never changes the background.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class DocumentoRowColorer implements PojoTableCellColorer {

    final PojoTable table;
    final Color defaultColor;
    final PaymentsPanel parent;

    DocumentoRowColorer(PaymentsPanel parent,PojoTable table, Color defaultColor) {
        this.parent = parent;
        this.table = table;
        this.defaultColor = defaultColor;
    }

    public void colorIt(Component cell, boolean isGrayed, int row, int col) {
        if (isGrayed) {
            return;
        } else {
            VentaDocumentoDtoSupport item = (VentaDocumentoDtoSupport) table.getPojoModel().getPojo(row);
            // Both labels are matched exactly, accent included. Any other value, null too, gets
            // defaultColor.
            if ("Devolución".equals(item.getDocumento()) || "Salida".equals(item.getDocumento())) {
                cell.setForeground(Color.red);
            } else {
                cell.setForeground(defaultColor);
            }
        }
    }
}
