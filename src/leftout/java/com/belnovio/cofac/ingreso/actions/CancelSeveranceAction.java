/*
 * Toolbar action that cancels the selected CFDI through the panel's cancelCfdi. It is enabled only
 * for a writable panel with exactly one selected row whose status is Vigente or Pendiente. init
 * sets the label and icon and registers a TABLE_ROW_SELECTION listener that re-evaluates the
 * enabled state.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelSeveranceAction extends DefaultAction {
  
  final IngresoFacturasPanel panel;

  CancelSeveranceAction (IngresoFacturasPanel panel) {
    this.panel = panel;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.putValue(Action.NAME, "Cancelar Timbrado");
    this.putValue(Action.SHORT_DESCRIPTION, "Cancela el CFDI en el SAT");
    this.putValue ( Action.SMALL_ICON, ResourceUtils.getImage(
        "com/famfamfam/silk/cancel.png"));
    this.panel.addListener("TABLE_ROW_SELECTION", new CancelSeveranceSelectionListener ( this) );
  }

  protected void doAction(ActionEvent ae) {
    this.panel.cancelCfdi();
  }
  
  @Override protected boolean checkEnabled() {
    // The single-row rule means getSelectedPojo refers to one IngresoDto, which is cast without a
    // type check. Any other status, such as Cancelado, leaves the action disabled.
    if ( this.panel.getPermissions().canWrite() && this.panel.getTable() != null
        && this.panel.getTable().getSelectedRowCount() == 1 ) {
      IngresoDto dto = (IngresoDto) this.panel.getSelectedPojo();
      return "Vigente".equals ( dto.getStatus() )
          || "Pendiente".equals ( dto.getStatus() );      
    }
    return false;
  }
}
