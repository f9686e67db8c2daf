/*
 * Action for the retirement voucher of a fixed asset. It is enabled only for a licensed user with
 * exactly one selected asset that already has a retirement voucher id, and the state is recomputed
 * in init and on each TABLE_ROW_SELECTION event.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeleteVoucherAction extends DefaultAction {
  final FixedAssetPanel owner;

  DeleteVoucherAction(FixedAssetPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "Eliminar Póliza");
    putValue(SHORT_DESCRIPTION, "Eliminar póliza contable de la baja del activo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarNumeroListener(this));
  }

  public void doAction(ActionEvent event) {
    owner.doNothingA();
  }

  @Override
  protected boolean checkEnabled() {
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // PrintVoucherAction applies the same getPolizaBajaId() > 0 rule, so both actions are
      // enabled or disabled together for a given row.
      return dto.getPolizaBajaId() > 0;
    } else {
      return false;
    }
  }
}
