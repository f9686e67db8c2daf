/*
 * Toolbar action "Enviar" that calls the panel's sendCashCut. It is enabled only while the panel's
 * filter state is enabled and exactly one row is selected. That check is re-run on every settled
 * table selection change through SendCashCutSelectionListener, and whenever an Observable calls
 * update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

final class SendCashCutAction extends DefaultAction implements Observer {

  final CashCutReportPanel owner;

  SendCashCutAction(final CashCutReportPanel aOwner) {
    super();
    owner = aOwner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    // Registers with the owning panel, then attaches a selection listener so the enabled state
    // follows the table selection.
    owner.registerAction(this);
    putValue(Action.NAME, "Enviar");
    putValue(Action.SHORT_DESCRIPTION, "Enviar el corte de caja al propietario");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));

    final ListSelectionModel selectionModel = owner.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new SendCashCutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Exactly one row, because sendCashCut reads a single selected pojo. Zero or several selected
    // rows disable the action.
    return owner.getFilterState().isEnabled() && (owner.getTable().getSelectedRowCount() == 1);
  }

  public void doAction(ActionEvent evt) {
    owner.sendCashCut();
  }

  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
