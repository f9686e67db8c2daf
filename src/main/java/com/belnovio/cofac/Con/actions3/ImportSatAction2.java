/*
 * Licensed action that asks the owning view to run a bulk import of CFDIs from the SAT site. Its
 * enabled state follows the view's session: initialize computes it once and subscribes the action
 * as an observer of the view, so each notification reruns isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportSatAction2 extends LicensedAction implements Observer {
  final RetencionPagoRecibidaView owner;

  ImportSatAction2(final RetencionPagoRecibidaView _owner) {
    super(_owner.getContext().getLicense());
    owner = _owner;
  }

  @Override
  public void initialize() {
    // The state is set before registration so the action starts out correct even before any
    // notification arrives.
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    putValue(Action.NAME, "Importar");
    putValue(Action.SHORT_DESCRIPTION,
        "Importar masivamente CFDI's desde la página del SAT");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage(
            "com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getSession().isActive();
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(isEnabledAfterAction());
  }

  @Override
  protected void perform(final ActionEvent evt) {
    owner.importFromSat();
  }
}
