/*
 * Licensed action that marks the selected service order as cancelled through the panel. Its
 * enabled state is recomputed from isEnabledAfterAction at initialize, on every Observer update
 * from the panel and on "TABLE_ROW_SELECTION" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CancelServiceOrderAction
    extends LicensedAction implements Observer {
  CancelServiceOrderAction(OrdenServicioPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Cancelar");
    putValue(Action.SHORT_DESCRIPTION,
             "Marcar como cancelada la orden de servicio");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    panel.addListener("TABLE_ROW_SELECTION",
                      new SelectionEnabledListener(this));
  }

  @Override
  protected void perform(ActionEvent evt) {
    panel.cancelServiceOrder();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Needs permission, a table with exactly one selected row, and that row's status different
    // from "Cancelada". The earlier checks guard getSelectedDto, and calling equals on the literal
    // tolerates a null status.
    return panel.getSession().hasPermission() &&
           panel.getTable() != null &&
           panel.getTable().getSelectedRowCount() == 1 &&
           !"Cancelada".equals(panel.getSelectedDto().
                               getStatus());
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  final OrdenServicioPanel panel;
}
