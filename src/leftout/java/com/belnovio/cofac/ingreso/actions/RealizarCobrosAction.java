/*
 * Action that creates bulk collections for the selected CFDIs through the controller's
 * createMassiveCobros. It extends BaseAction using the license info it is given. It re-evaluates
 * its enabled state on each TABLE_ROW_SELECTION event through RealizarCobrosSelectionListener.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class RealizarCobrosAction extends BaseAction {
  
  final IngresoFacturasPanel controller;

  RealizarCobrosAction ( IngresoFacturasPanel controller, LicenseInfo contractInfo ) {
    this.controller = controller;
    super ( contractInfo );
  }

  @Override protected void configure() {
    this.putValue ( Action.NAME, "Realizar Cobros Masivamente" );
    this.putValue ( Action.SHORT_DESCRIPTION, 
        "Realiza el cobro con las cantidades que indicadas en el CFDI");
    this.controller.addListener("TABLE_ROW_SELECTION", new RealizarCobrosSelectionListener ( this) );
  }

  @Override protected boolean isActionEnabled() {
    // The ingreso type test reads getSelectedPojo, a single IngresoDto, even when more than one
    // row is selected. An egreso in that position disables the action.
    return this.controller.getPermissions().canWrite()
        && this.controller.getTable() != null
        && this.controller.getTable().getSelectedRowCount() > 0
        && "ingreso".equals( ((IngresoDto)this.controller.getSelectedPojo()).getTipoComprobante());      
  }

  @Override
  public void perform(ActionEvent ae) {
    this.controller.createMassiveCobros();
  }
}
