/*
 * Removes the selected quantities from the dialog's quantities table by calling its removeQuantity
 * method. init() sets the label, tooltip and icon, starts the action disabled, and keeps the
 * enabled state in step with the table selection.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

final class QuitarCobroAction extends DefaultAction {

  final CartaPorteQuantitiesDialog2 dialog;

  QuitarCobroAction(CartaPorteQuantitiesDialog2 dialog) {
    super();
    this.dialog = dialog;
  }

  public void init() {
    putValue(NAME, "Quitar");
    putValue(SHORT_DESCRIPTION, "Quitar las cantidades seleccionadas");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    setEnabled(false);
    dialog.quantitiesTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
      // Adjusting events are skipped, so the enabled state is recomputed once per finished
      // selection change and not on every step of a drag.
      if (!e.getValueIsAdjusting()) {
        setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected boolean checkEnabled() {
    return dialog.quantitiesTable.getSelectedRowCount() > 0;
  }

  protected void doAction(ActionEvent e) {
    dialog.removeQuantity();
  }

}
