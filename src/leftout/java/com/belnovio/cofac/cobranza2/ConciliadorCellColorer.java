/*
 * Colors the cells of an IssuedPaymentReconciliation's pagosRealizadosTable from each row's
 * CobroPagoConciliador. The text is colorAsociado for associated payments and red otherwise. The
 * background is colorCancelado when the CFDI status is "Cancelado" and colorNormal otherwise.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ConciliadorCellColorer implements PojoTableCellColorer {
  final Color colorAsociado;
  final Color colorCancelado;
  final Color colorNormal;
  final IssuedPaymentReconciliation owner;

  ConciliadorCellColorer(final IssuedPaymentReconciliation owner, final Color colorAsociado,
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
    // owner's pagosRealizadosTable.
    final CobroPagoConciliador pago =
      (CobroPagoConciliador) owner.pagosRealizadosTable.getPojoModel().getPojo(row);
    if (pago.isAsociado()) {
      component.setForeground(colorAsociado);
    } else {
      component.setForeground(Color.red);
    }
    // The status is compared with a constant-first equals, so a null status yields colorNormal.
    if ("Cancelado".equals(pago.getCfdiStatus())) {
      component.setBackground(colorCancelado);
    } else {
      component.setBackground(colorNormal);
    }
  }

}
