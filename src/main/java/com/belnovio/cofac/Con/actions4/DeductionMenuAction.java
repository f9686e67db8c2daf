/*
 * Drop-down toolbar entry that groups the create, modify and delete actions for the
 * immediate-deduction expense. The menu's own enabled state is recomputed on panel observer
 * notifications and on TABLE_ROW_SELECTION. Each child action keeps its own rule; for example,
 * DeleteOutflowAction enables on a positive pagoId.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Menú desplegable con las acciones del egreso fiscal por deducción inmediata.
 */
class DeductionMenuAction extends ShowDropDownMenuAction implements Observer {
  final FixedAssetPanel owner;

  DeductionMenuAction(FixedAssetPanel owner) {
    this.owner = owner;
    // The three child actions are built here, each receiving the same panel as owner.
    super(new Action[]{
        new CrearEgresoAction(owner),
        new ModificarEgresoAction(owner),
        new DeleteOutflowAction(owner),
    });
  }

  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Por Moi");
    putValue(SHORT_DESCRIPTION, "Egreso fiscal por deducción inmediata");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/feed_add.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarEstadoListener(this));
  }

  protected boolean checkEnabled() {
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto selectedPojo = owner.getTable().getSelectedPojo();
      // Both conditions must hold on the single selected asset: status "Activo" and a non-null
      // deduccionInmediata. A null status gives false.
      return "Activo".equals(selectedPojo.getStatus()) && selectedPojo.getDeduccionInmediata() != null;
    } else {
      return false;
    }
  }

  @Override
  public void update(Observable observable, Object o) {
    // Runs when the panel notifies its observers after the registerObserver call in init, and
    // recomputes the state from the current selection.
    setEnabled(checkEnabled());
  }

}
