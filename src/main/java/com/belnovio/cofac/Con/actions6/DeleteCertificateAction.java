/*
 * Action that calls deleteCertificate on the owning panel. It is enabled only while the controller
 * reports the data as editable and exactly one table row is selected. That rule is re-checked at
 * init, on every selection change of the panel's table, and on every Observer update after the
 * panel registers it.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class DeleteCertificateAction extends DefaultAction implements Observer {
  final CertificatesPanel owner;

  DeleteCertificateAction(CertificatesPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    // The initial state is set here because the listeners below only fire on later changes.
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Borrar");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar el Certificado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_delete.png"));
    this.owner.table.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    // Selecting zero rows or several rows disables it, since the count must be exactly one.
    return this.owner.getController().isEditable() && this.owner.table.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner.deleteCertificate();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
