/*
 * Toolbar action labelled Imprimir that prints the selected cash cut by calling
 * CashCutPanel.printCashCut. Its enabled state is recomputed from checkEnabled in init, whenever
 * the panel notifies its observers, and whenever the table selection settles through
 * PrintCashCutSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción que imprime el corte de caja a ticket.
 */
final class PrintCashCutAction extends DefaultAction implements Observer {
  final CashCutPanel owner;

  PrintCashCutAction(CashCutPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    super.setEnabled(checkEnabled());
    // Registering with the panel makes update recompute the enabled state on each of the panel's
    // notifications.
    owner.registerObserver(this);
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Imprimir a un ticket");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    // Selection changes re-check the one-row rule.
    owner.getTable().getSelectionModel().addListSelectionListener(new PrintCashCutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Needs exactly one selected row, because printCashCut reads a single selected DTO.
    return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void doAction(ActionEvent e) {
    owner.printCashCut();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
