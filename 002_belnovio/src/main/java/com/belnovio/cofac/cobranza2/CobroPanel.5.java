package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PagoCfdiBuilder;
import com.belnovio.cofac.accounting2.PolizaSigner;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.egreso.importacion.JasperReportService;
import com.belnovio.cofac.reports.templates.PolizaReport;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.ui.panels.cobranza.dialogs.CobroCfdiPagoDialog;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cfdi.payment.PaymentComplementPanel;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.util.comparators.AbstractCodeTextProvider;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.PojoTable;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/*
 * Collections panel actions: editing, viewing and deleting the accounting entries of the
 * payments received, associating, stamping, exporting and printing their payment receipts.
 */
@SuppressWarnings("unchecked")
public class CobroPanel extends BaseReportPanel<CobroRealizadoDto> implements PropertyChangeListener {
    CatalogoCache printer;

    protected JComboBox comboBox;

    List<String> accountNames;

    final void editPoliza() {
        CobroRealizadoDto e = getSelectedPojo();
        int selectedRow = getTable().getSelectedRow();
        String codigoCuentaIva = getService().getConfigValue("__031__");
        PolizaDto poliza = getService().findPoliza(FilterBuilder.filterById(e.getPolizaId()));
        List polizaPartidas = getService().findPolizaPartidas(e.getPolizaId());
        String moneda = CurrencyUtils.getCurrencyCode(e.getMoneda(), e.getTipoCambio());

        List nombresCuentas = getService().getNombresCuentas();
        Collections.sort(nombresCuentas, new AbstractCodeTextProvider());

        List catalogoCa = getService().findCuentasContables(
                FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                Order.toList(Order.asc("e.cuenta")), -1, -1);
        // The partidas come from every cobro that points at this same poliza, so a poliza shared
        // by several cobros is edited as a whole.
        List partidas = getPartidas(getService()
                .findCobrosRealizados(FilterBuilder.filterBy("e.poliza_id", Integer.valueOf(e.getPolizaId())), null, -1, -1));

        final PolizaEditor editor = new PolizaEditor(getParentWindow(),
                getAppContext(),
                getService(),
                getWriteService(),
                getEmpresa(),
                codigoCuentaIva,
                nombresCuentas,
                catalogoCa,
                partidas);
        PolizaOrigen origen = PolizaOrigen.Cobro;
        editor.setTitle("Edición de Póliza de Ingreso para " + e.getConcepto());
        // MXN shows only the client. Other currencies also show the code and the exchange rate.
        if ("MXN".equals(moneda))
            editor.setHeaderTitle("Cliente: " + e.getClienteNombre());
        else
            editor.setHeaderTitle("Cliente: " + e.getClienteNombre() + " (Moneda: " + moneda + ", TC: "
                    + FormatUtils.MillionFormatSixDigits.format(e.getTipoCambio()) + ")");
        // The row is refreshed from the service only when the editor reports a save. The same row
        // index is then selected again.
        if (editor.edit(origen, e.getId(), poliza, polizaPartidas)) {
            CobroRealizadoDto updated = getService()
                    .findCobroRealizado(FilterBuilder.filterById(e.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    final void viewPoliza() {
        CobroRealizadoDto e = getSelectedPojo();

        PolizaDto p = this.getService().findPoliza(FilterFactory.toList(FilterFactory.eq("e.id", e.getPolizaId())));
        List partidas = getPartidas(this.getService()
                .findCobrosRealizados(FilterBuilder.filterBy("e.poliza_id", Integer.valueOf(e.getPolizaId())), null, -1, -1));
        PolizaViewDialog d = new PolizaViewDialog(getParentWindow(),
                this.getService(),
                this.getWriteService(),
                partidas);
        d.setModal(false);
        d.setTitle("Ver Póliza");
        d.setHeaderTitle("Ver Póliza Contable");
        d.setHeaderSubtitle("Póliza del periodo");
        d.showPoliza(p);
    }

    final void deletePolizas() {
        List<CobroRealizadoDto> selectedPojos = getSelectedItems();
        int r = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar las pólizas de ingreso seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // OK_CANCEL_OPTION answers with OK_OPTION, which has the same value (0) as YES_OPTION, so
        // this check accepts OK.
        if (r != JOptionPane.YES_OPTION)
            return;

        // Each poliza is deleted with its own call. If one fails, the loop stops: earlier rows are
        // already deleted and cleared locally, and later rows are untouched.
        for (CobroRealizadoDto cobroRealizadoDto : selectedPojos) {
            this.getWriteService().deletePoliza(cobroRealizadoDto.getPolizaId());
            // The local row is cleared to match the deletion instead of being reloaded.
            cobroRealizadoDto.setPolizaId(0);
            cobroRealizadoDto.setPoliza(null);
        }
        SwingTableUtils.normalizeSelection((JTable) this.getTable());
    }

    private void openCfdiGenerator(boolean withDatabase) {
        List<Integer> polizaIds = this.getSelectedItems().stream().map(dto -> dto.getPolizaId()).collect(Collectors.toList());
        if (withDatabase)
            PolizaSigner.sign(getParentWindow(), this.getBean(JasperReportService.class), polizaIds, false);
        else {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("opcion", new Integer(1));
            parameters.put("ids", polizaIds);
            parameters.put("conFirmas", Boolean.FALSE);
            this.getBean(JasperReportService.class).showAwt(PolizaReport.class, parameters);
        }
    }

    final void associateCfdiPago() {
        int index = this.getTable().getSelectedRow();
        CobroRealizadoDto cobroRealizado = getSelectedPojo();
        // An emitidoId of 0 means no payment CFDI is linked. In that case the action links one;
        // otherwise it offers to unlink.
        if (cobroRealizado.getEmitidoId() == 0) {
            // Range covering the whole payment day
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(DateUtils.trimDate(cobroRealizado.getFechaPago()));
            Date fechaI = cal.getTime();
            // Trimmed to midnight, plus one day, minus 1 ms gives the last instant of the same
            // day: a payment on the 5th at 00:00:00.000 yields a range ending on the 5th at
            // 23:59:59.999. The range never reaches the next day.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.MILLISECOND, -1);
            Date fechaF = cal.getTime();
            // Only payment CFDIs of the same client, dated that day and not yet linked to any
            // cobro, are offered.
            List ingresosMoenda = this.getService().findPagos(FilterFactory.toList(FilterFactory.eq("ing.persona_id", Integer.valueOf(cobroRealizado.getClienteId())), FilterFactory.between("e.fechapago", fechaI, fechaF), FilterFactory.isNul("e.cobrorealizado_id")), Order.toList(Order.asc("e.fechapago")), -1, -1);
            // The dialog is never opened with an empty list.
            if (ingresosMoenda.size() == 0) {
                throw new RuntimeException("No existen CFDI's emitidos de tipo pago para la fecha y el cliente del cobro seleccionado");
            }
            CobroCfdiPagoDialog dialog = new CobroCfdiPagoDialog(this.getParentWindow(), this.getWriteService(), cobroRealizado, ingresosMoenda);
            boolean b = dialog.showAndWait();
            if (b) {
                CobroRealizadoDto updated = this.getService().findCobroRealizado(FilterBuilder.filterById(cobroRealizado.getId()));
                this.getTable().getPojoModel().updatePojo(updated);
                this.getTable().clearSelection();
                this.getTable().setRowSelectionInterval(index, index);
            }
        } else {
            // Option type 2 is OK_CANCEL and message type 2 is WARNING. Any result other than 0
            // (OK), including closing the dialog, keeps the association.
            int r = JOptionPane.showConfirmDialog(this.getParentWindow(), "El cobro seleccionado ya fué asociado con su CFDI de Pago, ¿Desea eliminar ésta asociación?", "Confirmación", 2, 2);
            if (r != 0) {
                return;
            }
            this.getWriteService().unlinkCfdiPago(cobroRealizado.getId());
            CobroRealizadoDto updated = this.getService().findCobroRealizado(FilterBuilder.filterById(cobroRealizado.getId()));
            this.getTable().getPojoModel().updatePojo(updated);
            this.getTable().clearSelection();
            this.getTable().setRowSelectionInterval(index, index);
        }
    }

    final void emitCfdiPago() {
        List<CobroRealizadoDto> selectedPojos = this.getTable().getSelectedPojos();
        this.showEmitidoDialog(selectedPojos);
    }

    private void showEmitidoDialog(List<CobroRealizadoDto> selectedPojos) {
        // The builder returns a map keyed "ingreso", "partidas", "otros", "series" and "clientes",
        // and every key is read below.
        Map<String, Object> data = PagoCfdiBuilder.build(printer, this.getEmpresa(), selectedPojos);
        IngresoDto emitido = (IngresoDto)data.get("ingreso");
        List partidas = (List)data.get("partidas");
        Map<String, Object> cuentas = (Map<String, Object>)data.get("otros");
        List series = (List)data.get("series");
        List clientes = (List)data.get("clientes");
        PaymentComplementPanel f = new PaymentComplementPanel(getParentWindow(), printer, emitido, partidas, cuentas, clientes, series);
        f.setTitle("Comprobante Emitido v4.0");
        f.setHeaderTitle("Agregar Pago");
        f.setHeaderSubtitle("Rellene la información requerida");
        boolean ok = f.showForm();
        // On save, the CFDI is reloaded and its id, status, date and serie-folio are copied onto
        // every selected cobro, so all of them point at the one CFDI.
        if (ok) {
            IngresoDto updated = this.getService().findIngreso(FilterFactory.toList(FilterFactory.eq("e.id", emitido.getId())));
            for (CobroRealizadoDto c : selectedPojos) {
                c.setEmitidoId(updated.getId());
                c.setEmitidoStatus(updated.getStatus());
                c.setEmitidoFechaExpedicion(updated.getFechaExpedicion());
                c.setEmitidoSerieFolio(CurrencyUtils.getSerieFolio(updated));
                this.getTable().getPojoModel().updatePojo(c);
            }
            this.getTable().clearSelection();
        }
    }

    final void removeCfdiPago() {
        CobroRealizadoDto cobroRealizado = getSelectedPojo();
        int r = JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar el CFDI de pago seleccionado?", "Confirmación", 2, 2);
        if (r != 0) {
            return;
        }
        this.getWriteService().deleteIngreso(cobroRealizado.getEmitidoId());
        final PojoTable pojoTable = this.getTable();
        for (int i = 0; i < pojoTable.getRowCount(); ++i) {
            CobroRealizadoDto c = (CobroRealizadoDto)pojoTable.getPojoModel().getPojo(i);
            if (cobroRealizado.getEmitidoId() == c.getEmitidoId()) {
                c.setEmitidoId(0);
                c.setEmitidoStatus(null);
                c.setEmitidoFechaExpedicion(null);
                c.setEmitidoSerieFolio(null);
                c.setEmitidoEnviado(null);
                c.setEmitidoUuid(null);
                c.setEmitidoXmlId(0);
                pojoTable.getPojoModel().updatePojo(c);
            }
        }
        // The table is reloaded after the local clearing of the rows.
        this.refresh();
    }

    final void stampSelected() {
        List<CobroRealizadoDto> selectedPojos = this.getTable().getSelectedPojos();
        List<IngresoDto> emitidos = (List<IngresoDto>)new ArrayList();
        Map<Integer, List<CobroRealizadoDto>> cobrosPorEmitido = (Map<Integer, List<CobroRealizadoDto>>)new HashMap();
        // The check covers every selected cobro before any stamping starts, so a single cobro
        // without a CFDI stops the whole batch.
        for (CobroRealizadoDto c : selectedPojos) {
            if (c.getEmitidoId() == 0) {
                throw new RuntimeException("Algun cobro no ha creado su CFDI de pago");
            }
            // Cobros are grouped by CFDI, so each distinct CFDI is fetched once and appears once
            // in the stamping list, however many selected cobros share it.
            if (!cobrosPorEmitido.containsKey(c.getEmitidoId())) {
                IngresoDto foundCfdi = this.getService().findIngreso(FilterBuilder.filterById(c.getEmitidoId()));
                emitidos.add(foundCfdi);
                cobrosPorEmitido.put(c.getEmitidoId(), new ArrayList());
            }
            cobrosPorEmitido.get(c.getEmitidoId()).add(c);
        }
        boolean stampWithBank = this.getService().getConfigFlag("__830__");
        int stamperId = 0;
        // When the flag is set, stamperId stays 0 and no stamper is looked up or asked for.
        if (!stampWithBank) {
            stamperId = this.getService().findTimbradorId(CurrencyUtils.comprobanteTipo("Pago"));
            // 0 means no stamper is configured for the Pago type. The user must pick one, and
            // cancelling returns before any thread is started.
            if (stamperId == 0) {
                StamperSelectionDialog s = new StamperSelectionDialog(this.getParentWindow());
                if (!s.showAndWait()) {
                    return;
                }
                stamperId = s.getTimbradorId();
            }
        }
        final int tipo = stamperId;
        TextDialog progressDialog = new TextDialog(this.getParentWindow());
        progressDialog.setTitle("Timbrado");
        progressDialog.setHeaderTitle("Timbrado");
        progressDialog.setHeaderSubtitle("Timbrado de comprobantes");
        final TextDialog finalProgressDialog = progressDialog;
        final List<IngresoDto> finalEmitidos = emitidos;
        final Map<Integer, List<CobroRealizadoDto>> finalCobrosPorEmitido = cobrosPorEmitido;
        // Stamping runs on its own thread, started before display(), so it is already running
        // while the progress dialog is shown. The task receives the dialog and the cobros grouped
        // per CFDI.
        Thread thread = new Thread(new StampingTask(this, finalProgressDialog, finalEmitidos, tipo, finalCobrosPorEmitido));
        thread.setName("TimbrarThread");
        thread.start();
        progressDialog.display();
    }

    private void exportXml(boolean debug, boolean edit) {
        CobroRealizadoDto cobroRealizado = getSelectedPojo();
        if (debug && edit) {
            // Option type 1 is YES_NO_CANCEL and message type 3 is QUESTION. The result is the
            // index of the chosen button: 0 (YES_OPTION) shows the XML, 1 (NO_OPTION) mails it,
            // and Cancel or closing does nothing.
            int r = JOptionPane.showOptionDialog(this.getParentWindow(), "Generar XML para Depuración, ¿Qué desea realizar?", "Confirmación", 1, 3, null, new Object[] { "Mostrarlo", "Enviarlo por Correo", "Cancelar" }, "Mostrarlo");
            if (r == JOptionPane.YES_OPTION) {
                // An id of 0 is passed when the XML is only wanted back for display.
                String xml = this.getService().generateDebugXml(0, cobroRealizado.getEmitidoId());
                try {
                    File tempFile = File.createTempFile("debug", ".xml");
                    tempFile.deleteOnExit();
                    FileUtils.write(tempFile, xml, "UTF-8");
                    GuiUtils.openFile(tempFile);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            } else if (r == JOptionPane.NO_OPTION) {
                int id = CurrencyUtils.chooseCorreo(this.getAppContext(), this.getEmpresa(), this.getParentWindow());
                // -1 from the mail chooser ends the action without sending anything.
                if (id == -1) {
                    return;
                }
                this.getService().generateDebugXml(id, cobroRealizado.getEmitidoId());
                JOptionPane.showMessageDialog(this.getParentWindow(), "XML de depuración enviado exitosamente", "Mensaje", 1);
            }
        } else {
            // An emitidoXmlId of 0 means the CFDI has not been stamped, so there is no XML file to
            // copy.
            if (cobroRealizado.getEmitidoXmlId() == 0) {
                throw new RuntimeException("El comprobante no ha sido timbrado");
            }
            // The copy is named from the CFDI UUID with an "xml" extension.
            DocumentFileCache.openCopy(DocumentFileCache.getXmlFileForCompany(this.getEmpresa(), cobroRealizado.getEmitidoXmlId(), this.getService()), DocumentFileCache.joinName(cobroRealizado.getEmitidoUuid(), "xml"));
        }
    }

    final void openPdf() {
        CobroRealizadoDto cobroRealizado = this.getSelectedPojo();
        File pdfFile;
        // Without a stamped XML, the service generates the PDF on demand. It is written to a temp
        // file that is deleted when the JVM exits.
        if (cobroRealizado.getEmitidoXmlId() == 0) {
            byte[] pdf = this.getService().generatePdf(cobroRealizado.getEmitidoId());
            try {
                pdfFile = File.createTempFile("cofac", ".pdf");
                pdfFile.deleteOnExit();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                FileUtils.writeByteArrayToFile(pdfFile, pdf);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // A stamped CFDI uses the stored PDF, looked up by company key, CFDI id and UUID.
            pdfFile = DocumentFileCache.loadPdf(this.getService(), this.getEmpresa().getClave(), cobroRealizado.getEmitidoId(), cobroRealizado.getEmitidoUuid());
        }
        GuiUtils.openFile(pdfFile);
    }

    final void printCfdi() {
        // These attributes preset the print dialog: A4, one copy, one-sided, stapled.
        final PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);
        final PrintService printService = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
        // A null service means the user cancelled the print dialog.
        if (printService == null) {
            return;
        }
        try {
            for (CobroRealizadoDto c : this.getSelectedItems()) {
                // This check is inside the outer try, so the IllegalArgumentException from
                // Spring's Assert reaches the caller wrapped in a RuntimeException. Documents
                // earlier in the loop have already been printed.
                Assert.isTrue(c.getEmitidoXmlId() > 0, "Algún CFDI no ha sido timbrado");
                PDDocument document = null;
                try {
                    document = PDDocument.load(DocumentFileCache.loadPdf(this.getService(), this.getEmpresa().getClave(), c.getEmitidoId(), c.getEmitidoUuid()));
                    PrinterJob jInput = PrinterJob.getPrinterJob();
                    jInput.setPrintService(printService);
                    document.silentPrint(jInput);
                }
                finally {
                    if (document != null) {
                        try {
                            document.close();
                        }
                        catch (IOException ioe) {}
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void deletePdf() {
        CobroRealizadoDto cobroRealizado = this.getSelectedPojo();
        this.getService().removePdf(cobroRealizado.getEmitidoId());
        // Both the PDF held by the service and the local cached copy, keyed by UUID, are removed.
        DocumentFileCache.deleteCachedPdf(this.getEmpresa().getClave(), cobroRealizado.getEmitidoUuid());
        JOptionPane.showMessageDialog(this.getParentWindow(), "El PDF ha sido eliminado", "Mensaje", 1);
    }
}
