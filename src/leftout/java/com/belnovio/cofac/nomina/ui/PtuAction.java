/*
 * Action that triggers the PTU calculation on its PayrollCalculationPanel, enabled only while the
 * panel's access control allows editing. The constructor hands the panel module's context to
 * BaseAction; init() sets the starting state and registers as an observer so later notifications
 * recompute enablement.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PtuAction extends BaseAction implements Observer {
  final PayrollCalculationPanel parent;

  PtuAction(PayrollCalculationPanel parent) {
    this.parent = parent;
    super(parent.getModule().getContext());
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    parent.registerObserver(this);
    putValue("Name", "PTU");
    putValue("ShortDescription", "Realizar el cálculo de PTU (Periodo 70)");
    putValue("SmallIcon", ResourceUtils.getImage(
        "org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return parent.getAccessControl().canEdit();
  }

  @Override
  protected void doAction(ActionEvent e) {
    // No permission check here; the action relies on its enabled flag, kept current by update().
    parent.calcularPtu();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
