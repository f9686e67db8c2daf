/*
 * Action that has the duplicates panel cancel the CFDIs selected in its table. It is enabled only
 * when the license is active and at least one table row is selected.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class CancelarAction extends LicensedAction implements Observer {
  final PayrollDuplicatesPanel owner;

  CancelarAction(PayrollDuplicatesPanel owner) {
    super(owner.getLicenseService().getLicense());
    this.owner = owner;
  }

  @Override
  protected void initialize() {
    this.putValue(Action.NAME, "Cancelar");
    this.putValue(Action.SHORT_DESCRIPTION, "Realiza la cancelación de los CFDI's seleccionados que se encuentran en CoFac");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    setEnabled(isEnabledAfterAction());
    // Attaches a listener built from this action to the table's selection model, so selection
    // changes can reach it.
    owner.pojoTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Both conditions must hold: with zero selected rows the action stays disabled even under a
    // valid license.
    return owner.getLicenseStatus().isLicensed()
      && owner.pojoTable.getSelectedRowCount() > 0;
  }

  @Override
  public void perform(ActionEvent e) {
    owner.cancelSelected();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
