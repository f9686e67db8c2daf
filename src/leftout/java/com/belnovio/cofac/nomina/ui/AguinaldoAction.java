/*
 * Toolbar action that runs the aguinaldo calculation on its PayrollCalculationPanel. It registers
 * itself as an observer of the panel. It is enabled only while the panel's session is editable,
 * and it re-checks that state on every update notification.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AguinaldoAction extends BaseAction implements Observer {

  final PayrollCalculationPanel owner;

  AguinaldoAction(PayrollCalculationPanel _panel) {
    // The owner is stored before super(...), so it is already set if the superclass constructor
    // calls overridden methods that read it.
    this.owner = _panel;
    super(_panel.getContext().getPermissions());
  }

  @Override
  protected void initAction() {
    setEnabled(isEnabledNow());
    owner.registerObserver(this);
    putValue(NAME, "Aguinaldo");
    putValue(SHORT_DESCRIPTION,
        "Realizar el cálculo de aguinaldo (Periodo 60)");
    putValue("SmallIcon",
        ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
  }

  @Override
  protected boolean isEnabledNow() {
    return owner.getSession().isEditable();
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.calcularAguinaldo();
  }

  @Override
  public void update(Observable o, Object a) {
    setEnabled(isEnabledNow());
  }
}
