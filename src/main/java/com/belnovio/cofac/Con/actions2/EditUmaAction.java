/*
 * Toolbar action that opens the UMA editor on the panel. It is enabled only while exactly one UMA
 * row is selected, and the state is recomputed as the selection changes.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class EditUmaAction extends DefaultAction {

  final UmiPanel panel;

  protected EditUmaAction(final UmiPanel panel) {
    super();
    this.panel = panel;
  }

  @Override
  protected void init() {
    putValue(NAME, "Modificar");
    putValue(SHORT_DESCRIPTION, "Modificar el valor UMA seleccionado");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    setEnabled(checkEnabled());
    panel.umaTable
        .getSelectionModel()
        .addListSelectionListener(
            event -> {
              // Events where the selection is still being adjusted are skipped, so the enabled
              // state is recomputed once per finished change instead of on every drag step.
              if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
              }
            });
  }

  @Override
  protected boolean checkEnabled() {
    return panel.umaTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(final ActionEvent event) {
    panel.editUma();
  }
}
