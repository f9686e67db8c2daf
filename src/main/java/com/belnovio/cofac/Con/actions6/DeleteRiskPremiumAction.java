/*
 * Action that calls deletePrima on the owning panel, enabled only while the controller is editable
 * and exactly one row of primasTable is selected. The enabled state is recomputed at init, on each
 * selection change of primasTable, and each time the panel notifies it as an Observer.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

final class DeleteRiskPremiumAction extends DefaultAction implements Observer {
  final ConfiguracionImssPanel owner;

  DeleteRiskPremiumAction(ConfiguracionImssPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    // Computed before any listener is attached, so the action has a correct state even if no event
    // ever arrives.
    this.setEnabled(checkEnabled());
    this.owner.registerObserver(this);
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar la prima de riesgo seleccionada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    this.owner.primasTable.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    return this.owner.getController().isEditable() && this.owner.primasTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    this.owner.deletePrima();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
