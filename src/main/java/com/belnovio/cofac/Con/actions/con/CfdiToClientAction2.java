/*
 * Licensed action that asks the service-order panel to create a CFDI for the selected order. The
 * enabled state is recomputed at initialize, on panel Observer updates and on
 * "TABLE_ROW_SELECTION" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CfdiToClientAction2
    extends LicensedAction implements Observer {
  CfdiToClientAction2(OrdenServicioPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "CFDI a Cliente");
    putValue(Action.SHORT_DESCRIPTION,
             "Realiza un CFDI de la orden de servicio seleccionada");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"));
    panel.addListener("TABLE_ROW_SELECTION",
                      new SelectionEnabledListenerB(this));
  }

  @Override
  protected void perform(ActionEvent evt) {
    panel.createCfdi();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // The selection checks come first, so getSelectedDto is read only when exactly one row is
    // selected; in every other case the action is disabled.
    if (panel.getSession().hasPermission() &&
        panel.getTable() != null &&
        panel.getTable().getSelectedRowCount() == 1) {
      OrdenServicioDto dto = panel.getSelectedDto();
      // Allowed only for a "Terminada" order whose ventaId and ingresoDirectoId are both 0; for
      // example, a finished order with ventaId 15 stays disabled.
      return "Terminada".equals(dto.getStatus()) &&
             dto.getVentaId() == 0 &&
             dto.getIngresoDirectoId() == 0;
    }
    else {
      return false;
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  final OrdenServicioPanel panel;
}
