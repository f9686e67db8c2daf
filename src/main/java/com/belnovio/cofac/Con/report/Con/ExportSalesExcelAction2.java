/*
 * Defines the Generar button action, which calls its owner's exportReport. init sets the enabled
 * state from the edit permission, passes the action to the owner's registerObserver, and sets the
 * label, tooltip and Excel icon. After that, each update call from the owner repeats the
 * permission check, so the button follows permission changes; init must run before those updates.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportSalesExcelAction2 extends DefaultAction implements Observer {

  final ExportCfdiReport owner;

  ExportSalesExcelAction2(final ExportCfdiReport owner) {
    super();
    this.owner = owner;
  }

  public void init() {
    this.setEnabled(this.checkEnabled());
    this.owner.registerObserver(this);
    this.putValue(Action.NAME, "Generar");
    this.putValue(Action.SHORT_DESCRIPTION, "Exporta a excel el resumen de ventas con las opciones seleccionadas");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
  }

  protected void doAction(ActionEvent f) {
    this.owner.exportReport();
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
