/*
 * Menu action labelled for exporting XML and PDF files; when fired it calls the owning view's
 * exportSelected with true, the opposite of the XML-only action's false.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportXmlAndPdfAction extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ExportXmlAndPdfAction(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Exportar XML's y PDF's");
    putValue(Action.SHORT_DESCRIPTION, "Exportar los archivos XML y PDF");
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.exportSelected(true);
  }
}
