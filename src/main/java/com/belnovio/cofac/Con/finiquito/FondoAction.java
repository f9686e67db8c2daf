/*
 * Action that has the owning payroll calculation panel run its extraordinary savings-fund
 * calculation, and is enabled only while the owner's license status reports licensed.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class FondoAction extends LicensedAction implements Observer {
  final PayrollCalculationPanel owner;

  FondoAction(PayrollCalculationPanel owner) {
    super(owner.getLicenseService().getLicense());
    this.owner = owner;
  }

  @Override
  protected void initialize() {
    // The initial enabled state is set before observer registration, so it does not wait for a
    // first notification.
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    this.putValue(Action.NAME, "Fondo");
    this.putValue(Action.SHORT_DESCRIPTION, "Realizar cálculo de nómina extraordinario para el timbrado de fondo de ahorro");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getLicenseStatus().isLicensed();
  }

  @Override
  protected void perform(ActionEvent e) {
    owner.calcularFondo();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
