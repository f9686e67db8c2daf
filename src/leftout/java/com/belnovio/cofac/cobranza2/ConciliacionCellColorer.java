/*
 * Colors the cells of a ConciliarRepsRecibidos view's movimientosTable from each row's
 * CobroPagoConciliador. The text is colorAsociado for associated movements and red otherwise. The
 * background is colorCancelado when the CFDI status is "Cancelado" and colorNormal otherwise.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ConciliacionCellColorer implements PojoTableCellColorer {
  final Color colorAsociado;
  final Color colorCancelado;
  final Color colorNormal;
  final ConciliarRepsRecibidos owner;

  ConciliacionCellColorer(final ConciliarRepsRecibidos owner, final Color colorAsociado,
      final Color colorCancelado, final Color colorNormal) {
    this.owner = owner;
    this.colorAsociado = colorAsociado;
    this.colorCancelado = colorCancelado;
    this.colorNormal = colorNormal;
  }

  public void colorIt(final Component component, final boolean isSelected,
      final int row, final int col) {
    // Selected cells are left alone so the table's selection colors remain.
    if (isSelected) {
      return;
    }
    // The row index received here is passed to the model unchanged, and the pojo is read from the
    // owner's movimientosTable, not from the rendering component.
    final CobroPagoConciliador movimiento =
      (CobroPagoConciliador) owner.movimientosTable.getPojoModel().getPojo(row);
    if (movimiento.isAsociado()) {
      component.setForeground(colorAsociado);
    } else {
      component.setForeground(Color.red);
    }
    // The status is compared with a constant-first equals, so a null status yields colorNormal.
    if ("Cancelado".equals(movimiento.getCfdiStatus())) {
      component.setBackground(colorCancelado);
    } else {
      component.setBackground(colorNormal);
    }
  }

}
