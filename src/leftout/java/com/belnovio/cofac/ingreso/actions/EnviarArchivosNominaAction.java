/*
 * Action that emails the selected payroll receipt files to employees through the panel's
 * sendReceipts. It extends BaseAction using the application's license info. Its enabled state
 * needs write permission and at least one selected receipt row. Panel observer updates refresh
 * that state, and so does a SeleccionTablaListener attached to the receipts table.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EnviarArchivosNominaAction extends BaseAction implements Observer {
  
  final NominaImportacionPanel panel;

  EnviarArchivosNominaAction ( NominaImportacionPanel panel ) {
    this.panel = panel;
    super( panel.getAppContext().getLicenseInfo() );
  }

  @Override protected void configure() {
    this.setEnabled(isActionEnabled());
    this.panel.addObserver(this);
    this.putValue(Action.NAME, "Enviar");
    this.putValue(Action.SHORT_DESCRIPTION, 
        "Enviar los archivos al correo electrónico del empleado");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage(
        "com/famfamfam/silk/email_go.png"));
    // This listens directly to the recibos table's selection model instead of the panel's
    // TABLE_ROW_SELECTION event. The listener calls back into isActionEnabled on this action.
    this.panel.getRecibosTable().getSelectionModel().addListSelectionListener(
        new SeleccionTablaListener ( this ));
  }

  
  @Override protected boolean isActionEnabled() {
    return this.panel.getPermissions().canWrite()
        && this.panel.getRecibosTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void perform(ActionEvent ae) {
    this.panel.sendReceipts();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(isActionEnabled());
  }
}
