/*
 * Action that calls renameRegistro on the owning panel. It is enabled only while the controller is
 * editable and the panel reports a selected registro. Unlike the table-based actions here, it does
 * not watch a selection model. Its state is refreshed at init, on Observer updates and on the
 * panel's "rp_selected" event.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class EditEmployerRegistrationAction extends DefaultAction implements Observer {
  final ConfiguracionImssPanel owner;

  EditEmployerRegistrationAction(ConfiguracionImssPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Modificar");
    putValue(Action.SHORT_DESCRIPTION, "Modificar el registro patronal seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_edit.png"));
    // A selection change only reaches this action if the panel fires "rp_selected"; without that
    // event the button keeps its old state until an Observer update.
    this.owner.addListener("rp_selected", evt -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    // Enabled only while editable and while getSelectedRegistro returns non-null.
    return this.owner.getController().isEditable() && this.owner.getSelectedRegistro() != null;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    this.owner.renameRegistro();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
