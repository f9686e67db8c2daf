/*
 * Colors sales-table cells from four colors fixed at construction, choosing by selection state and
 * column index alone, never by row content.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SaleRowColorer implements PojoTableCellColorer {
    final CounterSales owner;
    final Color foreground;
    final Color selectedBackground;
    final Color alertBackground;
    final Color normalBackground;
    SaleRowColorer(CounterSales aOwner, Color aForeground, Color aSelectedBackground, Color aAlertBackground, Color aNormalBackground) {
        owner = aOwner;
        foreground = aForeground;
        selectedBackground = aSelectedBackground;
        alertBackground = aAlertBackground;
        normalBackground = aNormalBackground;
    }

    @Override
    public void colorIt(Component component, boolean selected, int row, int column) {
        // Selected cells get the selected background. Unselected cells get the alert background in
        // column 4 and the normal background elsewhere. For example, row 3 column 4 unselected is
        // alert-colored, while row 3 column 2 is normal. The foreground is the same in every case.
        if (selected) {
            component.setForeground(foreground);
            component.setBackground(selectedBackground);
        } else {
            if (column == 4) {
                component.setForeground(foreground);
                component.setBackground(alertBackground);
            } else {
                component.setForeground(foreground);
                component.setBackground(normalBackground);
            }
        }
    }
}
