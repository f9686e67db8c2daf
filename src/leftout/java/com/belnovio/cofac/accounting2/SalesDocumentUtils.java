/*
 * Turns one or more sales into an unsaved income record (an IngresoDto header, its
 * PartidaIngresoDto lines and an optional related-CFDI list), ready to be invoiced. It also
 * renders sale tickets, pending tickets, payment receipts, cash cuts and incomes by evaluating
 * Velocity templates fetched from DataService. It keeps per-company user settings in a JSON file
 * in the user's home directory and drives printers by turning a line-based script into
 * PrinterDevice calls. Every render method builds its context through createTemplateContext, and
 * the printer-opening methods read the company's config section, resolve a PrintService and wrap
 * it in a device. Every method is static, and no state is kept between calls except the config
 * file on disk.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.printer.device.BarcodeType;
import com.belnovio.cofac.printer.device.ColorMode;
import com.belnovio.cofac.printer.device.CutMode;
import com.belnovio.cofac.printer.device.FontType;
import com.belnovio.cofac.printer.device.HriPosition;
import com.belnovio.cofac.printer.device.Justification;
import com.belnovio.cofac.printer.device.NormalPrinterDevice;
import com.belnovio.cofac.printer.device.PrinterDevice;
import com.belnovio.cofac.printer.device.QrErrorLevel;
import com.belnovio.cofac.printer.device.QrModel;
import com.belnovio.cofac.printer.device.TextSize;
import com.belnovio.cofac.printer.device.TicketPrinterDevice;
import com.belnovio.cofac.printer.device.Underline;
import com.belnovio.cofac.cOn.auX.con.returns.PrinterDialogDevice;
import com.belnovio.cofac.cOn.auX.con.returns.PrinterSelectDialog;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.ui.mesas.correo.EmailContent;
import com.belnovio.cofac.util.images.ImageRenderer;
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
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.Order;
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
import java.util.Arrays;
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

/**
 * Utilidades para documentos relacionados con ventas, cobros y cortes de
 * caja.
 *
 * <p>Centraliza la generación de ingresos fiscales desde ventas, la renderización
 * de plantillas Velocity y la manipulación de impresoras térmicas.
 *
 */
