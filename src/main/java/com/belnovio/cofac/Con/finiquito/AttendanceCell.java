/*
 * Backs one day of one employee's roster with a two-choice combo bound to an attendance record.
 * Picking a value hands the cell to the owning panel, which saves the record and recolours the
 * combo.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

final class AttendanceCell implements ItemListener {
  RolAsistenciaDto attendance;
  JComboBox shiftCombo;
  final RolAsistenciaPanel owner;
  public AttendanceCell(RolAsistenciaPanel owner, RolAsistenciaDto rolAsistencia,
                        ColorListRenderer renderer) {
    this.owner = owner;
    this.attendance = rolAsistencia;
    shiftCombo = GuiUtils.createComboBox();
    shiftCombo.addItem("Trabaja");
    shiftCombo.addItem("Descansa");
    // The selection is set before the listener is attached, so building the grid never triggers a
    // save.
    shiftCombo.setSelectedItem(attendance.isDescanso() ? "Descansa" : "Trabaja");
    shiftCombo.addItemListener(this);
    shiftCombo.setRenderer(renderer);
    shiftCombo.setForeground(
        owner.shiftColors.get(rolAsistencia.isDescanso() ? "Descansa" : "Trabaja"));
  }
  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      owner.applyShiftChange(this);
    }
  }
}
