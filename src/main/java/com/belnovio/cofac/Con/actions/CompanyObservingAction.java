/*
 * Add action for a paged panel. It takes its name, tooltip and icon from the panel, calls onAdd
 * when performed, and is enabled only while the session has a company selected.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class CompanyObservingAction extends LicensedAction implements Observer {

  public CompanyObservingAction(PojoPagedPanel panel) {

    // The license is read from the panel's UpdateBase at construction, so the panel must already
    // return a working UpdateBase at that point.
    super(panel.getUpdateBase().getLicense());
    this.panel = panel;
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    // Registering as an observer of the panel makes update re-evaluate the enabled state each time
    // the panel notifies its observers.
    panel.registerObserver(this);
    putValue(Action.NAME, panel.getAddText());
    putValue(Action.SHORT_DESCRIPTION, panel.getAddDescription());
    putValue(Action.SMALL_ICON, panel.getAddIcon());
  }

  @Override
  protected boolean isEnabledAfterAction() {

    return panel.getAppContext().hasCompanySelected();
  }

  @Override
  protected void perform(ActionEvent e) {

    panel.onAdd();
  }

  @Override
  public void update(Observable o, Object arg) {

    setEnabled(isEnabledAfterAction());
  }

  final PojoPagedPanel panel;
}
