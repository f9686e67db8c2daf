/*
 * Action that records a return movement for the selected CFDIs through the controller's
 * registerDevolucion. The enabled state is recomputed at init, on every observer notification from
 * the controller and on each TABLE_ROW_SELECTION event. It needs write permission, an existing
 * table, at least one selected row, and every selected row passing the checks in checkEnabled.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class DevolverIngresoAction 
  extends DefaultAction implements Observer {
  
  final IngresoFacturasPanel controller;

  protected DevolverIngresoAction (IngresoFacturasPanel controller) {
    this.controller = controller;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.controller.addObserver(this);
    this.putValue(Action.NAME, "Devolver");
    this.putValue(Action.SHORT_DESCRIPTION, 
      "Genera un movimiento de devolución del CFDI seleccionado");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage(
      "com/famfamfam/silk/tab_go.png"));
    this.controller.addListener("TABLE_ROW_SELECTION", new DevolverIngresoSelectionListener ( this) );
  }

  protected void doAction(ActionEvent ae) {
    this.controller.registerDevolucion();
  }

  @Override protected boolean checkEnabled() {
    if ( this.controller.getPermissions().canWrite() 
        && this.controller.getTable() != null
        && this.controller.getTable().getSelectedRowCount() > 0 ) {
      
      // All or nothing: the first selected row that fails a condition disables the action. A row
      // qualifies only if it is not Cancelado, has no bank status, has a nonzero total, is not in
      // the Nómina category and is an egreso voucher. For example, with two selected egresos where
      // one has a total of 0, the method returns false.
      for ( IngresoDto dto : this.controller.getSelectedPojos() ) {
        if (
              !"Cancelado".equals ( dto.getStatus() )
              && dto.getStatusBanco() == null
              && !NumericUtils.eqZero(dto.getTotal())
              && !"Nómina".equals(dto.getCategoria())
              && "egreso".equals(dto.getTipoComprobante())) {
          continue;
        }        
        return false;
      }
      return true;
    }
    return false;
  }

  @Override public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
