/*
 * Filter action for a paged panel, with a fixed label, tooltip and magnifier icon.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class FilterAction2 extends DefaultAction {

  FilterAction2(PojoPagedPanel pojoPagedPanel) {

    this.panel = pojoPagedPanel;
  }

  protected void init() {

    putValue(Action.NAME, "Filtrar");
    putValue(Action.SHORT_DESCRIPTION, "Realizar filtrado de la informaci\u00f3n");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/magnifier.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {

    // Filtering works by calling reset on the panel, which is expected to reload the data with the
    // current filter values.
    panel.reset();
  }

  final PojoPagedPanel panel;
}
