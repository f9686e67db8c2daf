/*
 * Toolbar action for service orders. During initialize it registers both as an observer of the
 * panel and as a TABLE_ROW_SELECTION listener, and both paths re-run the same enabled check. A
 * click asks the panel to print the order, passing whether CTRL was held.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Prints the selected service order. It is enabled only with permission and exactly one selected
 * row.
 */
public final class PrintOrderAction
    extends LicensedAction implements Observer {
  PrintOrderAction(OrdenServicioPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    // Computed once before any notification arrives. The table may not exist yet, which the null
    // check in isEnabledAfterAction allows.
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Imprime la orden de servicio seleccionada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    // Enablement is re-evaluated on every table row selection change.
    panel.addListener("TABLE_ROW_SELECTION", new ModifyOrderEnabler(this));
  }

  @Override
  protected void perform(ActionEvent e) {
    // With CTRL held the order is opened as a PDF instead of going to the printer.
    panel.imprimirOrden((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Example: a table with no selected rows or two selected rows disables the action, and so does
    // a missing table, even with permission.
    return panel.getSession().hasPermission()
        && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  final OrdenServicioPanel panel;
}
