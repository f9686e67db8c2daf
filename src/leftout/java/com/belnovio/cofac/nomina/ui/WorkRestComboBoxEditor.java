/*
 * Builds a two-choice combo box, Trabaja or Descansa, for one attendance record. The box is
 * preselected from isDescanso, coloured through the panel's colorByStatus map, and calls the
 * panel's updateCell whenever the user picks a value.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

final class WorkRestComboBoxEditor implements ItemListener {

    RolAsistenciaDto attendance;
    JComboBox combo;
    final AttendanceRollScreen panel;

    public WorkRestComboBoxEditor(final AttendanceRollScreen panel, final RolAsistenciaDto attendance, ColoredListCellRenderer renderer) {
        this.panel = panel;

        this.attendance = attendance;
        this.combo = GuiUtils.createComboBox();
        this.combo.addItem("Trabaja");
        this.combo.addItem("Descansa");
        this.combo.setSelectedItem(this.attendance.isDescanso() ? "Descansa" : "Trabaja");
        // The listener is added after the initial selection, so presetting the value does not call
        // updateCell.
        this.combo.addItemListener(this);
        this.combo.setRenderer(renderer);
        // The renderer colours the list entries, but the combo's own foreground must also be set
        // so the closed box starts in the status colour.
        this.combo.setForeground(panel.colorByStatus.get(this.attendance.isDescanso() ? "Descansa" : "Trabaja"));
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A change fires a DESELECTED event for the old item and a SELECTED event for the new one.
        // Acting only on SELECTED calls updateCell once per pick.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            panel.updateCell(this);
        }
    }
}
