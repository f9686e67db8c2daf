/*
 * Sets the text color of unselected cells in the customer aging table by column index. Selected
 * cells keep the table's own colors.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ColumnColorer implements PojoTableCellColorer {
    final Color defaultColor;
    final Color typeColor;
    final Color statusColor;
    final Color overdueColor;
    final CustomerAgingPanel owner;

    ColumnColorer(CustomerAgingPanel owner, Color defaultColor, Color typeColor, Color statusColor, Color overdueColor) {
        this.owner = owner;
        this.defaultColor = defaultColor;
        this.typeColor = typeColor;
        this.statusColor = statusColor;
        this.overdueColor = overdueColor;
    }

    public void colorIt(Component component, boolean isSelected, int row, int column) {
        if (isSelected) {
            return;
        }
        Color color = defaultColor;
        // Column 2 gets the type color, column 5 the status color, and every column after 5 the
        // overdue color. For example, column 7 is overdue-colored, while columns 0, 1, 3 and 4
        // keep the default.
        if (column == 2) {
            color = typeColor;
        } else if (column == 5) {
            color = statusColor;
        } else if (column > 5) {
            color = overdueColor;
        }
        component.setForeground(color);
    }
}
