/*
 * Background job that has the panel build a report file, reads it into memory and sends it as one
 * attachment through the company service's saveRecordWithList, with the recipient, subject and
 * message given at construction. Each step is logged to the TextAreaDialog, and enableClose() runs
 * in finally on success or failure.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

class SendFileTask implements Runnable {
    final TextAreaDialog log;
    final int empresaId;
    final String destinatario;
    final String asunto;
    final String mensaje;
    final FiniquitoNominaView panel;

    SendFileTask(FiniquitoNominaView panel, TextAreaDialog log, int empresaId, String destinatario, String asunto, String mensaje) {
        this.panel = panel;
        this.log = log;
        this.empresaId = empresaId;
        this.destinatario = destinatario;
        this.asunto = asunto;
        this.mensaje = mensaje;
    }

    @Override
    public void run() {
        try {
            // Brief delay before logging starts; an interruption only prints its trace and the
            // send continues.
            Thread.sleep(500l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            log.onMessage("Generando archivo...");

            File file = panel.generateReportFile();

            log.onMessage("Enviando el archivo al correo electrónico...");

            List attachments = new ArrayList();

            // The whole file is read into a byte array, and the file's own name becomes the
            // attachment name.
            attachments.add(this.panel.getCompanyService().buildFileToken(file.getName(), FileUtils.readFileToByteArray(file)));

            this.panel.getCompanyService().saveRecordWithList(empresaId, destinatario, asunto, mensaje, attachments);
            log.onMessage("Enviado.");
        } catch (Exception e) {
            // Failures in generation, reading or sending all land here and are logged without a
            // stack trace.
            log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
        } finally {
            log.enableClose();
        }
    }
}
