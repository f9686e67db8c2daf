/*
 * Action that has the owning payroll calculation panel run its aguinaldo calculation, and is
 * enabled only while the owner's license status reports licensed.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AguinaldoAction extends LicensedAction implements Observer {
  final PayrollCalculationPanel owner;

  AguinaldoAction(PayrollCalculationPanel owner) {
    super(owner.getLicenseService().getLicense());
    this.owner = owner;
  }

  @Override
  protected void initialize() {
    // Sets the enabled state before registering as an observer, so the action starts correct even
    // if no notification ever arrives.
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    this.putValue(Action.NAME, "Aguinaldo");
    this.putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo de aguinaldo (Periodo 60)");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getLicenseStatus().isLicensed();
  }

  @Override
  protected void perform(ActionEvent e) {
    owner.calcularAguinaldo();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
