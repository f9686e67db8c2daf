/*
 * Licensed action whose license comes from the owning PolizaListPanel's license provider.
 * initialize sets its label, tooltip and icon, and perform hands every invocation to the panel's
 * transferDialog.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para traspasar movimientos de una cuenta a otra desde la lista de pólizas.
 */
class TransferAction extends LicensedAction {
  /**
   * The panel supplies the license at construction and handles the transfer when the action runs.
   */
  final PolizaListPanel owner;

  TransferAction(PolizaListPanel owner) {
    this.owner = owner;
    super(owner.getLicenseProvider().getLicense());
  }

  @Override
  protected void initialize() {
    putValue(Action.NAME, "Traspasar");
    putValue(Action.SHORT_DESCRIPTION, "Traspasar movimientos de una cuenta a otra");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_double.png"));
  }

  @Override
  public void perform(ActionEvent event) {
    owner.transferDialog();
  }
}
