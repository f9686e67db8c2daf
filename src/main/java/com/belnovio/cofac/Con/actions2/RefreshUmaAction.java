/*
 * Toolbar action that reloads the UMA value table by calling loadUmaTable on its panel. It is
 * always enabled.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RefreshUmaAction extends DefaultAction {
  final UmiPanel panel;

  RefreshUmaAction(final UmiPanel panel) {
    super();
    this.panel = panel;
  }

  protected void init() {
    putValue(NAME, "Actualizar");
    putValue(SHORT_DESCRIPTION, "Actualizar listado de valores UMA");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
  }

  protected void doAction(final ActionEvent ev) {
    panel.loadUmaTable();
  }
}
