/*
 * Turns each company's current received CFDI documents into payment records and drops four source
 * columns from its egreso table. applyCompanyChanges loads current documents and their
 * payment-complement movements into memory as JSONObjects, then walks the documents in issue-date
 * order. Each document becomes an account payable, a direct payment or a refund collection, and
 * its egreso row is stamped with statusbanco and tipodocumento. A second pass groups the movements
 * by payment document and posts one pagorealizado per group, linking it to the accounts payable
 * created in the first pass. That second pass reads the cuentaPorPagarIds and impuestosByEgreso
 * maps filled by the first, so the two loops must keep this order.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Migration step that runs once per company schema; DatabaseUpdate calls applyGlobalChanges and
 * applyCompanyChanges, and every change here is per company.
 */
public class ReceivedCfdiPoster extends DatabaseUpdate {
  public ReceivedCfdiPoster(ApplicationContext applicationContext) {
    // Passes a fixed BigDecimal and the application context to DatabaseUpdate.
    super(NumericUtils.newBg(2.9952), applicationContext);
  }

  /**
   * Left empty because nothing is shared across schemas; all writes go through
   * applyCompanyChanges.
   */
  @Override
  protected void applyGlobalChanges() {
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void applyCompanyChanges(EmpresaDto company, String schemaName) {
    // Any currency in this list is treated as pesos, so its amounts are copied instead of scaled
    // by a rate. The list is the comma-split alias of the MXN record with its code inserted at the
    // front, e.g. code MXN plus aliases "M.N.,Pesos" gives [MXN, M.N., Pesos].
    MonedaDto pesos = getSystemService().findMonedaByCode("MXN");
    List<String> allowedCurrencies = CollectionUtils.stringCommaToStringList(pesos.getAlias());
    allowedCurrencies.add(0, pesos.getCodigo());
    // Reads only current CFDI and CFDI 3.3 documents with their counterpart and aggregated tax
    // rows. The ascending issue-date sort makes ids drawn from cofac_sequence follow the
    // documents' date order.
    Query egresoQuery = Query
      .select(schemaName, "egreso as e")
      .setProjection(
        Projections.createList()
          .add(Projections.property("e.id"))
          .add(Projections.property("e.modalidad"))
          .add(Projections.property("e.fechaexpedicion"))
          .add(Projections.property("e.fechapago"))
          .add(Projections.property("e.aplicapara"))
          .add(Projections.property("e.deducible"))
          .add(Projections.property("e.serie"))
          .add(Projections.property("e.folio"))
          .add(Projections.property("e.formapago"))
          .add(Projections.property("e.tipocomprobante"))
          .add(Projections.property("e.metodopago"))
          .add(Projections.property("e.moneda"))
          .add(Projections.property("e.tipocambio"))
          .add(Projections.property("e.subtotal"))
          .add(Projections.property("e.descuento"))
          .add(Projections.property("e.total"))
          .add(Projections.property("e.uuid"))
          .add(Projections.property("e.simplificado"))
          .add(Projections.property("p.id", "personaId"))
          .add(Projections.property("p.nombre", "persona"))
          .add(Projections.sql("(select array_agg(ROW(nombreUnico, valor)) from [].impuestoegreso as xx where xx.egreso_id = e.id)", "impuestos"))
      )
      .leftJoin("persona as p", "p.id", "e.persona_id")
      .add(Restrictions.eq("e.status", "Vigente"))
      .add(Restrictions.or(
        Restrictions.eq("e.modalidad", "CFDI"),
        Restrictions.eq("e.modalidad", "CFDI 3.3")
      ))
      .sortAsc("e.fechaexpedicion");
    // ComprobanteRowMapper2 receives positions 1 and 2 mapped to String and BigDecimal. The loop
    // below reads "impuestos" back as a Map<String, BigDecimal> keyed by tax name.
    Map<Integer, Class<?>> typeMap = new HashMap<>();
    typeMap.put(1, String.class);
    typeMap.put(2, BigDecimal.class);
    List<JSONObject> egresos = this.queryList(egresoQuery, new ComprobanteRowMapper2(this, typeMap));
    // Loads every payment-complement movement whose payment document is current. Each row carries
    // the paid document (egresoId), the payment document (pagoId) and the pagoegreso row
    // (pagoEgresoId).
    final List<JSONObject> pagos = this.queryList(
      Query.select(schemaName, "movimientopagoegreso as e")
        .setProjection(
          Projections.createList()
            .add(Projections.property("e.egreso_id", "egresoId"))
            .add(Projections.property("e.parcialidad", "parcialidad"))
            .add(Projections.property("e.saldoanterior", "saldoanterior"))
            .add(Projections.property("e.importepagado", "importepagado"))
            .add(Projections.property("e.saldoinsoluto", "saldoinsoluto"))
            .add(Projections.property("pe.id", "pagoEgresoId"))
            .add(Projections.property("pe.egreso_id", "pagoId"))
            .add(Projections.property("pe.fechapago", "fechapago"))
            .add(Projections.property("pe.formapago", "formapago"))
            .add(Projections.property("pe.moneda", "moneda"))
            .add(Projections.property("pe.tipocambio", "tipocambio"))
            .add(Projections.property("pe.monto", "monto"))
            .add(Projections.property("pe.numerooperacion", "numerooperacion"))
            .add(Projections.property("pe.cuentaemisor_id", "cuentaemisorId"))
            .add(Projections.property("pe.cuentareceptor_id", "cuentareceptorId"))
            .add(Projections.property("pe.tipocadena", "tipocadena"))
            .add(Projections.property("pe.certificadopago", "certificadopago"))
            .add(Projections.property("pe.cadenapago", "cadenapago"))
            .add(Projections.property("pe.sellopago", "sellopago"))
        )
        .add(Restrictions.eq("egr.status", "Vigente"))
        .leftJoin("pagoegreso as pe", "pe.id", "e.pagoegreso_id")
        .leftJoin("egreso as egr", "egr.id", "pe.egreso_id"),
      new PaymentComplementRowMapper(this)
    );
    // Index by id so the second pass can find a paid document's serie, folio and uuid. An id
    // missing from egresos, because it is not current or not CFDI, has no entry here.
    Map<Integer, JSONObject> egresoById = new HashMap<>();
    egresos.forEach(it -> egresoById.put(it.getInt("id"), it));
    Map<Integer, List<JSONObject>> movimientosByEgreso = new HashMap<>();
    Map<Integer, List<JSONObject>> movimientosByPago = new HashMap<>();
    // One movement goes into two groups. Grouping by paid document gives the amounts used in the
    // account-payable totals; grouping by payment document gives one posted payment per
    // complement.
    for (JSONObject movimiento : pagos) {
      int key = movimiento.getInt("egresoId");
      List<JSONObject> list = movimientosByEgreso.get(key);
      if (list == null) {
        movimientosByEgreso.put(key, list = new ArrayList<>());
      }
      list.add(movimiento);
      key = movimiento.getInt("pagoId");
      list = movimientosByPago.get(key);
      if (list == null) {
        movimientosByPago.put(key, list = new ArrayList<>());
      }
      list.add(movimiento);
    }
    Map<Integer, Integer> cuentaPorPagarIds = new HashMap<>();
    Map<Integer, JSONObject> impuestosByEgreso = new HashMap<>();
    // A single timestamp is shared by every creacion value written in this run.
    Date now = new Date();
    for (JSONObject document : egresos) {
      int id = document.getInt("id");
      String tipoComprobante = document.getString("tipoComprobante");
      String modalidad = document.getString("modalidad");
      // Payment documents get no posting of their own; they are handled through movimientosByPago
      // in the second pass.
      if ("pago".equals(tipoComprobante)) {
        continue;
      }
      if ("CFDI".equals(modalidad) && !document.has("fechaPago")) {
        continue;
      }
      String metodoPago = document.getString("metodoPago");
      // && binds tighter than ||, so a CFDI 3.3 traslado is always skipped, while a single-payment
      // document is skipped only when it has no payment date.
      if ("CFDI 3.3".equals(modalidad) && ("traslado".equals(tipoComprobante) || metodoPago.startsWith(PaymentCatalog.SINGLE_PAYMENT.getName()) && !document.has("fechaPago"))) {
        continue;
      }
      String formaPago = resolvePaymentForm(modalidad, document);
      BigDecimal subtotal = document.getBigDecimal("subtotal");
      BigDecimal descuento = document.has("descuento") ? document.getBigDecimal("descuento") : NumericUtils.ZERO;
      BigDecimal total = document.getBigDecimal("total");
      String moneda = document.has("moneda") ? document.getString("moneda") : "MXN";
      BigDecimal tipoCambio = document.has("tipoCambio") ? document.getBigDecimal("tipoCambio") : null;
      // Rule for a direct copy: a peso currency, no rate, or a rate equal to one. Otherwise
      // amounts are multiplied by tipoCambio, e.g. a total of 116 at a rate of 20 gives a totalMxn
      // of 2320.
      boolean moneyConversionNotRequired = allowedCurrencies.contains(moneda) || tipoCambio == null || NumericUtils.eq(tipoCambio, NumericUtils.ONE);
      BigDecimal importe = NumericUtils.bgDel(
        moneyConversionNotRequired ? subtotal : NumericUtils.bgMuliply(subtotal, tipoCambio),
        moneyConversionNotRequired ? descuento : NumericUtils.bgMuliply(descuento, tipoCambio)
      );
      BigDecimal totalMxn = moneyConversionNotRequired ? total : NumericUtils.bgMuliply(total, tipoCambio);
      JSONObject impuestosRoot = new JSONObject();
      JSONObject impuestos = new JSONObject();
      JSONObject oriJson = null;
      // A stored "simplificado" JSON overrides the computed amount with "impo" and supplies the
      // three VAT bases when present. Without it, all three bases start at zero. Its "ori" object
      // is saved for the egreso update further on.
      if (document.has("simplificado")) {
        JSONObject simplificado = new JSONObject(document.getString("simplificado"));
        if (simplificado.has("impo")) {
          impuestos.put("imp", simplificado.getBigDecimal("impo"));
        } else {
          impuestos.put("imp", importe);
        }
        if (simplificado.has("base_iva_gral")) {
          impuestos.put("base_iva_gral", simplificado.getBigDecimal("base_iva_gral"));
        }
        if (simplificado.has("base_iva_cero")) {
          impuestos.put("base_iva_cero", simplificado.getBigDecimal("base_iva_cero"));
        }
        if (simplificado.has("base_iva_exento")) {
          impuestos.put("base_iva_exento", simplificado.getBigDecimal("base_iva_exento"));
        }
        if (simplificado.has("ori")) {
          oriJson = simplificado.getJSONObject("ori");
        }
      } else {
        impuestos.put("imp", importe);
        impuestos.put("base_iva_gral", NumericUtils.ZERO);
        impuestos.put("base_iva_cero", NumericUtils.ZERO);
        impuestos.put("base_iva_exento", NumericUtils.ZERO);
      }
      // Each tax is recorded at its peso value before the filters, so zero or negative taxes and
      // "IVA RET" still appear in the entry. They just do not set base_iva_gral.
      if (document.has("impuestos")) {
        Map<String, BigDecimal> impuestosMap = (Map<String, BigDecimal>) document.get("impuestos");
        for (String nombreImpuesto : impuestosMap.keySet()) {
          BigDecimal valor = impuestosMap.get(nombreImpuesto);
          impuestos.put(nombreImpuesto, moneyConversionNotRequired ? valor : NumericUtils.bgMuliply(valor, tipoCambio));
          if (NumericUtils.lteZero(valor)) {
            continue;
          }
          if ("IVA RET".equals(nombreImpuesto)) {
            continue;
          }
          // Any positive tax whose name starts with "IVA" resets base_iva_gral to valor divided by
          // 0.16, e.g. 16 gives a base of 100. With several such taxes the last one read wins.
          if (nombreImpuesto.startsWith("IVA")) {
            impuestos.put("base_iva_gral", NumericUtils.bgDivide(valor, NumericUtils.newBg(0.16)));
          }
        }
      }
      // impuestosRoot wraps this single document under its id for this document's own posting. The
      // same impuestos object is kept in impuestosByEgreso for the payment-complement pass.
      impuestosRoot.put(Integer.toString(id), impuestos);
      impuestosByEgreso.put(id, impuestos);
      // Documents that are not settled directly become accounts payable
      if (!(
        "CFDI".equals(modalidad)
          || ("CFDI 3.3".equals(modalidad) && metodoPago.startsWith(PaymentCatalog.SINGLE_PAYMENT.getName()))
          || ("CFDI 3.3".equals(modalidad) && metodoPago.startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()) && "egreso".equals(tipoComprobante))
      )) {
        // Only CFDI 3.3 documents reach this block; the negated condition keeps out plain CFDI
        // documents, single-payment documents, and deferred-payment egreso documents. Their paid
        // amount is the sum of all complement movements that name them, each converted with that
        // movement's own currency and rate.
        List<JSONObject> cobros = movimientosByEgreso.containsKey(id) ? movimientosByEgreso.get(id) : Collections.emptyList();
        BigDecimal pagadoMxn = NumericUtils.ZERO;
        BigDecimal pagado = NumericUtils.ZERO;
        for (JSONObject pago : cobros) {
          BigDecimal importePagado = pago.getBigDecimal("importepagado");
          String monedaPago = pago.getString("moneda");
          BigDecimal tipoCambioPago = pago.has("tipocambio") ? pago.getBigDecimal("tipocambio") : null;
          boolean moneyConversionNotRequired2 = allowedCurrencies.contains(monedaPago) || tipoCambioPago == null || NumericUtils.eq(tipoCambioPago, NumericUtils.ONE);
          if (moneyConversionNotRequired2) {
            pagadoMxn = NumericUtils.bgAdd(pagadoMxn, importePagado);
          } else {
            pagadoMxn = NumericUtils.bgAdd(pagadoMxn, NumericUtils.bgMuliply(importePagado, tipoCambioPago));
          }
          pagado = NumericUtils.bgAdd(pagado, importePagado);
        }
        // Status comes from the peso totals. Paid at least totalMxn gives Pagada, any positive
        // amount below that gives Abonada, and nothing paid stays Por Pagar. For example, 400 paid
        // against 1000 gives Abonada.
        String estatus = "Por Pagar";
        if (NumericUtils.gte(pagadoMxn, totalMxn)) {
          estatus = "Pagada";
        } else if (NumericUtils.gtZero(pagadoMxn)) {
          estatus = "Abonada";
        }
        // Each inserted row draws a fresh id from cofac_sequence through queryCount.
        int cxpId = this.queryCount(Query.fromSequence(schemaName, "cofac_sequence"));
        String concepto = "CFDI " + CfdiReportUtils.buildDocumentLabel(document.optString("serie"), document.optString("folio"), document.optString("uuid"));
        this.execute(
          Query.insert(schemaName, "cuentaporpagar")
            .addValue("id", cxpId)
            .addValue("creacion", now)
            .addValue("fecha", document.get("fechaExpedicion"))
            .addValue("concepto", concepto)
            .addValue("origen", "CfdiRecibido")
            .addValue("egreso_id", id)
            .addValue("ingreso_id", null)
            .addValue("beneficiario_id", document.getInt("personaId"))
            .addValue("total", total)
            .addValue("pagado", pagado)
            .addValue("totalmxn", totalMxn)
            .addValue("pagadomxn", pagadoMxn)
            .addValue("status", estatus)
            .addValue("polizapasivo_id", null)
            .addValue("polizacancelacion_id", null)
            .addValue("comentarios", null)
        );
        // Marks the source document as an account payable with the same status written to
        // cuentaporpagar. The "extra" column is written only when the simplified data had an "ori"
        // object.
        Query updateEgreso = Query.update(schemaName, "egreso")
          .addValue("statusbanco", estatus)
          .addValue("tipodocumento", "CxP")
          .add(Restrictions.eq("id", id));
        if (oriJson != null) {
          JSONObject divOri = new JSONObject();
          divOri.put("div_ori", oriJson);
          updateEgreso.addValue("extra", divOri.toString());
        }
        this.execute(updateEgreso);
        // Recording the id is what lets the second pass post payments against this document. A
        // document missing from this map blocks every complement that pays it.
        cuentaPorPagarIds.put(id, cxpId);
        continue;
      }
      String documento = CfdiReportUtils.buildDocumentLabel(document.optString("serie"), document.optString("folio"), document.optString("uuid"));
      // Ingreso and traslado documents that reach this point are treated as already paid. Each
      // becomes one pagorealizado for its full total on fechaPago, and the egreso is marked
      // Pagada. A CFDI 3.3 traslado never gets here because of the earlier skip.
      if ("ingreso".equals(tipoComprobante) || "traslado".equals(tipoComprobante)) {
        final int pagoId = this.queryCount(Query.fromSequence(schemaName, "cofac_sequence"));
        this.execute(
          Query.insert(schemaName, "pagorealizado")
            .addValue("id", pagoId)
            .addValue("creacion", now)
            .addValue("egreso_id", id)
            .addValue("ingreso_id", null)
            .addValue("beneficiario_id", document.getInt("personaId"))
            .addValue("concepto", "CFDI " + documento)
            .addValue("tipodocumento", "CfdiRecibido")
            .addValue("aplicapara", document.opt("aplicaPara"))
            .addValue("deducible", document.opt("deducible"))
            .addValue("fechapago", document.get("fechaPago"))
            .addValue("formapago", formaPago)
            .addValue("numerooperacion", "")
            .addValue("monto", document.get("total"))
            .addValue("moneda", moneda)
            .addValue("tipocambio", tipoCambio)
            .addValue("cuentaemisor_id", null)
            .addValue("cuentareceptor_id", null)
            .addValue("poliza_id", null)
            .addValue("montomxn", totalMxn)
            .addValue("impuestosmxn", impuestosRoot.toString())
            .addValue("recibido_id", null)
            .addValue("movimientos", null)
        );
        // Same egreso stamping as the account-payable branch, but with Pagada and Pago.
        Query updateEgreso = Query.update(schemaName, "egreso")
          .addValue("statusbanco", "Pagada")
          .addValue("tipodocumento", "Pago")
          .add(Restrictions.eq("id", id));
        if (oriJson != null) {
          JSONObject divOri = new JSONObject();
          divOri.put("div_ori", oriJson);
          updateEgreso.addValue("extra", divOri.toString());
        }
        this.execute(updateEgreso);
        continue;
      }
      // Only egreso documents with a payment date continue to a collection record; any other type
      // is left without a posting.
      if (!"egreso".equals(tipoComprobante)) {
        continue;
      }
      // For CFDI 3.3 deferred-payment egreso documents the date may be absent; plain CFDI
      // documents already passed the earlier fechaPago check.
      if (!document.has("fechaPago")) {
        continue;
      }
      // An egreso document paid directly is recorded as money coming back, a cobrorealizado for
      // its full total. Its deducible flag is stored as acumulable.
      int cobroId = this.queryCount(Query.fromSequence(schemaName, "cofac_sequence"));
      this.execute(
        Query.insert(schemaName, "cobrorealizado")
          .addValue("id", cobroId)
          .addValue("creacion", now)
          .addValue("ingreso_id", null)
          .addValue("egreso_id", id)
          .addValue("cliente_id", document.getInt("personaId"))
          .addValue("concepto", "CFDI Recibido " + documento)
          .addValue("tipodocumento", "CfdiRecibido")
          .addValue("aplicapara", document.opt("aplicaPara"))
          .addValue("acumulable", document.opt("deducible"))
          .addValue("fechapago", document.get("fechaPago"))
          .addValue("formapago", formaPago)
          .addValue("numerooperacion", "")
          .addValue("monto", document.get("total"))
          .addValue("moneda", moneda)
          .addValue("tipocambio", tipoCambio)
          .addValue("cuentaemisor_id", null)
          .addValue("cuentareceptor_id", null)
          .addValue("extra", null)
          .addValue("poliza_id", null)
          .addValue("montomxn", totalMxn)
          .addValue("impuestosmxn", impuestosRoot.toString())
      );
      // Sets statusbanco Devuelta and tipodocumento Cobro on the egreso row, reusing the "ori"
      // handling of the other branches.
      Query updateIngreso = Query.update(schemaName, "egreso")
        .addValue("statusbanco", "Devuelta")
        .addValue("tipodocumento", "Cobro")
        .add(Restrictions.eq("id", id));
      if (oriJson != null) {
        JSONObject divOri = new JSONObject();
        divOri.put("div_ori", oriJson);
        updateIngreso.addValue("extra", divOri.toString());
      }
      this.execute(updateIngreso);
    }
    // One payment per payment complement, only when every paid document has an account payable
    for (int egreso : movimientosByPago.keySet()) {
      // The group key is the payment document's egreso id, but beneficiary, aplicaPara and
      // deducible come from the document paid by the first movement. Amount, currency, rate, date,
      // form and accounts also come from that first movement.
      List<JSONObject> movimientos = movimientosByPago.get(egreso);
      JSONObject primero = movimientos.get(0);
      JSONObject document = egresoById.get(primero.getInt("egresoId"));
      BigDecimal monto = primero.getBigDecimal("monto");
      String moneda = primero.getString("moneda");
      BigDecimal tipoCambio = primero.has("tipocambio") ? primero.getBigDecimal("tipocambio") : null;
      // One currency decision covers the whole complement, so every paid amount in the group is
      // converted with the first movement's rate.
      boolean moneyConversionNotRequired = allowedCurrencies.contains(moneda) || tipoCambio == null || NumericUtils.eq(tipoCambio, NumericUtils.ONE);
      BigDecimal totalMxn = NumericUtils.ZERO;
      JSONObject impuestos = new JSONObject();
      StringBuilder concepto = new StringBuilder("CFDI ");
      boolean doNotPost = false;
      // If any paid document has no account payable, the loop stops before any write. The
      // complement is then skipped whole and nothing is partly posted.
      for (JSONObject movimiento : movimientos) {
        JSONObject egresoPagado = egresoById.get(movimiento.get("egresoId"));
        if (!cuentaPorPagarIds.containsKey(movimiento.get("egresoId"))) {
          doNotPost = true;
          break;
        }
        // "CFDI " is five characters, so the separator is added from the second label on. Two
        // documents give "CFDI A-1, B-2".
        if (concepto.length() > 5) {
          concepto.append(", ");
        }
        concepto.append(CfdiReportUtils.buildDocumentLabel(egresoPagado.optString("serie"), egresoPagado.optString("folio"), egresoPagado.optString("uuid")));
        BigDecimal importePagado = movimiento.getBigDecimal("importepagado");
        // montomxn is the sum of the converted paid amounts, while monto keeps the first
        // movement's original amount.
        totalMxn = NumericUtils.bgAdd(totalMxn, moneyConversionNotRequired ? importePagado : NumericUtils.bgMuliply(importePagado, tipoCambio));
        JSONObject impuestosEgreso = impuestosByEgreso.get(egresoPagado.getInt("id"));
        impuestos.put(Integer.toString(egresoPagado.getInt("id")), impuestosEgreso);
      }
      if (doNotPost) {
        continue;
      }
      // Inserts the combined payment. A zero account id from the movement is written as null, and
      // recibido_id points back to the payment document.
      int pagoId = this.queryCount(Query.fromSequence(schemaName, "cofac_sequence"));
      this.execute(
        Query.insert(schemaName, "pagorealizado")
          .addValue("id", pagoId)
          .addValue("creacion", now)
          .addValue("egreso_id", null)
          .addValue("ingreso_id", null)
          .addValue("beneficiario_id", document.getInt("personaId"))
          .addValue("concepto", concepto.toString())
          .addValue("tipodocumento", "CxP")
          .addValue("aplicapara", document.opt("aplicaPara"))
          .addValue("deducible", document.opt("deducible"))
          .addValue("fechapago", primero.get("fechapago"))
          .addValue("formapago", primero.get("formapago"))
          .addValue("numerooperacion", primero.opt("numerooperacion") != null ? primero.opt("numerooperacion") : "")
          .addValue("monto", monto)
          .addValue("moneda", moneda)
          .addValue("tipocambio", tipoCambio)
          .addValue("cuentaemisor_id", primero.getInt("cuentaemisorId") == 0 ? null : primero.getInt("cuentaemisorId"))
          .addValue("cuentareceptor_id", primero.getInt("cuentareceptorId") == 0 ? null : primero.getInt("cuentareceptorId"))
          .addValue("poliza_id", null)
          .addValue("montomxn", totalMxn)
          .addValue("impuestosmxn", impuestos.toString())
          .addValue("recibido_id", egreso)
          .addValue("movimientos", null)
      );
      // Links every pagoegreso row in the group to the new payment, one update per movement.
      for (JSONObject movimiento : movimientos) {
        this.execute(
          Query.update(schemaName, "pagoegreso")
            .addValue("pagorealizado_id", pagoId)
            .add(Restrictions.eq("id", movimiento.getInt("pagoEgresoId")))
        );
      }
      // The payment document itself is stamped Pagada / CxP, separately from the documents it
      // pays.
      this.execute(Query.update(schemaName, "egreso")
        .addValue("statusbanco", "Pagada")
        .addValue("tipodocumento", "CxP")
        .add(Restrictions.eq("id", egreso))
      );
      // Each movement becomes a row against its document's account payable, with the installment
      // number and balances copied unchanged. Currency and rate come from the first paid document,
      // not the movement. The lookup cannot miss because the check above already confirmed every
      // egresoId is in cuentaPorPagarIds.
      for (JSONObject movimiento : movimientos) {
        int parcialidad = movimiento.getInt("parcialidad");
        BigDecimal saldoanterior = movimiento.getBigDecimal("saldoanterior");
        BigDecimal importepagado = movimiento.getBigDecimal("importepagado");
        BigDecimal saldoinsoluto = movimiento.getBigDecimal("saldoinsoluto");
        int cxp = cuentaPorPagarIds.get(movimiento.get("egresoId"));
        int cxpmovimiento = this.queryCount(Query.fromSequence(schemaName, "cofac_sequence"));
        this.execute(
          Query.insert(schemaName, "cuentaporpagarmovimiento")
            .addValue("id", cxpmovimiento)
            .addValue("cuenta_id", cxp)
            .addValue("pagorealizado_id", pagoId)
            .addValue("moneda", document.getString("moneda"))
            .addValue("tipocambio", document.has("tipoCambio") ? document.getBigDecimal("tipoCambio") : null)
            .addValue("parcialidad", parcialidad)
            .addValue("saldoanterior", saldoanterior)
            .addValue("importepagado", importepagado)
            .addValue("saldoinsoluto", saldoinsoluto)
        );
      }
    }
    // Runs only after both passes have read these values from the in-memory rows. Once the columns
    // are gone, the egreso query above can no longer find them in this schema.
    this.executeSql("alter table " + schemaName + ".egreso drop column fechapago");
    this.executeSql("alter table " + schemaName + ".egreso drop column aplicapara");
    this.executeSql("alter table " + schemaName + ".egreso drop column deducible");
    this.executeSql("alter table " + schemaName + ".egreso drop column simplificado");
  }

  /**
   * Yields the payment-form value written to pagorealizado and cobrorealizado. For CFDI 3.3 it
   * returns the document's formaPago unchanged. For plain CFDI it maps the free-text metodoPago by
   * lower-cased substring, testing in order efectivo, cheque, transferencia, crédito, débito, and
   * the first match wins. For example, "Tarjeta de Crédito" maps to the credit-card key. Text
   * matching none of them is returned as written.
   */
  private String resolvePaymentForm(String modalidad, JSONObject document) {
    String formaPago = null;
    if ("CFDI".equals(modalidad)) {
      formaPago = document.getString("metodoPago");
      if (formaPago.toLowerCase().contains("efectivo")) {
        formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.cash);
      } else if (formaPago.toLowerCase().contains("cheque")) {
        formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.nominativeCheck);
      } else if (formaPago.toLowerCase().contains("transferencia")) {
        formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.electronicFundsTransfer);
      } else if (formaPago.toLowerCase().contains("crédito")) {
        formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.creditCard);
      } else if (formaPago.toLowerCase().contains("débito")) {
        formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.debitCard);
      }
    } else {
      formaPago = document.getString("formaPago");
    }
    return formaPago;
  }

}
