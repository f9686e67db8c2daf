/*
 * Item of DeductionMenuAction that asks the fixed-asset panel to delete the immediate-deduction
 * expense. Its enabled state is evaluated in init and again on each TABLE_ROW_SELECTION event.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Permite eliminar el egreso fiscal de deducción inmediata.
 */
class DeleteOutflowAction extends DefaultAction {
  final FixedAssetPanel owner;

  DeleteOutflowAction(FixedAssetPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "Eliminar Egreso");
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarPanelListener(this));
  }

  public void doAction(ActionEvent event) {
    owner.deleteImmediateDeductionExpense();
  }

  @Override
  protected boolean checkEnabled() {
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // A pagoId above zero marks an existing expense payment. With no selection or with several
      // selected rows, the check returns before reaching this line.
      return dto.getPagoId() > 0;
    } else {
      return false;
    }
  }
}