public class SalesDocumentUtils {
  // Devuelve {ingreso, partidas, cfdis relacionados}
  public static Object[] buildIngresoFromVentas(
      DataService dataService,
      List<VentaDto> ventas,
      MonedaDto moneda) {
    // Line items from every sale collect here, and impT merges the per-tax totals of all sales
    // under the same keys that each sale's tax JSON uses.
    List<PartidaIngresoDto> partidas = new ArrayList<>();
    // Each impT entry holds a running base "b" and value "v", plus the descriptive fields copied
    // from the first sale that carries that tax key.
    JSONObject impT = new JSONObject();
    // An empty list throws IndexOutOfBoundsException here, and the first sale's branch becomes the
    // one every other sale must match.
    int sucursalId = ventas.get(0).getSucursalId();
    for (VentaDto venta : ventas) {
      // A sale from another branch aborts the whole build before any database lookup is made, so a
      // caller must group sales by branch beforehand.
      if (sucursalId != venta.getSucursalId()) {
        throw new RuntimeException(
            "Todas las ventas deben pertenecer a la misma sucursal"
        );
      }
      // Keys in a sale's tax JSON identify a tax, and the same key in two sales is treated as the
      // same tax when totals are merged.
      JSONObject impVenta = ExtraJsonParser.parse(venta.getImpuestosJson());
      for (String key : impVenta.keySet()) {
        JSONObject impReg = impVenta.getJSONObject(key);
        JSONObject impRegT = impT.optJSONObject(key);
        // The first time a key is seen, s, pos, por, t and l are copied from that sale and b and v
        // start at zero. Later sales only add amounts, so if two sales disagree on the rate "por",
        // the first one wins.
        if (impRegT == null) {
          impT.put(key, impRegT = new JSONObject());
          impRegT.put("b", NumericUtils.ZERO);
          impRegT.put("s", impReg.getString("s"));
          impRegT.put("pos", impReg.getInt("pos"));
          impRegT.put("por", impReg.getBigDecimal("por"));
          impRegT.put("t", impReg.getString("t"));
          impRegT.put("l", impReg.getBoolean("l"));
          impRegT.put("v", NumericUtils.ZERO);
        }
        // The base accumulates across sales: two sales with base 100 and 50 under the same key
        // leave b at 150.
        impRegT.put(
            "b",
            CurrencyUtils.sum(
                impRegT.getBigDecimal("b"),
                new BigDecimal[]{impReg.getBigDecimal("b")}
            )
        );
        // The value uses optBigDecimal with a zero default, so a tax entry without "v" adds
        // nothing. The base above uses getBigDecimal instead, so an entry without "b" throws
        // JSONException.
        impRegT.put(
            "v",
            CurrencyUtils.sum(
                impRegT.optBigDecimal("v", NumericUtils.ZERO),
                new BigDecimal[]{impReg.optBigDecimal("v", NumericUtils.ZERO)}
            )
        );
      }
    }
    // All product rows for the chosen sales come back in one query on the list of sale ids, then
    // they are grouped by sale id so each sale can find its own rows.
    Map<Integer, List<ProductoVentaDto>> pvM =
        dataService.findProductosVenta(
            FilterBuilder.where(
                "e.venta_id",
                ventas.stream().map(VentaDto::getId).collect(
                    Collectors.toList()
                )
            ),
            null,
            -1,
            -1
        ).stream().collect(
            Collectors.groupingBy(
                ProductoVentaDto::getVentaId,
                Collectors.toList()
            )
        );
    // Header subtotal, discount and total are sums of the sale headers' stored values, not
    // recomputed from the product lines.
    BigDecimal sub = NumericUtils.ZERO;
    BigDecimal des = NumericUtils.ZERO;
    BigDecimal tot = NumericUtils.ZERO;
    // mpM maps a payment method name to the amount paid with it across all sales, and the largest
    // entry later becomes the invoice's payment form.
    Map<String, BigDecimal> mpM = new HashMap<>();
    for (VentaDto venta : ventas) {
      // These are the product rows for this sale taken from the grouped map built above.
      List<ProductoVentaDto> pvs = pvM.get(venta.getId());
      sub = NumericUtils.bgAdd(sub, venta.getSubtotal());
      des = NumericUtils.bgAdd(des, venta.getDescuento());
      tot = NumericUtils.bgAdd(tot, venta.getTotal());
      // A "Varios" sale splits its payment. mpDetalle is a JSON object keyed "1", "2", ... whose
      // entries carry the method in "m" and the amount in "p".
      if ("Varios".equals(venta.getMetodoPago())) {
        JSONObject pag = new JSONObject(venta.getMpDetalle());
        // Keys are read as "1" up to the object's length, so they must be consecutive from one. A
        // gap makes getJSONObject throw.
        for (int i = 0; i < pag.length(); i++) {
          JSONObject reg = pag.getJSONObject(Integer.toString(i + 1));
          String mp = reg.getString("m");
          BigDecimal pto = reg.getBigDecimal("p");
          // Each split amount adds to the running total for its method, so the same method used in
          // several sales is summed into one figure.
          mpM.put(
              mp,
              NumericUtils.bgAdd(
                  NumericUtils.safeBg(mpM.get(mp)),
                  pto
              )
          );
        }
      } else {
        // A sale paid with one method counts its whole total toward that method.
        mpM.put(
            venta.getMetodoPago(),
            NumericUtils.bgAdd(
                NumericUtils.safeBg(
                    mpM.get(
                        venta.getMetodoPago()
                    )
                ),
                venta.getTotal()
            )
        );
      }
      // Each product row becomes one invoice line that copies SAT codes, quantity, unit price,
      // amount, discount and the row's own tax JSON.
      for (ProductoVentaDto pvd : pvs) {
        JSONObject impPro = ExtraJsonParser.parse(
            pvd.getImpuestosJson());
        PartidaIngresoDto part =
            new PartidaIngresoDto();
        part.setCodigoSat(
            pvd.getProductoCodigoSat());
        part.setUnidadSat(
            pvd.getProductoUnidadSat());
        part.setCantidad(pvd.getCantidad());
        part.setCodigo(pvd.getProductoCodigo());
        part.setUnidad(
            pvd.getProductoUnidad());
        part.setDescripcion(
            pvd.getDescripcion());
        part.setComentarios("");
        part.setCostoUnitario(
            pvd.getPrecio());
        part.setImporte(pvd.getImporte());
        part.setDescuento(pvd.getDescuento());
        // The tax-object code depends only on whether the row's tax JSON has any key: an empty
        // object gives WITHOUT_TAX, otherwise WITH_TAX.
        part.setObjetoImpuesto(
            impPro.length() > 0
                ? ConceptRegistry.code(
                    ObjetoImpuesto.WITH_TAX
                )
                : ConceptRegistry.code(
                    ObjetoImpuesto.WITHOUT_TAX
                )
        );
        // The row's tax JSON is stored on the line as its serialized string, even when it is
        // empty.
        part.setImpuestos(
            impPro.toString()
        );
        partidas.add(part);
      }
    }
    // The payment form is the method with the largest summed amount; for example, cash 300 and
    // card 200 picks cash. On a tie, HashMap iteration order decides, and an empty map makes get()
    // throw NoSuchElementException.
    String mpMax = mpM.entrySet().stream()
        .max(Map.Entry.comparingByValue())
        .get().getKey();
    String tipoComprobante;
    String mApG;
    String condPago;
    // The first sale's type decides the document for the whole batch; only the branch is checked
    // for consistency across sales.
    String tipo = ventas.get(0).getTipo();
    List<CfdiRelacionadoDto> cfdiRels = null;
    // A "Venta" batch becomes an ingreso paid in a single payment with "Contado" terms, unless
    // credit was the dominant method.
    if ("Venta".equals(tipo)) {
      tipoComprobante = "ingreso";
      mApG = ConceptRegistry.code(
          PaymentCodes.SINGLE_PAYMENT
      );
      condPago = "Contado";
      // When credit dominates, the payment form text switches to the CREDIT_SALE description, the
      // method code to PaymentCodes.MetodoPago and the terms to "Crédito".
      if ("Crédito".equals(mpMax)) {
        mpMax = CatalogConstants.CREDIT_SALE.getDescription();
        mApG = ConceptRegistry.code(
            PaymentCodes.MetodoPago
        );
        condPago = "Crédito";
      }
    } else {
      // Any other type is treated as a return and produces an egreso, which must point at the
      // stamped invoice of the original sale.
      tipoComprobante = "egreso";
      mApG = ConceptRegistry.code(
          PaymentCodes.SINGLE_PAYMENT
      );
      condPago = null;
      VentaDto vd = ventas.get(0);
      VentaDto vdOriginal;
      // A positive devueltaId means the return points straight at the sale it returned.
      if (vd.getDevueltaId() > 0) {
        vdOriginal = dataService.findVenta(
            FilterBuilder.byId(
                vd.getDevueltaId()
            )
        );
      } else {
        // Otherwise the chain is walked through conversions: this sale's convertidaId gives sale
        // X, and X's devueltaId gives sale Y. Y must itself have been converted, and its
        // conversion target is the original used below.
        vdOriginal = dataService.findVenta(
            FilterBuilder.byId(
                dataService.findVenta(
                    FilterBuilder.byId(
                        vd.getConvertidaId()
                    )
                )
                    .getDevueltaId()
            )
        );
        // Zero here means the returned remission has no ticket to invoice against, so there is no
        // invoice the egreso could relate to.
        if (vdOriginal.getConvertidaId() == 0) {
          throw new RuntimeException(
              "La devolución ocurrió sobre "
                  + "una remisión, perola "
                  +
                  "venta original de la "
                  + "remisión no se ha "
                  + "convertido a un "
                  + "ticket de venta"
          );
        }
        vdOriginal = dataService.findVenta(
            FilterBuilder.byId(
                vdOriginal.getConvertidaId()
            )
        );
      }
      // The original sale must already have an ingreso; ingresoId 0 means it was never invoiced.
      if (vdOriginal.getIngresoId() == 0) {
        throw new RuntimeException(
            "La venta original con "
                + "ticket '"
                + vdOriginal.getFolio()
                + "' "
                + "que fué devuelta no "
                +
                "ha sido facturada"
        );
      }
      IngresoDto id = dataService.findIngreso(
          FilterBuilder.byId(
              vdOriginal.getIngresoId()
          )
      );
      // An xmlId of 0 is treated as not stamped, and the relation needs the original's UUID, so
      // the build stops here.
      if (id.getXmlId() == 0) {
        throw new RuntimeException(
            "La venta original con "
                + "ticket '"
                + vdOriginal.getFolio()
                + "' "
                + "que fué devuelta no "
                + "ha sido timbrada"
        );
      }
      // A single relation of type RETURN_RELATION in group 1 points at the original invoice's id,
      // date, series and folio, status and UUID.
      CfdiRelacionadoDto cfdiRel =
          new CfdiRelacionadoDto();
      cfdiRel.setTipoRelacion(
          ConceptRegistry.code(
              TipoRelacionCatalog.RETURN_RELATION
          )
      );
      cfdiRel.setDestinoId(id.getId());
      cfdiRel.setDestinoFechaExpedicion(
          id.getFechaExpedicion());
      cfdiRel.setDestinoSerieFolio(
          CurrencyUtils.serieFolio(id));
      cfdiRel.setDestinoStatus(
          id.getStatus());
      cfdiRel.setDestinoUuid(id.getUuid());
      cfdiRel.setGrupo(1);
      // Arrays.asList returns a fixed-size list, so callers can change this relation but cannot
      // add more entries to it.
      cfdiRels = Arrays.asList(cfdiRel);
      // A credit-dominated return uses the CREDIT_REFUND description as its payment form text.
      if ("Crédito".equals(mpMax)) {
        mpMax = CatalogConstants.CREDIT_REFUND.getDescription();
      }
    }
    // The payment form comes from matching the dominant method's name against the payment form
    // catalog's descriptions, so method names stored on sales must correspond to catalog entries.
    NamedDescription fpag =
        CatalogConstants.PaymentFormCatalog.findByDescription(
            mpMax);
    // With no match, nothing is built and the user is told to edit the sale.
    if (fpag == null) {
      throw new RuntimeException(
          "La forma de pago es "
              + "incorrecta para facturar, "
              + "por favor modifique la "
              + "venta"
      );
    }
    // The header has zero ids for customer, address and sales agent, and null use, status, series,
    // folio and UUID, with xmlId 0. It therefore describes an unnumbered, unstamped document that
    // later steps complete.
    IngresoDto global =
        new IngresoDto();
    global.setModalidad(
        "CFDI 4.0");
    global.setSucursalId(sucursalId);
    global.setPersonaId(0);
    global.setDomicilioId(0);
    global.setAgenteVentasId(0);
    global.setUso(null);
    global.setCategoria("Factura");
    global.setStatus(null);
    global.setFechaExpedicion(
        LocalDateUtils.fromLocalDateTime(
            LocalDateTime.now().minusMinutes(10)
        )
    );
    global.setSerie(null);
    global.setFolio(null);
    global.setFormaPago(
        ConceptRegistry.code(fpag));
    global.setMetodoPago(mApG);
    global.setCondicionesPago(condPago);
    global.setTipoComprobante(
        tipoComprobante);
    global.setExportacion(
        ConceptRegistry.code(
            CatalogoExportacion.DEFAULT));
    global.setCuentaPago(null);
    global.setLugarExpedicion(null);
    global.setMotivoDescuento("");
    // The currency is fixed to MXN. The moneda argument only feeds the amount written in words.
    global.setMoneda("MXN");
    global.setTipoCambio(null);
    global.setSubtotal(sub);
    // A zero total discount is stored as null rather than zero.
    global.setDescuento(
        NumericUtils.eqZero(des)
            ? null : des);
    global.setTotal(tot);
    global.setTotalLetra(
        CurrencyUtils.amountInWords(tot, moneda));
    // With no taxes in any sale the header's tax field is null instead of an empty JSON object.
    global.setImpuestos(
        impT.length() > 0
            ? impT.toString() : null);
    global.setConfirmacion(null);
    global.setXmlId(0);
    global.setUuid(null);
    global.setEnviado(null);
    global.setFoliosCfdiId(0);
    global.setCertificadoEmisor(null);
    global.setDonatariaId(0);
    global.setDonatariaObjetoSocialId(0);
    // The caller unpacks the array by position: index 0 is the header, 1 the lines, 2 the
    // relations, and index 2 is null for a "Venta" batch.
    return new Object[]{global, partidas,
        cfdiRels};
  }

