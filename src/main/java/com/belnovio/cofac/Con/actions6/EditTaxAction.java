/*
 * Action that calls editImpuesto on the owning panel, enabled only while the controller is
 * editable and exactly one row of taxesTable is selected. The state is recomputed at init, on
 * Observer updates from the panel, and on taxesTable selection changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class EditTaxAction extends DefaultAction implements Observer {
  final ImpuestosFoliosPanel owner;

  EditTaxAction(ImpuestosFoliosPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Modificar Impuesto");
    putValue(Action.SHORT_DESCRIPTION, "Modificar la información del Impuesto");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    // Selection changes go to a FourthActionSelectionListener built around this action instead of
    // a lambda, so that class decides when checkEnabled is re-run.
    this.owner.taxesTable.getSelectionModel().addListSelectionListener(new FourthActionSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    return this.owner.getController().isEditable() && this.owner.taxesTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner.editImpuesto();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
