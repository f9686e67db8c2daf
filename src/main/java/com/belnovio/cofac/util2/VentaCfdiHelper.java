/*
 * Turns point-of-sale records into invoice drafts and printable text, and picks the printer that
 * receives it. buildInvoiceFromSales and buildGlobalInvoice fold a list of sales into an
 * IngresoDto, its line items and, for returns, the related CFDI, and hand the three back together
 * in an Object array. The render methods load a Velocity template from CatalogoDao by key, fill a
 * context prepared by createTemplateContext and return the evaluated text. Printer choice is read
 * from a per-terminal JSON file in the user's home directory. The create*Printer methods resolve
 * that choice to a PrintService, a dialog pick or a preview window, and createPrinterFromSettings
 * then feeds a script through executePrintScript.
 */
package com.belnovio.cofac.util2;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.MovementTypes;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.impuestos.Retencion;
import com.belnovio.aux.auX.AUx.impuestos.TrasladoCFDI40;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.mail.con.content.MailContent;
import com.belnovio.cofac.ventas.dialogs.PrinterSelectorDialog;
import com.belnovio.cofac.ventas.dialogs.TicketPreviewDialog;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.BarcodeFormat2;
import com.belnovio.cofac.printer.BorderStyle2;
import com.belnovio.cofac.printer.Code128Set;
import com.belnovio.cofac.printer.Color2;
import com.belnovio.cofac.printer.CutMode;
import com.belnovio.cofac.printer.ErrorCorrectionLevel;
import com.belnovio.cofac.printer.EscPosPrinter;
import com.belnovio.cofac.printer.QrModel;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.printer.ReceiptPrinterImpl;
import com.belnovio.cofac.printer.TextPosition;
import com.belnovio.cofac.printer.TextSize;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.image.ImageProcessor;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalButtonUI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.FieldMethodizer;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.convertirNumeroALetra;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.cofac.util2.FilterBuilders.eq;

// NOTE: Methods of this class must always be static

/**
 * Helpers to build invoices from sales, render ticket templates and drive the configured printers.
 */
public class VentaCfdiHelper {

