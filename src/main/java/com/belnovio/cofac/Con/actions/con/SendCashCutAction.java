/*
 * Toolbar action labelled Enviar that sends the selected cash cut by calling
 * CashCutPanel.sendCashCut. Its enabled state is recomputed from checkEnabled in init, whenever
 * the panel notifies its observers, and whenever the table selection settles through
 * SendCashCutSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción que envía el corte de caja al correo del propietario.
 */
final class SendCashCutAction extends DefaultAction implements Observer {
  final CashCutPanel owner;

  SendCashCutAction(CashCutPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    super.setEnabled(checkEnabled());
    // Registering with the panel makes update recompute the enabled state on each of the panel's
    // notifications.
    owner.registerObserver(this);
    putValue(Action.NAME, "Enviar");
    putValue(Action.SHORT_DESCRIPTION, "Enviar el corte de caja al propietario");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    // Selection changes re-check the one-row rule.
    owner.getTable().getSelectionModel().addListSelectionListener(new SendCashCutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Needs exactly one selected row, because sendCashCut reads a single selected DTO.
    return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void doAction(ActionEvent e) {
    owner.sendCashCut();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
