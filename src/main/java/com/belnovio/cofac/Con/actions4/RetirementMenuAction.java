/*
 * Drop-down toolbar entry that groups the simple-disposal and cancel-simple-disposal actions for
 * fixed assets. The menu itself is enabled for a single selected asset whose status is not
 * "Pendiente", and it is re-evaluated on panel observer notifications and on TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Menú desplegable con las acciones de baja simple del activo fijo.
 */
class RetirementMenuAction extends ShowDropDownMenuAction implements Observer {
  final FixedAssetPanel owner;

  RetirementMenuAction(FixedAssetPanel owner) {
    this.owner = owner;
    super(new Action[] {
        new SimpleDisposalAction(owner), new CancelarBajaSimpleAction(owner)
    });
  }

  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Baja Simple");
    putValue(SHORT_DESCRIPTION, "Baja simple del activo fijo (sin póliza contable)");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/exclamation.png"));
    owner.addListener("TABLE_ROW_SELECTION", new EnabledPropertyListener2(this));
  }

  protected boolean checkEnabled() {
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // The negated equals enables every status other than "Pendiente", including a null status;
      // for example, "Activo" enables the menu.
      return !"Pendiente".equals(dto.getStatus());
    } else {
      return false;
    }
  }

  @Override
  public void update(Observable observable, Object o) {
    // Runs when the panel notifies observers after the registerObserver call in init, and
    // recomputes the state from the current selection.
    setEnabled(checkEnabled());
  }
}
