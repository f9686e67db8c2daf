/*
 * An Action labelled "Calcular" that asks EntrepreneurialActivity to calculate one
 * ActivityPeriodRow. It is enabled only while the panel's session is available. init sets the
 * label, tooltip and icon, and registers the action as an observer of the panel, so each panel
 * notification re-checks that state through update.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CalculateAction2 extends BaseAction implements Observer {
  ActivityPeriodRow period;

  final EntrepreneurialActivity panel;

  CalculateAction2(EntrepreneurialActivity panel, ActivityPeriodRow period, LicenseInfo license) {
    super(license);
    this.panel = panel;
    this.period = period;
  }

  @Override
  public void init() {
    // The enabled state is set once here. After registration, update keeps it current.
    setEnabled(checkEnabled());
    panel.addObserver(this);
    putValue(Action.NAME, "Calcular");
    putValue(Action.SHORT_DESCRIPTION, "Relizar el cálculo para el periodo");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.calculate(period);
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
