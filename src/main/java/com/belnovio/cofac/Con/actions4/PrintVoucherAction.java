/*
 * Action for printing the retirement voucher of a fixed asset. It is enabled under the same rule
 * as DeleteVoucherAction and re-checked in init and on each TABLE_ROW_SELECTION event from the
 * panel.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class PrintVoucherAction extends DefaultAction {
  final FixedAssetPanel owner;

  PrintVoucherAction(FixedAssetPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "Imprimir Póliza");
    putValue(SHORT_DESCRIPTION, "Imprimir póliza contable de la baja del activo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarPolizaListener(this));
  }

  public void doAction(ActionEvent event) {
    owner.doNothingB();
  }

  @Override
  protected boolean checkEnabled() {
    // The license, the table's presence and a single selected row are checked first, so
    // getSelectedPojo refers to exactly one asset.
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      return dto.getPolizaBajaId() > 0;
    } else {
      return false;
    }
  }
}
