/*
 * Action that starts adding a fiscal regimen on a FiscalDataPanel, enabled only while the panel's
 * session can edit. It registers as an observer of the panel, and each update notification
 * recomputes the enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddRegimenAction extends DefaultAction implements Observer {

  final FiscalDataPanel panel;

  AddRegimenAction(final FiscalDataPanel panel1) {
    panel = panel1;
  }

  public void init() {
    // The enabled state is set before registering, so the button starts correct even if no
    // notification ever arrives.
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue("ShortDescription", "Agregar régimen fiscal");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/add.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().canEdit();
  }

  protected void doAction(final ActionEvent e) {
    panel.addRegimen();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
