/*
 * Menu action labelled for exporting only XML files; firing it calls the owning view's
 * exportSelected with false, where ExportXmlAndPdfAction passes true.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportXmlOnlyAction extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ExportXmlOnlyAction(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Exportar solo XML's");
    putValue(Action.SHORT_DESCRIPTION, "Exportar solo los archivos XML");
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.exportSelected(false);
  }
}
