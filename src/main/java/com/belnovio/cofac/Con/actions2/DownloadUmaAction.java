/*
 * Toolbar action that calls downloadUma on its UmiPanel; the panel decides the year and does the
 * work. It has no enabled-state logic.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DownloadUmaAction extends DefaultAction {
  final UmiPanel panel;

  DownloadUmaAction(final UmiPanel panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    putValue(NAME, "Descargar");
    putValue(SHORT_DESCRIPTION, "Descargar los UMA para el año proporcionado");
    putValue(
        SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  protected void doAction(final ActionEvent ev) {
    panel.downloadUma();
  }
}
