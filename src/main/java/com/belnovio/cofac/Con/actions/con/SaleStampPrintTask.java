/*
 * Background job that finishes a sale's income document. It stamps the CFDI XML when none exists
 * yet, optionally prints the document, and optionally records it for e-mail, in that fixed order,
 * using the owner's record, report and catalog services. Twice it hops onto the Swing thread, once
 * to gather print services and once to obtain an id. Any failure is printed and rethrown wrapped
 * in a RuntimeException, and the progress dialog is hidden whether or not the run succeeds.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.mail.con.content.CfdiMailContent;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

class SaleStampPrintTask implements Runnable {
    final IngresoDto ingreso;
    final ProgressDialog progress;
    final boolean print;
    final VentaDto sale;
    final boolean sendMail;
    final RestaurantSalesPanel owner;

    SaleStampPrintTask(RestaurantSalesPanel owner, IngresoDto ingreso, ProgressDialog progress, boolean print, VentaDto sale, boolean sendMail) {
        this.owner = owner;
        this.ingreso = ingreso;
        this.progress = progress;
        this.print = print;
        this.sale = sale;
        this.sendMail = sendMail;
    }

    @Override
    public void run() {
        try {
            // Pauses half a second before work starts. An interruption is only printed, and the
            // task continues.
            Thread.sleep(500L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        try {
            // An XML id of zero means no stamped XML exists yet, so it is generated here before
            // any printing or mailing.
            if (ingreso.getXmlId() == 0) {
                progress.setSubtitle("Timbrando Folio: " + ingreso.getSerie() + ingreso.getFolio());
                owner.getRecordService().generarXmlCfdi(ingreso.getId());
            }
            if (print) {
                progress.setSubtitle("Imprimiendo el CFDI...");
                // When the owner's ticket label is "Ticket", the job prints ticket text built by
                // the report service. Otherwise it sends the cached PDF to a print service.
                if ("Ticket".equals(owner.ticketLabel)) {
                    String tikectText = owner.getReportService().getCorteCajaTexto(ingreso.getId());
                    VentaCfdiHelper.createPrinterFromContext(owner.getWindow(), owner.getApplicationContext(), new CfdiMailContent(sale), tikectText);
                } else {
                    final List<PrintService> printServices = new ArrayList<>();
                    // Print services are gathered on the Swing thread into this list while the
                    // worker waits. An empty list skips printing without an error.
                    SwingInvoker.invokeAndWait(new PrintSetupRunnable(this, printServices));
                    if (printServices.size() > 0) {
                        PDDocument document = null;
                        try {
                            // The PDF comes from the report cache, keyed by company, income id and
                            // UUID. Only the first print service in the list is used.
                            document = PDDocument.load(ReportCache.cachedPdf(owner.getCatalogoDao(), owner.getSessionState().getEmpresaId(),
                                    ingreso.getId(),
                                    ingreso.getUuid()));
                            PrinterJob job = PrinterJob.getPrinterJob();
                            job.setPrintService(printServices.get(0));
                            document.silentPrint(job);
                        } finally {
                            if (document != null) {
                                try {
                                    document.close();
                                } catch (IOException e) {
                                    // do nothing.
                                }
                            }
                        }

                    }
                }
            }
            if (sendMail) {
                progress.setSubtitle("Enviando por correo...");
                // The recipient is the trimmed e-mail of the fiscal address matching the income's
                // address id. Blank or missing text becomes null, which aborts the job with an
                // error.
                String mail = StringUtils.trimToNull(
                        owner.getCatalogoDao().findDomicilioFiscal(
                                CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId()))).getCorreoElectronico());
                if (mail != null) {
                    Map<String, Integer> stringIntegerMap = new HashMap<>();
                    // The id is fetched on the Swing thread into the map under the key "id". A
                    // value of -1 stops the send with "Envio cancelado", and any other value is
                    // passed with the mail address to updateIngresoSeries.
                    SwingInvoker.invokeAndWait(new IdFetchTask(this, stringIntegerMap));
                    int value = stringIntegerMap.get("id");
                    if (value != -1) {
                        owner.getRecordService().updateIngresoSeries(value, ingreso.getId(), mail, null, null);
                    } else {
                        throw new RuntimeException("Envio cancelado");
                    }
                } else {
                    throw new RuntimeException("El cliente no posee correo electrónico");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping turns checked exceptions into an unchecked failure of run, and the finally
            // block still hides the progress dialog.
            throw new RuntimeException(e);
        } finally {
            progress.hideProgress();
        }
    }

}
