/*
 * Action that calls showPublicKey on the owning panel, enabled only while the controller is
 * editable and exactly one table row is selected. The state is re-checked at init, on every
 * selection change of the panel's table, and on every Observer update.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class ShowPublicKeyAction extends DefaultAction implements Observer {
  final CertificatesPanel owner;

  ShowPublicKeyAction(CertificatesPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Llave P\u00fablica");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar la llave p\u00fablica del certificado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/key.png"));
    this.owner.table.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    // Showing the key also requires editable data, so a read-only controller disables it even when
    // one row is selected.
    return this.owner.getController().isEditable() && this.owner.table.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    this.owner.showPublicKey();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
