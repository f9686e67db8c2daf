/*
 * Swing action that starts a global CFDI for public sales through the panel's facturarPublico. It
 * registers no row-selection listener, so its enabled state depends only on the permission check.
 * That check runs at initialize and on Observer updates.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CfdiGlobalAction extends BaseAction implements Observer {

  final VentaTicketPanel owner;

  CfdiGlobalAction(VentaTicketPanel owner) {
    super(owner.getActionContext().getResources());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    setEnabled(isActionEnabled());
    owner.registerAction(this);
    putValue(Action.NAME, "CFDI Global");
    putValue(Action.SHORT_DESCRIPTION,
        "Realiza un CFDI Global de las ventas al público en un periodo de tiempo");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/group.png"));
  }

  @Override
  protected boolean isActionEnabled() {
    // Selection is not considered here, so no row needs to be chosen.
    return owner.getPermissions().isGranted();
  }

  @Override
  protected void performAction(ActionEvent e) {
    owner.facturarPublico();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isActionEnabled());
  }
}
