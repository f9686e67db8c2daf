/*
 * Colours the cells of a percepción query table by the row's CFDI status, which it reads from the
 * owner panel's table model.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PercepcionCellColorer implements PojoTableCellColorer {

  final Color colorPendiente;
  final Color colorCancelado;
  final Color colorPar;
  final Color colorImpar;
  final PercepcionConsultaPanel owner;

  PercepcionCellColorer(PercepcionConsultaPanel _panel, Color _colorp, Color _colorc, Color _colorpi, Color _coloris) {
    owner = _panel;
    colorPendiente = _colorp;
    colorCancelado = _colorc;
    colorPar = _colorpi;
    colorImpar = _coloris;
  }

  public void colorIt(Component component, boolean seleccionado, int rowIndex, int colIndex) {
    // Selected cells keep the colours the renderer gave them.
    if (seleccionado) {
      return;
    }
    var dto = (PercepcionConsultaDto) owner.getTable().getPojoModel().getPojo(rowIndex);
    String status = dto.getIngresoStatus();
    // Status takes priority over row parity. Calling equals on the literal also covers a null
    // status, which falls through to the alternating colours. For example, a Vigente row at index
    // 3 gets colorImpar, and a Cancelado row at index 2 gets colorCancelado.
    if ("Pendiente".equals(status)) {
      component.setForeground(Color.black);
      component.setBackground(colorPendiente);
    } else if ("Cancelado".equals(status)) {
      component.setForeground(Color.black);
      component.setBackground(colorCancelado);
    } else if (rowIndex % 2 == 0) {
      component.setForeground(Color.black);
      component.setBackground(colorPar);
    } else {
      component.setForeground(Color.black);
      component.setBackground(colorImpar);
    }
  }
}
