/*
 * Colours each list entry's text with the colour that the panel's colorByStatus map holds for that
 * entry's value, and keeps the default look for selected entries in the open list.
 */
package com.belnovio.cofac.nomina.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class ColoredListCellRenderer extends DefaultListCellRenderer {

    final AttendanceRollScreen panel;

    ColoredListCellRenderer(final AttendanceRollScreen panel) {
        super();
        this.panel = panel;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // An index of -1 is the combo box's closed display area, so that area is always coloured,
        // even when its item is selected.
        if (!isSelected || (isSelected && index == -1)) {
            this.setForeground(panel.colorByStatus.get(value));
        }
        return this;
    }

}
