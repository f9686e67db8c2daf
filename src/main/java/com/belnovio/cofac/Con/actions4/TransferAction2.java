/*
 * Licensed action that opens the panel's dialog for moving report movements from one account to
 * another.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para traspasar movimientos de una cuenta a otra.
 */
class TransferAction2 extends LicensedAction {
  final PolizaMovimientosReport owner;

  TransferAction2(PolizaMovimientosReport owner) {
    this.owner = owner;
    super(owner.getLicenseProvider().getLicense());
  }

  @Override
  protected void initialize() {
    // Only the name, description and icon are set here; no selection listener is attached, so the
    // table selection never changes this action's enabled state.
    putValue(Action.NAME, "Traspasar");
    putValue(Action.SHORT_DESCRIPTION, "Traspasar movimientos de una cuenta a otra");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_double.png"));
  }

  @Override
  public void perform(ActionEvent event) {
    owner.showTransferDialog();
  }
}
