/*
 * Background job that builds the payroll Excel file through the owning panel, with or without XML.
 * It reads the file into bytes and wraps it as an attachment token, then submits it with the
 * recipient, subject and body through the company service. Each stage is reported in the progress
 * dialog.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Genera el archivo y lo envía por correo electrónico.
 */
class EmailFileSender implements Runnable {
  final TextAreaDialog progress;
  final boolean withXml;
  final int companyId;
  final String to;
  final String subject;
  final String body;
  final PayrollCalculationPanel owner;

  EmailFileSender(PayrollCalculationPanel owner, TextAreaDialog progress, boolean withXml, int companyId, String to, String subject, String body) {
    this.owner = owner;
    this.progress = progress;
    this.withXml = withXml;
    this.companyId = companyId;
    this.to = to;
    this.subject = subject;
    this.body = body;
  }

  @Override
  public void run() {
    try {
      // Short pause before starting; an interrupt is only printed and the work goes on.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    try {
      progress.onMessage("Generando archivo...");
      File file = owner.buildExcelFile(withXml);
      progress.onMessage("Enviando el archivo al correo electrónico...");
      List attachments = new ArrayList<>();
      // The whole file is read into memory before the token is built.
      attachments.add(owner.getCompanyService().buildFileToken(file.getName(), FileUtils.readFileToByteArray(file)));
      owner.getCompanyService().saveRecordWithList(companyId, to, subject, body, attachments);
      progress.onMessage("Enviado.");
    } catch (Exception e) {
      // Any exception, from building, reading or sending, ends as an ERROR line in the dialog
      // instead of escaping run.
      progress.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
    } finally {
      // Runs after success and after an error alike, so the dialog is closed out in both cases.
      progress.enableClose();
    }
  }
}