  /**
   * Builds a global invoice in which each sale becomes a single line. With soloTotal false the
   * lines carry net amounts and taxes; with soloTotal true they carry only totals and no taxes. It
   * returns the same three-element array as buildIngresoFromVentas, with null relations. An empty
   * list throws IndexOutOfBoundsException when the branch is read.
   */
  public static Object[] buildGlobalIngreso(
      List<VentaDto> ventas,
      MonedaDto moneda,
      boolean soloTotal) {
    List<PartidaIngresoDto> partidas =
        new ArrayList<>();
    JSONObject impRstl = new JSONObject();
    BigDecimal sub = NumericUtils.ZERO;
    BigDecimal tot = NumericUtils.ZERO;
    // In detailed mode a line's amount is subtotal minus discount. For example, subtotal 100 with
    // discount 10 gives importe 90, unit cost 90, quantity 1 and line discount 0.
    if (!soloTotal) {
      for (VentaDto venta : ventas) {
        BigDecimal importe =
            CurrencyUtils.subtract(
                venta.getSubtotal(),
                venta.getDescuento()
            );
        // The header total sums each sale's stored total, while the subtotal below sums the net
        // amounts, so the two differ by the taxes.
        tot = NumericUtils.bgAdd(tot,
            venta.getTotal());
        JSONObject impVenta =
            ExtraJsonParser.parse(
                venta.getImpuestosJson());
        for (String key :
            impVenta.keySet()) {
          JSONObject impReg =
              impVenta.getJSONObject(key);
          JSONObject impRgstl =
              impRstl.optJSONObject(key);
          // Tax entries merge exactly as in buildIngresoFromVentas: descriptive fields come from
          // the first sale with the key, and bases and values are summed.
          if (impRgstl == null) {
            impRstl.put(key,
                impRgstl =
                    new JSONObject());
            impRgstl.put("b",
                NumericUtils.ZERO);
            impRgstl.put("s",
                impReg.getString("s"));
            impRgstl.put("pos",
                impReg.getInt("pos"));
            impRgstl.put("por",
                impReg.getBigDecimal("por"));
            impRgstl.put("t",
                impReg.getString("t"));
            impRgstl.put("l",
                impReg.getBoolean("l"));
            impRgstl.put("v",
                NumericUtils.ZERO);
          }
          impRgstl.put("b",
              CurrencyUtils.sum(
                  impRgstl.getBigDecimal("b"),
                  new BigDecimal[]{
                      impReg.getBigDecimal("b")}));
          impRgstl.put("v",
              CurrencyUtils.sum(
                  impRgstl.optBigDecimal("v",
                      NumericUtils.ZERO),
                  new BigDecimal[]{
                      impReg.optBigDecimal("v",
                          NumericUtils.ZERO)}));
        }
        // Because discounts are already taken out of each line, the header subtotal is net and the
        // header discount is set to null further down.
        sub =
            NumericUtils.bgAdd(sub,
                importe);
        // Every line uses the same fixed SAT product and unit codes, the description "Venta", and
        // the sale's folio as its code, so each line points back to one ticket.
        PartidaIngresoDto part =
            new PartidaIngresoDto();
        part.setCodigoSat(
            "01010101");
        part.setUnidadSat("ACT");
        part.setCodigo(
            venta.getFolio());
        part.setUnidad("");
        part.setDescripcion("Venta");
        part.setComentarios("");
        part.setCantidad(
            NumericUtils.ONE);
        part.setCostoUnitario(importe);
        part.setImporte(importe);
        part.setDescuento(
            NumericUtils.ZERO);
        // A line is WITH_TAX only when the sale's tax JSON has at least one key, and in that case
        // the sale's whole tax JSON is attached to the line.
        part.setObjetoImpuesto(
            impVenta.length() == 0
                ? ConceptRegistry.code(
                    ObjetoImpuesto.WITHOUT_TAX
                )
                : ConceptRegistry.code(
                    ObjetoImpuesto.WITH_TAX
                )
        );
        part.setImpuestos(
            impVenta.length() > 0
                ? impVenta.toString()
                : null);
        partidas.add(part);
      }
    } else {
      // In total-only mode each line, the subtotal and the total all use the sale total with no
      // taxes. For example, a sale totalling 116 adds 116 to both sub and tot, and its line is
      // WITHOUT_TAX.
      for (VentaDto venta : ventas) {
        PartidaIngresoDto part =
            new PartidaIngresoDto();
        part.setCodigoSat(
            "01010101");
        part.setUnidadSat("ACT");
        part.setCodigo(
            venta.getFolio());
        part.setUnidad("");
        part.setDescripcion("Venta");
        part.setComentarios("");
        part.setCantidad(
            NumericUtils.ONE);
        part.setCostoUnitario(
            venta.getTotal());
        part.setImporte(
            venta.getTotal());
        part.setDescuento(
            NumericUtils.ZERO);
        part.setObjetoImpuesto(
            ConceptRegistry.code(
                ObjetoImpuesto.WITHOUT_TAX));
        part.setImpuestos(null);
        partidas.add(part);
        sub =
            NumericUtils.bgAdd(sub,
                venta.getTotal());
        tot =
            NumericUtils.bgAdd(tot,
                venta.getTotal());
      }
    }
    IngresoDto global =
        new IngresoDto();
    global.setModalidad(
        "CFDI 4.0");
    // The branch comes from the first sale only; unlike buildIngresoFromVentas, other sales are
    // not checked against it.
    global.setSucursalId(
        ventas.get(0).getSucursalId());
    global.setPersonaId(0);
    global.setDomicilioId(0);
    global.setAgenteVentasId(0);
    // The CFDI use is fixed to GLOBAL_INVOICE and the category to "Global", which sets these
    // documents apart from per-customer ones built above.
    global.setUso(
        ConceptRegistry.code(
            UsoCfdi.GLOBAL_INVOICE));
    global.setCategoria("Global");
    global.setStatus(null);
    // The expedition date is the current moment, with no offset, unlike buildIngresoFromVentas.
    global.setFechaExpedicion(
        new Date());
    global.setSerie(null);
    global.setFolio(null);
    // The payment form is the fixed GLOBAL_SALES entry, whatever methods the sales were paid with.
    global.setFormaPago(
        ConceptRegistry.code(
            CatalogConstants.GLOBAL_SALES));
    global.setCondicionesPago(null);
    global.setTipoComprobante(
        "ingreso");
    global.setExportacion(
        ConceptRegistry.code(
            CatalogoExportacion.DEFAULT));
    global.setMetodoPago(
        ConceptRegistry.code(
            PaymentCodes.SINGLE_PAYMENT));
    global.setCuentaPago(null);
    global.setLugarExpedicion(null);
    global.setMotivoDescuento("");
    global.setMoneda("MXN");
    global.setTipoCambio(null);
    global.setSubtotal(sub);
    global.setDescuento(null);
    global.setTotal(tot);
    global.setTotalLetra(
        CurrencyUtils.amountInWords(tot, moneda));
    global.setImpuestos(
        impRstl.length() > 0
            ? impRstl.toString() : null);
    global.setConfirmacion(null);
    global.setXmlId(0);
    global.setUuid(null);
    global.setEnviado(null);
    global.setFoliosCfdiId(0);
    global.setCertificadoEmisor(null);
    global.setDonatariaId(0);
    global.setDonatariaObjetoSocialId(0);
    // Global invoices carry no related CFDIs, so the third element is always null.
    return new Object[]{global, partidas,
        null};
  }

  /**
   * Reads the JSON settings file ".cofac_pdv" from the user's home directory. A missing file or a
   * read error yields an empty object, while content that is not valid JSON throws from the
   * JSONObject constructor.
   */
  public static JSONObject loadUserConfig() {
    String userHome =
        System.getProperty("user.home");
    File config = new File(userHome,
        ".cofac_pdv");
    JSONObject jsonConfig = null;
    if (config.exists()) {
      String jsonConfigStr = null;
      try {
        jsonConfigStr =
            FileUtils.readFileToString(
                config,
                "UTF8");
      } catch (IOException ex) {
        // Read errors are only printed, and the method goes on to return an empty config.
        ex.printStackTrace();
      }
      if (jsonConfigStr != null) {
        jsonConfig =
            new JSONObject(
                jsonConfigStr);
      }
    }
    return jsonConfig != null
        ? jsonConfig : new JSONObject();
  }

  /**
   * The file's top-level keys are company ids as strings. Each call rereads the file, and a
   * company without a section gets a new empty object that is not attached to the loaded config.
   */
  public static JSONObject loadConfigSection(int companyId) {
    JSONObject section =
        loadUserConfig().optJSONObject(Integer.toString(companyId));
    return section != null
        ? section : new JSONObject();
  }

