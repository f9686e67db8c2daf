/*
 * Action that calls saveData on the owning panel. It is enabled only while the controller reports
 * the data as editable, and it is re-checked at init and on every Observer update.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class SaveAction extends DefaultAction implements Observer {
  final FiscalDataPanel owner;

  SaveAction(FiscalDataPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Guardar");
    putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected boolean checkEnabled() {
    // Editability alone decides, so this action needs no selection listener.
    return owner.getController().isEditable();
  }

  @Override
  protected void doAction(ActionEvent ev) {
    this.owner.saveData();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
