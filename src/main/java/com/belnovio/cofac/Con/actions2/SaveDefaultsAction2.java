/*
 * A Guardar action with a disk icon that asks the owning PayrollSettingsPanel to save its default
 * values.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveDefaultsAction2 extends DefaultAction {

  final PayrollSettingsPanel owner;

  SaveDefaultsAction2(PayrollSettingsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    // The enabled state comes from the inherited checkEnabled once, at init; nothing in this class
    // re-evaluates it later.
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Guardar");
    putValue(Action.SHORT_DESCRIPTION, "Guardar valores predeterminados");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.saveDefaults();
  }
}
