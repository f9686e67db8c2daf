package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddSituacionAction extends DefaultAction {
  final SituationDialog owner;

  AddSituacionAction(SituationDialog dialog) {
    owner = dialog;
    super();
  }

  protected void init() {
      this.putValue(Action.NAME, "Agregar");
      this.putValue(Action.SHORT_DESCRIPTION, "Agregar situación");
      this.putValue(Action.SMALL_ICON,
          ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
  }

  /**
   * Reads nothing from the event; every invocation simply delegates to the dialog.
   */
  protected void doAction(ActionEvent e) {
    this.owner.addSituation();
  }
}
