/*
 * An action that asks the TicketSalesPanel to generate a global invoice. It is enabled only with
 * edit permission, which is rechecked on initialisation and on each observer notification from the
 * panel.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GlobalCfdiAction extends LicensedAction implements Observer {

  final TicketSalesPanel owner;

  GlobalCfdiAction(final TicketSalesPanel owner) {
    super(owner.getUpdateBase().getLicense());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());

    owner.registerObserver(this);

    putValue(Action.NAME, "CFDI Global");
    putValue(Action.SHORT_DESCRIPTION, "Realiza un CFDI Global de las ventas al público en un periodo de tiempo");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group.png"));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getPermissions().canEdit();
  }

  @Override
  protected void perform(ActionEvent e) {
    // Triggering the action with Ctrl held sets usarPrecioActual to true. The mask test checks
    // only the Ctrl bit, so Ctrl+Shift still counts, while a plain click or a keyboard trigger
    // without Ctrl gives false.
    final boolean usarPrecioActual = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
    owner.generateGlobalInvoice(usarPrecioActual);
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
