/*
 * Button action that opens the printer assignment dialog for the selected situation row of a
 * SalesSettingsPanel. It starts disabled and rechecks its enabled state each time the situation
 * table's selection settles. It needs an active session and exactly one selected row, which is
 * what the panel's assignPrinter relies on when it reads the selected row.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

final class PrinterAssignAction extends DefaultAction {

  public void init() {
    putValue(Action.NAME, "Asignar Impresora");
    putValue(Action.SHORT_DESCRIPTION, "Asignar la forma de imprimir en la situación seleccionada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    setEnabled(false);
    panel.situationTable.getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> {
      // Events fired while a selection is still changing are skipped, so only the final selection
      // decides the state.
      if (!event.getValueIsAdjusting()) {
        this.setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().isActive() && this.panel.situationTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.assignPrinter();
  }

  PrinterAssignAction(SalesSettingsPanel cm) {
    // set before super() so the panel is available to init()
    this.panel = cm;
    super();
  }
  final SalesSettingsPanel panel;
}
