/*
 * Hook that colors a rendered cell component from its selection state and position.
 */
package com.belnovio.swing.table.model;

import java.awt.Component;

public interface PojoTableCellColorer {
    void colorIt(Component comp, boolean isSelected, int row, int col);
}
