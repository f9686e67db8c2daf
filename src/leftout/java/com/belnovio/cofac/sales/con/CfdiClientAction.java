/*
 * Swing action that invoices the selected sales to a specific client through the panel's facturar.
 * It re-evaluates enablement at initialize, on TABLE_ROW_SELECTION changes and on Observer
 * updates.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CfdiClientAction extends BaseAction implements Observer {

  final VentaTicketPanel owner;

  CfdiClientAction(VentaTicketPanel owner) {
    super(owner.getActionContext().getResources());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    setEnabled(isActionEnabled());
    owner.registerAction(this);
    putValue(Action.NAME, "CFDI a Cliente");
    putValue(Action.SHORT_DESCRIPTION,
        "Realiza un CFDI de la venta seleccionada a un cliente en específico");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"));
    owner.addListener("TABLE_ROW_SELECTION", new CfdiClientSelectionListener(this));
  }

  @Override
  protected void performAction(ActionEvent e) {
    owner.facturar();
  }

  @Override
  protected boolean isActionEnabled() {
    // Requires permission, a table and at least one selected row.
    if (!owner.getPermissions().isGranted() || owner.getTable() == null ||
        owner.getTable().getSelectedRowCount() <= 0) {
      return false;
    }

    // The raw double cast lets the untyped selected-pojo list be read as VentaDto. A single
    // selected sale with a positive ingresoId disables the action for the whole selection.
    for (VentaDto v : (List<VentaDto>) (List) owner.getTable().getSelectedPojos()) {
      if (v.getIngresoId() > 0) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isActionEnabled());
  }
}
