/*
 * Action on a FiscalDataPanel's regimenList whose enabled state needs edit rights in the session
 * and a selected index of 0 or more. init sets the state once, registers with the panel for
 * notifications, and adds a selection listener on the list. doAction calls removeRegimen.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Removes the fiscal regime selected in the panel's list. Enabled only while the session can edit
 * and a regime is selected.
 */
final class RemoveTaxRegimeAction extends DefaultAction implements Observer {

  final FiscalDataPanel panel;

  RemoveTaxRegimeAction(final FiscalDataPanel panel) {
    this.panel = panel;
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    // No name is put, only the tooltip and icon, using the literal key strings that
    // Action.SHORT_DESCRIPTION and Action.SMALL_ICON stand for.
    putValue("ShortDescription", "Quitar régimen fiscal");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    panel.regimenList.getSelectionModel().addListSelectionListener(ev -> {
      if (!ev.getValueIsAdjusting()) setEnabled(checkEnabled());
    });
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().canEdit() && panel.regimenList.getSelectedIndex() >= 0;
  }

  protected void doAction(final ActionEvent e) {
    panel.removeRegimen();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
