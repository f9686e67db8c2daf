/*
 * Swing action that tells its BankMovementsReport owner to open the movements report. Its enabled
 * state follows the owner's selector readiness, checked when the action is set up and again on
 * every notification from the owner.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DetailedReportAction extends DefaultAction implements Observer {

  final BankMovementsReport owner;

  DetailedReportAction(BankMovementsReport owner) {
    this.owner = owner;
  }

  /**
   * Registering with the owner here is what keeps the enabled state current later; without this
   * call the action also has no label or icon.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.addObserver(this);
    putValue(Action.NAME, "Generar Detallado");
    putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
  }

  protected void doAction(ActionEvent event) {
    owner.openMovementsReport();
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getSelector().isReady();
  }

  @Override
  public void update(Observable observable, Object args) {
    setEnabled(checkEnabled());
  }

}
