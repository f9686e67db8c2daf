/*
 * Toolbar action labelled Mostrar Corte that opens the selected cash cut by calling
 * CashCutPanel.showCashCut. Its enabled state is recomputed from checkEnabled in init, whenever
 * the panel notifies its observers, and whenever the table selection settles through
 * ShowCashCutSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción que muestra el corte de caja seleccionado.
 */
class ShowCashCutAction extends DefaultAction implements Observer {
  final CashCutPanel owner;

  ShowCashCutAction(CashCutPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    super.setEnabled(checkEnabled());
    // Registering with the panel makes update recompute the enabled state on each of the panel's
    // notifications.
    owner.registerObserver(this);
    putValue(Action.NAME, "Mostrar Corte");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar el corte seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
    // Selection changes re-check the one-row rule.
    owner.getTable().getSelectionModel().addListSelectionListener(new ShowCashCutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Needs exactly one selected row, because showCashCut reads a single selected DTO.
    return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void doAction(ActionEvent e) {
    owner.showCashCut();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
