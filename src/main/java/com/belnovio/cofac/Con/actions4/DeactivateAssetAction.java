/*
 * Licensed action that takes the selected fixed asset out of active status through the panel's
 * cancelDepreciation. Its enabled state is recomputed at three points: once in initialize, on each
 * observer notification from the panel, and on the panel's TABLE_ROW_SELECTION event through a
 * HabilitarAuxListener.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que cancela la activación del activo fijo.
 */
final class DeactivateAssetAction extends LicensedAction implements Observer {
  final FixedAssetPanel owner;

  /**
   * owner is assigned before super(...), so the field is already set if the superclass constructor
   * calls initialize; the license is read from the panel's provider at construction time.
   */
  DeactivateAssetAction(FixedAssetPanel owner) {
    this.owner = owner;
    super(owner.getLicenseProvider().getLicense());
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    putValue(NAME, "Desactivar");
    putValue(SHORT_DESCRIPTION, "Cancelar activación del activo fijo y regresarlo al status 'Pendiente'");
    putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));
    owner.addListener("TABLE_ROW_SELECTION", new HabilitarAuxListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // The license and table checks come first, and exactly one selected row is required before
    // getSelectedPojo is read.
    if (owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
      ActivoFijoDto dto = owner.getTable().getSelectedPojo();
      // Only an asset with status "Activo" qualifies; calling equals on the literal also returns
      // false when the status is null.
      return "Activo".equals(dto.getStatus());
    } else {
      return false;
    }
  }

  @Override
  protected void perform(ActionEvent event) {
    owner.cancelDepreciation();
  }

  @Override
  public void update(Observable observable, Object o) {
    setEnabled(isEnabledAfterAction());
  }
}
