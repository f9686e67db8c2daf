package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Bound to one OrdenServicioPanel; running it sends the order's invoice PDF to a printer chosen in
 * the print dialog (the panel's printPdf()).
 */
final class PrintAction2 extends DefaultAction {
  final OrdenServicioPanel owner;

  PrintAction2(final OrdenServicioPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Imprimir el archivo PDF del CFDI");
  }

  @Override
  protected void doAction(final ActionEvent e) {
    owner.printPdf();
  }
}
