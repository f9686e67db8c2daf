/*
 * Runs the panel's annual calculation when triggered, by calling its loadFromRegimenDto, and stays
 * enabled only while the panel's session reports a license. It passes itself to the panel's
 * registerObserver during initialize, and each update call re-checks that license.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CalculateIsrAction extends LicensedAction implements Observer {
  final ResicoPfAnnualPanel controller;

  CalculateIsrAction(ResicoPfAnnualPanel controller) {
    super(controller.getLicenseHolder().getLicense());
    this.controller = controller;
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    // Without this registration update never runs, so the enabled state would stay as set just
    // above.
    controller.registerObserver(this);
    putValue(NAME, "Calcular");
    putValue(SHORT_DESCRIPTION, "Realizar el c\u00e1lculo anual del ISR");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    controller.loadFromRegimenDto();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return controller.getSession().isLicensed();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Ignores both arguments and re-reads the session's license state on each notification.
    setEnabled(isEnabledAfterAction());
  }
}
