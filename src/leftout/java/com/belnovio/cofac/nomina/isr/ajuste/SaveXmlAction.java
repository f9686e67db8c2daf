/*
 * Saves the selected XML files by calling the dialog's saveXmlFiles. Its enabled state is set once
 * in init from the inherited checkEnabled, and nothing in this class updates it afterwards.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveXmlAction extends DefaultAction {
  final PayrollCfdiDialog panel;

  SaveXmlAction(final PayrollCfdiDialog panel) {
    super();
    this.panel = panel;
  }

  @Override
  public void init() {
    this.setEnabled(checkEnabled());
    this.putValue(Action.NAME, "Guardar");
    this.putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos XML seleccionados");
  }

  @Override
  protected void doAction(final ActionEvent e) {
    this.panel.saveXmlFiles();
  }  
}
