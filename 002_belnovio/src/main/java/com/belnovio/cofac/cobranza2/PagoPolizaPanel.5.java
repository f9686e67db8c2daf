package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.CfdiAsociacionDialog;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaGenerator;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.dialogs2.IngresoPartidasReport;
import com.belnovio.cofac.dialogs2.ReceivedItemsDialog;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PolizaSigner;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.reports.definitions.PolizaReport;
import com.belnovio.cofac.egreso.importacion.JasperReportService;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util.support.AbstractCodeTextProvider;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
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
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Lists payments made and offers actions on their pólizas, their received payment CFDIs and the
 * XML and PDF files of those CFDIs.
 */
public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> 
            implements PropertyChangeListener {

  final void editPoliza() {
    PagoRealizadoDto pagoRealizadoDto = getSelectedPojo();
    int row = getTable().getSelectedRow();

    String parametro = getEmpresaService().getParametro("__031__");          

    PolizaDto polizaDto = getEmpresaService().getPoliza(FilterBuilder.filterById(pagoRealizadoDto.getPolizaId()));
    List partidas = getEmpresaService().getPartidasPoliza(pagoRealizadoDto.getPolizaId());
    String monedaPago = CurrencyUtils.currencyCode(pagoRealizadoDto.getMoneda(), pagoRealizadoDto.getTipoCambio());

    List tipoPolizas = getEmpresaService().getTiposPoliza();
    // Póliza types are sorted with AbstractCodeTextProvider before being handed to the editor.
    Collections.sort(tipoPolizas, new AbstractCodeTextProvider());

    List cuentasActivas = getEmpresaService().findCuentas(FilterFactory.toList(
          FilterFactory.eq("e.inactiva", Boolean.FALSE)),
          Order.toList(Order.asc("e.cuenta")), -1, -1);

    // The detail covers every payment that shares this póliza, not only the selected row.
    List<? extends CfdiPartidaDto> detalle = loadPartidas(getEmpresaService().findPagosRealizados(
        FilterBuilder.filterEq("e.poliza_id", pagoRealizadoDto.getPolizaId()), null, -1, -1));
    PolizaEditor dialog = new PolizaEditor(getOwnerFrame(), getCatalogoService(), getEmpresaService(),
          getProcesoService(), getEmpresaContext(), 
          parametro, tipoPolizas, cuentasActivas, detalle);

    PolizaOrigen polizaOrigen = PolizaOrigen.Pago;
    
    dialog.setTitle("Edición de Póliza de Ingreso para " + 
          pagoRealizadoDto.getConcepto());

    // Peso payments show only the beneficiary. Other currencies also show the currency code and
    // the exchange rate with six decimals.
    if ("MXN".equals(monedaPago))
      dialog.setBeneficiarioText("Beneficiario: " + pagoRealizadoDto.getBeneficiarioNombre());
    else
      dialog.setBeneficiarioText("Beneficiario: " + pagoRealizadoDto.getBeneficiarioNombre() +
            " (Moneda: " + monedaPago + 
            ", TC: " + FormatUtils.MillionFormatSixDigits.format(pagoRealizadoDto.getTipoCambio()) + ")");
      
    // The editor reports whether the póliza was saved. Only then is the payment reloaded, so the
    // row shows the server's state. The selection is then restored to the row index read before
    // the dialog opened.
    if (dialog.loadPoliza(polizaOrigen, pagoRealizadoDto.getId(), polizaDto, partidas)) {
      pagoRealizadoDto = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizadoDto.getId()));
      getTable().getPojoModel().updatePojo(pagoRealizadoDto);
      getTable().clearSelection();          
      getTable().setRowSelectionInterval(row, row);
    }
  }

  final void viewPoliza() {
    PagoRealizadoDto pagoRealizadoDto = getSelectedPojo();   

    PolizaDto polizaDto = getEmpresaService().getPoliza(FilterFactory.toList(
          FilterFactory.eq("e.id", pagoRealizadoDto.getPolizaId())));

    List<? extends CfdiPartidaDto> detalle = loadPartidas(getEmpresaService().findPagosRealizados(
      FilterBuilder.filterEq("e.poliza_id", pagoRealizadoDto.getPolizaId()), null, -1, -1));

    PolizaViewDialog dialog = new PolizaViewDialog(getOwnerFrame(), getEmpresaService(), getProcesoService(), detalle);

    dialog.setModal(false);
    dialog.setTitle("Ver Póliza");
    dialog.setHeaderTitle("Ver Póliza Contable");
    dialog.setHeaderSubtitle("Póliza del periodo");
    dialog.showPoliza(polizaDto);
  }

  final void deletePolizas() {
    List<PagoRealizadoDto> pagos = getSelectedPojos();

    if (JOptionPane.showConfirmDialog(getOwnerFrame(), 
          "¿Desea eliminar las pólizas de egreso seleccionadas?", 
          "Confirmación", JOptionPane.OK_CANCEL_OPTION, 
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

    for (PagoRealizadoDto pago : pagos) {
      getProcesoService().deletePoliza(pago.getPolizaId());
      // The local row is cleared to match the deleted póliza, so the table reflects the change
      // without another query.
      pago.setPolizaId(0);
      pago.setPoliza(null);
    } 

    // Deleted rows may no longer match the table's selection state, so the selection is normalized
    // after the loop.
    SwingTableUtils.normalizeSelection((JTable) getTable());
  }

  private void printPolizas(boolean signed) {
      // One póliza id is taken per selected payment, in selection order.
      List<Integer> poliza_ids = getSelectedPojos().stream().map((PagoRealizadoDto e) -> e.getPolizaId()).collect(Collectors.toList()); 
    
      if (signed) 
        PolizaSigner.printPolizas(getOwnerFrame(), 
          getService(JasperReportService.class), poliza_ids, false);
      else {
        Map parameters = new HashMap();
        parameters.put("opcion", new Integer(1));
        parameters.put("ids", (List) poliza_ids);
        parameters.put("conFirmas", Boolean.FALSE);
        getService(JasperReportService.class).showAwt(PolizaReport.class, parameters);
      }
    }
  
  final void toggleCfdiAssociation() {
    int row = getTable().getSelectedRow();
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    if (pagoRealizado.getRecibidoId() == 0) {
      //Si el pago no está asociado con un CFDI de pago
      Calendar c = DateUtils.getCalendar();
      // The search window covers the whole payment day: the date is trimmed to its start, one day
      // is added and one millisecond taken off, so 00:00:00.000 through 23:59:59.999 of that day.
      c.setTime(DateUtils.trimDate(pagoRealizado.getFechaPago())); 
      Date fromDate = c.getTime();
      c.add(Calendar.DAY_OF_YEAR, 1);
      c.add(Calendar.MILLISECOND, -1);
      Date toDate = c.getTime();

      List cfdiRecibidos = getEmpresaService().findCfdiPagosRecibidos(FilterFactory.toList(
        FilterFactory.eq("egr.persona_id", pagoRealizado.getBeneficiarioId()),
        FilterFactory.between("e.fechapago", fromDate, toDate),
        FilterFactory.isNul("e.pagorealizado_id")), 
        Order.toList(Order.asc("e.fechapago")), -1, -1);

      // Without a candidate CFDI there is nothing to associate, so the dialog is never opened.
      if (cfdiRecibidos.size() == 0) 
        throw new RuntimeException("No existen CFDI's recibidos de tipo pago para la fecha y el " +
          "proveedor del pago seleccionado");

      CfdiAsociacionDialog cfdiAsociacionDialog = new CfdiAsociacionDialog(getOwnerFrame(), getProcesoService(), pagoRealizado, cfdiRecibidos);
      if (cfdiAsociacionDialog.open()) {
        pagoRealizado = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizado.getId()));
        getTable().getPojoModel().updatePojo(pagoRealizado);
        getTable().clearSelection();          
        getTable().setRowSelectionInterval(row, row);
      }
    } else {
      if (JOptionPane.showConfirmDialog(getOwnerFrame(), 
        "El pago seleccionado ya fué asociado con su CFDI de Pago, ¿Desea eliminar ésta asociación?", 
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, 
        JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;

      // After the association is removed, the payment is reloaded so the row shows it as
      // unassociated, and the same row is selected again.
      getProcesoService().removeCfdiPagoAssociation(pagoRealizado.getId());
      pagoRealizado = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizado.getId()));
      getTable().getPojoModel().updatePojo(pagoRealizado);
      getTable().clearSelection();          
      getTable().setRowSelectionInterval(row, row);
    }
  }

  final void openXmlFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    // Only payments that have an associated XML can be opened. The copy is named after the CFDI
    // UUID.
    if (pagoRealizado.getRecibidoXmlId() == 0)
      throw new RuntimeException("El registro de pago no tiene asociado un XML");

    DocumentFileCache.openCopy(
      DocumentFileCache.getXmlFileForCompany(
        getEmpresaContext(), pagoRealizado.getRecibidoXmlId(), getEmpresaService()),
      DocumentFileCache.joinName(pagoRealizado.getRecibidoUuid(), "xml"));
  }

  final void openPdfFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();
    GuiUtils.openFile(DocumentFileCache.loadPdfCopy(
      getEmpresaService(), getEmpresaContext().getDocumentsDir(), 
      pagoRealizado.getRecibidoId(), pagoRealizado.getRecibidoUuid()));
  }

  final void printPdfs() {
    PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
    printRequestAttributeSet.add(MediaSizeName.ISO_A4);
    printRequestAttributeSet.add(new Copies(1));
    printRequestAttributeSet.add(Sides.ONE_SIDED);
    printRequestAttributeSet.add(Finishings.STAPLE);

    PrintService printService = ServiceUI.printDialog(
      null, 200, 200,
      PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
      PrintServiceLookup.lookupDefaultPrintService(),
      DocFlavor.INPUT_STREAM.AUTOSENSE, printRequestAttributeSet);

    // A null service means the user cancelled the print dialog, so nothing is printed.
    if (printService == null) return;

    try {
      for (PagoRealizadoDto pago : getSelectedPojos()) {
        // The check runs per payment inside the loop, so payments before the first one without an
        // XML have already been printed when it fails. The failure is rethrown wrapped in a
        // RuntimeException.
        Assert.isTrue(pago.getRecibidoXmlId() > 0, "Algún " +
          "registro de pago no tiene asociado un XML"); 

        PDDocument pdfDocument = null;
        try {
          pdfDocument = PDDocument.load(DocumentFileCache.loadPdfCopy(
            getEmpresaService(), getEmpresaContext().getDocumentsDir(), 
            pago.getRecibidoId(), pago.getRecibidoUuid()));          

          PrinterJob job = PrinterJob.getPrinterJob();
          job.setPrintService(printService);  
          pdfDocument.silentPrint(job);
        } finally {
          // The document is closed even when printing fails. An error while closing is ignored so
          // it does not hide the original exception.
          if (pdfDocument != null) {
            try {
              pdfDocument.close();
            } catch (IOException e) {}
          }
        }     
      }
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  final void deletePdfFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    // The PDF is deleted on the server, and the local copy kept under the documents directory for
    // that UUID is removed too.
    getEmpresaService().deletePdf(pagoRealizado.getRecibidoId());
    DocumentFileCache.deleteCachedFile(getEmpresaContext().getDocumentsDir(), pagoRealizado.getRecibidoUuid());    
    JOptionPane.showMessageDialog(getOwnerFrame(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }
  
  final void showPartidas() {
    List<PagoRealizadoDto> dtos = getSelectedPojos();
    List<? extends CfdiPartidaDto> partidas = loadPartidas(dtos);
  
    // loadPartidas never returns both kinds together, so the first item's type decides the dialog
    // for the whole list.
    if (partidas.get(0) instanceof PartidaIngresoDto)
      new IngresoPartidasReport(getOwnerFrame()).showPartidas(dtos.size(), partidas);
    else          
      new ReceivedItemsDialog(getOwnerFrame()).showPartidas(dtos.size(), partidas);
  }

  final void generatePoliza() {
    new PolizaGenerator(getOwnerFrame(), getEmpresaService(), getProcesoService()).showDialog(null);
  }

  /**
   * Collects the CFDI ids behind the given payments and returns their line items. Emitted CFDIs
   * give ingreso ids and every other document type gives egreso ids. Mixing both kinds throws, and
   * a selection with no ids returns an empty list.
   */
  private List<? extends CfdiPartidaDto> loadPartidas(List<PagoRealizadoDto> pagos) {
    List<Integer> egresoIds = new ArrayList();
    List<Integer> ingresoIds = new ArrayList();

    for (PagoRealizadoDto pago : pagos) {
      if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
        ingresoIds.add(Integer.valueOf(pago.getIngresoId()));
      } else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
        egresoIds.add(Integer.valueOf(pago.getEgresoId()));
      } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
        egresoIds.addAll(getEmpresaService().getEgresoIds(pago.getId()));
      } else {
        // Several movements of one payment can point to the same egreso, so ids are added only
        // once here. The other branches add ids without this check.
        List<CuentaPorPagarMovimientoDto> movimientos = getEmpresaService().findCuentaPorPagarMovimientos(
          FilterBuilder.filterEq("e.pagorealizado_id", pago.getId()), null, -1, -1);
        for (CuentaPorPagarMovimientoDto movimiento : movimientos)
          if (!egresoIds.contains(Integer.valueOf(movimiento.getCuentaEgresoId())))
            egresoIds.add(Integer.valueOf(movimiento.getCuentaEgresoId()));
      }
    }

    if (ingresoIds.size() == 0 && egresoIds.size() == 0) {
      return Collections.EMPTY_LIST;
    } else if (ingresoIds.size() > 0 && egresoIds.size() > 0) {
      throw new RuntimeException("Selección pagos para cfdis emitidos o recibidos, por favor " +
        "seleccione de un solo tipo");
    } else if (ingresoIds.size() > 0) {
      List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.ingreso_id", ingresoIds));
      List<Order> orders = Order.toList(Order.asc("p.nombre"),
        Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
     
      return getEmpresaService().findPartidasIngreso(filters, orders, -1, -1);
    } else {
      List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.egreso_id", egresoIds));
      List<Order> orders = Order.toList(Order.asc("p.nombre"),
        Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
     
      return getEmpresaService().findPartidasEgreso(filters, orders, -1, -1);
    }
  }  
}
