/*
 * Keeps its enabled state tied to the owner's movementTable. Because init reads that table, the
 * table must exist before init runs. Each selection change re-evaluates checkEnabled, and the
 * action runs the owner's deleteMovement.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected entry movement; enabled while exactly one row is selected.
 */
final class DeleteMovementAction extends DefaultAction {

  final MovementInventoryDialog owner;

  DeleteMovementAction(final MovementInventoryDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    // The F7 shown here must match the F7 binding in MovementInventoryDialog.
    putValue(NAME, "<html><b>F7</b> Eliminar</html>");
    putValue(SHORT_DESCRIPTION, "Eliminar el movimiento de entrada seleccionado");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_delete.png"));
    setEnabled(checkEnabled());
    // Without this listener the enabled state would stay at its value from init.
    owner.movementTable.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.movementTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(final ActionEvent e) {
    owner.deleteMovement();
  }
}
