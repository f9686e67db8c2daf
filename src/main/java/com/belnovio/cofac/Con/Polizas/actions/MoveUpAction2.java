/*
 * Up-arrow action for the renumbering dialog's field table that calls moveCamposUp. It starts
 * disabled and is re-enabled by its own listener once a settled selection allows it.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveUpAction2 extends DefaultAction {

  MoveUpAction2(ResetearNumeracionDialog owner) {
    // owner is set before the super constructor so that init() can use it
    this.owner = owner;
    super();
  }

  public void init() {
    putValue("ShortDescription", "Subir la ubicación seleccionada");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
    setEnabled(false);
    owner.camposTable.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected boolean checkEnabled() {
    // Row 0 cannot move up and -1 means nothing is selected, so only rows from 1 on enable the
    // action.
    return owner.camposTable.getSelectedRow() > 0;
  }

  protected void doAction(ActionEvent e) {
    owner.moveCamposUp();
  }
  final ResetearNumeracionDialog owner;
}
