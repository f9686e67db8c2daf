/*
 * Action that emails the selected CFDI files to the customer through the controller's sendByEmail.
 * Enabling needs write permission, an existing table and at least one selected row. The check runs
 * at init, on every observer update from the controller and on each TABLE_ROW_SELECTION event
 * through EnviarClienteSelectionListener.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EnviarClienteAction extends DefaultAction implements Observer {
  
  final IngresoFacturasPanel controller;

  EnviarClienteAction(IngresoFacturasPanel controller) {
    this.controller = controller;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.controller.addObserver(this);
    this.putValue(Action.NAME, "Enviar");
    this.putValue(Action.SHORT_DESCRIPTION, 
        "Enviar los archivos al correo electrónico del cliente");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage(
        "com/famfamfam/silk/email_go.png"));
    this.controller.addListener("TABLE_ROW_SELECTION", new EnviarClienteSelectionListener ( this) );
  }

  protected void doAction(ActionEvent ae) {
    this.controller.sendByEmail();
  }

  @Override protected boolean checkEnabled() {
    // The null table test comes before getSelectedRowCount, so the check returns false instead of
    // throwing when no table is set.
    return this.controller.getPermissions().canWrite() 
        && this.controller.getTable() != null
        && this.controller.getTable().getSelectedRowCount() > 0;
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
