/*
 * List cell renderer that sets each item's text colour by looking the item value up in the host
 * panel's colorByType map, and leaves selected list rows in the default selection colours.
 */
package com.belnovio.cofac.nomina.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class ForegroundCellRenderer extends DefaultListCellRenderer {
    final AttendanceEditorPanel host;

    ForegroundCellRenderer(AttendanceEditorPanel form) {
        this.host = form;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A JComboBox renders its closed display cell with index -1, so that cell is coloured even
        // while it shows the selected value.
        if (!isSelected || isSelected && index == -1) {
            setForeground(host.colorByType.get(value));
        }
        return this;
    }
}
