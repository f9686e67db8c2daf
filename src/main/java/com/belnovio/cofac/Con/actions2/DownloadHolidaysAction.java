package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Toolbar action labelled "Descargar". Clicking it only delegates to the panel's
 * downloadHolidays, which does the work.
 */
final class DownloadHolidaysAction extends DefaultAction {
  final HolidayPanel panel;

  DownloadHolidaysAction(HolidayPanel panel) {
    this.panel = panel;
  }

  @Override
  public void init() {
    putValue(NAME, "Descargar");
    putValue(SHORT_DESCRIPTION, "Descargar los dias festivo para el año proporcionado");
    putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  @Override
  protected void doAction(ActionEvent evt) {
    panel.downloadHolidays();
  }
}
