/*
 * Action that opens the depreciation table of the selected fixed asset through the panel's
 * showDepreciation. It registers both as a panel observer and as a TABLE_ROW_SELECTION listener,
 * so a change reported by the panel and a new row selection each re-run checkEnabled.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que muestra las depreciaciones del activo fijo.
 */
final class DepreciationAction extends DefaultAction implements Observer {
  final FixedAssetPanel owner;

  DepreciationAction(FixedAssetPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Depreciaciones");
    putValue(SHORT_DESCRIPTION, "Mostrar tabla con las depreciaciones del activo fijo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarBotonListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // getSelectedPojo is read only after confirming the license, the table and exactly one
    // selected row.
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // Only "Activo" assets show depreciations, which is the same rule DeactivateAssetAction
      // applies; a null status gives false.
      return "Activo".equals(dto.getStatus());
    } else {
      return false;
    }
  }

  @Override
  protected void doAction(ActionEvent event) {
    owner.showDepreciation();
  }

  @Override
  public void update(Observable observable, Object o) {
    // Re-evaluated on every panel notification, because an asset's status can change without any
    // change in the selection.
    setEnabled(checkEnabled());
  }

}
