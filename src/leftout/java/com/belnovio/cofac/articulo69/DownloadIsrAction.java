/*
 * Action labelled Descargar that asks the owning ProvisionIsrTables to download the ISR tables
 * when fired. It has no enabled-state logic of its own; init only sets its name, tooltip and icon.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadIsrAction extends DefaultAction {

  final ProvisionIsrTables owner;

  DownloadIsrAction(ProvisionIsrTables owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Descargar");
    putValue(Action.SHORT_DESCRIPTION, "Descargar las tablas de ISR");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.downloadTables();
  }
}
