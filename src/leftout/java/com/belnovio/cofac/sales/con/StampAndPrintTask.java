/*
 * Background job that finishes a counter sale document. It stamps the CFDI when it has no XML yet,
 * recovering an already stamped one from the SAT portal or from a file the user picks, then
 * optionally prints and emails it. Progress text goes to the ProgressDialog throughout. Stamping
 * sessions and the portal login opened on the way are always closed in the finally block, which
 * also calls progress.finish whatever the outcome. Any failure is printed and rethrown wrapped in
 * a RuntimeException.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.sales.progress.ProgressDialog;
import com.belnovio.cofac.ui.mesas.correo.CfdiEmailContent;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

class StampAndPrintTask implements Runnable {

    final CounterSales panel;
    final IngresoDto dto;
    final int mode;
    final ProgressDialog progress;
    final boolean printRequested;
    final boolean emailRequested;

    StampAndPrintTask(CounterSales panel, IngresoDto dto, int mode, ProgressDialog progress,
        boolean printRequested, boolean emailRequested) {
        this.panel = panel;
        this.dto = dto;
        this.mode = mode;
        this.progress = progress;
        this.printRequested = printRequested;
        this.emailRequested = emailRequested;
    }

    @Override
    public void run() {
        try {
            // Pauses half a second before starting; if interrupted, the trace is printed and the
            // work continues anyway.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        String sessionId33 = null;
        String sessionId40 = null;
        SatPasswordConnection conn = null;
        try {
            // An XML id of 0 means the document has not been stamped yet; otherwise stamping is
            // skipped and the job goes straight to printing and email.
            if (dto.getXmlId() == 0) {
                String sessionId = null;
                // A stamping session is opened only in mode 1; in any other mode sessionId stays
                // null when it is passed to stamp.
                if (mode == 1) {
                    // Any modality other than exactly "CFDI 3.3" uses the 4.0 session.
                    if ("CFDI 3.3".equals(dto.getModalidad())) {
                        if (sessionId33 == null) {
                            progress.setHeader("Conectando v3.3...");
                            sessionId33 = CfdiSatHelper.connect(panel.getIngresoService(),
                                progress, "CFDI 3.3");
                        }
                        sessionId = sessionId33;
                    } else {
                        if (sessionId40 == null) {
                            progress.setHeader("Conectando v4.0...");
                            sessionId40 = CfdiSatHelper.connect(panel.getIngresoService(),
                                progress, "CFDI 4.0");
                        }
                        sessionId = sessionId40;
                    }
                }
                progress.setMessage("Timbrando Folio: " + dto.getSerie() + dto.getFolio());
                Object[] complemento = null;
                try {
                    // A SatGeneralError from stamp is taken to mean "already stamped". Recovery then
                    // searches the SAT portal by RFC, issue date and total.
                    complemento = panel.getIngresoService().stamp(dto.getId(), sessionId);
                } catch (SatGeneralError ex) {
                    // Already stamped: look it up on the SAT portal and import it
                    progress.setMessage("El comprobante ya fué timbrado, buscando para su descarga...");
                    // The portal connection is opened and logged into at most once, and the
                    // finally block logs it out.
                    if (conn == null) {
                        String satPassword = StringUtils.trimToNull(panel.getCompanyService().getParameter("__004__"));
                        // The last argument is true only for the CFDI 4.0 modality; the password
                        // is the trimmed company parameter, or null when it is blank.
                        conn = CfdiSatHelper.openPortalConnection(panel.getCompanyService(), progress,
                            satPassword, "CFDI 4.0".equals(dto.getModalidad()));
                        conn.login();
                    }
                    CfdiRecord rec = conn.findCfdi(dto.getPersonaRfc(), dto.getFechaExpedicion(), dto.getTotal());
                    if (rec != null) {
                        // A UUID already stored for the company means the CFDI was added on its
                        // own, so importing it again is refused and the user is told to delete it.
                        if (panel.getCompanyService().existsUuid(rec.getUuid())) {
                            throw new RuntimeException("El CFDI con UUID " + rec.getUuid()
                                + " fue agregado de manera independiente, por favor elimine este CFDI");
                        }
                        progress.setMessage("Comprobante encontrado, descargando e importando...");
                        byte[] bytes = conn.download(rec);
                        complemento = panel.getIngresoService().importStamped(dto.getId(), bytes);
                    } else {
                        progress.setMessage("No se encontró el comprobante en la página del SAT,"
                            + " seleccionolo manualmente");
                        CalculoTask task = new CalculoTask(panel.getOwnerWindow());
                        // task.isCancelled is read right after runAndWait, so the file choice must
                        // be complete when runAndWait returns. If the user cancels, complemento
                        // stays null and the check below raises an error.
                        SwingInvoker.runAndWait(new NumericInputHost(this, task));
                        if (!task.isCancelled()) {
                            byte[] bytes = FileUtils.readFileToByteArray(task.getSelectedFile());
                            complemento = panel.getIngresoService().importStamped(dto.getId(), bytes);
                        }
                    }
                }
                if (complemento == null) {
                    throw new RuntimeException("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                }
            }

            if (printRequested) {
                progress.setMessage("Imprimiendo el CFDI...");
                // The "Ticket" print format renders the document as JSON for the ticket printer;
                // any other format prints the stored PDF.
                if ("Ticket".equals(panel.printFormat)) {
                    String jsonString = SalesDocumentUtils.renderIngreso(panel.getCompanyService(), panel.getTicketConfig(), dto);
                    SalesDocumentUtils.printTicket(panel.getIngresoService(), panel.getTicketPrinter(), new CfdiEmailContent(dto), jsonString);
                } else {
                    List<PrintService> allServices = new ArrayList<>();
                    SwingInvoker.runAndWait(new PrinterListLoader(this, allServices));
                    // Only the first print service in the list is used; if the list is empty
                    // nothing is printed and no error is raised.
                    if (allServices.size() > 0) {
                        PDDocument document = null;
                        try {
                            document = PDDocument.load(
                                DocumentFileCache.loadPdf(panel.getCompanyService(), panel.getSession().getCompany(),
                                    dto.getId(), dto.getUuid()));
                            PrinterJob job = PrinterJob.getPrinterJob();
                            job.setPrintService(allServices.get(0));
                            document.silentPrint(job);
                        } finally {
                            if (document != null) {
                                try {
                                    document.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                }
            }
            if (emailRequested) {
                progress.setMessage("Enviando por correo...");
                // The address is found by the document's domicile id and trimmed to null, so an
                // empty or blank email counts as missing and raises "El cliente no posee correo
                // electrónico".
                String targetEmail = StringUtils.trimToNull(
                    panel.getCompanyService()
                        .findDomicilio(
                            FilterFactory.toList(
                                new Filter[]{
                                    FilterFactory.eq("e.id", dto.getDomicilioId()),
                                }
                            )
                        ).getCorreoElectronico()
                );
                if (targetEmail != null) {
                    Map results = new HashMap();
                    SwingInvoker.runAndWait(new EmailIdRequest(this, results));
                    // The id is unboxed from the map entry filled by EmailIdRequest. A value of -1
                    // means the user cancelled, which aborts with "Envio cancelado". If the key
                    // was never set, the unboxing throws a NullPointerException, which the outer
                    // catch wraps.
                    int id = (int) results.get("id");
                    if (id != -1) {
                        panel.getIngresoService().sendEmail(id, dto.getId(), targetEmail,
                            null, null);
                    } else {
                        throw new RuntimeException("Envio cancelado");
                    }
                } else {
                    throw new RuntimeException("El cliente no posee correo electrónico");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            // Each session is disconnected only if it was actually opened, and this runs even
            // after a failure.
            if (sessionId33 != null) {
                progress.setHeader("Deconectando v3.3...");
                panel.getIngresoService().disconnect(sessionId33);
            }
            if (sessionId40 != null) {
                progress.setHeader("Deconectando v4.0...");
                panel.getIngresoService().disconnect(sessionId40);
            }
            if (conn != null) {
                try {
                    // Logout errors are ignored, so cleanup always reaches progress.finish.
                    conn.logout();
                } catch (Exception ex) {
                }
            }
            progress.finish();
        }
    }

}
