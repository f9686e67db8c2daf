/*
 * Licensed action that opens the selected service order for editing by reusing the panel's
 * onDoubleClick handler. The enabled state is recomputed at initialize, on Observer updates and on
 * "TABLE_ROW_SELECTION" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class ModifyServiceOrderAction
    extends LicensedAction implements Observer {
  public ModifyServiceOrderAction(OrdenServicioPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Modificar");
    putValue(Action.SHORT_DESCRIPTION,
             "Modificar información de la orden de servicio seleccionada");
    putValue(Action.SMALL_ICON,
             panel.getEditIcon());
    panel.addListener("TABLE_ROW_SELECTION",
                      new RefreshEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Only an "Abierta" order, with exactly one row selected and session permission, can be
    // modified; for example, a "Terminada" or "Cancelada" order disables the action.
    return panel.getSession().hasPermission() &&
           panel.getTable() != null &&
           panel.getTable().getSelectedRowCount() == 1 &&
           "Abierta".equals(panel.getSelectedDto().getStatus());
  }

  @Override
  protected void perform(ActionEvent e) {
    panel.onDoubleClick();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  final OrdenServicioPanel panel;
}
