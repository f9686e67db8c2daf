/*
 * Action that asks its DispMagBatchPanel owner to generate the salary modifications format (07),
 * enabled only while the owner's access control allows editing. The owner's observer notifications
 * re-run that check, so enablement follows permission changes.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ModificationsFormAction extends DefaultAction implements Observer {
  final DispMagBatchPanel owner;

  ModificationsFormAction(DispMagBatchPanel owner) {
    this.owner = owner;
    super();
  }

  /**
   * Call once after construction: it sets the initial enabled state and registers this action with
   * the owner, and update() depends on that registration.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue("Name", "Generar Modificaciones (07)");
    putValue("ShortDescription", "Generar formato de modificaciones salariales (07)");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.generateModificaciones();
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getAccessControl().canEdit();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
