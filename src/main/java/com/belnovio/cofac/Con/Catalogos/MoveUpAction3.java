/*
 * Action that moves the selected subproduct one row up in the ProductForm's package table through
 * SwingHelper. It mirrors the move-down action and is enabled only when the selection allows an
 * upward move.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.util2.SwingHelper;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveUpAction3 extends DefaultAction {
  final ProductForm owner;

  MoveUpAction3(ProductForm form) {
    // owner must be set before the superclass constructor runs init()
    owner = form;
    super();
  }

  public void init() {
      this.putValue(Action.NAME, "Subir");
      this.putValue(Action.SHORT_DESCRIPTION, "Mueve una posición hacia arriba el subproducto");
      this.putValue(Action.SMALL_ICON,
          ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
  
      this.setEnabled(false);
      // Skips adjusting events so the check runs once the selection is final.
      owner.packageTable.getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) this.setEnabled(checkEnabled());
      });
  }

  @Override
  protected boolean checkEnabled() {
    return owner.packageTable.getSelectedRowCount() == 1 && owner.packageTable.getSelectedRow()>0;
  }

  protected void doAction(ActionEvent e) {
    SwingHelper.moveRowUp(owner.packageTable);
  }
}
