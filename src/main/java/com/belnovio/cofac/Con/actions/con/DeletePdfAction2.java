/*
 * Plain action labeled "Eliminar" that calls the service-order panel's eliminarPdf. It sets no
 * icon and has no enabled-state logic of its own.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeletePdfAction2
    extends DefaultAction {
  DeletePdfAction2(OrdenServicioPanel panel) {
    this.panel = panel;
    super();
  }
  public void init() {
    putValue(Action.NAME,
             "Eliminar");
    putValue(Action.SHORT_DESCRIPTION,
             "Elimina el pdf si ya fue generado");
  }
  protected void doAction(ActionEvent e) {
    panel.eliminarPdf();
  }
  final OrdenServicioPanel panel;
}
