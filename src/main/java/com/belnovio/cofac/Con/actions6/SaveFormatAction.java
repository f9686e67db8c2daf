/*
 * Action that calls saveFormats on an ExportFormatPanel to store the CFDI export format, enabled
 * only while the panel's session can edit. It observes the panel, and each notification re-checks
 * that permission.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SaveFormatAction extends DefaultAction implements Observer {

  final ExportFormatPanel panel;

  SaveFormatAction(final ExportFormatPanel panel1) {
    panel = panel1;
  }

  protected void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue("Name", "Guardar");
    putValue("ShortDescription", "Guardar el formato para la exportación de CFDI's");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().canEdit();
  }

  /**
   * Saving is left entirely to the panel; this action only gates it by the edit permission.
   */
  protected void doAction(final ActionEvent e) {
    panel.saveFormats();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
