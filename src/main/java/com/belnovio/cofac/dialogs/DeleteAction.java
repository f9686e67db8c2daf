/*
 * Delete action for the cobros capture dialog. It removes the selected cobros through the owner's
 * eliminarCobros() and is enabled only while the cobros table has at least one selected row.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial") 
class DeleteAction extends DefaultAction {
  final CapturaCobrosDialog owner;
  
  DeleteAction(CapturaCobrosDialog owner) {
    // owner must be set before super(), because init() and checkEnabled() read owner.cobrosTable.
    this.owner = owner;
    super();
  }
  
  @Override
  protected void init() {
    putValue(NAME, "Eliminar");
    putValue(SHORT_DESCRIPTION, "Eliminar los cobros seleccionados");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    setEnabled(checkEnabled());
    // Registered after the initial setEnabled, so later selection changes can update the action's
    // enabled state.
    owner.cobrosTable.getSelectionModel().addListSelectionListener(
    new SelectionEnabler(this));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.cobrosTable.getSelectedRowCount() > 0;
  }

  @Override
  public void doAction(ActionEvent e) {
    owner.eliminarCobros();
  }
}
