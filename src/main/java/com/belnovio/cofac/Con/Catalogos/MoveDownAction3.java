/*
 * Action that moves the selected subproduct one row down in the ProductForm's package table
 * through SwingHelper. Its enabled state follows the table selection and stays off when the move
 * is impossible.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.util2.SwingHelper;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveDownAction3 extends DefaultAction {
  final ProductForm owner;

  MoveDownAction3(ProductForm form) {
    // owner must be set before the superclass constructor runs init()
    owner = form;
    super();
  }

  public void init() {
      this.putValue(Action.NAME, "Bajar");
      this.putValue(Action.SHORT_DESCRIPTION, "Mueve una posición hacia abajo el subproducto");
      this.putValue(Action.SMALL_ICON,
          ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
  
      this.setEnabled(false);
      // Recomputed only when the selection stops adjusting, avoiding flicker while the user drags
      // across rows.
      owner.packageTable.getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) this.setEnabled(checkEnabled());
      });
  }

  @Override
  protected boolean checkEnabled() {
    return owner.packageTable.getSelectedRowCount() == 1 &&
      owner.packageTable.getSelectedRow()<owner.packageTable.getRowCount()-1;
  }

  protected void doAction(ActionEvent e) {
    SwingHelper.moveRowDown(owner.packageTable);
  }
}
