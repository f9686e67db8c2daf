/*
 * An Action labelled "Imprimir" that asks EntrepreneurialActivity to show the CFDIs of one
 * ActivityPeriodRow through showCfdis. It is enabled only while the panel's session is available.
 * init sets the label, tooltip and icon and registers the action as an observer of the panel,
 * after which each notification re-checks that state.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintAction extends DefaultAction implements Observer {
  ActivityPeriodRow period;

  final EntrepreneurialActivity panel;

  PrintAction(EntrepreneurialActivity panel, ActivityPeriodRow period) {
    this.panel = panel;
    this.period = period;
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.addObserver(this);
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
  }

  protected void doAction(ActionEvent e) {
    panel.showCfdis(period);
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().isAvailable();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }

}
