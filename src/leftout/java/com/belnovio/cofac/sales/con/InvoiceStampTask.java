/*
 * Background job that stamps an IngresoDto as a CFDI, then optionally prints and emails it,
 * reporting each step on a ProgressDialog. Stamping runs only while the invoice has no XML. If
 * stamp throws SatGeneralError, the job searches the SAT by RFC, date and total, imports a match,
 * or else asks the user for an XML file. File, printer and mail-account dialogs run on the Swing
 * thread via SwingInvoker.runAndWait and return choices through shared objects. Sessions and the
 * connection are closed in finally, and progress.finish runs in every case.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.ui.mesas.correo.CfdiEmailContent;
import com.belnovio.cofac.ui.sales.progress.ProgressDialog;
import com.belnovio.common.querier.FilterFactory;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Lombok generates a package-private constructor taking the final fields in declaration order:
 * owner, invoice, cfdiVersion, progress, printEnabled, mailEnabled.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class InvoiceStampTask implements Runnable {

    final RestaurantSales owner;
    final IngresoDto invoice;
    final int cfdiVersion;
    final ProgressDialog progress;
    final boolean printEnabled;
    final boolean mailEnabled;

    @Override
    public void run() {
        try {
            // Half-second pause before any work. An interrupt is only printed, the job carries on,
            // and the thread's interrupt flag is not restored.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Declared outside the try so the finally block can close whatever was opened, even after
        // a failure.
        String cfdi33Session = null, cfdi40Session = null;
        SatPasswordConnection passwordConn = null;
        try {
            // An xmlId of 0 triggers stamping; any other value skips straight to printing and
            // mailing.
            if (invoice.getXmlId() == 0) {
                String sessionId = null;
                // Only cfdiVersion 1 opens a session. Any other value leaves sessionId null when
                // stamp is called.
                if (cfdiVersion == 1) {
                    // Exactly "CFDI 3.3" uses the v3.3 session. Every other modalidad, including
                    // null, uses v4.0.
                    if ("CFDI 3.3".equals(invoice.getModalidad())) {
                        if (cfdi33Session == null) {
                            progress.setDetail("Conectando v3.3...");
                            cfdi33Session = CfdiSatHelper.resolveSessionId(owner.getIngresoService(), progress, "CFDI 3.3");
                        }
                        sessionId = cfdi33Session;
                    } else {
                        if (cfdi40Session == null) {
                            progress.setDetail("Conectando v4.0...");
                            cfdi40Session = CfdiSatHelper.resolveSessionId(owner.getIngresoService(), progress, "CFDI 4.0");
                        }
                        sessionId = cfdi40Session;
                    }
                }
                progress.setMessage("Timbrando Folio: " + invoice.getSerie() + invoice.getFolio());
                Object[] result = null;
                try {
                    result = owner.getIngresoService().stamp(invoice.getId(), sessionId);
                } catch (SatGeneralError e) {
                    // Revisar si el comprobante ya se timbro en el SAT
                    progress.setMessage("El comprobante ya fué timbrado, buscando para su descarga...");
                    // Created and connected once, using the trimmed "__004__" company option (null
                    // if blank) and a flag that is true only for modalidad "CFDI 4.0".
                    if (passwordConn == null) {
                        String satKey = StringUtils.trimToNull(owner.getEmpresaService().getOption("__004__"));
                        passwordConn = CfdiSatHelper.createPasswordConnection(owner.getEmpresaService(), progress, satKey, "CFDI 4.0".equals(invoice.getModalidad()));
                        passwordConn.connect();
                    }
                    // The stamped CFDI is matched by customer RFC, issue date and total. A match
                    // whose UUID already exists in company data aborts instead of being imported a
                    // second time.
                    CfdiRecord satCfdi = passwordConn.findCfdi(invoice.getPersonaRfc(), invoice.getFechaExpedicion(), invoice.getTotal());
                    if (satCfdi != null) {
                        if (owner.getEmpresaService().existsUuid(satCfdi.getUuid()))
                            throw new RuntimeException("El CFDI con UUID " + satCfdi.getUuid() + " fue agregado de manera independiente, por favor elimine este CFDI");

                        progress.setMessage("Comprobante encontrado, descargando e importando...");
                        byte[] xml = passwordConn.downloadXml(satCfdi);
                        result = owner.getIngresoService().importStampedXml(invoice.getId(), xml);
                    } else {
                        progress.setMessage("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
                        // No match was found, so a file chooser runs on the Swing thread and
                        // blocks this worker until it closes. Cancelling leaves result null.
                        CalculoTask task = new CalculoTask(owner.getParentWindow());
                        SwingInvoker.runAndWait(new XmlFileChooserTask(this, task));
                        if (!task.isCancelled()) {
                            byte[] xml = FileUtils.readFileToByteArray(task.getSelectedFile());
                            result = owner.getIngresoService().importStampedXml(invoice.getId(), xml);
                        }
                    }
                }

                // A null here means neither stamping nor any import produced a result, for example
                // after a cancelled file chooser. The exception then skips printing and mailing.
                if (result == null)
                    throw new RuntimeException("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
            }

            if (printEnabled) {
                // Imprimir CFDI
                progress.setMessage("Imprimiendo el CFDI...");
                // The "Ticket" format renders ticket text for the ticket printer; any other format
                // prints the stored PDF.
                if ("Ticket".equals(owner.printFormat)) {
                    String content = SalesDocumentUtils.renderIngreso(owner.getEmpresaService()
                            , owner.getTicketSettings()
                            , invoice);
                    SalesDocumentUtils.openTicketPrinter(owner.getParentWindow()
                            , owner.getTicketPrinter()
                            , new CfdiEmailContent(invoice)
                            , content);
                } else {
                    List<PrintService> printers = new ArrayList<>();
                    // The printer dialog fills the shared list. An empty list skips printing;
                    // otherwise only the first printer is used.
                    SwingInvoker.runAndWait(new PrinterSelectionTask(this, printers));
                    if (printers.size() > 0) {
                        PDDocument pd = null;
                        try {
                            // The PDF is fetched by company, invoice id and UUID and printed
                            // without a dialog. close runs in finally and its IOException is
                            // ignored.
                            pd = PDDocument.load(DocumentFileCache.loadPdf(owner.getEmpresaService(),
                                    owner.getSession().getCompany(), invoice.getId(), invoice.getUuid()));
                            PrinterJob printerJob = PrinterJob.getPrinterJob();
                            printerJob.setPrintService(printers.get(0));
                            pd.silentPrint(printerJob);
                        } finally {
                            if (pd != null) {
                                try {
                                    pd.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }

            if (mailEnabled) {
                progress.setMessage("Enviando por correo...");
                // The recipient is the trimmed email of the invoice's address record. A blank
                // email aborts before any mail dialog opens.
                String email = StringUtils.trimToNull(owner.getEmpresaService().findDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", invoice.getDomicilioId()))).getCorreoElectronico());
                if (email == null) {
                    throw new RuntimeException("El cliente no posee correo electrónico");
                }

                Map<String, Integer> smap = new HashMap<>();
                SwingInvoker.runAndWait(new MailAccountSelectionTask(this, smap));
                // The dialog stores the chosen SMTP id under "id", and -1 means cancelled. A
                // missing key unboxes null and throws NullPointerException.
                int smtpId = smap.get("id");
                if (smtpId == -1) {
                    throw new RuntimeException("Envio cancelado");
                }

                owner.getIngresoService().sendByEmail(smtpId, invoice.getId(), email, null, null);
            }

        } catch (Exception e) {
            // Every failure, including the cancellations above, is printed and rethrown wrapped,
            // after the finally block runs.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closes the opened stamping sessions first, then disconnects the password connection
            // while ignoring its errors, and finishes the progress dialog last, on success and
            // failure alike.
            if (cfdi33Session != null) {
                progress.setDetail("Deconectando v3.3...");
                owner.getIngresoService().closeSession(cfdi33Session);
            }
            if (cfdi40Session != null) {
                progress.setDetail("Deconectando v4.0...");
                owner.getIngresoService().closeSession(cfdi40Session);
            }
            if (passwordConn != null) {
                try {
                    passwordConn.disconnect();
                } catch (Exception e) {
                }
            }
            progress.finish();
        }
    }
}
