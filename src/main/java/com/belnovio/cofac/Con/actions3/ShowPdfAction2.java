/*
 * Opens the selected CFDI's PDF through the owner view; init sets the first enabled state from
 * checkEnabled and hands a ShowPdfListener to the owner for TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ShowPdfAction2 extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ShowPdfAction2(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Mostrar");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar el archivo PDF del CFDI");
    owner.addListener("TABLE_ROW_SELECTION",
        new ShowPdfListener(this));
  }

  /**
   * Exactly one selected row is required, unlike printing, which accepts several; zero or two rows
   * disable it.
   */
  @Override
  protected boolean checkEnabled() {
    // The null check comes first, so a call made before the owner has a table returns false
    // instead of throwing on getSelectedRowCount.
    return owner.getTable() != null
        && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.openPdf();
  }
}
