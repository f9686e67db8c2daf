/*
 * Select-client action on a ClienteDialog. It starts disabled and is re-enabled only while exactly
 * one row of clientesTable is selected. The state is checked again each time a selection change
 * finishes, skipping the intermediate adjusting events. Performing it calls the dialog's cancelar
 * method.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SeleccionarAction extends DefaultAction {
  final ClienteDialog dialog;
  
  SeleccionarAction(final ClienteDialog dialog) {
    this.dialog = dialog;
  }
  
  public void init() {
    putValue(NAME, "Seleccionar");
    putValue(SHORT_DESCRIPTION, "Seleccionar cliente");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png")); //$NON-NLS-1$
    setEnabled(false);
    
    dialog.clientesTable.getSelectionModel().addListSelectionListener(
        event -> {
          if (!event.getValueIsAdjusting()) {
            setEnabled(checkEnabled());
          }
        });
  }
  
  @Override
  protected boolean checkEnabled() {
    // Solo se selecciona uno a la vez.
    return this.dialog.clientesTable.getSelectedRowCount() == 1;
  }
  
  protected void doAction(final ActionEvent evt) {
    dialog.cancelar();
  }
}