  /**
   * Needs a non-empty list of sales from one sucursal; get(0) throws IndexOutOfBoundsException on
   * an empty list. The result is {IngresoDto, List<PartidaIngresoDto>, List<CfdiRelacionadoDto> or
   * null}, so callers cast by position. When producto is null, each sale's product rows become
   * line items. Otherwise all sales collapse into one line built from producto. The first sale's
   * type decides the kind of document: "Venta" gives an ingreso, and anything else gives an egreso
   * tied to the stamped invoice of the returned sale.
   */
  public static Object[] buildInvoiceFromSales(CatalogoDao dao, List<VentaDto> ventas, MonedaDto cxMoneda, ProductoDto producto) {
    // Taxes aggregated by tax name over every sale. The result is serialized into the invoice and,
    // in the single-line case, also into that line.
    JSONObject impuestos = new JSONObject();
    int sucursalId = ventas.get(0).getSucursalId();

    // Check that all sales have the same tax sums and sucursal
    for (VentaDto venta : ventas) {
      // A sale from another sucursal stops the build before any product query runs.
      if (sucursalId != venta.getSucursalId()) {
        throw new RuntimeException("Todas las ventas deben pertenecer a la misma sucursal");
      }
      JSONObject ventaImpuestos = VentaJsonUtils.parseJsonOrEmpty(venta.getImpuestosJson());
      for (String impNombre : ventaImpuestos.keySet()) {
        JSONObject imp = ventaImpuestos.getJSONObject(impNombre);
        JSONObject filImp = impuestos.optJSONObject(impNombre);
        // The first sale carrying a tax name seeds its entry. 's', 'pos', 'por', 't' and 'l' are
        // copied from that sale and never compared with later sales. 'b' and 'v' start at zero and
        // are combined with every sale's values, this one's included, just below.
        if (filImp == null) {
          filImp = new JSONObject();
          filImp.put("b", ZERO);
          filImp.put("s", imp.getString("s"));
          filImp.put("pos", imp.getInt("pos"));
          filImp.put("por", imp.getBigDecimal("por"));
          filImp.put("t", imp.getString("t"));
          filImp.put("l", imp.getBoolean("l"));
          filImp.put("v", ZERO);
          impuestos.put(impNombre, filImp);
        }
        filImp.put("b", CfdiReportUtils.sumAmounts(filImp.getBigDecimal("b"), imp.getBigDecimal("b")));
        // 'v' is read with optBigDecimal, so a tax without it counts as zero. A missing 'b', 's',
        // 'pos', 'por', 't' or 'l' makes the getter throw JSONException.
        filImp.put("v", CfdiReportUtils.sumAmounts(filImp.optBigDecimal("v", ZERO), imp.optBigDecimal("v", ZERO)));
      }
    }

    // Load all sale products in one query
    Map<Integer, List<ProductoVentaDto>> idToMovimiento = dao.findProductosVenta(eq("e.venta_id", ventas.stream().map(VentaDto::getId).collect(Collectors.toList())), null, -1, -1)
      .stream().collect(Collectors.groupingBy(v -> v.getVentaId(), Collectors.toList()));

    // Traverse sales to obtain total, subtotal and detail
    BigDecimal subtotal = ZERO;
    BigDecimal descuento = ZERO;
    BigDecimal total = ZERO;
    // Amount paid per payment-method name, summed over all sales. The largest entry becomes the
    // invoice's method further down.
    Map<String, BigDecimal> metodosPago = new HashMap<>();
    List<PartidaIngresoDto> partidas = new ArrayList<>();
    for (VentaDto venta : ventas) {
      // idToMovimiento groups the rows of the single query by venta id. A sale with no rows has no
      // key, so this is null. When producto is null every sale must therefore have product rows,
      // because the stream below runs on this list.
      List<ProductoVentaDto> movimientos = idToMovimiento.get(venta.getId());
      subtotal = bgAdd(subtotal, venta.getSubtotal());
      descuento = bgAdd(descuento, venta.getDescuento());
      total = bgAdd(total, venta.getTotal());

      String metodoPagoVenta;
      // If multiple payment methods then add the amount of each payment
      if ("Varios".equals(venta.getMetodoPago())) {
        // Varios detail is a JSON object keyed "1", "2" and so on; each item's 'm' names a method
        // and 'p' its amount. Example: sale A paid 100 with method M1, and sale B split
        // {"1":{m:M1,p:30},"2":{m:M2,p:70}}. That leaves M1 at 130 and M2 at 70, so M1 wins below.
        JSONObject mpVentaDetalle = new JSONObject(venta.getMpDetalle());
        // The loop reads keys "1" to the object's length, so the keys must be consecutive. With
        // two items keyed "1" and "3", reading "2" throws JSONException.
        for (int idx = 0; idx < mpVentaDetalle.length(); idx++) {
          JSONObject mpVentaItem = mpVentaDetalle.getJSONObject(Integer.toString(idx + 1));
          String mpMetodo = mpVentaItem.getString("m");
          BigDecimal mpPago = mpVentaItem.getBigDecimal("p");
          metodosPago.put(mpMetodo, bgAdd(safeBg(metodosPago.get(mpMetodo)), mpPago));
        }
      } else {
        metodoPagoVenta = venta.getMetodoPago();
        // A single-method sale credits its whole total to that method, not the amount tendered.
        metodosPago.put(metodoPagoVenta, bgAdd(safeBg(metodosPago.get(metodoPagoVenta)), venta.getTotal()));
      }

      // Add concepts when regular invoice, not global
      if (producto == null) {
        // Each product row becomes one line copying SAT codes, quantity, unit price, amount and
        // discount. impuestosMap keeps only each tax's 'v', zero when absent, while the full tax
        // JSON goes into the impuestos string.
        List<PartidaIngresoDto> ventasPartidas = movimientos.stream().map(m -> {
          JSONObject movImpuestos = VentaJsonUtils.parseJsonOrEmpty(m.getImpuestosJson());
          Map<String, BigDecimal> movImpuestosMap = new HashMap<>();
          for (String impNombre : movImpuestos.keySet()) {
            movImpuestosMap.put(impNombre, movImpuestos.getJSONObject(impNombre).optBigDecimal("v", ZERO));
          }
          PartidaIngresoDto partida = new PartidaIngresoDto();
          partida.setCodigoSat(m.getProductoCodigoSat());
          partida.setUnidadSat(m.getProductoUnidadSat());
          partida.setCantidad(m.getCantidad());
          partida.setCodigo(m.getProductoCodigo());
          partida.setUnidad(m.getProductoUnidad());
          partida.setDescripcion(m.getDescripcion());
          partida.setComentarios("");
          partida.setCostoUnitario(m.getPrecio());
          partida.setImporte(m.getImporte());
          partida.setDescuento(m.getDescuento());
          // Any tax entry on the row marks the line taxObject; an empty or unparsable tax JSON
          // marks it noTaxObject.
          partida.setObjetoImpuesto(movImpuestos.length() > 0 ? DescriptionCatalog.toKey(TaxObjectType.taxObject) : DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
          partida.setImpuestos(movImpuestos.toString());
          partida.setImpuestosMap(movImpuestosMap);
          return partida;
        }).collect(Collectors.toList());
        partidas.addAll(ventasPartidas);
      }
    }

    // If global then generate single line concept (all taxes should be included also)
    if (producto != null) {
      Map<String, BigDecimal> gldImpuestosMap = new HashMap<>();
      for (String impNombre : impuestos.keySet()) {
        gldImpuestosMap.put(impNombre, impuestos.getJSONObject(impNombre).optBigDecimal("v", ZERO));
      }
      // Add a single ticket for all sales
      PartidaIngresoDto partida = new PartidaIngresoDto();
      // The single line takes producto's codes, unit and description and quantity one. It uses the
      // summed subtotal as both unit cost and amount, and the summed discount. Its tax JSON is the
      // aggregate built at the top of the method.
      partida.setCodigoSat(producto.getCodigoSat());
      partida.setUnidadSat(producto.getUnidadSat());
      partida.setCantidad(ONE);
      partida.setCodigo(producto.getCodigo());
      partida.setUnidad(producto.getUnidad());
      partida.setDescripcion(producto.getDescripcion());
      partida.setComentarios("");
      partida.setCostoUnitario(subtotal);
      partida.setImporte(subtotal);
      partida.setDescuento(descuento);
      partida.setObjetoImpuesto(impuestos.length() > 0 ? DescriptionCatalog.toKey(TaxObjectType.taxObject) : DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
      partida.setImpuestos(impuestos.toString());
      partidas.add(partida);
    }

    // Obtain main payment method
    String cxMetodoPago = null;
    String cxCondicionesPago = null;
    List<CfdiRelacionadoDto> relacionadosIngreso = null;

    // Picks the method with the largest summed amount. On equal amounts the winner depends on
    // HashMap iteration order. get() throws NoSuchElementException if nothing was recorded, for
    // instance when every sale is Varios with an empty detail.
    cxMetodoPago = metodosPago.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    String cxFormaPago;
    String cxTipoComprobante;
    // Only the first sale's type is read; the other sales' types are not checked.
    String ventaTipo = ventas.get(0).getTipo();

    if ("Venta".equals(ventaTipo)) {
      NamedDescription fpFormaPagoCatalog;
      cxTipoComprobante = "ingreso";
      // Sales default to the single-payment key with "Contado" conditions. A main method of
      // Crédito replaces all three values.
      cxFormaPago = DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT);
      cxCondicionesPago = "Contado";
      // Credit as the main method turns the invoice into a deferred payment with
      // PaymentFormCatalog.toBeDefined and "Crédito" conditions.
      if ("Crédito".equals(cxMetodoPago)) {
        fpFormaPagoCatalog = PaymentFormCatalog.toBeDefined;
        cxMetodoPago = fpFormaPagoCatalog.getDescription();
        cxFormaPago = DescriptionCatalog.toKey(PaymentCatalog.DEFERRED_PAYMENT);
        cxCondicionesPago = "Crédito";
      }
    } else {
      // Obtain related invoice using tickets or remisions
      cxTipoComprobante = "egreso";
      cxFormaPago = DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT);
      VentaDto ventaOriginal = null;
      VentaDto ventaDevuelta = ventas.get(0);
      // Return chain. A positive devueltaId points straight at the original sale. Otherwise the
      // return was made over a remision reached through convertidaId; that remision's devueltaId
      // gives a ticket, and the ticket's convertidaId gives the original sale. Each id in the
      // chain must resolve to a sale, because the results are dereferenced without checks.
      if (ventaDevuelta.getDevueltaId() > 0) { // Return over a ticket
        ventaOriginal = dao.findVenta(byId(ventaDevuelta.getDevueltaId()));
      } else { // Return over a remision
        VentaDto remision = dao.findVenta(byId(ventaDevuelta.getConvertidaId()));
        VentaDto ticket = dao.findVenta(byId(remision.getDevueltaId()));
        if (ticket.getConvertidaId() == 0) {
          throw new RuntimeException("La devolución ocurrió sobre una remisión, pero" +
            "la venta original de la remisión no se ha convertido a un ticket de venta");
        }
        ventaOriginal = dao.findVenta(byId(ticket.getConvertidaId()));
      }
      // The original sale must be invoiced (ingresoId non-zero) and that invoice stamped (xmlId
      // non-zero). The egreso links to it by UUID.
      if (ventaOriginal.getIngresoId() == 0) {
        throw new RuntimeException("La venta original con ticket '" + ventaOriginal.getFolio() + "' que fué devuelta no ha sido facturada");
      }
      IngresoDto ingGralVenta = dao.findIngreso(byId(ventaOriginal.getIngresoId()));
      if (ingGralVenta.getXmlId() == 0) {
        throw new RuntimeException("La venta original con ticket '" + ventaOriginal.getFolio() + "' que fué devuelta no ha sido timbrada");
      }
      // One related entry of type goodsReturn in group 1, copying id, issue date, serie-folio
      // label, status and UUID from the original invoice.
      CfdiRelacionadoDto cfdiRelacionado = new CfdiRelacionadoDto();
      cfdiRelacionado.setTipoRelacion(DescriptionCatalog.toKey(RelationTypeCatalog.goodsReturn));
      cfdiRelacionado.setDestinoId(ingGralVenta.getId());
      cfdiRelacionado.setDestinoFechaExpedicion(ingGralVenta.getFechaExpedicion());
      cfdiRelacionado.setDestinoSerieFolio(CfdiReportUtils.ingresoLabel(ingGralVenta));
      cfdiRelacionado.setDestinoStatus(ingGralVenta.getStatus());
      cfdiRelacionado.setDestinoUuid(ingGralVenta.getUuid());
      cfdiRelacionado.setGrupo(1);
      relacionadosIngreso = CollectionUtils.toList(cfdiRelacionado);
      // On a return, a main method of Crédito is swapped for the condonation payment-form name.
      // The catalog lookup below must then find that name.
      if ("Crédito".equals(cxMetodoPago)) {
        cxMetodoPago = PaymentFormCatalog.condonation.getDescription();
      }
    }
    // The resolved name must exist in PaymentFormCatalog; otherwise the user is asked to change the
    // sale.
    NamedDescription fpMetodoPagoCfdi = PaymentFormCatalog.catalog.find(cxMetodoPago);
    if (fpMetodoPagoCfdi == null) {
      throw new RuntimeException("La forma de pago es incorrecta para facturar, por favor modifique la venta");
    }

    // Persona, domicilio, agent, uso, serie, folio, status and certificate are left zero or null;
    // this method never fills them.
    IngresoDto ingreso = new IngresoDto();
    ingreso.setModalidad("CFDI 4.0");
    ingreso.setSucursalId(sucursalId);
    ingreso.setPersonaId(0);
    ingreso.setDomicilioId(0);
    ingreso.setAgenteVentasId(0);
    ingreso.setUso(null);
    ingreso.setCategoria("Factura");
    ingreso.setStatus(null);
    // The issue date is set ten minutes before the current clock time.
    ingreso.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
    ingreso.setSerie(null);
    ingreso.setFolio(null);
    // The payment-method name resolved above goes into FormaPago through PaymentFormCatalog, while
    // cxFormaPago, a PaymentCatalog key, goes into MetodoPago. The variable names are the reverse
    // of the fields they fill.
    ingreso.setFormaPago(DescriptionCatalog.toKey(fpMetodoPagoCfdi));
    ingreso.setMetodoPago(cxFormaPago);
    ingreso.setCondicionesPago(cxCondicionesPago);
    ingreso.setTipoComprobante(cxTipoComprobante);
    ingreso.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
    ingreso.setCuentaPago(null);
    ingreso.setLugarExpedicion(null);
    ingreso.setMotivoDescuento("");
    ingreso.setMoneda("MXN");
    ingreso.setTipoCambio(null);
    ingreso.setSubtotal(subtotal);
    // A zero total discount is stored as null rather than zero, and an empty tax aggregate is
    // stored as null JSON.
    ingreso.setDescuento(eqZero(descuento) ? null : descuento);
    ingreso.setTotal(total);
    // Currency is fixed to MXN with no exchange rate, while the amount in words is produced with
    // the cxMoneda passed in.
    ingreso.setTotalLetra(CfdiReportUtils.amountInWords(total, cxMoneda));
    ingreso.setImpuestos(impuestos.length() > 0 ? impuestos.toString() : null);
    ingreso.setConfirmacion(null);
    ingreso.setXmlId(0);
    ingreso.setUuid(null);
    ingreso.setEnviado(null);
    ingreso.setFoliosCfdiId(0);
    ingreso.setCertificadoEmisor(null);
    ingreso.setDonatariaId(0);
    ingreso.setDonatariaObjetoSocialId(0);
    return new Object[]{ingreso, partidas, relacionadosIngreso};
  }

