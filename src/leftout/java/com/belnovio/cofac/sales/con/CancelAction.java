/*
 * Swing action that cancels the selected sale through the owning panel's cancelarVenta. Its
 * enabled state is recomputed by isActionEnabled at initialize, on every TABLE_ROW_SELECTION
 * property change the panel fires (through CancelSelectionListener), and on every Observer update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelAction extends BaseAction implements Observer {

  final VentaTicketPanel owner;

  CancelAction(VentaTicketPanel owner) {
    super(owner.getActionContext().getResources());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    setEnabled(isActionEnabled());
    owner.registerAction(this);
    putValue(Action.NAME, "Cancelar");
    putValue(Action.SHORT_DESCRIPTION,
        "Realiza la cancelación de la venta y el ajuste de inventario correspondiente");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    owner.addListener("TABLE_ROW_SELECTION", new CancelSelectionListener(this));
  }

  @Override
  protected void performAction(ActionEvent e) {
    owner.cancelarVenta();
  }

  @Override
  protected boolean isActionEnabled() {
    // Enabled only when permission is granted, a table exists and exactly one row is selected.
    // Zero rows or several rows disable it.
    return owner.getPermissions().isGranted() && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isActionEnabled());
  }
}
