/*
 * Action that runs the owning MovementInventoryDialog's addMovements when fired; init sets its
 * label, tooltip and icon.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddMovementAction extends DefaultAction {

  final MovementInventoryDialog owner;

  AddMovementAction(final MovementInventoryDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    // The bold F5 in the caption only labels the shortcut; MovementInventoryDialog binds the F5
    // key to this same action instance.
    putValue(NAME, "<html><b>F5</b> Agregar</html>");
    putValue(SHORT_DESCRIPTION, "Agregar movimiento de entrada a la caja");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_add.png"));
  }

  @Override
  protected void doAction(final ActionEvent e) {
    owner.addMovements();
  }
}
