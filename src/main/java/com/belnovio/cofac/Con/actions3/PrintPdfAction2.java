/*
 * Print entry of the PDF menu, which sends the owning view's selected PDFs to print. It is enabled
 * whenever the table exists and has a selected row, and it installs PrintSelectionListener on
 * TABLE_ROW_SELECTION to recompute that after each selection change.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintPdfAction2 extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  PrintPdfAction2(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION,
        "Manda a imprimir los archivos PDF seleccionados");
    owner.addListener("TABLE_ROW_SELECTION",
        new PrintSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Session state is not part of this check.
    return owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.printSelectedPdfs();
  }
}
