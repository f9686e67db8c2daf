/*
 * Action that marks the selected quotations as cancelled through the panel's cancelCotizacion. Its
 * enabled state is kept current in two ways: as an Observer of the panel, update recomputes it,
 * and init registers a TABLE_ROW_SELECTION listener on the panel. Enabling needs write permission,
 * an existing table and at least one selected row.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CancelarCotizacionAction 
    extends DefaultAction implements Observer {

  final CotizacionesPanel panel;

  protected CancelarCotizacionAction(CotizacionesPanel panel) {
    this.panel = panel;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.panel.addObserver(this);
    this.putValue(Action.NAME, "Cancelar");
    this.putValue(Action.SHORT_DESCRIPTION, 
        "Marcar como cancelada una cotizacion");
    this.putValue ( Action.SMALL_ICON, ResourceUtils.getImage(
        "com/famfamfam/silk/cancel.png"));
    this.panel.addListener("TABLE_ROW_SELECTION", new CancelarCotizacionSelectionListener ( this) );
  }

  protected void doAction(ActionEvent ae) {
    this.panel.cancelCotizacion();
  }

  @Override protected boolean checkEnabled() {
    // Any selection of one or more rows qualifies, and the status of the rows is not checked. The
    // null table test comes first, so the method returns false instead of throwing when no table
    // is set.
    return this.panel.getPermissions().canWrite() 
        && this.panel.getTable() != null
        && this.panel.getTable().getSelectedRowCount() > 0;
  }

  @Override public void update(Observable o, Object arg) {
    this.setEnabled ( checkEnabled() );
  }
}
