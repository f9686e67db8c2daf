/*
 * Swing action that passes its ActionEvent to the AccumulatedTrialBalance owner's generateSummary.
 * Enablement tracks whether the owner's selector is ready, checked during init and again each time
 * the owner notifies its observers.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerateSummaryAction extends DefaultAction implements Observer {

  final AccumulatedTrialBalance owner;

  GenerateSummaryAction(AccumulatedTrialBalance owner) {
    this.owner = owner;
  }

  /**
   * Call once after construction: it sets the first enabled state, subscribes to the owner, and
   * sets the label, tooltip and icon.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.addObserver(this);
    putValue(Action.NAME, "Generar");
    putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
  }

  protected void doAction(ActionEvent event) {
    owner.generateSummary(event);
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