  /**
   * Overwrites the whole settings file (append is false) with the given JSON. A caller must
   * therefore pass the full config, including other companies' sections, or those sections are
   * lost; write errors are only printed.
   */
  public static void saveUserConfig(
      JSONObject jsonConfig) {
    String userHome =
        System.getProperty("user.home");
    File config = new File(userHome,
        ".cofac_pdv");
    try {
      FileUtils.write(config,
          jsonConfig.toString(), "UTF8", false);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the names of all print services PrinterJob reports, in lookup order, for use as
   * choices in settings.
   */
  public static List<String> listPrinterNames() {
    PrintService[] ps =
        PrinterJob.lookupPrintServices();
    List<String> l = new ArrayList<>();
    for (int i = 0; i < ps.length; i++) {
      l.add(ps[i].getName());
    }
    return l;
  }

  /**
   * A null name asks for the system default service. Any other name is matched as a
   * case-insensitive substring, so "tick" matches a printer named "Ticket-80". The loop stops at
   * the first match, and null comes back when nothing matches or no default exists.
   */
  public static PrintService findPrintService(
      String name) {
    PrintService service = null;
    if (name == null) {
      service =
          PrintServiceLookup.lookupDefaultPrintService();
    } else {
      PrintService[] services =
          PrinterJob.lookupPrintServices();
      for (int i = 0; service == null
          && i < services.length; i++) {
        if (services[i].getName().toLowerCase()
            .indexOf(name.toLowerCase())
            >= 0) {
          service = services[i];
        }
      }
    }
    return service;
  }

  /**
   * Builds a fixed-size product button showing the product's image and description, optionally
   * styled from the product's extra JSON.
   */
  public static JButton createProductButton(
      AppContext companySelection,
      DataService dataService,
      ProductoDto product,
      ImageRenderer imageRenderer,
      JSONObject jsonConfig) {
    File file = null;
    // An image is looked up in the company file cache only when the product has a positive image
    // id; otherwise a null file goes to the renderer.
    if (product.getImagenId() > 0) {
      file =
          DocumentFileCache.getFileForCompany(
              companySelection,
              product.getImagenId(),
              product.getImagenNombre(),
              dataService);
    }
    JButton boton = new JButton();
    boton.setUI(new MetalButtonUI());
    boton.setIcon(
        new ImageIcon(
            imageRenderer.render(file)));
    // Disabling focus in three ways keeps a click on the button from taking keyboard focus away
    // from other components.
    boton.setFocusPainted(false);
    boton.setFocusable(false);
    boton.setRequestFocusEnabled(false);
    boton.setHorizontalTextPosition(
        SwingConstants.CENTER);
    // The HTML wrapper centres the text and lets it wrap inside the button; a blank description
    // shows a fixed placeholder instead.
    boton.setText(
        "<html><center>"
            +
            (StringUtils.isNotBlank(
                    product.getDescripcion())
                ? product.getDescripcion()
                : "¡Hola Mundo!")
            +
            "</center></html>");
    boton.setMargin(
        new Insets(2, 2, 2, 2));
    // Width and height come from the settings keys ancho_boton_producto and alto_boton_producto,
    // defaulting to 150 by 70. Preferred, minimum and maximum sizes are then all set to that same
    // size.
    boton.setSize(new Dimension(
        jsonConfig.optInt(
            "ancho_boton_producto", 150),
        jsonConfig.optInt(
            "alto_boton_producto", 70)));
    boton.setPreferredSize(
        boton.getSize());
    boton.setMinimumSize(
        boton.getSize());
    boton.setMaximumSize(
        boton.getSize());
    // The optional "dise" object sets the font size "txs" (default 12) and bold "txb" (default
    // false). Both derivations apply to the button's current font.
    JSONObject extra =
        ExtraJsonParser.parse(
            product.getExtra());
    if (extra.has("dise")) {
      JSONObject dise =
          extra.getJSONObject("dise");
      int txs = dise.optInt("txs", 12);
      boolean txb =
          dise.optBoolean("txb", false);
      boton.setFont(
          boton.getFont()
              .deriveFont((float) txs)
              .deriveFont(
                  txb ? Font.BOLD
                      : Font.PLAIN));
      // With "usar" present, background "bgc", text "fgc" and border "borc" are read as packed RGB
      // integers, and all three keys must exist or getInt throws.
      if (dise.has("usar")) {
        boton.setBackground(new Color(
            dise.getJSONObject("usar")
                .getInt("bgc")));
        boton.setForeground(new Color(
            dise.getJSONObject("usar")
                .getInt("fgc")));
        boton.setBorder(
            BorderFactory.createLineBorder(
                new Color(
                    dise.getJSONObject(
                            "usar")
                        .getInt("borc"))));
      }
    }
    return boton;
  }

  /**
   * Collects everything the ticket template needs for a saved sale and evaluates it. It also
   * increments the print count on the passed VentaDto; the count changes only on that object, and
   * this method stores nothing.
   */
  public static String renderVentaTicket(
      DataService dataService,
      VentaDto venta) {
    String tFU = dataService.getTemplate(
        "__721__");
    List<ProductoVentaInfoSupportDto> pisDtos =
        new ArrayList<>();
    List<CfdiImpuestoDto> iiDtos =
        Collections.EMPTY_LIST;
    List<CobroRealizadoDto> corDtos =
        Collections.EMPTY_LIST;
    // The fiscal address is loaded only when the sale has a positive address id; otherwise the
    // template sees null.
    DomicilioFiscalDto df =
        venta.getDomicilioId() > 0
            ? dataService.findDomicilioFiscal(
            FilterBuilder.byId(
                venta.getDomicilioId()))
            : null;
    // Product rows come sorted by ascending id, which fixes the order of lines on the ticket.
    List<ProductoVentaDto> pvDtos =
        dataService.findProductosVenta(
            FilterBuilder.where(
                "e.venta_id",
                venta.getId()),
            Order.toList(
                Order.asc("e.id")),
            -1,
            -1);
    for (ProductoVentaDto pvDto : pvDtos) {
      // Rows that have a parent are skipped. Nested items are shown instead from the parent row's
      // extra JSON, read below.
      if (pvDto.getPadreId() > 0) {
        continue;
      }
      ProductoVentaInfoSupportDto pistDto =
          new ProductoVentaInfoSupportDto();
      pistDto.setId(pvDto.getId());
      pistDto.setCodigo(
          pvDto.getProductoCodigo());
      pistDto.setCodigoInterno(
          pvDto.getProductoCodigoInterno());
      pistDto.setUnidad(
          pvDto.getProductoUnidad());
      pistDto.setDescripcion(
          pvDto.getProductoDescripcion());
      pistDto.setCantidad(
          pvDto.getCantidad());
      pistDto.setPrecio(
          pvDto.getPrecio());
      pistDto.setSubtotal(
          pvDto.getImporte());
      pistDto.setDescuento(
          NumericUtils.safeBg(
              pvDto.getDescuento()));
      pistDto.setImpuestos(
          pvDto.getImpuestos());
      pistDto.setTotal(pvDto.getTotal());
      pistDto.setValoresCache(
          pvDto.getEntidadDescripcion());
      pisDtos.add(pistDto);
      // Extra JSON is parsed only when non-blank. Invalid JSON there throws and aborts the render.
      JSONObject extra =
          StringUtils.isNotBlank(
              pvDto.getExtra())
              ? new JSONObject(
              pvDto.getExtra())
              : null;
      // Subproducts are keyed "0", "1", ..., starting at zero, unlike the one-based mpDetalle.
      // Each needs "pid" and "descr", and carries amounts only when "can" is present, in which
      // case pre, sub, des, imp and tot must all be present too.
      if (extra != null
          && extra.has("subproductos")) {
        JSONObject jsonSps =
            extra.getJSONObject(
                "subproductos");
        pistDto.setSubproductos(
            new ArrayList<>());
        for (int i = 0;
             i < jsonSps.length(); i++) {
          JSONObject jsonSub =
              jsonSps.getJSONObject(
                  Integer.toString(i));
          ProductoVentaInfoSupportDto spDto =
              new ProductoVentaInfoSupportDto();
          spDto.setId(
              jsonSub.getInt("pid"));
          spDto.setDescripcion(
              jsonSub.getString(
                  "descr"));
          if (jsonSub.has("can")) {
            spDto.setCantidad(
                jsonSub.getBigDecimal(
                    "can"));
            spDto.setPrecio(
                jsonSub.getBigDecimal(
                    "pre"));
            spDto.setSubtotal(
                jsonSub.getBigDecimal(
                    "sub"));
            spDto.setDescuento(
                jsonSub.getBigDecimal(
                    "des"));
            spDto.setImpuestos(
                jsonSub.getBigDecimal(
                    "imp"));
            spDto.setTotal(
                jsonSub.getBigDecimal(
                    "tot"));
          }
          pistDto.getSubproductos()
              .add(spDto);
          // A subproduct's own comments use the same zero-based keys and fields and hang off the
          // subproduct rather than the product.
          if (jsonSub.has("comentarios")) {
            JSONObject jsonSpCmtarios =
                jsonSub.getJSONObject(
                    "comentarios");
            spDto.setComentarios(
                new ArrayList<>());
            for (int j = 0;
                 j < jsonSpCmtarios.length();
                 j++) {
              JSONObject jsonSubCmtario =
                  jsonSpCmtarios
                      .getJSONObject(
                          Integer.toString(j));
              ProductoVentaInfoSupportDto spCmtarioDto =
                  new ProductoVentaInfoSupportDto();
              spCmtarioDto.setId(
                  jsonSubCmtario.getInt(
                      "pid"));
              spCmtarioDto.setDescripcion(
                  jsonSubCmtario
                      .getString(
                          "descr"));
              if (jsonSubCmtario.has(
                  "can")) {
                spCmtarioDto.setCantidad(
                    jsonSubCmtario
                        .getBigDecimal(
                            "can"));
                spCmtarioDto.setPrecio(
                    jsonSubCmtario
                        .getBigDecimal(
                            "pre"));
                spCmtarioDto.setSubtotal(
                    jsonSubCmtario
                        .getBigDecimal(
                            "sub"));
                spCmtarioDto
                    .setDescuento(
                        jsonSubCmtario
                            .getBigDecimal(
                                "des"));
                spCmtarioDto.setImpuestos(
                    jsonSubCmtario
                        .getBigDecimal(
                            "imp"));
                spCmtarioDto.setTotal(
                    jsonSubCmtario
                        .getBigDecimal(
                            "tot"));
              }
              spDto.getComentarios()
                  .add(spCmtarioDto);
            }
          }
        }
      }
      // Comments attached straight to the product follow the same scheme; entries without "can"
      // leave their amounts null.
      if (extra != null
          && extra.has("comentarios")) {
        JSONObject jsonCms =
            extra.getJSONObject(
                "comentarios");
        pistDto.setComentarios(
            new ArrayList<>());
        for (int i = 0;
             i < jsonCms.length(); i++) {
          JSONObject jsonC =
              jsonCms.getJSONObject(
                  Integer.toString(i));
          ProductoVentaInfoSupportDto cmtarioDto =
              new ProductoVentaInfoSupportDto();
          cmtarioDto.setId(
              jsonC.getInt("pid"));
          cmtarioDto.setDescripcion(
              jsonC.getString("descr"));
          if (jsonC.has("can")) {
            cmtarioDto.setCantidad(
                jsonC.getBigDecimal(
                    "can"));
            cmtarioDto.setPrecio(
                jsonC.getBigDecimal(
                    "pre"));
            cmtarioDto.setSubtotal(
                jsonC.getBigDecimal(
                    "sub"));
            cmtarioDto.setDescuento(
                jsonC.getBigDecimal(
                    "des"));
            cmtarioDto.setImpuestos(
                jsonC.getBigDecimal(
                    "imp"));
            cmtarioDto.setTotal(
                jsonC.getBigDecimal(
                    "tot"));
          }
          pistDto.getComentarios()
              .add(cmtarioDto);
        }
      }
    }
    // The tax list stays empty when the sale has no tax JSON.
    if (venta.getImpuestosJson() != null) {
      iiDtos = CfdiTaxUtils.parseImpuestos(
          venta.getImpuestosJson());
    }
    // Payment lines reuse CfdiImpuestoDto as a name and amount pair, and they are filled only for
    // "Venta" sales, so returns show no payments.
    List<CfdiImpuestoDto> pagos =
        new ArrayList<>();
    if ("Venta".equals(venta.getTipo())) {
      if ("Varios".equals(
          venta.getMetodoPago())) {
        JSONObject pag =
            new JSONObject(
                venta.getMpDetalle());
        // Unlike the length-based loops elsewhere, this one stops at the first missing key, so a
        // gap ends the list instead of throwing.
        int i = 1;
        while (pag.has(Integer.toString(i))) {
          JSONObject reg =
              pag.getJSONObject(
                  Integer.toString(i++));
          CfdiImpuestoDto iDto =
              new CfdiImpuestoDto();
          iDto.setNombreUnico(
              reg.getString("m"));
          iDto.setValor(
              reg.getBigDecimal("p"));
          pagos.add(iDto);
        }
      } else if ("Crédito".equals(
          venta.getMetodoPago())) {
        // A credit sale shows its total as the paid amount, while other single methods below show
        // the amount tendered from getPago.
        CfdiImpuestoDto iDto =
            new CfdiImpuestoDto();
        iDto.setNombreUnico(
            venta.getMetodoPago());
        iDto.setValor(venta.getTotal());
        pagos.add(iDto);
      } else {
        CfdiImpuestoDto iDto =
            new CfdiImpuestoDto();
        iDto.setNombreUnico(
            venta.getMetodoPago());
        iDto.setValor(venta.getPago());
        pagos.add(iDto);
      }
    }
    // For credit sales, the receivable linked to the sale and its collections sorted by payment
    // date are loaded. With no receivable the list stays empty.
    if ("Crédito".equals(
        venta.getMetodoPago())) {
      CuentaPorCobrarDto cpcDto =
          dataService.findCuentaPorCobrar(
              FilterBuilder.where(
                  "e.venta_id",
                  venta.getId()));
      if (cpcDto != null) {
        corDtos =
            dataService.findCobros(
                FilterBuilder.where(
                    "e.cuenta_id",
                    cpcDto.getId()),
                Order.toList(
                    Order.asc(
                        "cob.fechapago")),
                -1,
                -1);
      }
    }
    venta.setImpresiones(
        venta.getImpresiones() + 1);
    // Each render uses a new engine, and createTemplateContext initialises it before the context
    // is filled.
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    vc.put("ticket", venta);
    vc.put("domicilio", df);
    vc.put("impuestosList", iiDtos);
    vc.put("productosList", pisDtos);
    vc.put("pagosList", pagos);
    vc.put("cobrosList", corDtos);
    // The amount in words always reads in pesos with the "M.N." suffix, whatever currency the sale
    // records.
    String[] converted =
        NumericUtils.convertirNumeroALetra(
            venta.getTotal());
    vc.put("totalLetra",
        converted[0]
            + " PESOS "
            + converted[1]
            + " M.N.");
    StringWriter sw =
        new StringWriter();
    // The template text is evaluated directly, and "log" is only the tag Velocity uses in its log
    // messages for this evaluation.
    ve.evaluate(vc, sw, "log", tFU);
    return sw.toString();
  }

  /**
   * Renders a pending ticket with the same template as renderVentaTicket. It builds an unsaved
   * VentaDto from the temporary ticket and computes totals and tax bases by summing the product
   * entries instead of reading stored values.
   */
  public static String renderTemporalTicket(
      DataService dataService, int id) {
    String tFU = dataService.getTemplate(
        "__721__");
    TicketTemporalDto ttd =
        dataService.findTicketTemporal(
            FilterBuilder.byId(id));
    DomicilioFiscalDto df =
        ttd.getDomicilioId() > 0
            ? dataService.findDomicilioFiscal(
            FilterBuilder.byId(
                ttd.getDomicilioId()))
            : null;
    Map<String, CfdiImpuestoDto> iiDtos =
        new HashMap<>();
    List<ProductoVentaInfoSupportDto> pistDtos =
        new ArrayList<>();
    // The synthetic sale shows "Pendiente" as its folio while folioi is 0 and has no payment
    // method. Its amounts start at zero so the consumer below can add to them.
    VentaDto venta = new VentaDto();
    venta.setClienteId(
        ttd.getClienteId());
    venta.setClienteNombre(
        StringUtils.trimToEmpty(
            ttd.getCliente()));
    venta.setClienteRfc(
        StringUtils.trimToEmpty(
            ttd.getClienteRfc()));
    venta.setDomicilioId(
        df != null ? df.getId() : 0);
    venta.setTerminalNombre(
        ttd.getTerminal());
    venta.setTipo("Venta");
    venta.setStatus("Pendiente");
    venta.setFolio(
        ttd.getFolioi() == 0
            ? "Pendiente"
            : ttd.getFolio());
    venta.setFecha(ttd.getCreacion());
    venta.setCajero(ttd.getMesero());
    venta.setMetodoPago(null);
    venta.setMoneda("MXN");
    venta.setSubtotal(
        NumericUtils.ZERO);
    venta.setDescuento(
        NumericUtils.ZERO);
    venta.setImpuestos(
        NumericUtils.ZERO);
    venta.setTotal(
        NumericUtils.ZERO);
    venta.setFechaEntrega(
        ttd.getFechaEntrega());
    venta.setParaLlevar(
        ttd.isParaLlevar());
    venta.setEntregaDomicilio(
        ttd.isEntregaDomicilio());
    venta.setMesero(
        ttd.getMesero());
    venta.setMesaId(
        ttd.getMesaId());
    venta.setMesa(ttd.getMesa());
    venta.setNumero(
        ttd.getNumero());
    venta.setPersonas(
        ttd.getPersonas());
    // ccip adds one entry's subtotal, discount, taxes and total to the sale, and merges its tax
    // bases by unique name. The first DTO seen for a name is stored and later ones add to its
    // value, so two lines each with a base of 10 under one tax give a single entry worth 20.
    Consumer<ProductoVentaInfoSupportDto>
        ccip = (pist) -> {
      venta.setSubtotal(
          NumericUtils.bgAdd(
              venta.getSubtotal(),
              pist.getSubtotal()));
      venta.setDescuento(
          NumericUtils.bgAdd(
              venta.getDescuento(),
              pist.getDescuento()));
      venta.setImpuestos(
          NumericUtils.bgAdd(
              venta.getImpuestos(),
              pist.getImpuestos()));
      venta.setTotal(
          NumericUtils.bgAdd(
              venta.getTotal(),
              pist.getTotal()));
      for (CfdiImpuestoDto iDto :
          CfdiTaxUtils.parseBasesFromJson(
              pist.getImpuestosJson())) {
        CfdiImpuestoDto ii =
            iiDtos.get(
                iDto.getNombreUnico());
        if (ii == null) {
          iiDtos.put(iDto
              .getNombreUnico(), iDto);
        } else {
          ii.setValor(
              CurrencyUtils.sum(
                  ii.getValor(),
                  new BigDecimal[]{
                      iDto.getValor()}));
        }
      }
    };
    for (ProductoVentaInfoSupportDto pvisDto :
        ExtraJsonParser.parseProductos(
            ttd.getProductos())) {
      // Only top-level entries that are neither subproduct records nor comments are listed. Their
      // nested subproducts and comments count toward totals only when they carry a total, so
      // entries without a total are display-only.
      if (pvisDto.getSubproductoJson() == null
          && !pvisDto.isComentario()) {
        pistDtos.add(pvisDto);
        ccip.accept(pvisDto);
        if (pvisDto.getSubproductos() != null) {
          for (ProductoVentaInfoSupportDto spDto :
              pvisDto.getSubproductos()) {
            if (spDto.getTotal() != null) {
              ccip.accept(spDto);
            }
            if (spDto.getComentarios() != null) {
              for (ProductoVentaInfoSupportDto spCmtarioDto :
                  spDto
                      .getComentarios()) {
                if (spCmtarioDto.getTotal()
                    != null) {
                  ccip.accept(
                      spCmtarioDto);
                }
              }
            }
          }
        }
        if (pvisDto.getComentarios() != null) {
          for (ProductoVentaInfoSupportDto cmtarioDto :
              pvisDto.getComentarios()) {
            if (cmtarioDto.getTotal()
                != null) {
              ccip.accept(cmtarioDto);
            }
          }
        }
      }
    }
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    vc.put("ticket", venta);
    vc.put("domicilio", df);
    // Taxes are shown in ascending posicion order.
    vc.put("impuestosList",
        iiDtos.values().stream()
            .sorted((a, b) ->
                a.getPosicion()
                    - b.getPosicion())
            .collect(Collectors.toList()));
    // The product list holds only top-level entries; nested items reach the template through each
    // entry's subproducts and comments.
    vc.put("productosList", pistDtos);
    String[] converted =
        NumericUtils.convertirNumeroALetra(
            venta.getTotal());
    vc.put("totalLetra",
        converted[0]
            + " PESOS "
            + converted[1]
            + " M.N.");
    StringWriter sw =
        new StringWriter();
    ve.evaluate(vc, sw, "log", tFU);
    return sw.toString();
  }

  /**
   * Renders a payment receipt from the collection, the receivable movements it covers and the
   * current user's name under "vendedor".
   */
  public static String renderCobro(
      DataService dataService,
      CobroRealizadoDto cobro,
      List<CuentaPorCobrarMovimientoDto> movs) {
    String tDS = dataService.getTemplate(
        "__718__");
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    vc.put("cobro", cobro);
    vc.put("cuentasList", movs);
    vc.put("vendedor",
        Roles.getCurrentUserName());
    StringWriter sw =
        new StringWriter();
    ve.evaluate(vc, sw, "log", tDS);
    return sw.toString();
  }

  /**
   * Renders a cash cut. params must hold "precorteId" and "ventaCajaId" as Integer values, and a
   * null precorteId fails when it is unboxed. A positive precorteId selects the pre-cut report;
   * otherwise ventaCajaId selects the whole register session.
   */
  public static String renderCorteCaja(
      DataService dataService,
      ReportService2 reportService,
      Map<String, Object> params) {
    Integer precorteId =
        (Integer) params.get(
            "precorteId");
    Integer ventaCajaId =
        (Integer) params.get(
            "ventaCajaId");
    String tFU = dataService.getTemplate(
        "__725__");
    CorteCajaDtoSupport dto =
        precorteId > 0
            ? reportService.getCortePrecorte(
            precorteId)
            : reportService.getCorteVentaCaja(
            ventaCajaId);
    // The register DTO handed to the template carries only the branch alias, register name and
    // pre-cuts taken from the report.
    VentaCajaDto vcDto =
        new VentaCajaDto();
    vcDto.setSucursalAlias(
        dto.getSucursalAlias());
    vcDto.setCajaNombre(
        dto.getCajaNombre());
    vcDto.setPrecortes(
        dto.getPrecortes());
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    // Every parameter is copied into the context first, so the "caja" and "corte" entries put
    // afterwards replace any parameters with those names.
    for (String key : params.keySet()) {
      vc.put(key, params.get(key));
    }
    vc.put("caja", vcDto);
    vc.put("corte", dto);
    StringWriter sw =
        new StringWriter();
    ve.evaluate(vc, sw, "log", tFU);
    return sw.toString();
  }

  /**
   * Renders an income record through its own template with only "ingreso" and the shared helpers
   * in the context.
   */
  public static String renderIngreso(
      DataService dataService,
      ReportService2 reportService,
      IngresoDto idto) {
    String tFU = dataService.getTemplate(
        "__729__");
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    vc.put("ingreso", idto);
    StringWriter sw =
        new StringWriter();
    ve.evaluate(vc, sw, "log", tFU);
    return sw.toString();
  }

  /**
   * Renders a ticket from a temporary ticket and a product list supplied by the caller, using a
   * separate template. The synthetic sale has the current date and no totals, taxes or fiscal
   * address.
   */
  public static String renderTicketWithProducts(
      DataService dataService,
      TicketTemporalDto ttd,
      List<ProductoVentaInfoSupportDto> products) {
    String tFU = dataService.getTemplate(
        "__719__");
    VentaDto venta = new VentaDto();
    venta.setClienteId(
        ttd.getClienteId());
    venta.setClienteNombre(
        StringUtils.trimToEmpty(
            ttd.getCliente()));
    venta.setClienteRfc(
        StringUtils.trimToEmpty(
            ttd.getClienteRfc()));
    venta.setTerminalNombre(
        ttd.getTerminal());
    venta.setTipo("Venta");
    venta.setStatus("Pendiente");
    venta.setFolio(
        ttd.getFolioi() == 0
            ? "Pendiente"
            : ttd.getFolio());
    venta.setFecha(new Date());
    venta.setFechaEntrega(
        ttd.getFechaEntrega());
    venta.setParaLlevar(
        ttd.isParaLlevar());
    venta.setEntregaDomicilio(
        ttd.isEntregaDomicilio());
    venta.setMesero(
        ttd.getMesero());
    venta.setMesaId(
        ttd.getMesaId());
    venta.setMesa(ttd.getMesa());
    venta.setNumero(
        ttd.getNumero());
    venta.setPersonas(
        ttd.getPersonas());
    VelocityEngine ve =
        new VelocityEngine();
    VelocityContext vc =
        createTemplateContext(ve);
    vc.put("ticket", venta);
    vc.put("productosList", products);
    StringWriter sw =
        new StringWriter();
    ve.evaluate(vc, sw, "log", tFU);
    return sw.toString();
  }

  /**
   * Calls init on the given engine and returns a context preloaded with helpers: class handles for
   * static calls, FieldMethodizer wrappers that expose public static fields of the named classes,
   * the current time as Date ("ahora") and LocalDateTime ("now"), and shared format objects. Both
   * times are captured when the context is made.
   */
  public static VelocityContext createTemplateContext(
      VelocityEngine ve) {
    ve.init();
    VelocityContext vc =
        new VelocityContext();
    vc.put("STR", StringUtils.class);
    vc.put("NU", NumericUtils.class);
    vc.put("FU", CurrencyUtils.class);
    vc.put("VU", SalesDocumentUtils.class);
    vc.put("FUM",
        new FieldMethodizer(
            "com.belnovio.cofac.utils.FuncUtils"));
    vc.put("FOU",
        new FieldMethodizer(
            "com.belnovio.common.util.FormatUtils"));
    vc.put("ahora", new Date());
    vc.put("now", LocalDateTime.now());
    vc.put("SimpleDateFormat",
        FormatUtils.SimpleDateFormat);
    vc.put(
        "SimpleDateFormatGuion",
        FormatUtils.SimpleDateFormatGuion);
    vc.put(
        "FullDateTimeFormat",
        FormatUtils.FullDateTimeFormat);
    vc.put(
        "FullDateTimeSecsFormat",
        FormatUtils.FullDateTimeSecsFormat);
    vc.put(
        "TimestampSatFormat",
        FormatUtils.TimestampSatFormat);
    vc.put("HourMinuteFormat",
        FormatUtils.HourMinuteFormat);
    vc.put("HourMinuteSecondFormat",
        FormatUtils.HourMinuteSecondFormat);
    vc.put("MillionFormat",
        FormatUtils.MillionFormat);
    vc.put(
        "MillionFormatSixDigits",
        FormatUtils.MillionFormatSixDigits);
    vc.put(
        "MillionFormatCurrency",
        FormatUtils.MillionFormatCurrency);
    vc.put("TwoDigitsFormat",
        FormatUtils.TwoDigitsFormat);
    vc.put("OneDigitFormat",
        FormatUtils.OneDigitFormat);
    // This pattern has no grouping and at most three decimals, dropping trailing zeros: 2.500
    // prints "2.5" and 3 prints "3".
    vc.put("CantidadFormat",
        new DecimalFormat("####.###"));
    return vc;
  }

  /**
   * Interprets a print script line by line on the device; a null device makes the call a no-op.
   * Config, Foot and Cut apply once each, while every other command and text line runs in script
   * order, and finish is called last.
   */
  public static void executeEscposScript(
      PrinterDevice printer,
      String strEscposScript) {
    if (printer == null) {
      return;
    }
    // Lines split on LF or CRLF, so scripts written on either platform parse the same way.
    String[] lines =
        strEscposScript.split("\\r?\\n");
    String configLine = null;
    String footLine = null;
    String cutLine = null;
    List<String> lst = new ArrayList<>();
    // Las lineas con prefijo \0x son comandos; "//" son comentarios; el resto es texto
    for (String line : lines) {
      // The command prefix is the three literal characters backslash, zero, x, and substring(line,
      // 3) strips exactly those three. Any other line that does not start with "//" is printed as
      // text, blank lines included.
      if (line.startsWith("//")) {
        continue;
      } else if (!line.startsWith("\\0x")) {
        lst.add("Text:" + line);
        continue;
      }
      String strLine =
          StringUtils.substring(line, 3);
      // If Config, Foot or Cut appears more than once, the last one wins, and wherever it sits in
      // the script it is applied outside the ordered queue.
      if (strLine.startsWith("Config:")) {
        configLine = strLine;
      } else if (strLine.startsWith("Foot:")) {
        footLine = strLine;
      } else if (strLine.startsWith("Cut:")) {
        cutLine = strLine;
      } else {
        lst.add(strLine);
      }
    }
    // toParams reads the comma-separated items after the first colon. "k=v" items become named
    // entries and the rest become positional "1", "2", .... So "Barcode: CODE128, 12345, h=80"
    // gives 1=CODE128, 2=12345, h=80. A null line or one with no colon yields an empty immutable
    // map.
    Function<String, Map<String, String>> toParams =
        (String l) -> {
          int idx = l != null
              ? StringUtils.indexOf(l, ':')
              : -1;
          if (idx < 0) {
            return Collections.EMPTY_MAP;
          }
          Map<String, String> m =
              new HashMap<>();
          String paramLine =
              StringUtils.substring(
                  l, idx + 1).trim();
          String[] parts =
              StringUtils.split(paramLine, ',');
          if (parts.length > 0) {
            int pos = 1;
            for (int n = 0;
                 n < parts.length; n++) {
              parts[n] =
                  StringUtils.trimToEmpty(
                      parts[n]);
              idx = StringUtils.indexOf(
                  parts[n], '=');
              // An item that starts with "=" has idx 0 and is stored as positional, so a key must
              // have at least one character before the equals sign.
              if (idx > 0) {
                m.put(
                    StringUtils.substring(
                        parts[n], 0, idx),
                    StringUtils.substring(
                        parts[n],
                        idx + 1));
              } else {
                m.put(
                    Integer.toString(pos),
                    parts[n]);
                pos++;
              }
            }
          }
          return m;
        };
    // toValues returns the trimmed comma-separated items after the first colon; "Foot: 3, 2" gives
    // ["3", "2"]. StringUtils.split drops empty items, and a null or colon-less line gives an
    // empty array.
    Function<String, String[]> toValues =
        (String l) -> {
          int idx = l != null
              ? StringUtils.indexOf(l, ':')
              : -1;
          if (idx < 0) {
            return new String[]{};
          }
          String strLine =
              StringUtils.substring(l, idx + 1);
          String[] parts =
              StringUtils.split(
                  strLine.trim(), ',');
          String[] values =
              new String[parts.length];
          for (int n = 0;
               n < parts.length; n++) {
            values[n] = StringUtils.trimToEmpty(
                parts[n]);
          }
          return values;
        };
    // configure runs even when there is no Config line, receiving an empty map.
    Map<String, String> mConfig =
        toParams.apply(configLine);
    printer.configure(mConfig);
    for (String line : lst) {
      if (line.startsWith("Text:")) {
        String text = StringUtils.substring(line,
            "Text:".length());
        printer.printLine(text);
        continue;
      }
      if (line.startsWith("Format:")) {
        Map<String, String> mTextStyle =
            toParams.apply(line);
        // A positional first item or a "reset" key resets the style and ignores every other key on
        // the line.
        if (mTextStyle.containsKey("1")
            || mTextStyle.containsKey("reset")) {
          printer.resetStyle();
          continue;
        }
        // Sizes 1 to 4 map to normal, double height, double width and quadruple. A missing "s"
        // becomes -1 and, like any other number, passes null; a non-numeric value throws
        // NumberFormatException.
        int _s = new Integer(
            mTextStyle.getOrDefault("s", "-1"));
        TextSize size =
            _s == 1
                ? TextSize.Normal
                : _s == 2
                ? TextSize.DoubleHeight
                : _s == 3
                ? TextSize.DoubleWidth
                : _s == 4
                ? TextSize.Quadruple
                : null;
        String _f = mTextStyle.get("f");
        FontType f =
            "a".equals(_f)
                ? FontType.A
                : "b".equals(_f)
                ? FontType.B
                : "c".equals(_f)
                ? FontType.C : null;
        Boolean b =
            mTextStyle.containsKey("b")
                ? new Boolean(mTextStyle
                .containsKey("b")) :
                null;
        String _u = mTextStyle.get("u");
        Underline u =
            "n".equals(_u)
                ? Underline.None
                : "s".equals(_u)
                ? Underline.Simple
                :
                "d".equals(_u)
                    ? Underline.Double
                    : null;
        String _j = mTextStyle.get("j");
        Justification j =
            "l".equals(_j)
                ? Justification.Left
                : "c".equals(_j)
                ? Justification.Center
                :
                "r".equals(_j)
                    ? Justification.Right
                    : null;
        String _bg =
            mTextStyle.get("bg");
        ColorMode r =
            "white".equals(_bg)
                ? ColorMode.White
                : "black".equals(_bg)
                ? ColorMode.Black : null;
        // "ls" must be an integer when present, and null is passed when it is absent. For example,
        // "Format: s=2, j=c, u=s" sets double height, centred and single underline.
        Integer l =
            mTextStyle.containsKey("ls")
                ? new Integer(mTextStyle
                .get("ls")) : null;
        printer.setStyle(
            size, f, b, u, j, r, l);
        continue;
      }
      if (line.startsWith("Barcode:")) {
        Map<String, String> mBarcode =
            toParams.apply(line);
        // A barcode needs both the type and the value as positional items; otherwise the line is
        // skipped silently.
        if (mBarcode.containsKey("1")
            && mBarcode.containsKey(
            "2")) {
          BarcodeType type = null;
          switch (mBarcode.get("1")) {
            case "CODE39":
              type = BarcodeType.Code39;
              break;
            case "CODE39B":
              type = BarcodeType.Code39B;
              break;
            case "CODE93":
              type = BarcodeType.Code93;
              break;
            case "CODE128":
              type = BarcodeType.Code128;
              break;
            default:
              // An unsupported type throws and stops the script, so later lines and finish do not
              // run.
              throw new RuntimeException(
                  "Barcode not "
                      + "suported: "
                      + mBarcode
                      .get("1"));
          }
          String value =
              mBarcode.get("2");
          // Width and height are optional integers. Font "f", text position "p" and justification
          // "j" take single letters, and unknown letters pass null.
          Integer width =
              mBarcode.containsKey("w")
                  ? new Integer(mBarcode
                  .get("w")) : null;
          Integer height =
              mBarcode.containsKey("h")
                  ? new Integer(mBarcode
                  .get("h")) : null;
          String _font =
              mBarcode.get("f");
          FontType font =
              "a".equals(_font)
                  ? FontType.A
                  : "b"
                  .equals(_font)
                  ? FontType.B
                  : "c"
                  .equals(_font)
                  ? FontType.C
                  : null;
          String _position =
              mBarcode.get("p");
          HriPosition position =
              "n".equals(_position)
                  ? HriPosition.None
                  : "a".equals(
                  _position)
                  ? HriPosition.Above
                  : "b".equals(
                  _position)
                  ? HriPosition.Below
                  : null;
          String _justify =
              mBarcode.get("j");
          Justification justify =
              "l".equals(_justify)
                  ? Justification.Left
                  : "c"
                  .equals(_justify)
                  ? Justification.Center
                  : "r"
                  .equals(_justify)
                  ? Justification.Right
                  : null;
          printer.printBarcode(
              type,
              value,
              width,
              height,
              font,
              justify,
              position);
        }
        continue;
      }
      if (line.startsWith("QRCode:")) {
        Map<String, String> mQrcode =
            toParams.apply(line);
        // A QR line without a positional value is skipped. Because items split on commas, a QR
        // value cannot contain a comma.
        if (!mQrcode.containsKey("1")) {
          continue;
        }
        String value =
            mQrcode.get("1");
        Integer s =
            mQrcode.containsKey("s")
                ? new Integer(mQrcode
                .get("s")) : null;
        String _m = mQrcode.get("m");
        // The model defaults to M1 when "m" is missing or not "2"; the error level "cl" passes
        // null unless it is l, m, q or h.
        QrModel c =
            "1".equals(_m)
                ? QrModel.M1
                : "2".equals(_m)
                ? QrModel.M2
                : QrModel.M1;
        String _j =
            mQrcode.get("j");
        Justification j =
            "l".equals(_j)
                ? Justification.Left
                : "c".equals(_j)
                ? Justification.Center
                : "r".equals(_j)
                ? Justification.Right
                : null;
        String _l =
            mQrcode.get("cl");
        QrErrorLevel l =
            "l".equals(_l)
                ? QrErrorLevel.L
                :
                "m".equals(_l)
                    ? QrErrorLevel.M
                    :
                    "q".equals(_l)
                        ? QrErrorLevel.Q
                        : "h"
                        .equals(_l)
                        ? QrErrorLevel.H
                        : null;
        printer.printQrCode(
            c, value, s, j, l);
        continue;
      }
      if (line.startsWith("Image:")) {
        // Image lines pass the whole parameter map to the device, which decides which keys it
        // reads.
        printer.printImage(
            toParams.apply(line));
        continue;
      }
      if (line.startsWith("Feed:")) {
        String[] formats =
            toValues.apply(line);
        // Feed prints blank lines, one by default, so "Feed: 3" prints three.
        int feeds = formats.length > 0
            ? CurrencyUtils.toInt(
            formats[0])
            : 1;
        for (int i = 0;
             i < feeds; i++) {
          printer.printLine("");
        }
        continue;
      }
      // Unknown command lines are reported on standard error and skipped, not thrown.
      System.err.println(
          "Line not recognized: " + line);
    }
    // With no Cut line, null is passed. "Cut: part" in any letter case selects a partial cut, and
    // any other Cut line, even an empty one, selects a full cut.
    CutMode c = null;
    if (cutLine != null) {
      String[] factors =
          toValues.apply(cutLine);
      c = factors.length > 0
          && "part".equalsIgnoreCase(
          factors[0])
          ? CutMode.Partial : CutMode.Full;
    }
    // Foot takes up to two integers, and missing ones pass null. A missing Foot line gives an
    // empty array here, so both are null.
    String[] footFactors =
        toValues.apply(footLine);
    printer.finish(
        footFactors.length > 0
            ? new Integer(
                footFactors[0]) : null,
        footFactors.length > 1
            ? new Integer(
                footFactors[1]) : null,
        c);
  }

  /**
   * Looks up the company from the Spring context, loads that company's settings section and lets
   * openPrinterForConfig choose the device and print the script.
   */
  public static PrinterDevice openTicketPrinter(
      Window parent,
      ApplicationContext context,
      EmailContent email,
      String ticketScript) {
    AppContext cs =
        context.getBean(
            AppContext.class);
    JSONObject config =
        loadConfigSection(
            cs.getCompanyId());
    return openPrinterForConfig(
        parent,
        context,
        email,
        ticketScript,
        config);
  }

  /**
   * Picks the device from "impresion_predeterminada" (default "Tickets") and runs the script on it
   * before returning, so the returned device has already received it. Values other than "Tickets"
   * and "Normal" skip service lookup and use a dialog device built with the email and script.
   */
  public static PrinterDevice openPrinterForConfig(
      Window parent,
      ApplicationContext context,
      EmailContent email,
      String ticketScript,
      JSONObject config) {
    String impresionPredeterminada =
        config.optString(
            "impresion_predeterminada",
            "Tickets");
    PrintService ps = null;
    if ("Tickets".equals(impresionPredeterminada)
        ||
        "Normal".equals(impresionPredeterminada)) {
      // The ticket printer defaults to "Predeterminada" and the normal printer to "No usar", so an
      // unconfigured normal mode fails below.
      String nombreImpresoraTicket =
          config.optString(
              "impresora_tickets",
              "Predeterminada");
      String nombreImpresoraNormal =
          config.optString(
              "impresora_normal",
              "No usar");
      String ptn =
          "Tickets".equals(
              impresionPredeterminada)
              ? nombreImpresoraTicket
              : nombreImpresoraNormal;
      // "No usar" throws, "Mostrar dialogo" asks the user, and "Predeterminada" uses the system
      // default; any other value is matched as a name substring through findPrintService.
      if ("No usar".equals(ptn)) {
        throw new RuntimeException(
            "La impresora "
                + "se encuentra deshabilitada");
      }
      if ("Mostrar dialogo".equals(ptn)) {
        PrinterSelectDialog psd =
            new PrinterSelectDialog(
                parent,
                Arrays.asList(
                    PrinterJob
                        .lookupPrintServices()));
        // Cancelling the dialog returns null before any device is built or script run, so callers
        // must handle a null device.
        if (!psd.isAccepted()) {
          return null;
        }
        ps = psd.getSelectedService();
      } else {
        ps = findPrintService(
            "Predeterminada".equals(ptn)
                ? null
                : ptn);
      }
      if (ps == null) {
        throw new RuntimeException(
            "La impresora no "
                + "está disponible: " + ptn);
      }
    }
    PrinterDevice device;
    if ("Tickets".equals(
        impresionPredeterminada)) {
      device =
          new TicketPrinterDevice(
              context.getBean(
                  DataService.class),
              ps);
    } else if ("Normal".equals(
        impresionPredeterminada)) {
      device =
          new NormalPrinterDevice(
              context.getBean(
                  DataService.class),
              ps);
    } else {
      device =
          new PrinterDialogDevice(
              parent,
              context,
              email,
              ticketScript);
    }
    executeEscposScript(device, ticketScript);
    return device;
  }

  /**
   * Opens the ticket printer from the company settings without printing anything. Unlike
   * openPrinterForConfig, "No usar" returns null here instead of throwing.
   */
  public static PrinterDevice openTicketPrinterFromSpring(
      Window parent,
      AppContext companySelection,
      DataService dataService) {
    String impresoraTickets = loadConfigSection(
        companySelection.getCompanyId())
        .optString("impresora_tickets",
            "Predeterminada");
    PrintService ps = null;
    if ("No usar".equals(impresoraTickets)) {
      return null;
    } else if ("Mostrar dialogo"
        .equals(impresoraTickets)) {
      PrinterSelectDialog psd =
          new PrinterSelectDialog(parent,
              Arrays.asList(
                  PrinterJob.lookupPrintServices()));
      if (!psd.isAccepted()) {
        return null;
      }
      ps = psd.getSelectedService();
    } else {
      ps =
          findPrintService("Predeterminada"
              .equals(impresoraTickets) ? null
              : impresoraTickets);
    }
    if (ps == null) {
      throw new RuntimeException(
          "La impresora no está disponible");
    }
    return new TicketPrinterDevice(dataService, ps);
  }

  /**
   * Opens the normal printer from the "impresora_normal" setting without printing. Its default "No
   * usar" throws, so the setting must be configured before use; a cancelled dialog returns null.
   */
  public static PrinterDevice openNormalPrinter(
      Window parent,
      AppContext companySelection,
      DataService dataService) {
    String impresoraTickets = loadConfigSection(
        companySelection.getCompanyId())
        .optString("impresora_normal",
            "No usar");
    PrintService ps = null;
    if ("No usar".equals(impresoraTickets)) {
      throw new RuntimeException(
          "La impresora normal no se encuentra configurada");
    } else if ("Mostrar dialogo"
        .equals(impresoraTickets)) {
      PrinterSelectDialog psd =
          new PrinterSelectDialog(parent,
              Arrays.asList(
                  PrinterJob.lookupPrintServices()));
      if (!psd.isAccepted()) {
        return null;
      }
      ps = psd.getSelectedService();
    } else {
      ps =
          findPrintService("Predeterminada"
              .equals(impresoraTickets) ? null
              : impresoraTickets);
    }
    if (ps == null) {
      throw new RuntimeException(
          "La impresora no está disponible");
    }
    return new NormalPrinterDevice(dataService, ps);
  }

  /**
   * Reports whether a sale used a payment method: either its main method equals it, or, for
   * "Varios", any split entry "1" up to the object's length names it. For example, splits X and Y
   * asked about Y return true. metodoPago must not be null, since equals is called on it.
   */
  public static boolean hasMetodoPago(
      VentaDto vDto, String metodoPago) {
    boolean b =
        metodoPago.equals(
            vDto.getMetodoPago());
    if ("Varios"
        .equals(vDto.getMetodoPago())) {
      JSONObject pag =
          ExtraJsonParser.parse(
              vDto.getMpDetalle());
      for (int i = 1;
           i <= pag.length(); i++) {
        String mp =
            pag.getJSONObject(
                Integer.toString(i))
                .getString("m");
        if (metodoPago.equals(mp)) {
          return true;
        }
      }
    }
    return b;
  }
}
