/*
 * Toolbar action on the fixed-asset panel whose enabled state follows the table selection.
 * checkEnabled runs once in init and again through the listener attached to the panel's
 * TABLE_ROW_SELECTION event.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class CreateVoucherAction extends DefaultAction {
  final FixedAssetPanel owner;

  CreateVoucherAction(FixedAssetPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "Crear Póliza");
    putValue(SHORT_DESCRIPTION, "Crear póliza contable de la baja del activo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarItemListener(this));
  }

  public void doAction(ActionEvent event) {
    owner.notImplemented();
  }

  @Override
  protected boolean checkEnabled() {
    // The short-circuit order checks the license and the table before reading the selection, and
    // it requires exactly one selected row, so zero or several rows leave the action disabled.
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // The action is enabled only while the asset has no retirement date, that is, while
      // getFechaBaja() is null.
      return dto.getFechaBaja() == null;
    } else {
      return false;
    }
  }
}
