package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Deletes the selected service order, and only while that order is still "Abierta".
 */
public class DeleteServiceOrderAction
    extends LicensedAction implements Observer {
  public DeleteServiceOrderAction(OrdenServicioPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  protected void initialize() {
    // Sets the initial state. update() and the row-selection listener keep it current afterwards.
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Eliminar");
    putValue(Action.SHORT_DESCRIPTION,
             "Eliminar la orden de servicio seleccionada");
    putValue(Action.SMALL_ICON,
             panel.getDeleteIcon());
    panel.addListener("TABLE_ROW_SELECTION",
                      new ToggleEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Needs permission and exactly one selected row in status "Abierta". The null table test must
    // stay before getSelectedRowCount.
    return panel.getSession().hasPermission() &&
           panel.getTable() != null &&
           panel.getTable().getSelectedRowCount() == 1 &&
           "Abierta".equals(panel.getSelectedDto().getStatus());
  }

  @Override
  protected void perform(ActionEvent e) {
    panel.deleteSelected();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  final OrdenServicioPanel panel;
}
