/*
 * Licensed action that records a cash withdrawal through the restaurant sales panel's
 * registrarSalida. Listeners on the "CAJA_ASIGNADA", "CAJA_ABIERTA" and "MOVIENDO_MESA" events let
 * the enabled state follow cashbox assignment, cashbox opening and table moving.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CashOutAction
    extends LicensedAction {
  CashOutAction(RestaurantSalesPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    // The initial state is computed before any listener exists, so it reflects the panel as it is
    // when initialize runs.
    setEnabled(isEnabledAfterAction());
    putValue(Action.NAME,
             "Salidas");
    putValue(Action.SHORT_DESCRIPTION,
             "Salidas de la caja");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/coins_delete.png"));
    panel.addListener("CAJA_ASIGNADA",
                      new EnabledStateListener(this));
    // CashOutEnabler re-reads isEnabledAfterAction on each change of the open-cashbox state.
    panel.addListener("CAJA_ABIERTA",
                      new CashOutEnabler(this));
    panel.addListener("MOVIENDO_MESA",
                      new EditEnabledListener(this));
  }

  @Override
  protected void perform(ActionEvent e) {
    panel.registrarSalida();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Needs an assigned box that is not pre-sale only, an open cashbox, and isMovingMesa()
    // false. If any one fails, the action is disabled.
    return panel.getCaja() != null &&
           !panel.getCaja().isSoloPreventa() && panel.hasCajaAbierta() &&
           !panel.isMovingMesa();
  }
  final RestaurantSalesPanel panel;
}
