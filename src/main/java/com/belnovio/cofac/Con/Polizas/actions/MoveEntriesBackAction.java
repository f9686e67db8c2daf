/*
 * Toolbar action, shown as <<, that calls the transfer dialog's trasladarAlOrigen; it is enabled
 * only while at least one row of the destination table is selected.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class MoveEntriesBackAction extends DefaultAction {

  MoveEntriesBackAction(TraspasarDialog owner) {
    // owner is set before the super constructor so that init() can use it
    this.owner = owner;
    super();
  }

  protected void init() {
    putValue(NAME, "<<");
    putValue("ShortDescription", "Mover asientos contables hacia la cuenta origen");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/application_side_contract.png"));
    setEnabled(checkEnabled());
    // The enabled state is set once here, then refreshed by SelectionEnabledListener on each
    // selection change of the destination table.
    owner.movimientosDestinoTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
  }

  @Override
  public boolean checkEnabled() {
    return owner.movimientosDestinoTable.getSelectedRowCount() > 0;
  }

  public void doAction(ActionEvent e) {
      owner.trasladarAlOrigen();
  }
  final TraspasarDialog owner;
}
