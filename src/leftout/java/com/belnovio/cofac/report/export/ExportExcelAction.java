/*
 * Swing action that runs the Excel export of its PayrollRayaReport owner. It is enabled only while
 * the owner's selector is ready, and it checks that again whenever the owner notifies its
 * observers.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportExcelAction extends DefaultAction implements Observer {

  final PayrollRayaReport owner;

  ExportExcelAction(PayrollRayaReport owner) {
    this.owner = owner;
  }

  /**
   * Run once after construction: it sets the first enabled state, subscribes to the owner, and
   * sets the label, tooltip and spreadsheet icon.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.addObserver(this);
    putValue(Action.NAME, "Exportar");
    putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
  }

  protected void doAction(ActionEvent event) {
    owner.exportExcel();
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getSelector().isReady();
  }

  @Override
  public void update(Observable observable, Object args) {
    setEnabled(checkEnabled());
  }

}
