/*
 * Save button action for SalesSettingsPanel, which calls the panel's saveSettings when pressed. It
 * registers as an Observer of the panel and sets its enabled state from the session's active flag,
 * both at init and on each notification.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveSettingsAction4 extends DefaultAction implements Observer {

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "Guardar");
    putValue(Action.SHORT_DESCRIPTION, "Guardar configuraciones");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().isActive();
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.saveSettings();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Both arguments are ignored, so any notification from the panel triggers a fresh check.
    setEnabled(checkEnabled());
  }

  SaveSettingsAction4(SalesSettingsPanel cm) {
    // set before super() so the panel is available to init()
    this.panel = cm;
    super();
  }
  final SalesSettingsPanel panel;
}
