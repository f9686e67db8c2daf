/*
 * Action that has the owning batch panel export the salary-modification format, and is enabled
 * only while the license status reports licensed.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ModificacionesAction extends DefaultAction implements Observer {
  final DispMagBatchPanel owner;

  ModificacionesAction(DispMagBatchPanel owner) {
    super();
    this.owner = owner;
  }

  /**
   * Enables or disables from the license, then registers as an observer of the owner, then sets
   * the name, tooltip and icon.
   */
  public void init() {
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    this.putValue(Action.NAME, "Generar Modificaciones (07)");
    this.putValue(Action.SHORT_DESCRIPTION, "Generar formato de modificaciones salariales (07)");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
  }

  /**
   * Delegates the whole export to the owner.
   */
  protected void doAction(ActionEvent e) {
    this.owner.exportModificaciones();
  }

  @Override
  protected boolean checkEnabled() {
    return this.owner.getLicenseStatus().isLicensed();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