  /**
   * Builds a global invoice with one line per sale, each coded by the sale's folio. With
   * cfdiActivo false, each line carries the sale's subtotal minus discount plus its taxes, which
   * are also aggregated for the header. With cfdiActivo true, each line carries the sale total
   * untaxed, and the header subtotal equals the total. Returns {IngresoDto, lines, null}. The list
   * must be non-empty because the sucursal is read from the first sale after the loops.
   */
  public static Object[] buildGlobalInvoice(List<VentaDto> ventas, MonedaDto cxMoneda, boolean cfdiActivo) {
    List<PartidaIngresoDto> partidas = new ArrayList<>();
    JSONObject impuestos = new JSONObject();
    BigDecimal subtotal = ZERO;
    BigDecimal total = ZERO;

    if (!cfdiActivo) {
      for (VentaDto venta : ventas) {
        // The line amount is net of the sale's discount. For example, subtotal 100 and discount 10
        // pass 100 and 10 to subtractAmounts, and the line has a zero discount of its own.
        BigDecimal sloSubtotal = CfdiReportUtils.subtractAmounts(venta.getSubtotal(), venta.getDescuento());
        total = bgAdd(total, venta.getTotal());

        JSONObject ventaImpuestos = VentaJsonUtils.parseJsonOrEmpty(venta.getImpuestosJson());
        Map<String, BigDecimal> ventaImpuestosMap = new HashMap<>();
        for (String impNombre : ventaImpuestos.keySet()) {
          JSONObject imp = ventaImpuestos.getJSONObject(impNombre);
          // Only taxes with a positive 'por' have 'b' recomputed by solveTaxBase from 'v', that
          // rate, the stored 'b' and the sale folio. A tax with zero or no 'por' keeps its stored
          // 'b'.
          BigDecimal tasa = imp.optBigDecimal("por", null);
          if (tasa != null && gtZero(tasa)) {
            BigDecimal baseActualImp = imp.getBigDecimal("b");
            BigDecimal tmpBaseImp = CfdiReportUtils.solveTaxBase(imp.getBigDecimal("v"), tasa, baseActualImp, venta.getFolio());
            // The new base is written back into this sale's parsed JSON. Both the aggregate below
            // and the line's own tax JSON then carry the recomputed value.
            if (ne(baseActualImp, tmpBaseImp)) {
              imp.put("b", tmpBaseImp);
            }
          }

          // Same aggregation as in buildInvoiceFromSales. The first sale seeds 's', 'pos', 'por',
          // 't' and 'l', and 'b' and 'v' are combined across sales.
          JSONObject filImp = impuestos.optJSONObject(impNombre);
          if (filImp == null) {
            filImp = new JSONObject();
            filImp.put("b", ZERO);
            filImp.put("s", imp.getString("s"));
            filImp.put("pos", imp.getInt("pos"));
            filImp.put("por", imp.getBigDecimal("por"));
            filImp.put("t", imp.getString("t"));
            filImp.put("l", imp.getBoolean("l"));
            filImp.put("v", ZERO);
            impuestos.put(impNombre, filImp);
          }
          filImp.put("b", CfdiReportUtils.sumAmounts(filImp.getBigDecimal("b"), imp.getBigDecimal("b")));
          filImp.put("v", CfdiReportUtils.sumAmounts(filImp.optBigDecimal("v", ZERO), imp.optBigDecimal("v", ZERO)));
          // The line's map keeps only 'v' per tax, zero when absent.
          ventaImpuestosMap.put(impNombre, imp.optBigDecimal("v", ZERO));
        }

        subtotal = bgAdd(subtotal, sloSubtotal);
        PartidaIngresoDto partida = new PartidaIngresoDto();
        // Every line uses the same fixed codigoSat and unidadSat, description "Venta" and quantity
        // one. The discount is zero because it was already subtracted from the amount.
        partida.setCodigoSat("01010101");
        partida.setUnidadSat("ACT");
        partida.setCodigo(venta.getFolio());
        partida.setUnidad("");
        partida.setDescripcion("Venta");
        partida.setComentarios("");
        partida.setCantidad(ONE);
        partida.setCostoUnitario(sloSubtotal);
        partida.setImporte(sloSubtotal);
        partida.setDescuento(ZERO);
        partida.setObjetoImpuesto(ventaImpuestos.length() == 0 ? DescriptionCatalog.toKey(TaxObjectType.noTaxObject) : DescriptionCatalog.toKey(TaxObjectType.taxObject));
        // A sale without taxes gets null tax JSON and noTaxObject; one with taxes gets the JSON
        // including any recomputed bases.
        partida.setImpuestos(ventaImpuestos.length() > 0 ? ventaImpuestos.toString() : null);
        partida.setImpuestosMap(ventaImpuestosMap);
        partidas.add(partida);
      }
    } else {
      // Here each line is the sale total and carries no taxes. Subtotal and total both add up the
      // same totals, and the header's tax JSON stays null because nothing is aggregated.
      for (VentaDto venta : ventas) {
        PartidaIngresoDto partida = new PartidaIngresoDto();
        partida.setCodigoSat("01010101");
        partida.setUnidadSat("ACT");
        partida.setCodigo(venta.getFolio());
        partida.setUnidad("");
        partida.setDescripcion("Venta");
        partida.setComentarios("");
        partida.setCantidad(ONE);
        partida.setCostoUnitario(venta.getTotal());
        partida.setImporte(venta.getTotal());
        partida.setDescuento(ZERO);
        partida.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
        partida.setImpuestos(null);
        partidas.add(partida);
        subtotal = bgAdd(subtotal, venta.getTotal());
        total = bgAdd(total, venta.getTotal());
      }
    }

    IngresoDto ingGlobal = new IngresoDto();
    ingGlobal.setModalidad("CFDI 4.0");
    ingGlobal.setSucursalId(ventas.get(0).getSucursalId());
    ingGlobal.setPersonaId(0);
    ingGlobal.setDomicilioId(0);
    ingGlobal.setAgenteVentasId(0);
    // Fixed header values: uso NO_FISCAL_EFFECT, formaPago cash, metodoPago SINGLE_PAYMENT,
    // categoria "Global", issued at the current time, with no discount.
    ingGlobal.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.NO_FISCAL_EFFECT));
    ingGlobal.setCategoria("Global");
    ingGlobal.setStatus(null);
    ingGlobal.setFechaExpedicion(new Date());
    ingGlobal.setSerie(null);
    ingGlobal.setFolio(null);
    ingGlobal.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
    ingGlobal.setCondicionesPago(null);
    ingGlobal.setTipoComprobante("ingreso");
    ingGlobal.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
    ingGlobal.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
    ingGlobal.setCuentaPago(null);
    ingGlobal.setLugarExpedicion(null);
    ingGlobal.setMotivoDescuento("");
    ingGlobal.setMoneda("MXN");
    ingGlobal.setTipoCambio(null);
    ingGlobal.setSubtotal(subtotal);
    ingGlobal.setDescuento(null);
    ingGlobal.setTotal(total);
    ingGlobal.setTotalLetra(CfdiReportUtils.amountInWords(total, cxMoneda));
    ingGlobal.setImpuestos(impuestos.length() > 0 ? impuestos.toString() : null);
    ingGlobal.setConfirmacion(null);
    ingGlobal.setXmlId(0);
    ingGlobal.setUuid(null);
    ingGlobal.setEnviado(null);
    ingGlobal.setFoliosCfdiId(0);
    ingGlobal.setCertificadoEmisor(null);
    ingGlobal.setDonatariaId(0);
    ingGlobal.setDonatariaObjetoSocialId(0);
    return new Object[]{ingGlobal, partidas, null};
  }

  /**
   * Reads the whole terminal settings file, .cofac_pdv in the user's home directory, as UTF-8
   * JSON. A missing file gives an empty object, and so does a read error, which only prints its
   * stack trace. Content that is not valid JSON makes the JSONObject constructor throw.
   */
  public static JSONObject loadPdvConfig() {
    String home = System.getProperty("user.home");
    File cofac = new File(home, ".cofac_pdv");
    JSONObject json = null;
    if (cofac.exists()) {
      String fileContents = null;
      try {
        fileContents = FileUtils.readFileToString(cofac, "UTF8");
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      if (fileContents != null) {
        json = new JSONObject(fileContents);
      }
    }
    return json != null ? json : new JSONObject();
  }

  public static JSONObject loadPdvConfigEntry(int pdvId) {
    // Entries are keyed by the pdv id as a decimal string; id 3 reads key "3". A missing entry, or
    // one that is not an object, gives an empty object, so callers fall back to their optString
    // defaults.
    JSONObject json = loadPdvConfig().optJSONObject(Integer.toString(pdvId));
    return json != null ? json : new JSONObject();
  }

  /**
   * Replaces the whole file, since append is false. Entries for other pdv ids survive only if
   * newSettings still carries them, so callers should start from loadPdvConfig. Write errors are
   * printed and swallowed.
   */
  public static void savePdvConfig(JSONObject newSettings) {
    String home = System.getProperty("user.home");
    File cofac = new File(home, ".cofac_pdv");
    try {
      FileUtils.write(cofac, newSettings.toString(), "UTF8", false);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Names of every print service in the order the lookup returns them; empty when none is
   * installed.
   */
  public static List<String> listPrinterNames() {
    PrintService[] printServices = PrinterJob.lookupPrintServices();
    List<String> ret = new ArrayList<>();
    for (int i = 0; i < printServices.length; i++) {
      ret.add(printServices[i].getName());
    }
    return ret;
  }

  /**
   * A null name asks for the system default, which is itself null on a machine without one.
   * Otherwise the first service whose name contains printerName, ignoring case, is returned. For
   * example, "tick" matches "Ticket 80mm". A name matching nothing gives null.
   */
  public static PrintService findPrintService(String printerName) {
    PrintService printService = null;
    if (printerName == null) {
      printService = PrintServiceLookup.lookupDefaultPrintService();
    } else {
      PrintService[] printServices = PrinterJob.lookupPrintServices();
      // The printService == null condition ends the scan at the first match, so an earlier partial
      // match beats a later exact one.
      for (int i = 0; printService == null && i < printServices.length; i++) {
        if (printServices[i].getName().toLowerCase().indexOf(printerName.toLowerCase()) >= 0) {
          printService = printServices[i];
        }
      }
    }
    return printService;
  }

  /**
   * The image is fetched through ReportCache only when imagenId is positive; otherwise scaleFile
   * receives null. The size comes from ancho_boton_producto and alto_boton_producto, defaulting to
   * 150 by 70. It is copied to preferred, minimum and maximum sizes so that layouts cannot stretch
   * or shrink the button.
   */
  public static JButton createProductButton(AppContext appContext, CatalogoDao dao, ProductoDto producto, ImageProcessor imageProcessor, JSONObject settings) {
    File file = null;
    if (producto.getImagenId() > 0) {
      file = ReportCache.cachedFileFromBytes(dao, appContext.getPdvId(), producto.getImagenId(), producto.getImagenNombre());
    }
    JButton boton = new JButton();
    boton.setUI(new MetalButtonUI());
    boton.setIcon(new ImageIcon(imageProcessor.scaleFile(file)));
    boton.setFocusPainted(false);
    boton.setFocusable(false);
    boton.setRequestFocusEnabled(false);
    boton.setHorizontalTextPosition(SwingConstants.CENTER);
    // The description is wrapped in HTML so long text wraps centred. A blank description shows a
    // fixed placeholder instead.
    boton.setText("<html><center>" +
      (StringUtils.isNotBlank(producto.getDescripcion()) ? producto.getDescripcion() : "¡Hola Mundo!") +
      "</center></html>");
    boton.setMargin(new Insets(2, 2, 2, 2));
    boton.setSize(new Dimension(settings.optInt("ancho_boton_producto", 150), settings.optInt("alto_boton_producto", 70)));
    boton.setPreferredSize(boton.getSize());
    boton.setMinimumSize(boton.getSize());
    boton.setMaximumSize(boton.getSize());
    JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(producto.getExtra());
    // The optional "dise" object in extra styles the button. txs sets the font size (default 12)
    // and txb makes it bold. An inner "usar" object must hold all three of bgc, fgc and borc as
    // packed RGB ints, for instance 16711680 gives red. These set background, foreground and a
    // one-pixel line border.
    if (extra.has("dise")) {
      JSONObject dise = extra.getJSONObject("dise");
      int tamanioLetra = dise.optInt("txs", 12);
      boolean negritas = dise.optBoolean("txb", false);
      boton.setFont(boton.getFont().deriveFont((float) tamanioLetra).deriveFont(negritas ? Font.BOLD : Font.PLAIN));
      if (dise.has("usar")) {
        boton.setBackground(new Color(dise.getJSONObject("usar").getInt("bgc")));
        boton.setForeground(new Color(dise.getJSONObject("usar").getInt("fgc")));
        boton.setBorder(BorderFactory.createLineBorder(new Color(dise.getJSONObject("usar").getInt("borc"))));
      }
    }
    return boton;
  }

  /**
   * Renders a recorded sale with the template stored under key "__721__". The context holds the
   * company, the sale, its fiscal address, taxes, product tree, payment list, credit movements and
   * the total in words. As a side effect the sale's print counter is raised on the passed object;
   * this method does not save it.
   */
  public static String renderSaleTicket(EmpresaDto global, CatalogoDao dao, VentaDto ventaVigente) {
    String plantilla = dao.nombrePorClave("__721__");
    List<ProductoVentaInfoSupportDto> productos = new ArrayList<>();
    // These EMPTY_LIST defaults are immutable and remain in the context when the sale has no tax
    // JSON or no receivable.
    List<CfdiImpuestoDto> impuestos = Collections.EMPTY_LIST;
    List<CfdiImpuestoDto> pagos = new ArrayList<>();
    List<CuentaPorCobrarMovimientoDto> cobrosList = Collections.EMPTY_LIST;
    // Obtain the sale's fiscal address, if any
    DomicilioFiscalDto domFiscal = null;
    if (ventaVigente.getDomicilioId() > 0) {
      domFiscal = dao.findDomicilioFiscal(byId(ventaVigente.getDomicilioId()));
    }
    // Product rows are fetched ordered by id ascending, so parents appear in the order they were
    // entered.
    List<ProductoVentaDto> ventaProductos = dao.findProductosVenta(eq("e.venta_id", ventaVigente.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);
    ventaProductos.forEach((p) -> {
      // Add only parent elements, children elements are added later
      if (p.getPadreId() > 0) {
        return;
      }

      // Add sale product
      ProductoVentaInfoSupportDto pr = new ProductoVentaInfoSupportDto();
      pr.setId(p.getId());
      pr.setCodigo(p.getProductoCodigo());
      pr.setCodigoInterno(p.getProductoCodigoInterno());
      pr.setUnidad(p.getProductoUnidad());
      pr.setDescripcion(p.getProductoDescripcion());
      pr.setCantidad(p.getCantidad());
      pr.setPrecio(p.getPrecio());
      pr.setSubtotal(p.getImporte());
      pr.setDescuento(safeBg(p.getDescuento()));
      pr.setImpuestos(p.getImpuestos());
      pr.setTotal(p.getTotal());
      pr.setValoresCache(p.getEntidadDescripcion());
      productos.add(pr);

      JSONObject extraJson = StringUtils.isNotBlank(p.getExtra()) ? new JSONObject(p.getExtra()) : null;

      // Add subproductos if any
      if (extraJson != null && extraJson.has("subproductos")) {
        // "subproductos" and their nested "comentarios" are JSON objects keyed "0" to n-1, unlike
        // payment detail, which starts at "1". Each entry needs pid and descr. Money fields are
        // read only when "can" is present, and then all six of can, pre, sub, des, imp and tot are
        // required.
        JSONObject subprojductosArray = extraJson.getJSONObject("subproductos");
        pr.setSubproductos(new ArrayList<>());
        for (int idx = 0; idx < subprojductosArray.length(); idx++) {
          JSONObject subproducto = subprojductosArray.getJSONObject(Integer.toString(idx));
          ProductoVentaInfoSupportDto subproductoSopport = new ProductoVentaInfoSupportDto();
          subproductoSopport.setId(subproducto.getInt("pid"));
          subproductoSopport.setDescripcion(subproducto.getString("descr"));
          if (subproducto.has("can")) {
            subproductoSopport.setCantidad(subproducto.getBigDecimal("can"));
            subproductoSopport.setPrecio(subproducto.getBigDecimal("pre"));
            subproductoSopport.setSubtotal(subproducto.getBigDecimal("sub"));
            subproductoSopport.setDescuento(subproducto.getBigDecimal("des"));
            subproductoSopport.setImpuestos(subproducto.getBigDecimal("imp"));
            subproductoSopport.setTotal(subproducto.getBigDecimal("tot"));
          }
          pr.getSubproductos().add(subproductoSopport);
          // get comentarios of subproducto if any
          if (subproducto.has("comentarios")) {
            // Comments attached to a subproduct become that subproduct's own nested list, with the
            // same field rules as above.
            JSONObject comentariosArray = subproducto.getJSONObject("comentarios");
            subproductoSopport.setComentarios(new ArrayList<>());
            for (int idx2 = 0; idx2 < comentariosArray.length(); idx2++) {
              JSONObject comentario = comentariosArray.getJSONObject(Integer.toString(idx2));
              ProductoVentaInfoSupportDto comentarioSopport = new ProductoVentaInfoSupportDto();
              comentarioSopport.setId(comentario.getInt("pid"));
              comentarioSopport.setDescripcion(comentario.getString("descr"));
              if (comentario.has("can")) {
                comentarioSopport.setCantidad(comentario.getBigDecimal("can"));
                comentarioSopport.setPrecio(comentario.getBigDecimal("pre"));
                comentarioSopport.setSubtotal(comentario.getBigDecimal("sub"));
                comentarioSopport.setDescuento(comentario.getBigDecimal("des"));
                comentarioSopport.setImpuestos(comentario.getBigDecimal("imp"));
                comentarioSopport.setTotal(comentario.getBigDecimal("tot"));
              }
              subproductoSopport.getComentarios().add(comentarioSopport);
            }
          }
        }
      }

      // Add comentarios if any
      if (extraJson != null && extraJson.has("comentarios")) {
        JSONObject comentariosArray = extraJson.getJSONObject("comentarios");
        pr.setComentarios(new ArrayList<>());
        for (int idx = 0; idx < comentariosArray.length(); idx++) {
          JSONObject comentario = comentariosArray.getJSONObject(Integer.toString(idx));
          ProductoVentaInfoSupportDto comentarioSopport = new ProductoVentaInfoSupportDto();
          comentarioSopport.setId(comentario.getInt("pid"));
          comentarioSopport.setDescripcion(comentario.getString("descr"));
          if (comentario.has("can")) {
            comentarioSopport.setCantidad(comentario.getBigDecimal("can"));
            comentarioSopport.setPrecio(comentario.getBigDecimal("pre"));
            comentarioSopport.setSubtotal(comentario.getBigDecimal("sub"));
            comentarioSopport.setDescuento(comentario.getBigDecimal("des"));
            comentarioSopport.setImpuestos(comentario.getBigDecimal("imp"));
            comentarioSopport.setTotal(comentario.getBigDecimal("tot"));
          }
          pr.getComentarios().add(comentarioSopport);
        }
      }
    });
    // With no tax JSON the immutable empty list stays in place; otherwise TaxUtils turns the JSON
    // into the tax list the template iterates.
    if (ventaVigente.getImpuestosJson() != null) {
      impuestos = TaxUtils.parseTaxListJson(ventaVigente.getImpuestosJson());
    }
    // Load payment methods
    if ("Venta".equals(ventaVigente.getTipo())) {
      // Payments are listed only for type "Venta". Varios reads keys "1", "2" and so on until the
      // first missing key, so a gap silently ends the list. Crédito lists the whole total, and any
      // other method lists the amount from getPago.
      if ("Varios".equals(ventaVigente.getMetodoPago())) {
        JSONObject mpVentaDetalle = new JSONObject(ventaVigente.getMpDetalle());
        int idx = 1;
        while (mpVentaDetalle.has(Integer.toString(idx))) {
          JSONObject mpVentaItem = mpVentaDetalle.getJSONObject(Integer.toString(idx++));
          CfdiImpuestoDto pago = new CfdiImpuestoDto();
          pago.setNombreUnico(mpVentaItem.getString("m"));
          pago.setValor(mpVentaItem.getBigDecimal("p"));
          pagos.add(pago);
        }
      } else if ("Crédito".equals(ventaVigente.getMetodoPago())) {
        CfdiImpuestoDto pago = new CfdiImpuestoDto();
        pago.setNombreUnico(ventaVigente.getMetodoPago());
        pago.setValor(ventaVigente.getTotal());
        pagos.add(pago);
      } else {
        CfdiImpuestoDto pago = new CfdiImpuestoDto();
        pago.setNombreUnico(ventaVigente.getMetodoPago());
        pago.setValor(ventaVigente.getPago());
        pagos.add(pago);
      }
    }
    // Load all payments if any
    if ("Crédito".equals(ventaVigente.getMetodoPago())) {
      CuentaPorCobrarDto cuentaPorCobrar = dao.findCuentaPorCobrar(eq("e.venta_id", ventaVigente.getId()));
      if (cuentaPorCobrar != null) {
        cobrosList = dao.findCuentasPorCobrarMovimiento(eq("e.cuenta_id", cuentaPorCobrar.getId()), CollectionUtils.toList(Order.asc("cob.fechapago")), -1, -1);
      }
    }
    // Increase the print count
    ventaVigente.setImpresiones(ventaVigente.getImpresiones() + 1);
    // A fresh engine per call; createTemplateContext initializes it before anything is put in the
    // context.
    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("empresa", global);
    context.put("ticket", ventaVigente);
    context.put("domicilio", domFiscal);
    context.put("impuestosList", impuestos);
    context.put("productosList", productos);
    context.put("pagosList", pagos);
    context.put("cobrosList", cobrosList);
    // convertirNumeroALetra must return at least two parts. The first is followed by " PESOS " and
    // the second by " M.N.", whatever moneda the sale holds.
    String[] componentesLetraTotal = convertirNumeroALetra(ventaVigente.getTotal());
    context.put("totalLetra", componentesLetraTotal[0] + " PESOS " + componentesLetraTotal[1] + " M.N.");
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * Renders an open ticket with the same "__721__" template as renderSaleTicket. It builds a draft
   * VentaDto in memory from the TicketTemporalDto and sums its items. The folio reads "Pendiente"
   * while folioi is 0, metodoPago is null, and pagosList and cobrosList are never put in the
   * context.
   */
  public static String renderTemporaryTicket(EmpresaDto global, CatalogoDao dao, int ticketId) {
    String plantilla = dao.nombrePorClave("__721__");
    TicketTemporalDto ticketTemporal = dao.findTicketTemporal(byId(ticketId));
    // The fiscal address is loaded only for a positive domicilioId, and the draft copies its id or
    // 0.
    DomicilioFiscalDto domFiscal = ticketTemporal.getDomicilioId() > 0 ? dao.findDomicilioFiscal(byId(ticketTemporal.getDomicilioId())) : null;
    Map<String, CfdiImpuestoDto> idToImpuesto = new HashMap<>();
    List<ProductoVentaInfoSupportDto> productos = new ArrayList<>();
    VentaDto venta = new VentaDto();
    venta.setClienteId(ticketTemporal.getClienteId());
    venta.setClienteNombre(StringUtils.trimToEmpty(ticketTemporal.getCliente()));
    venta.setClienteRfc(StringUtils.trimToEmpty(ticketTemporal.getClienteRfc()));
    venta.setDomicilioId(domFiscal != null ? domFiscal.getId() : 0);
    venta.setTerminalNombre(ticketTemporal.getTerminal());
    venta.setTipo("Venta");
    venta.setStatus("Pendiente");
    venta.setFolio(ticketTemporal.getFolioi() == 0 ? "Pendiente" : ticketTemporal.getFolio());
    venta.setFecha(ticketTemporal.getCreacion());
    venta.setCajero(ticketTemporal.getMesero());
    venta.setMetodoPago(null);
    venta.setMoneda("MXN");
    venta.setSubtotal(ZERO);
    venta.setDescuento(ZERO);
    venta.setImpuestos(ZERO);
    venta.setTotal(ZERO);
    venta.setFechaEntrega(ticketTemporal.getFechaEntrega());
    venta.setParaLlevar(ticketTemporal.isParaLlevar());
    venta.setEntregaDomicilio(ticketTemporal.isEntregaDomicilio());
    venta.setMesero(ticketTemporal.getMesero());
    venta.setMesaId(ticketTemporal.getMesaId());
    venta.setMesa(ticketTemporal.getMesa());
    venta.setNumero(ticketTemporal.getNumero());
    venta.setPersonas(ticketTemporal.getPersonas());

    // Function to add subtotal to the ticket
    Consumer<ProductoVentaInfoSupportDto> fnSum = (p) -> {
      venta.setSubtotal(bgAdd(venta.getSubtotal(), p.getSubtotal()));
      venta.setDescuento(bgAdd(venta.getDescuento(), p.getDescuento()));
      venta.setImpuestos(bgAdd(venta.getImpuestos(), p.getImpuestos()));
      venta.setTotal(bgAdd(venta.getTotal(), p.getTotal()));
      // Obtain tax bases
      List<CfdiImpuestoDto> impuestos = TaxUtils.taxListFromJson(p.getImpuestosJson());
      for (CfdiImpuestoDto impuesto : impuestos) {
        CfdiImpuestoDto existing = idToImpuesto.get(impuesto.getNombreUnico());
        if (existing == null) {
          idToImpuesto.put(impuesto.getNombreUnico(), impuesto);
          continue;
        }
        existing.setValor(CfdiReportUtils.sumAmounts(existing.getValor(), impuesto.getValor()));
      }
    };

    // parseProducts returns a flat list. Items with subproductoJson or the comentario flag are
    // skipped at the top level because they are reached through their parent's nested lists. Each
    // parent is summed once and then walks its subproducts, their comments, and its own comments.
    List<ProductoVentaInfoSupportDto> list = VentaJsonUtils.parseProducts(ticketTemporal.getProductos());
    for (ProductoVentaInfoSupportDto pr : list) {
      // Add only parent elements, children elements are added later
      if (pr.getSubproductoJson() != null || pr.isComentario()) {
        continue;
      }
      // Parent
      productos.add(pr);
      fnSum.accept(pr);
      // Add subproducts if any
      if (pr.getSubproductos() != null) {
        for (ProductoVentaInfoSupportDto sp : pr.getSubproductos()) {
          // Nested items without a total stay visible under their parent but add nothing to the
          // sums.
          if (sp.getTotal() != null) {
            fnSum.accept(sp);
          }
          // Add comments if any
          if (sp.getComentarios() != null) {
            for (ProductoVentaInfoSupportDto cm : sp.getComentarios()) {
              if (cm.getTotal() != null) {
                fnSum.accept(cm);
              }
            }
          }
        }
      }
      // Add comments if any without children
      if (pr.getComentarios() != null) {
        for (ProductoVentaInfoSupportDto cm : pr.getComentarios()) {
          if (cm.getTotal() != null) {
            fnSum.accept(cm);
          }
        }
      }
    }
    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("empresa", global);
    context.put("ticket", venta);
    context.put("domicilio", domFiscal);
    // Merged taxes are ordered by posicion ascending, so their order does not depend on HashMap
    // iteration.
    context.put("impuestosList", idToImpuesto.values().stream().sorted((a, b) -> a.getPosicion() - b.getPosicion()).collect(Collectors.toList()));
    context.put("productosList", productos);
    String[] componentesLetraTotal = convertirNumeroALetra(venta.getTotal());
    context.put("totalLetra", componentesLetraTotal[0] + " PESOS " + componentesLetraTotal[1] + " M.N.");
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * Renders the template stored under key "__718__" with the payment, the movements it covers and
   * the current user's name as vendedor.
   */
  public static String renderPaymentReceipt(EmpresaDto global, CatalogoDao dao, CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> cuentas) {
    String plantilla = dao.nombrePorClave("__718__");
    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("empresa", global);
    context.put("cobro", cobro);
    context.put("cuentasList", cuentas);
    context.put("vendedor", Roles.getCurrentUserName());
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * props must map precorteId and ventaCajaId to Integer values; a missing precorteId unboxes null
   * and throws NullPointerException. A positive precorteId loads that pre-cut's detail, and
   * otherwise the summary for the register is loaded. Every prop is copied into the context after
   * empresa, so a prop named empresa replaces the company. caja and corte are put last and
   * override props with those names.
   */
  public static String renderCashCutReport(EmpresaDto global, CatalogoDao dao, ReportService2 reportes, Map<String, Object> props) {
    Integer precorteId = (Integer) props.get("precorteId");
    Integer ventaCajaId = (Integer) props.get("ventaCajaId");
    String plantilla = dao.nombrePorClave("__725__");
    CorteCajaDtoSupport data;
    if (precorteId > 0) {
      data = reportes.getCorteCaja(precorteId);
    } else {
      data = reportes.getCorteCajaResumen(ventaCajaId);
    }
    // The template's caja object carries only the sucursal alias, the register name and the
    // pre-cuts taken from the loaded data.
    VentaCajaDto ventaCaja = new VentaCajaDto();
    ventaCaja.setSucursalAlias(data.getSucursalAlias());
    ventaCaja.setCajaNombre(data.getCajaNombre());
    ventaCaja.setPrecortes(data.getPrecortes());

    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("empresa", global);
    for (String name : props.keySet()) {
      context.put(name, props.get(name));
    }
    context.put("caja", ventaCaja);
    context.put("corte", data);
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * Replaces catalog codes in the passed Comprobante with described values, in place, for document
   * type, payment form and method, both tax regimes, the CFDI use and each tax type. Emisor,
   * Receptor and Complemento must be non-null; the transfer and withholding lists are optional.
   */
  public static String fillCfdiTemplate(String plantilla, IngresoDto ingreso, Comprobante comprobante) {
    comprobante.setTipoDeComprobante(DescriptionCatalog.withDescription(comprobante.getTipoDeComprobante(), MovementTypes.catalog));
    comprobante.setFormaPago(DescriptionCatalog.withDescription(comprobante.getFormaPago(), PaymentFormCatalog.catalog));
    comprobante.setMetodoPago(DescriptionCatalog.withDescription(comprobante.getMetodoPago(), PaymentCatalog.REGISTRY));
    comprobante.getEmisor().setRegimenFiscal(DescriptionCatalog.withDescription(comprobante.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog));
    comprobante.getReceptor().setRegimenFiscal(DescriptionCatalog.withDescription(comprobante.getReceptor().getRegimenFiscal(), TaxRegimeCatalog.catalog));
    comprobante.getReceptor().setUsoCfdi(DescriptionCatalog.withDescription(comprobante.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog));

    if (comprobante.getImpuestos() != null && comprobante.getImpuestos().getTraslados() != null) {
      for (TrasladoCFDI40 traslado : comprobante.getImpuestos().getTraslados()) {
        traslado.setImpuesto(DescriptionCatalog.withDescription(traslado.getImpuesto(), TaxTypeCatalog.catalog));
      }
    }
    if (comprobante.getImpuestos() != null && comprobante.getImpuestos().getRetenciones() != null) {
      for (Retencion retencion : comprobante.getImpuestos().getRetenciones()) {
        retencion.setImpuesto(DescriptionCatalog.withDescription(retencion.getImpuesto(), TaxTypeCatalog.catalog));
      }
    }

    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("cfdi", comprobante);
    context.put("totalLetra", ingreso.getTotalLetra());
    // The original string of the stamp and the QR content are computed after the replacements
    // above, from the Comprobante as modified.
    context.put("cadenaOriginalTfd", CfdiXml.cadenaOriginalTfd(comprobante.getComplemento().getTfd()));
    context.put("qrCode", ConstantsHolder.buildQrContent(comprobante));
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * Renders the template stored under key "__719__" for an open ticket with a product list
   * supplied by the caller. Unlike renderTemporaryTicket, it computes no totals, taxes or address,
   * puts no company in the context, and dates the draft at the current time.
   */
  public static String renderTicketWithProducts(EmpresaDto global, CatalogoDao dao, TicketTemporalDto ticket,
                                                List<ProductoVentaInfoSupportDto> productos) {
    String plantilla = dao.nombrePorClave("__719__");
    VentaDto venta = new VentaDto();
    venta.setClienteId(ticket.getClienteId());
    venta.setClienteNombre(StringUtils.trimToEmpty(ticket.getCliente()));
    venta.setClienteRfc(StringUtils.trimToEmpty(ticket.getClienteRfc()));
    venta.setTerminalNombre(ticket.getTerminal());
    venta.setTipo("Venta");
    venta.setStatus("Pendiente");
    venta.setFolio(ticket.getFolioi() == 0 ? "Pendiente" : ticket.getFolio());
    venta.setFecha(new Date());
    venta.setFechaEntrega(ticket.getFechaEntrega());
    venta.setParaLlevar(ticket.isParaLlevar());
    venta.setEntregaDomicilio(ticket.isEntregaDomicilio());
    venta.setMesero(ticket.getMesero());
    venta.setMesaId(ticket.getMesaId());
    venta.setMesa(ticket.getMesa());
    venta.setNumero(ticket.getNumero());
    venta.setPersonas(ticket.getPersonas());

    VelocityEngine velocity = new VelocityEngine();
    VelocityContext context = createTemplateContext(velocity);
    context.put("ticket", venta);
    context.put("productosList", productos);
    StringWriter writer = new StringWriter();
    velocity.evaluate(context, writer, "log", plantilla);
    return writer.toString();
  }

  /**
   * Calls init on the engine it receives, so every render creates its own engine and passes it
   * here before evaluate. Templates get helper classes under short names (STR, NU, FU, VU), static
   * fields of two classes through FieldMethodizer, the current time as Date and LocalDateTime, and
   * shared format objects.
   */
  public static VelocityContext createTemplateContext(VelocityEngine velocity) {
    velocity.init();
    VelocityContext vc = new VelocityContext();
    vc.put("STR", StringUtils.class);
    vc.put("NU", NumericUtils.class);
    vc.put("FU", CfdiReportUtils.class);
    vc.put("VU", VentaCfdiHelper.class);
    vc.put("FUM", new FieldMethodizer("com.belnovio.cofac.utils.FuncUtils"));
    vc.put("FOU", new FieldMethodizer("com.belnovio.common.util.FormatUtils"));
    vc.put("ahora", new Date());
    vc.put("now", LocalDateTime.now());
    vc.put("SimpleDateFormat", FormatUtils.SimpleDateFormat);
    vc.put("SimpleDateFormatGuion", FormatUtils.SimpleDateFormatGuion);
    vc.put("FullDateTimeFormat", FormatUtils.FullDateTimeFormat);
    vc.put("FullDateTimeSecsFormat", FormatUtils.FullDateTimeSecsFormat);
    vc.put("TimestampSatFormat", FormatUtils.TimestampSatFormat);
    vc.put("HourMinuteFormat", FormatUtils.HourMinuteFormat);
    vc.put("HourMinuteSecondFormat", FormatUtils.HourMinuteSecondFormat);
    vc.put("MillionFormat", FormatUtils.MillionFormat);
    vc.put("MillionFormatSixDigits", FormatUtils.MillionFormatSixDigits);
    vc.put("MillionFormatCurrency", FormatUtils.MillionFormatCurrency);
    vc.put("TwoDigitsFormat", FormatUtils.TwoDigitsFormat);
    vc.put("OneDigitFormat", FormatUtils.OneDigitFormat);
    // CantidadFormat prints up to three decimals with no grouping and no trailing zeros. 2.50
    // gives "2.5", 3 gives "3", and 1.2346 gives "1.235".
    vc.put("CantidadFormat", new DecimalFormat("####.###"));
    return vc;
  }

  /**
   * Runs a print script: plain lines are printed as text, lines starting with "\0x" are commands.
   */
  public static void executePrintScript(ReceiptPrinter printer, String script) {
    // A null printer skips parsing entirely, so the script text is not even split.
    if (printer == null) {
      return;
    }
    // Lines are split on LF or CRLF. Lines starting with // are dropped. Every other plain line,
    // empty ones included, becomes a Text operation in order, and an empty line prints a blank
    // line. Command lines lose their three-character prefix. Config, Foot and Cut are held aside,
    // a later one replacing an earlier one, and are applied at the start or end wherever they
    // appear.
    String[] lines = script.split("\\r?\\n");
    String config = null;
    String cutoff = null;
    String cut = null;
    List<String> operations = new ArrayList<>();
    for (String line : lines) {
      if (line.startsWith("//")) { // Comment line
        continue;
      }
      if (!line.startsWith("\\0x")) {
        operations.add("Text:" + line);
        continue;
      }
      String op = StringUtils.substring(line, 3);
      if (op.startsWith("Config:")) {
        config = op;
      } else if (op.startsWith("Foot:")) {
        cutoff = op;
      } else if (op.startsWith("Cut:")) {
        cut = op;
      } else {
        operations.add(op);
      }
    }
    // Function to convert parameters to map
    Function<String, Map<String, String>> fnConvertToMap = (tx) -> {
      // fnConvertToMap takes the text after the first colon and splits it on commas.
      // StringUtils.split drops empty items, so "a,,b" yields two. key=value items keep their key,
      // and the rest are numbered "1", "2"… in order. "Barcode: CODE128, 12345, h=10" gives
      // {1=CODE128, 2=12345, h=10}. An item like "=x" has '=' at index 0 and stays positional as
      // "=x". Null or colon-less text gives an immutable empty map.
      int indexOf = tx != null ? StringUtils.indexOf(tx, ':') : -1;
      if (indexOf < 0) {
        return Collections.EMPTY_MAP;
      }
      Map<String, String> result = new HashMap<>();
      // Convert parameters as key values
      String values = StringUtils.substring(tx, indexOf + 1).trim();
      String[] split = StringUtils.split(values, ',');
      if (split.length > 0) {
        // Generate index for items if they are not in key=value format
        int idx = 1;
        for (int i = 0; i < split.length; i++) {
          String p = StringUtils.trimToEmpty(split[i]);
          int indexOfEq = StringUtils.indexOf(p, '=');
          if (indexOfEq > 0) {
            result.put(StringUtils.substring(p, 0, indexOfEq), StringUtils.substring(p, indexOfEq + 1));
          } else {
            result.put(Integer.toString(idx), p);
            idx++;
          }
        }
      }
      return result;
    };

    // Function to convert parameters to list
    Function<String, String[]> fnConvertToList = (tx) -> {
      // fnConvertToList returns the trimmed items after the first colon; "Foot: 3, 2" gives
      // ["3","2"]. Null text, as for a missing Foot or Cut, gives an empty array.
      int indexOf = tx != null ? StringUtils.indexOf(tx, ':') : -1;
      if (indexOf < 0) {
        return new String[0];
      }
      String[] split = StringUtils.split(StringUtils.substring(tx, indexOf + 1).trim(), ',');
      String[] result = new String[split.length];
      for (int i = 0; i < split.length; i++) {
        result[i] = StringUtils.trimToEmpty(split[i]);
      }
      return result;
    };

    // Apply configuration
    printer.configure(fnConvertToMap.apply(config));

    // Execute operations
    for (String operation : operations) {
      /**
       * Text:
       */
      if (operation.startsWith("Text:")) {
        // The text after the "Text:" prefix is printed as is, leading spaces included.
        printer.printLine(StringUtils.substring(operation, "Text:".length()));
        continue;
      }
      /**
       * Format:
       */
      if (operation.startsWith("Format:")) {
        // A positional item or a "reset" key restores the printer defaults and ignores every other
        // key. Otherwise s 1 to 4 picks a size, f a/b/c, u n/s/d, j l/c/r and bg white/black.
        // Unrecognised or absent values pass null to setStyle. The presence of key b passes TRUE
        // whatever its value, and its absence passes null. A non-numeric s or ls throws
        // NumberFormatException.
        Map<String, String> props = fnConvertToMap.apply(operation);
        // Reset use main formats
        if (props.containsKey("1") || props.containsKey("reset")) {
          printer.setDefaults();
          continue;
        }
        int s = new Integer(props.getOrDefault("s", "-1"));
        TextSize tamLetra = s == 1 ? TextSize.Normal : s == 2 ? TextSize.DoubleHeight : s == 3 ? TextSize.DoubleWidth : s == 4 ? TextSize.Quadruple : null;
        String font = props.get("f");
        Code128Set fuenteLetra = "a".equals(font) ? Code128Set.A : "b".equals(font) ? Code128Set.B : "c".equals(font) ? Code128Set.C : null;
        Boolean negrita = props.containsKey("b") ? new Boolean(props.containsKey("b")) : null;
        String sub = props.get("u");
        BorderStyle2 subrayado = "n".equals(sub) ? BorderStyle2.None : "s".equals(sub) ? BorderStyle2.Simple : "d".equals(sub) ? BorderStyle2.Double : null;
        String just = props.get("j");
        Alignment justificacion = "l".equals(just) ? Alignment.Left : "c".equals(just) ? Alignment.Center : "r".equals(just) ? Alignment.Right : null;
        String bg = props.get("bg");
        Color2 fondo = "white".equals(bg) ? Color2.White : "black".equals(bg) ? Color2.Black : null;
        Integer espLinea = props.containsKey("ls") ? new Integer(props.get("ls")) : null;
        printer.setStyle(tamLetra, fuenteLetra, negrita, subrayado, justificacion, fondo, espLinea);
        continue;
      }
      /**
       * Barcode:
       */
      if (operation.startsWith("Barcode:")) {
        // The type and data must be the first two positional items; without both the command is
        // skipped silently. An unknown type throws. w and h must be integers. The data cannot
        // contain commas, since items are split on them.
        Map<String, String> props = fnConvertToMap.apply(operation);
        if (!props.containsKey("1") || !props.containsKey("2")) {
          continue;
        }
        BarcodeFormat2 tipoCodigo = null;
        switch (props.get("1")) {
          case "CODE39":
            tipoCodigo = BarcodeFormat2.Code39;
            break;
          case "CODE39B":
            tipoCodigo = BarcodeFormat2.Code39B;
            break;
          case "CODE93":
            tipoCodigo = BarcodeFormat2.Code93;
            break;
          case "CODE128":
            tipoCodigo = BarcodeFormat2.Code128;
            break;
          default:
            throw new RuntimeException("Barcode not suported: " + props.get("1"));
        }
        String datos = props.get("2");
        Integer widthMultiplier = props.containsKey("w") ? new Integer(props.get("w")) : null;
        Integer heightMm = props.containsKey("h") ? new Integer(props.get("h")) : null;
        String font = props.get("f");
        Code128Set fuenteLetra = "a".equals(font) ? Code128Set.A : "b".equals(font) ? Code128Set.B : "c".equals(font) ? Code128Set.C : null;
        String p = props.get("p");
        TextPosition position = "n".equals(p) ? TextPosition.None : "a".equals(p) ? TextPosition.Above : "b".equals(p) ? TextPosition.Below : null;
        String just = props.get("j");
        Alignment justificacion = "l".equals(just) ? Alignment.Left : "c".equals(just) ? Alignment.Center : "r".equals(just) ? Alignment.Right : null;
        printer.printBarcode(tipoCodigo, datos, widthMultiplier, heightMm, fuenteLetra, justificacion, position);
        continue;
      }
      /**
       * QRCode:
       */
      if (operation.startsWith("QRCode:")) {
        // A QR code needs a "d" key; the value keeps everything after the first '=', so "d=a=b"
        // encodes "a=b", but commas still split it. m=2 selects model 2, and anything else model
        // 1. cl picks l/m/q/h, or passes null.
        Map<String, String> props = fnConvertToMap.apply(operation);
        if (!props.containsKey("d")) {
          continue;
        }
        String datos = props.get("d");
        Integer size = props.containsKey("s") ? new Integer(props.get("s")) : null;
        // When given, "s" must lie between 1 and 16 inclusive.
        if (size != null && (size < 1 || size > 16)) {
          throw new RuntimeException("QRCode out of range, permitted from 1 to 16");
        }
        QrModel model = "2".equals(props.get("m")) ? QrModel.M2 : QrModel.M1;
        String just = props.get("j");
        Alignment justificacion = "l".equals(just) ? Alignment.Left : "c".equals(just) ? Alignment.Center : "r".equals(just) ? Alignment.Right : null;
        String ec = props.get("cl");
        ErrorCorrectionLevel errorCorrectionLevel = "l".equals(ec) ? ErrorCorrectionLevel.L : "m".equals(ec) ? ErrorCorrectionLevel.M : "q".equals(ec) ? ErrorCorrectionLevel.Q : "h".equals(ec) ? ErrorCorrectionLevel.H : null;
        printer.printQrCode(model, datos, size, justificacion, errorCorrectionLevel);
        continue;
      }
      /**
       * Image:
       */
      if (operation.startsWith("Image:")) {
        Map<String, String> props = fnConvertToMap.apply(operation);
        // Image hands the whole parsed parameter map to printLogo, which decides what the keys
        // mean.
        printer.printLogo(props);
        continue;
      }
      /**
       * Feed:
       */
      if (operation.startsWith("Feed:")) {
        // Feed with no value prints one empty line, and "Feed: 3" prints three. A value that
        // parseIntOrZero turns into zero or less prints none.
        String[] split = fnConvertToList.apply(operation);
        int eliminar = 1;
        if (split.length > 0) {
          eliminar = CfdiReportUtils.parseIntOrZero(split[0]);
        }
        for (int i = 0; i < eliminar; i++) {
          printer.printLine("");
        }
        continue;
      }
      // Unknown commands are only logged to stderr, and the rest of the script still runs.
      System.err.println("Line not recognized: " + operation);
    }

    // Apply cutoff
    CutMode cutMode = null;
    // Without a Cut line cutMode stays null. "part" in any letter case selects Partial, and any
    // other or empty value selects Full.
    if (cut != null) {
      String[] split = fnConvertToList.apply(cut);
      cutMode = split.length > 0 && "part".equalsIgnoreCase(split[0]) ? CutMode.Partial : CutMode.Full;
    }
    String[] split = fnConvertToList.apply(cutoff);
    // feedAndCut always runs, with nulls when there is no Foot line. The first two Foot items must
    // be integers or new Integer throws.
    printer.feedAndCut(split.length > 0 ? new Integer(split[0]) : null, split.length > 1 ? new Integer(split[1]) : null, cutMode);
  }

  public static ReceiptPrinter createPrinterFromContext(Window window, ApplicationContext appContext, MailContent mailContent, String script) {
    // The settings entry is chosen by the pdv id of the AppContext bean held in the Spring
    // context.
    return createPrinterFromSettings(window, appContext, mailContent, script, loadPdvConfigEntry(appContext.getBean(AppContext.class).getPdvId()));
  }

  public static ReceiptPrinter createPrinterFromSettings(Window window, ApplicationContext appContext, MailContent mailContent, String script, JSONObject settings) {
    // impresion_predeterminada, default "Tickets", picks the output. Tickets uses an EscPosPrinter
    // on impresora_tickets (default "Predeterminada"). Normal uses ReceiptPrinterImpl on
    // impresora_normal (default "No usar", which throws). Any other value opens a
    // TicketPreviewDialog and looks up no print service.
    String tipoImpresion = settings.optString("impresion_predeterminada", "Tickets");
    PrintService printService = null;
    // Check if there is a specific print configured
    if ("Tickets".equals(tipoImpresion) || "Normal".equals(tipoImpresion)) {
      String impresoraTickets = settings.optString("impresora_tickets", "Predeterminada");
      String impresoraNormal = settings.optString("impresora_normal", "No usar");
      String modoImpresion = "Tickets".equals(tipoImpresion) ? impresoraTickets : impresoraNormal;
      if ("No usar".equals(modoImpresion)) {
        throw new RuntimeException("La impresora se encuentra deshabilitada");
      }
      // "Mostrar dialogo" lets the user pick, and cancelling returns null without running the
      // script. "Predeterminada" takes the system default, and any other value is matched as a
      // name fragment by findPrintService.
      if ("Mostrar dialogo".equals(modoImpresion)) {
        // Load print list
        List<PrintService> serviciosImpresionList = CollectionUtils.toList(PrinterJob.lookupPrintServices());
        PrinterSelectorDialog dlg = new PrinterSelectorDialog(window, serviciosImpresionList);
        if (!dlg.showDialog()) {
          return null;
        }
        printService = dlg.getSelectedPrinter();
      } else {
        printService = findPrintService("Predeterminada".equals(modoImpresion) ? null : modoImpresion);
      }
      // A printer that cannot be found throws, so a non-null return always has its output target
      // resolved.
      if (printService == null) {
        throw new RuntimeException("La impresora no está disponible: " + modoImpresion);
      }
    }

    // Print Tickets
    ReceiptPrinter printer;
    if ("Tickets".equals(tipoImpresion)) {
      printer = new EscPosPrinter(appContext.getBean(CatalogoDao.class), printService);
    } else if ("Normal".equals(tipoImpresion)) {
      printer = new ReceiptPrinterImpl(appContext.getBean(CatalogoDao.class), printService);
    } else {
      printer = new TicketPreviewDialog(window, appContext, mailContent, script);
    }
    // The script runs before the printer is returned, so callers receive a printer that has
    // already printed or previewed it.
    executePrintScript(printer, script);
    return printer;
  }

  /**
   * Unlike createNormalPrinter, a disabled ticket printer returns null instead of throwing, and so
   * does the default printer where the machine has none. Cancelling the dialog also returns null.
   */
  public static ReceiptPrinter createTicketPrinter(Window window, AppContext appContext, CatalogoDao dao) {
    JSONObject settings = loadPdvConfigEntry(appContext.getPdvId());
    // Unset settings fall back to "Predeterminada", so a terminal without configuration prints to
    // the system default when one exists.
    String impresora = settings.optString("impresora_tickets", "Predeterminada");
    PrintService printService = null;
    // Check if there is a specific print configured
    if ("No usar".equals(impresora)) {
      return null;
    }
    if ("Mostrar dialogo".equals(impresora)) {
      // Load print list
      List<PrintService> serviciosImpresionList = CollectionUtils.toList(PrinterJob.lookupPrintServices());
      PrinterSelectorDialog dlg = new PrinterSelectorDialog(window, serviciosImpresionList);
      if (!dlg.showDialog()) {
        return null;
      }
      printService = dlg.getSelectedPrinter();
    } else {
      printService = findPrintService("Predeterminada".equals(impresora) ? null : impresora);
    }
    // Only the default-printer case tolerates a missing service. A configured name that matches
    // nothing throws instead.
    if (printService == null && "Predeterminada".equals(impresora)) {
      return null;
    }
    if (printService == null) {
      throw new RuntimeException("La impresora no está disponible");
    }
    return new EscPosPrinter(dao, printService);
  }

  public static ReceiptPrinter createNormalPrinter(Window window, AppContext appContext, CatalogoDao dao) {
    // Unset settings fall back to "No usar", so this printer throws until impresora_normal is
    // configured. "Mostrar dialogo" returns null on cancel, and a name or default that finds no
    // service throws.
    JSONObject settings = loadPdvConfigEntry(appContext.getPdvId());
    String impresora = settings.optString("impresora_normal", "No usar");
    PrintService printService = null;
    if ("No usar".equals(impresora)) {
      throw new RuntimeException("La impresora normal no se encuentra configurada");
    }
    if ("Mostrar dialogo".equals(impresora)) {
      // Load print list
      List<PrintService> serviciosImpresionList = CollectionUtils.toList(PrinterJob.lookupPrintServices());
      PrinterSelectorDialog dlg = new PrinterSelectorDialog(window, serviciosImpresionList);
      if (!dlg.showDialog()) {
        return null;
      }
      printService = dlg.getSelectedPrinter();
    } else {
      printService = findPrintService("Predeterminada".equals(impresora) ? null : impresora);
    }
    if (printService == null) {
      throw new RuntimeException("La impresora no está disponible");
    }
    return new ReceiptPrinterImpl(dao, printService);
  }

  /**
   * True when metodo equals the sale's method, or, for a Varios sale, when any detail item's 'm'
   * equals it. With detail {"1":{m:M1},"2":{m:M2}}, M2 matches. metodo must be non-null. Detail
   * keys are read from "1" up to the object's length, so a gap in the keys throws JSONException.
   */
  public static boolean paymentMethodMatches(VentaDto venta, String metodo) {
    boolean used = false;
    used = metodo.equals(venta.getMetodoPago());
    if ("Varios".equals(venta.getMetodoPago())) {
      JSONObject mpVentaDetalle = VentaJsonUtils.parseJsonOrEmpty(venta.getMpDetalle());
      for (int idx = 1; idx <= mpVentaDetalle.length(); idx++) {
        JSONObject mpVentaItem = mpVentaDetalle.getJSONObject(Integer.toString(idx));
        String mpMetodo = mpVentaItem.getString("m");
        if (metodo.equals(mpMetodo)) {
          used = true;
          break;
        }
      }
    }
    return used;
  }
}
