/*
 * An edit action for the customs documents table that can be used only while exactly one row is
 * selected. init starts it disabled and attaches a selection listener that re-checks the rule, and
 * doAction hands off to editDocumento.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyAction extends DefaultAction {
  final CustomsDocumentsDialog documentsPanel;
  
  ModifyAction(CustomsDocumentsDialog dialogo) {
    this.documentsPanel = dialogo;
  }

  public void init() {
    putValue("Name", "Modificar");
    putValue("ShortDescription", "Modificar el documento seleccionado");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    // It starts disabled, and the listener below re-evaluates it on each selection change.
    setEnabled(false);
    documentsPanel.documentosTable.getSelectionModel().addListSelectionListener(e -> {
          // Intermediate events during a drag are skipped, so enablement is recomputed once per
          // finished selection change.
          if(!e.getValueIsAdjusting()) {
            setEnabled(checkEnabled());
          }

        }
    );
  }

  @Override
  protected boolean checkEnabled() {
    // Zero or several selected rows both disable the action.
    return documentsPanel.documentosTable.getSelectedRowCount() == 1;
  }

  protected void doAction(ActionEvent actionevent) {
    documentsPanel.editDocumento();
  }
}
