/*
 * Action labelled Guardar that calls the owning PayrollSettingsPanel's saveDefaults when fired.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveDefaultsAction extends DefaultAction {

  final PayrollSettingsPanel catalog;

  SaveDefaultsAction(PayrollSettingsPanel owner) {
    this.catalog = owner;
  }

  @Override
  public void init() {
    // The enabled state comes from DefaultAction's checkEnabled, which this class does not
    // override, and nothing here updates it later.
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Guardar");
    putValue(Action.SHORT_DESCRIPTION, "Guardar valores predeterminados");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected void doAction(ActionEvent ae) {
    catalog.saveDefaults();
  }
}
