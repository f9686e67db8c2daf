/*
 * Action that starts loading Excel files for a payroll import through the panel's loadExcelFiles.
 * Its enabled state depends only on write permission. That state is computed at init and again
 * each time the panel notifies its observers, so no selection listener is registered.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CargarExcelAction 
  extends DefaultAction implements Observer {

  final NominaImportacionPanel panel;

  CargarExcelAction(NominaImportacionPanel panel) {
    this.panel = panel;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.panel.addObserver(this);
    this.putValue(Action.NAME, "Cargar");
    this.putValue(Action.SHORT_DESCRIPTION, 
      "Buscar archivos de excel para la importación");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage(
      "com/famfamfam/silk/page_excel.png"));
  }

  protected void doAction(ActionEvent ae) {
    this.panel.loadExcelFiles();
  }

  @Override protected boolean checkEnabled() {
    return this.panel.getPermissions().canWrite();
  }

  @Override public void update(Observable o, Object arg) {
    this.setEnabled( this.checkEnabled() );
  }
}
