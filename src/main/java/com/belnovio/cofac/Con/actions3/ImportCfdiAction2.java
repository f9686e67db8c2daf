/*
 * Licensed action that starts an import of CFDI files from the local machine through the owning
 * view. It is enabled only while the view's session is active: initialize sets the starting state
 * and registers the action as an observer of the view, and each later update reruns the same
 * check.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportCfdiAction2 extends LicensedAction implements Observer {
  final RetencionPagoRecibidaView owner;

  ImportCfdiAction2(final RetencionPagoRecibidaView _owner) {
    super(_owner.getContext().getLicense());
    owner = _owner;
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    putValue(Action.NAME, "Importar");
    putValue(Action.SHORT_DESCRIPTION,
        "Importar CFDI's desde archivos en el equipo");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
  }

  @Override
  protected void perform(final ActionEvent evt) {
    owner.importFromFiles();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getSession().isActive();
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
