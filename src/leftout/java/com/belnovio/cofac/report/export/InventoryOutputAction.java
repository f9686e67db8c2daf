/*
 * Provides the Swing action behind a button of InventoryMovementsReport that asks the panel to
 * generate its inventory report with the type "Salida". init must be called before use, because it
 * sets the label, description and icon and registers the action with the panel. As an Observer,
 * update re-checks on each notification whether a company is present and enables the action
 * accordingly.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class InventoryOutputAction extends DefaultAction implements Observer {
  final InventoryMovementsReport reportPanel;

  InventoryOutputAction(InventoryMovementsReport reportPanel) {
    this.reportPanel = reportPanel;
  }

  public void init() {
    setEnabled(checkEnabled());
    reportPanel.registerAction(this);
    putValue(NAME, "Generar Salidas");
    putValue(SHORT_DESCRIPTION, "Generar reporte para salidas de inventario");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_delete.png"));
  }

  protected void doAction(final ActionEvent e) {
    reportPanel.generateInventoryReport(e, "Salida");
  }

  @Override
  protected boolean checkEnabled() {
    return reportPanel.getContext().hasCompany();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
