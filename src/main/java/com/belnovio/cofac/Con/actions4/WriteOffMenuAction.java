/*
 * Drop-down toolbar action "Baja Contable" that groups the sub-actions for booking an asset
 * write-off voucher: create, modify, delete and print. Unlike the update menu, it does not check
 * the asset's status, so an active session and exactly one selected row are enough to enable it.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class WriteOffMenuAction extends ShowDropDownMenuAction implements Observer {
  final FixedAssetPanel panel;

  WriteOffMenuAction(FixedAssetPanel panel) {
    // The panel must be set before the superclass constructor runs init()
    this.panel = panel;
    super(
        new Action[]{
            new CreateVoucherAction(panel),
            new ModificarPolizaBajaAction(panel),
            null,
            new DeleteVoucherAction(panel),
            new PrintVoucherAction(panel)
        }
    );
  }

  protected void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(NAME, "Baja Contable");
    putValue(SHORT_DESCRIPTION, "Contabilizar baja del activo fijo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
    // Row selection changes reach this action through AuxEnableListener, and panel notifications
    // reach it through update; both paths recompute checkEnabled.
    panel.addListener("TABLE_ROW_SELECTION", new AuxEnableListener(this));
  }

  protected boolean checkEnabled() {
    return panel.getSession().isActive() && panel.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
