/*
 * Background job that invoices one sale from the imported sales invoice panel. It creates the
 * invoice if the sale has none, stamps it if it has no XML yet, then either emails it or prints it
 * as a ticket or PDF. Each step first checks the sale's state, so a run after the stamped invoice
 * failed to print or email goes straight to that last step. Results are written into the panel's
 * venta and ingreso fields, and UI updates are handed to SwingInvoker. On failure, an invoice that
 * was created but not stamped is cancelled; the progress dialog is closed in finally.
 */
package com.belnovio.cofac.sales.con;

import java.util.List;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.sales.dialogs.ProgressDialog;
import com.belnovio.cofac.ui.mesas.correo.CfdiEmailContent;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.springframework.util.Assert;

class FacturarVentaTask implements Runnable {
    final ProgressDialog dialog;
    final NamedObject domicilio;
    final String usoCfdi;
    final String formaPago;
    /**
     * Only modo 1 opens a stamping session before timbrar; any other value stamps with a null
     * session id.
     */
    final int modo;
    final boolean enviarCorreo;
    /**
     * Passed unchanged to enviarCorreo along with correoDestino, and only used when enviarCorreo
     * is true.
     */
    final int correoTipo;
    final String correoDestino;

    final ImportedSalesInvoicePanel owner;

    FacturarVentaTask(final ImportedSalesInvoicePanel owner, final ProgressDialog dialog, final NamedObject domicilio, final String usoCfdi, final String formaPago, final int modo, final boolean enviarCorreo, final int correoTipo, final String correoDestino) {
        this.owner = owner;
        this.dialog = dialog;
        this.domicilio = domicilio;
        this.usoCfdi = usoCfdi;
        this.formaPago = formaPago;
        this.modo = modo;
        this.enviarCorreo = enviarCorreo;
        this.correoTipo = correoTipo;
        this.correoDestino = correoDestino;
    }

