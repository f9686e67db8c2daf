/*
 * Icon-only action tied to one DepreciationRowPanel row that asks the DepreciacionActivoDialog
 * owner to create a payment for that row's fiscal depreciation. Its enabled state is recomputed
 * whenever the row fires a "pago" property change.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class EgresoDepreciacionAction extends DefaultAction {
  DepreciationRowPanel movimiento;
  final DepreciacionActivoDialog owner;
  EgresoDepreciacionAction(DepreciacionActivoDialog owner, DepreciationRowPanel movimiento) {
    super(false);
    this.owner = owner;
    this.movimiento = movimiento;
    // init runs here, after both fields are assigned, because both checkEnabled and the listener
    // registration read movimiento.
    init();
  }
  protected void init() {
    putValue(NAME, "");
    putValue(SHORT_DESCRIPTION, "Crear egreso de la depreciación fiscal");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    setEnabled(checkEnabled());
    movimiento.addPropertyChangeListener("pago", event -> setEnabled(checkEnabled()));
  }
  @Override
  public void doAction(ActionEvent e) {
    owner.createPago(movimiento);
  }
  @Override
  protected boolean checkEnabled() {
    // Enabled only when a fiscal depreciation value exists and getPagoId returns 0; for example, a
    // row with a fiscal depreciation and pagoId 7 stays disabled.
    return movimiento.depreciation.getDepreciacionFiscal() != null &&
      movimiento.depreciation.getPagoId() == 0;
  }
}
