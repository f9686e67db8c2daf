/*
 * Sends one invoice's cached XML and PDF as attachments through a chosen mail account, writing
 * progress and the outcome to a console dialog. run copies each cached file with copyToTemp,
 * passes both copy paths to the mail DAO, then records the address on the invoice. Any exception
 * becomes an ERROR line, and the console can be closed on every outcome.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dao2.CuentaCorreoDao;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sends the XML and PDF of one invoice by e-mail through the chosen mail account and reports the
 * result on the console.
 */
class SendInvoiceTask implements Runnable {

    final TextAreaDialog console;
    final IngresoDto invoice;
    final String email;
    /**
     * Id of the mail account that sends the message, passed unchanged to sendMailTo.
     */
    final int cuentaCorreoId;
    final String subject;
    final String message;
    final OrdenServicioPanel owner;

    SendInvoiceTask(OrdenServicioPanel owner, TextAreaDialog console, IngresoDto invoice, String email,
                    int cuentaCorreoId, String subject, String message) {
        this.owner = owner;
        this.console = console;
        this.invoice = invoice;
        this.email = email;
        this.cuentaCorreoId = cuentaCorreoId;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            console.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(invoice.getSerie())
                    + StringUtils.trimToEmpty(invoice.getFolio()) + " a " + invoice.getPersonaNombre());
            console.onMessage("Correo del cliente: " + email);
            // The mail account deletes its attachments once sent, so it gets copies of the cached
            // files.
            File xml = copyToTemp(ReportCache.cachedXmlFile(owner.getCatalogoDao(), invoice.getXmlId(), invoice.getUuid()));
            File pdf = copyToTemp(ReportCache.cachedPdf(owner.getCatalogoDao(), owner.getAppContext().getEmpresaId(), invoice.getId(), invoice.getUuid()));
            owner.getBean(CuentaCorreoDao.class).sendMailTo(cuentaCorreoId, email, subject, message,
                    CollectionUtils.toList(xml.getPath(), pdf.getPath()));
            // Only the first successful send records the address, so a resend keeps the earlier
            // enviado value.
            if (invoice.getEnviado() == null) {
                invoice.setEnviado(email);
            }
            console.onMessage("OK. Comprobante enviado.");
        } catch (Exception e) {
            console.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
        } finally {
            // This is in finally so the dialog can be dismissed even after an error.
            console.enableClose();
        }
    }

    private static File copyToTemp(File file) throws IOException {
        // Each call makes a fresh temp directory, so the copy keeps the cached file's name without
        // clashing with other copies of the same name.
        File dir = Files.createTempDirectory("cofac").toFile();
        File copy = new File(dir, file.getName());
        FileUtils.copyFile(file, copy);
        return copy;
    }
}
