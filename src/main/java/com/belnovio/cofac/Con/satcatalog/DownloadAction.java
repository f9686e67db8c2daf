/*
 * Toolbar action shared by the catalog panels. init sets its label, tooltip and icon, and each
 * trigger checks the Ctrl modifier to choose between the panel's file import and its SAT download.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DownloadAction extends DefaultAction {
  final CatalogPanel panel;

  DownloadAction(final CatalogPanel panel) {
    this.panel = panel;
  }

  public void init() {
    this.putValue(NAME, "Descargar");
    this.putValue(SHORT_DESCRIPTION, "Descargar las unidades de medida");
    this.putValue(SMALL_ICON,
      ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  @Override
  protected void doAction(final ActionEvent event) {
    // Ctrl+click imports the catalog from a local file instead of downloading it
    if ((event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
      this.panel.importFromFile();
    } else {
      this.panel.downloadFromSat();
    }
  }
}
