/*
 * Licensed action that reopens the last cashbox cut through the panel's reabrirCorte. Listeners on
 * the "CAJA_ASIGNADA", "CAJA_ABIERTA" and "MOVIENDO_MESA" events keep the enabled state in step
 * with cashbox assignment, cashbox opening and table moving.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ReopenCashboxAction
    extends LicensedAction {
  ReopenCashboxAction(RestaurantSalesPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  protected void initialize() {
    // Computed before any listener is added, so it gives the state as of initialize.
    setEnabled(isEnabledAfterAction());
    putValue(Action.NAME,
             "Reabrir Caja");
    putValue(Action.SHORT_DESCRIPTION,
             "Reabre el último corte de caja realizado");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/arrow_rotate_clockwise.png"));
    panel.addListener("CAJA_ASIGNADA",
                      new SearchEnabledListener(this));
    // ReopenEnabler re-reads isEnabledAfterAction on each open-cashbox change. Because this action
    // requires that no cashbox be open, opening one disables it.
    panel.addListener("CAJA_ABIERTA",
                      new ReopenEnabler(this));
    panel.addListener("MOVIENDO_MESA",
                      new PriceListEnabledListener(this));
  }

  @Override
  public void perform(ActionEvent ev) {
    panel.reabrirCorte();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Enabled only when a cashbox is assigned, it has no master box (id 0), it is not pre-sale
    // only, no cashbox is open, and isMovingMesa() is false.
    return panel.getCaja() != null &&
           panel.getCaja().getCajaMaestraId() == 0 &&
           !panel.getCaja().isSoloPreventa() &&
           !panel.hasCajaAbierta() &&
           !panel.isMovingMesa();
  }
  final RestaurantSalesPanel panel;
}
