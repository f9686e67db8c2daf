/*
 * Swing action labelled "Cancelar" that forwards clicks to the panel's cancelImport(). Its enabled
 * state is read from the panel's elapsedTimer, so the panel and that timer must exist by the time
 * init() runs.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelImportAction extends DefaultAction {

  /**
   * Dereferenced without a null check by init(), doAction() and checkEnabled().
   */
  final SatBulkImportPanel panel;

  CancelImportAction(SatBulkImportPanel panel) {
    super();
    this.panel = panel;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Cancelar");
    putValue(Action.SHORT_DESCRIPTION, "Cancelar proceso de importación");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    // Enabled only while the panel's elapsed timer runs; the "ImportStarted" listener below
    // re-evaluates this once an import begins.
    setEnabled(checkEnabled());
    panel.addListener("ImportStarted", new StatusListener(CancelImportAction.this));
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.cancelImport();
  }

  @Override
  protected boolean checkEnabled() {
    // Reads the timer's running state directly each time; the action keeps no flag of its own.
    return panel.elapsedTimer.isRunning();
  }
}
