/*
 * Defines the Generar button action for PdvSalesReportPanel, which calls the owner's renderReport.
 * init sets the enabled state from the edit permission, registers with the owner through
 * registerObserver, and sets the label, tooltip and icon. Each later update call repeats the
 * permission check.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerateSalesReportAction extends DefaultAction implements Observer {

  final PdvSalesReportPanel owner;

  GenerateSalesReportAction(final PdvSalesReportPanel om) {
    super();
    this.owner = om;
  }

  public void init() {
    this.setEnabled(this.checkEnabled());
    this.owner.registerObserver(this);
    this.putValue(Action.NAME, "Generar");
    this.putValue(Action.SHORT_DESCRIPTION, "Generar reporte de ventas");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
  }

  protected void doAction(ActionEvent intercepting) {
    final boolean showFrame = (intercepting.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
    final boolean includeAll = (intercepting.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
    // Passes true only when the click held both Ctrl and Shift; a plain click, Ctrl alone or Shift
    // alone all pass false.
    this.owner.renderReport(showFrame && includeAll);
  }

  @Override
  protected boolean checkEnabled() {
    return this.owner.getPermissions().isEditable();
  }

  @Override
  public void update(Observable dto, Object arg) {
    this.setEnabled(this.checkEnabled());
  }

}