    @Override
    public void run() {
        try {
            // Half-second pause before any work; an interrupt is swallowed and the task continues.
            Thread.sleep(500);
        } catch (final InterruptedException ignore) {
        }
        // Assigned only when modo is 1, and the finally block closes the session it names.
        String sessionId = null;
        try {
            dialog.setBusy(true);
            // An ingreso id of 0 means the sale has no invoice yet, so one is built and created
            // here.
            if (owner.venta.getIngresoId() == 0) {
                dialog.setMessage("Creando factura ...");

                final JSONObject extra = new JSONObject();
                // The config section read here must hold exactly one entry, which is read under
                // key "1". With zero or several entries the Assert throws before anything is
                // created, so the catch has nothing to cancel.
                final JSONObject regimenes = owner.getSalesService().getConfigSection("__002__");
                Assert.isTrue(regimenes.length() == 1, "Existe más de 1 régimen fiscal en datos fiscales, por favor deje solo 1");
                extra.put("rf", regimenes.getString("1"));
                final List regimenesFiscales = CofacUtils.toList(owner.cliente.getRegimenesFiscales());
                // The customer must likewise have exactly one fiscal regime; with two, the message
                // ends in "actualmente tiene: 2".
                Assert.isTrue(regimenesFiscales.size() == 1, "El cliente debe registrado tener sólo un régimen fiscal, actualmente tiene: " + regimenesFiscales.size());
                extra.put("rf_rec", regimenesFiscales.get(0));
                extra.put("pdv", new JSONObject().put("t", owner.venta.getFolio()));

                // buildIngresoFromVentas returns the invoice header at index 0 and its line items
                // at index 1.
                final Object[] extras = SalesDocumentUtils.buildIngresoFromVentas(owner.getSalesService(), Arrays.asList(new VentaDto[]{owner.venta}), owner.moneda);
                final IngresoDto ingreso = (IngresoDto) extras[0];
                final List conceptos = (List) extras[1];


                ingreso.setPersonaId(owner.cliente.getId());
                ingreso.setDomicilioId(domicilio.getId());

                ingreso.setSerie(owner.serieConfig.getSerieClientesContado());

                // The issue time is set ten minutes before now, so a run at 12:00 stamps 11:50.
                ingreso.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
                ingreso.setUso(usoCfdi);
                ingreso.setFormaPago(formaPago);
                ingreso.setExtra(extra.toString());

                // The new id is stored in the sale straight away, so the catch block can cancel
                // this invoice if a later step fails.
                final int ingresoId = owner.getCfdiService().createIngreso(Arrays.asList(owner.venta.getId()), ingreso, conceptos, null);
                owner.venta.setIngresoId(ingresoId);
                owner.ingreso = owner.getSalesService().findIngreso(FilterBuilder.filterById(ingresoId));
                // Serie and folio are concatenated with no separator, so serie "A" and folio 15
                // give "A15".
                owner.venta.setIngresoSerieFolio(owner.ingreso.getSerie() + owner.ingreso.getFolio());
                SwingInvoker.invokeLater(new ActualizarIngresoTask(this));
            }

            // An XmlId of 0 means the invoice is not stamped yet, so stamping runs even when
            // creation was skipped.
            if (owner.ingreso.getXmlId() == 0) {
                dialog.setMessage("Conectando con el timbrador...");
                // sessionId is still null at this point, so only modo decides whether a session is
                // opened.
                if (sessionId == null && modo == 1) {
                    sessionId = CfdiSatHelper.resolveSessionId(owner.getCfdiService(), owner.getVentana(), owner.ingreso.getModalidad());
                }
                dialog.setMessage("Timbrando venta ...");
                // timbrar returns the XML id at index 0 and the UUID at index 1; both are copied
                // to the sale and the invoice before the UI task is queued.
                final Object[] objects = owner.getCfdiService().timbrar(owner.venta.getIngresoId(), sessionId);
                owner.venta.setIngresoXmlId((Integer) objects[0]);
                owner.venta.setIngresoUuid((String) objects[1]);
                owner.ingreso.setXmlId(owner.venta.getIngresoXmlId());
                owner.ingreso.setUuid(owner.venta.getIngresoUuid());
                SwingInvoker.invokeLater(new XmlReadyTask(this, objects));
            }

            // Email and printing exclude each other: a sale sent by email is not printed.
            if (enviarCorreo) {
                dialog.setMessage("Enviando correo electrónico ...");
                owner.getCfdiService().enviarCorreo(correoTipo, owner.venta.getIngresoId(), correoDestino, null,
                        null);
                // This blocks until the UI task has run, as does the printer chooser, while the other
                // UI tasks are only queued.
                SwingInvoker.invokeAndWait(new EnviarCorreoTask(this));
            } else {
                dialog.setMessage("Imprimiendo ...");
                // Format "Ticket" renders the invoice for the ticket printer; any other format
                // prints the stored PDF.
                if ("Ticket".equals(owner.formato)) {
                    final String printable = SalesDocumentUtils.renderIngreso(owner.getSalesService(), owner.getPrintConfig(), owner.ingreso);
                    SalesDocumentUtils.openTicketPrinter(owner.getVentana(), owner.getAppContext(),
                            new CfdiEmailContent(owner.ingreso), printable);
                } else {
                    // Filled by the chooser task. An empty list skips printing, and only the first
                    // entry is used.
                    final List printServices = new ArrayList<>();
                    SwingInvoker.invokeAndWait(new PrintServiceChooserTask(this, printServices));
                    if (printServices.size() > 0) {
                        PDDocument document = null;
                        try {
                            // The PDF is loaded through DocumentFileCache by company id, invoice
                            // id and UUID, then printed on the chosen service without a dialog.
                            document = PDDocument.load(
                                    DocumentFileCache.loadPdf(owner.getSalesService(),
                                            owner.getEmpresaSesion().getEmpresaId(), owner.ingreso.getId(),
                                            owner.ingreso.getUuid()));
                            final PrinterJob printerJob = PrinterJob.getPrinterJob();
                            printerJob.setPrintService((PrintService) printServices.get(0));
                            document.silentPrint(printerJob);
                        } finally {
                            // Closed even if printing fails; an error while closing is ignored.
                            if (document != null) {
                                try {
                                    document.close();
                                } catch (final IOException ignore) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // After any rollback the exception is rethrown wrapped, so the caller still sees the
            // failure.
            e.printStackTrace();
            // An invoice that was created but never stamped is removed so the sale can be invoiced again
            if (owner.venta.getIngresoXmlId() == 0 && owner.venta.getIngresoId() > 0) {
                // For example, with ingresoId 42 and xml id 0, invoice 42 is cancelled and both
                // the sale and the panel go back to having no invoice. A failure while cancelling
                // is ignored.
                try {
                    owner.getCfdiService().cancelarIngreso(owner.venta.getIngresoId());
                    owner.venta.setIngresoId(0);
                    owner.venta.setIngresoSerieFolio(null);
                    owner.ingreso = null;
                    SwingInvoker.invokeLater(new RevertirVentaTask(this));
                } catch (final Exception ignore) {
                }
            }
            throw new RuntimeException(e);
        } finally {
            // The timbrador session is closed whether stamping succeeded or failed.
            if (sessionId != null) {
                dialog.setMessage("Cerrando conexión con el timbrador...");
                owner.getCfdiService().cerrarConexion(sessionId);
            }
            dialog.close();
        }
    }
}
