/*
 * Background job that emails one stored SAT document. It loads the document's cached file through
 * ReportCache, turns the file's bytes into a token with the parent's company service, and passes
 * that token, the address, the subject and the message to saveRecordWithList. Each step is
 * reported as a line in the shared TextAreaDialog.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.util.CollectionUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

class ConstanciaSenderTask implements Runnable {
  final TextAreaDialog progressWindow;
  final String emailAddress;
  final DocumentoSatDto documento;
  final int index;
  final String subject;
  final String message;
  final ConstanciaPanel parent;

  ConstanciaSenderTask(
    ConstanciaPanel parent,
    TextAreaDialog progressWindow,
    String emailAddress,
    DocumentoSatDto documento,
    int index,
    String subject,
    String message
  ) {
    this.parent = parent;
    this.progressWindow = progressWindow;
    this.emailAddress = emailAddress;
    this.documento = documento;
    this.index = index;
    this.subject = subject;
    this.message = message;
  }

  @Override
  public void run() {
    // A half-second pause runs before the first message; an interrupt only prints its stack trace,
    // and the send still goes on.
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    try {
      progressWindow.onMessage("Enviando constancia a la dirección: " + emailAddress);

      final File file = ReportCache.cachedSatDocument(parent.getCatalogoDao(), parent.getSessionContext().getEjercicioId(), this.documento);
      progressWindow.onMessage("Cargando " + this.documento.getArchivoNombre() + " ...");
      String tmpPdf = parent.getCompanyService().buildFileToken(this.documento.getArchivoNombre(), FileUtils.readFileToByteArray(file));

      parent.getCompanyService().saveRecordWithList(index, emailAddress, this.subject, this.message, CollectionUtils.toList(new String[]{tmpPdf}));

      progressWindow.onMessage("Enviado.");
    } catch (Exception e) {
      e.printStackTrace();
      progressWindow.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
    } finally {
      progressWindow.onMessage("TERMINADO");
      progressWindow.onMessage("-------------------------------------------------------------------------------");
      progressWindow.enableClose();
    }
  }

}
