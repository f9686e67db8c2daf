/*
 * Migrates every current (Vigente) CFDI income voucher in one company schema into receivable,
 * payable and payment records, then drops four columns from the ingreso table. applyCompanyChanges
 * first loads vouchers, payment movements, payroll perceptions and payroll deductions, and indexes
 * them in maps by id. A first pass over the vouchers, in issue-date order, groups payroll vouchers
 * by period and creates a receivable or a direct collection or payment for each of the others. A
 * second pass books each payment voucher against the receivables created earlier, using the shared
 * maps cuentaByIngreso and impuestosByIngreso. A third pass settles each payroll group, and the
 * column drops run last because the opening query reads those columns.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Schema update step built on DatabaseUpdate; all of its work happens in applyCompanyChanges,
 * which is called with each company and its schema name.
 */
public class IngresoPoster extends DatabaseUpdate {

    /**
     * Forwards a fixed BigDecimal and the Spring context to DatabaseUpdate.
     */
    public IngresoPoster(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9951), applicationContext);
    }

    /**
     * Left empty, so nothing changes outside the per-company schemas.
     */
    @Override
    protected void applyGlobalChanges() {
    }
    
    /**
     * Runs once per company schema; every query, insert and column drop below is qualified with
     * that schema.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // The MXN catalog entry supplies the code and aliases that count as national currency in
        // the later mxn checks.
        final MonedaDto monedaCatalogo = getGlobalService().findMonedaByCode("MXN");
        // Builds the list of national currency names from the comma-separated alias text and puts
        // the code itself at index 0, so a voucher or payment whose moneda is "MXN" or any alias
        // keeps its amounts unconverted.
        final List<String> monedas = CollectionUtils.stringCommaToStringList(monedaCatalogo.getAlias());
        monedas.add(0, monedaCatalogo.getCodigo());
        
        // Current vouchers of both CFDI modalities, left-joined to their person and payroll so
        // that fields may be absent. The rows are sorted by fechaexpedicion, so groups and concept
        // labels are built in issue order. The impuestos subquery gathers the tax name/value pairs
        // of each voucher into one array column.
        final Query ingresos = Query.select(schema, "ingreso as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.modalidad"))
                        .add(Projections.property("e.categoria"))
                        .add(Projections.property("e.fechaexpedicion"))
                        .add(Projections.property("e.fechapago"))
                        .add(Projections.property("e.aplicapara"))
                        .add(Projections.property("e.acumulable"))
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
                        .add(Projections.property("e.extra"))
                        .add(Projections.property("n.fechainicialpago", "nominaFechaInicialPago"))
                        .add(Projections.property("n.fechafinalpago", "nominaFechaFinalPago"))
                        .add(Projections.property("n.fechapago", "nominaFechaPago"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.nombre", "persona"))
                        .add(Projections.sql("(select array_agg(ROW(nombreUnico, valor)) from [].impuestoingreso as xx where xx.ingreso_id = e.id)", "impuestos"))
                )
                .leftJoin("persona as p", "p.id", "e.persona_id")
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .add(
                        Restrictions.eq("e.status", "Vigente")
                )
                .add(
                        Restrictions.or(
                                Restrictions.eq("e.modalidad", "CFDI"),
                                Restrictions.eq("e.modalidad", "CFDI 3.3")
                        )
                )
                .sortAsc("e.fechaexpedicion");
        
        // Passed to ComprobanteRowMapper; positions 1 and 2 are paired with String and BigDecimal,
        // the same types as the name/value pairs that are later read from impuestos as a Map of
        // String to BigDecimal.
        final Map<Integer,Class<?>> conversions = new HashMap<>();
        conversions.put(1, String.class);
        conversions.put(2, BigDecimal.class);
        
        final List<JSONObject> ingresosSql = queryList(ingresos, new ComprobanteRowMapper(this, conversions));
        // One row per payment movement: ingresoId is the voucher being paid, while pagoId is the
        // voucher that issued the payment (pagoingreso.ingreso_id). The Vigente filter applies to
        // that issuing voucher, and the pi.* columns repeat the payment header on each of its
        // movements.
        final List<JSONObject> pagos = queryList(Query.select(schema, "movimientopagoingreso as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.ingreso_id", "ingresoId"))
                        .add(Projections.property("e.parcialidad", "parcialidad"))
                        .add(Projections.property("e.saldoanterior", "saldoanterior"))
                        .add(Projections.property("e.importepagado", "importepagado"))
                        .add(Projections.property("e.saldoinsoluto", "saldoinsoluto"))
                        .add(Projections.property("pi.id", "pagoIngresoId"))
                        .add(Projections.property("pi.ingreso_id", "pagoId"))
                        .add(Projections.property("pi.fechapago", "fechapago"))
                        .add(Projections.property("pi.formapago", "formapago"))
                        .add(Projections.property("pi.moneda", "moneda"))
                        .add(Projections.property("pi.tipocambio", "tipocambio"))
                        .add(Projections.property("pi.monto", "monto"))
                        .add(Projections.property("pi.numerooperacion", "numerooperacion"))
                        .add(Projections.property("pi.cuentaemisor_id", "cuentaemisorId"))
                        .add(Projections.property("pi.cuentareceptor_id", "cuentareceptorId"))
                        .add(Projections.property("pi.tipocadena", "tipocadena"))
                        .add(Projections.property("pi.certificadopago", "certificadopago"))
                        .add(Projections.property("pi.cadenapago", "cadenapago"))
                        .add(Projections.property("pi.sellopago", "sellopago"))
                )
                .add(
                        Restrictions.eq("ing.status", "Vigente")
                )
                .leftJoin("pagoingreso as pi", "pi.id", "e.pagoingreso_id")
                .leftJoin("ingreso as ing", "ing.id", "pi.ingreso_id")
                , 
                new PaymentRowMapper()
        );
        
        // One PartidaRowMapper serves both queries. Perception and deduction lines carry no
        // voucher id of their own, so each line is linked to a voucher through the shared
        // nomina_id.
        final PartidaRowMapper partidaRowMapper = new PartidaRowMapper(this);
        final List<JSONObject> percepciones = queryList(Query.select(schema, "percepcion as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.satclave"))
                        .add(Projections.property("e.importegravado"))
                        .add(Projections.property("e.importeexento"))
                        .add(Projections.property("i.id", "ingresoId"))
                )
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id"), partidaRowMapper
        );
        final List<JSONObject> deducciones = queryList(Query.select(schema, "deduccion as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.satclave"))
                        .add(Projections.property("e.importegravado"))
                        .add(Projections.property("e.importeexento"))
                        .add(Projections.property("i.id", "ingresoId"))
                )
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id"), partidaRowMapper
        );
        
        // Lookup used by the second pass to reach the paid voucher of each payment movement.
        final Map<Integer,JSONObject> ingresoById = new HashMap<>();
        for (final JSONObject ingreso : ingresosSql) {
            ingresoById.put(ingreso.getInt("id"), ingreso);
        }

        // Each movement goes into two groupings: by paid voucher, to sum what has been collected
        // on a receivable, and by payment voucher, so that the second pass writes one collection
        // per payment voucher.
        final Map<Integer,List<JSONObject>> pagoByIngresoId = new HashMap<>();
        final Map<Integer,List<JSONObject>> pagoByPagoId = new HashMap<>();
        for (final JSONObject pago : pagos) {
            final int ingresoId = pago.getInt("ingresoId");
            List<JSONObject> ps = pagoByIngresoId.get(ingresoId);
            if (ps == null) {
                pagoByIngresoId.put(ingresoId, ps = new ArrayList<>());
            }
            ps.add(pago);
            
            final int pagoId = pago.getInt("pagoId");
            List<JSONObject> pi = pagoByPagoId.get(pagoId);
            if (pi == null) {
                pagoByPagoId.put(pagoId, pi= new ArrayList<>());
            }
            pi.add(pago);
        }
        
        // Perception lines grouped by voucher id for the payroll totals in the third pass.
        final Map<Integer,List<JSONObject>> percepcionesByIngresoId = new HashMap<>();
        for (final JSONObject percepcion : percepciones) {
            final int ingresoId = percepcion.getInt("ingresoId");
            List<JSONObject> partidas = percepcionesByIngresoId.get(ingresoId);
            if (partidas == null) {
                percepcionesByIngresoId.put(ingresoId, partidas = new ArrayList<>());
            }
            partidas.add(percepcion);
        }
        // Deduction lines grouped the same way as the perceptions.
        final Map<Integer,List<JSONObject>> deduccionesByIngresoId = new HashMap<>();
        for (final JSONObject deduccion : deducciones) {
            final int ingresoId = deduccion.getInt("ingresoId");
            List<JSONObject> partidas = deduccionesByIngresoId.get(ingresoId);
            if (partidas == null) {
                deduccionesByIngresoId.put(ingresoId, partidas = new ArrayList<>());
            }
            partidas.add(deduccion);
        }
        
        // State filled by the first pass and read later: nominas holds payroll vouchers per period
        // key, nominaAplicapara and nominaAcumulable hold the values of the first voucher in each
        // group, cuentaByIngreso maps each voucher to its new receivable id, and
        // impuestosByIngreso keeps the tax JSON built for each non-payroll voucher.
        final Map<String,List<JSONObject>> nominas = new HashMap<>();
        final Map<String,String> nominaAplicapara = new HashMap<>();
        final Map<String,String> nominaAcumulable = new HashMap<>();
        final Map<Integer,Integer> cuentaByIngreso = new HashMap<>();
        final Map<Integer,JSONObject> impuestosByIngreso = new HashMap<>();
        
        // A single timestamp fills every creacion column written by this run.
        final Date now = new Date();
        for (final JSONObject ingreso : ingresosSql) {
            final int ingresoId = ingreso.getInt("id");
            final String tipoComprobante = ingreso.getString("tipoComprobante");
            final String modalidad = ingreso.getString("modalidad");
            final String categoria = ingreso.getString("categoria");
            // Payment vouchers get nothing in this pass; their movements are booked in the second
            // pass through pagoByPagoId.
            if ("pago".equals(tipoComprobante)) {
                // Los comprobantes de pago se omiten
            } else if (
                    ("CFDI".equals(modalidad) && "Nómina".equals(categoria))
                    || ("CFDI 3.3".equals(modalidad) && "nomina".equals(tipoComprobante))
            ) {
                // Payroll vouchers without a payment date are left out of every group, so no
                // payable is created for them.
                if (!ingreso.has("fechaPago")) {
                    continue;
                }
                // The group key joins the formatted start, end and payment dates of the payroll
                // with "|", so vouchers that share all three dates settle together in one payable.
                final String nominaKey = 
                    FormatUtils.SimpleDateFormat.format(ingreso.get("nominaFechaInicialPago")) + "|" +
                    FormatUtils.SimpleDateFormat.format(ingreso.get("nominaFechaFinalPago")) + "|" +
                    FormatUtils.SimpleDateFormat.format(ingreso.get("nominaFechaPago"))
                ;
                // Only the first voucher of a new group sets the group's aplicapara and
                // acumulable; later vouchers in the same group do not change them.
                List<JSONObject> nomina = nominas.get(nominaKey);
                if (nomina == null) {
                    nominas.put(nominaKey, nomina = new ArrayList<>());
                    nominaAplicapara.put(nominaKey, ingreso.optString("aplicaPara"));
                    nominaAcumulable.put(nominaKey, ingreso.optString("acumulable"));
                }
                nomina.add(ingreso);
            } else if ("CFDI".equals(modalidad) && !ingreso.has("fechaPago")){
                continue;
            } else {
                // From here only non-payroll vouchers remain: plain CFDI with a payment date, or
                // CFDI 3.3 of another type.
                final String metodoPago = ingreso.getString("metodoPago");
                // CFDI 3.3 transfer vouchers, and single-payment (PUE) vouchers that have no
                // payment date, produce no record and keep their current status.
                if (
                        "CFDI 3.3".equals(modalidad) && 
                        ("traslado".equals(tipoComprobante) || 
                        (metodoPago.startsWith(PaymentCatalog.SINGLE_PAYMENT.getName()) && !ingreso.has("fechaPago")))
                ) {
                    // Son traslados o PUE sin fecha de pago
                    continue;
                }
                // Plain CFDI maps its free-text payment method to a catalog key, while CFDI 3.3
                // uses its formaPago as it stands.
                final String formapago = resolvePaymentForm(modalidad, ingreso);
                final BigDecimal subtotal = ingreso.getBigDecimal("subtotal");
                // A missing discount counts as zero and a missing currency as "MXN".
                final BigDecimal descuento = ingreso.has("descuento") ? ingreso.getBigDecimal("descuento") : NumericUtils.ZERO;
                final BigDecimal total = ingreso.getBigDecimal("total");
                String moneda = ingreso.has("moneda") ? ingreso.getString("moneda") : "MXN";
                final BigDecimal tipocambio = ingreso.has("tipoCambio")? ingreso.getBigDecimal("tipoCambio"): null;
                // Amounts are kept as they are when the currency is national, no exchange rate
                // exists, or the rate equals one. For example, "USD" with rate 20 gives mxn false,
                // and each amount below is passed through bgMuliply with 20; "USD" with rate 1
                // gives mxn true.
                final boolean mxn = monedas.contains(moneda) || tipocambio == null || NumericUtils.eq(tipocambio, NumericUtils.ONE);
                
                // The national-currency subtotal combines the converted subtotal and the converted
                // discount through bgDel; it becomes the default "imp" value below.
                final BigDecimal subtotalmxn = NumericUtils.bgDel(mxn? subtotal:NumericUtils.bgMuliply(subtotal, tipocambio),
                        mxn? descuento:NumericUtils.bgMuliply(descuento, tipocambio));
                final BigDecimal totalmxn = mxn? total:NumericUtils.bgMuliply(total, tipocambio);
                
                // Wraps the tax JSON under the voucher id as a string key, which is the shape
                // stored in impuestosmxn of direct collections and payments.
                final JSONObject cxcImpuestos = new JSONObject();
                
                final JSONObject expImpuestos = new JSONObject();
                JSONObject divOri = null;
                // When simplificado JSON text exists, "imp" comes from its "impo" value, or from
                // subtotalmxn when that is missing. Each IVA base is copied only when present, and
                // "ori" is kept in divOri to be merged into extra later. Without simplificado, all
                // three bases start at zero.
                if (ingreso.has("simplificado")) {
                    final JSONObject simplificado = new JSONObject(ingreso.getString("simplificado"));
                    if (simplificado.has("impo")) {
                        expImpuestos.put("imp", simplificado.getBigDecimal("impo"));
                    } else {
                        expImpuestos.put("imp", subtotalmxn);
                    }
                    if (simplificado.has("base_iva_gral")) {
                        expImpuestos.put("base_iva_gral", simplificado.getBigDecimal("base_iva_gral"));
                    }
                    if (simplificado.has("base_iva_cero")) {
                        expImpuestos.put("base_iva_cero", simplificado.getBigDecimal("base_iva_cero"));
                    }
                    if (simplificado.has("base_iva_exento")) {
                        expImpuestos.put("base_iva_exento", simplificado.getBigDecimal("base_iva_exento"));
                    }
                    if (simplificado.has("ori")) {
                        divOri = simplificado.getJSONObject("ori");
                    }
                } else {
                    expImpuestos.put("imp", subtotalmxn);
                    expImpuestos.put("base_iva_gral", NumericUtils.ZERO);
                    expImpuestos.put("base_iva_cero", NumericUtils.ZERO);
                    expImpuestos.put("base_iva_exento", NumericUtils.ZERO);
                }
                // Each tax is stored under its own name, converted when not national. Only a
                // positive tax whose name starts with "IVA" and is not "IVA RET" overwrites
                // base_iva_gral, using the unconverted value through bgDivide by 0.16 (an IVA of
                // 16 yields 100). A later matching key replaces an earlier one.
                if (ingreso.has("impuestos")) {
                    final Map<String,BigDecimal> impuestos = (Map<String,BigDecimal>) ingreso.get("impuestos");
                    for (final String key : impuestos.keySet()) {
                        final BigDecimal value = impuestos.get(key);
                        expImpuestos.put(key, mxn? value:NumericUtils.bgMuliply(value, tipocambio));
                        if (NumericUtils.lteZero(value) || "IVA RET".equals(key) || !key.startsWith("IVA")) {
                            continue;
                        }
                        expImpuestos.put("base_iva_gral", NumericUtils.bgDivide(value, NumericUtils.newBg(.16)));
                    }
                }
                cxcImpuestos.put(Integer.toString(ingresoId), expImpuestos);
                
                // Kept per voucher so that the collection written for a payment voucher can list
                // the taxes of every voucher it pays.
                impuestosByIngreso.put(ingresoId, expImpuestos);
                
                // Only CFDI 3.3 vouchers that are neither PUE nor a deferred-payment (PPD) egreso
                // get a receivable here. Plain CFDI, PUE vouchers and PPD egresos take the direct
                // branch below.
                if (!("CFDI".equals(modalidad) 
                        || ("CFDI 3.3".equals(modalidad) && metodoPago.startsWith(PaymentCatalog.SINGLE_PAYMENT.getName()))
                        || ("CFDI 3.3".equals(modalidad)
                            && metodoPago.startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())
                            && "egreso".equals(tipoComprobante)
                        ))
                ) {
                    final String concepto = "CFDI " + CfdiReportUtils.buildDocumentLabel(ingreso.optString("serie"), 
                                ingreso.optString("folio"), ingreso.optString("uuid"));
                    // Para PPD:
                    // 1. crear cuenta por cobrar
                    
                    final List<JSONObject> ingresoPagos = pagoByIngresoId.containsKey(ingresoId)? pagoByIngresoId.get(ingresoId): Collections.EMPTY_LIST;
                    // Sums the movements applied to this voucher: pagado in each payment's own
                    // currency, and pagadomxn converted with each payment's own rate by the same
                    // national-currency rule as above.
                    BigDecimal pagadomxn = NumericUtils.ZERO;
                    BigDecimal pagado = NumericUtils.ZERO;
                    for (final JSONObject row : ingresoPagos) {
                        final BigDecimal cobradoImporte = row.getBigDecimal("importepagado");
                        final String monedaPago = row.getString("moneda");
                        final BigDecimal monedaPagoTipoCambio = row.has("tipocambio") ? row.getBigDecimal("tipocambio") : null;
                        final boolean pagoMxn = monedas.contains(monedaPago) || monedaPagoTipoCambio == null || NumericUtils.eq(monedaPagoTipoCambio, NumericUtils.ONE);
                        if (pagoMxn) {
                            pagadomxn = NumericUtils.bgAdd(pagadomxn, cobradoImporte);
                        } else {
                            pagadomxn = NumericUtils.bgAdd(pagadomxn, NumericUtils.bgMuliply(cobradoImporte, monedaPagoTipoCambio));
                        }
                        pagado = NumericUtils.bgAdd(pagado, cobradoImporte);
                    }
                    // Status follows the national amounts. With totalmxn 1000, payments of 1000 or
                    // more give "Cobrada", 400 gives "Abonada", and no payment or a non-positive
                    // sum gives "Por Cobrar".
                    String status = "Por Cobrar";
                    if (NumericUtils.gte(pagadomxn, totalmxn)) {
                        status = "Cobrada";
                    } else if (NumericUtils.gtZero(pagadomxn)) {
                        status = "Abonada";
                    }
                    
                    // Every new row id in this migration is drawn from cofac_sequence through
                    // queryCount.
                    final int cuentaxcId = queryCount(Query.fromSequence(schema, "cofac_sequence"));

                    // movimientos records how many payment movements already apply to this
                    // receivable; they are inserted in the second pass.
                    execute(Query.insert(schema, "cuentaporcobrar")
                            .addValue("id", cuentaxcId)
                            .addValue("creacion", now)
                            .addValue("ingreso_id", ingresoId)
                            .addValue("concepto", concepto)
                            .addValue("fecha", ingreso.get("fechaExpedicion"))
                            .addValue("total", total)
                            .addValue("pagado", pagado)
                            .addValue("totalmxn", totalmxn)
                            .addValue("pagadomxn", pagadomxn)
                            .addValue("movimientos", ingresoPagos.size())
                            .addValue("status", status)
                            .addValue("polizapasivo_id", null)
                            .addValue("polizacancelacion_id", null)
                            .addValue("comentarios", null)
                    );
                    
                    // The voucher's bank status mirrors the receivable status, and tipodocumento
                    // marks it as CxC.
                    Query q = Query.update(schema, "ingreso")
                            .addValue("statusbanco", status)
                            .addValue("tipodocumento", "CxC")
                            .add(Restrictions.eq("id", ingresoId))
                            ;
                    // The simplificado "ori" object is merged as div_ori into the voucher's
                    // existing extra JSON, or into a new object when extra is absent, and only
                    // then written back.
                    if (divOri != null) {
                        final JSONObject extra = (ingreso.has("extra")?
                                new JSONObject(ingreso.getString("extra")):
                                new JSONObject()
                                );
                        extra.put("div_ori", divOri);
                        q = q.addValue("extra", extra.toString());
                    }
                    execute(q);
                    
                    // The second pass books a payment voucher only when every voucher it pays has
                    // an entry here, and it reads cuenta_id from this map.
                    cuentaByIngreso.put(ingresoId, cuentaxcId);
                } else {
                    // The label is written with a "CFDI " prefix for collections and "CFDI Emitido
                    // " for payments.
                    final String concepto = CfdiReportUtils.buildDocumentLabel(ingreso.optString("serie"), ingreso.optString("folio"), ingreso.optString("uuid"));
                    // Already settled income: one collection for the full total with the voucher's
                    // own payment date, form, currency and rate, with montomxn holding the
                    // national total.
                    if ("ingreso".equals(tipoComprobante) || "traslado".equals(tipoComprobante)) {
                        // Comprobantes ya pagados:
                        // 1. cobro realizado
                        final int cobroId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
                        // impuestosmxn stores the tax JSON keyed by this voucher's id; the
                        // numerooperacion and account columns are left blank.
                        execute(Query.insert(schema, "cobrorealizado")
                                .addValue("id", cobroId)
                                .addValue("creacion", now)
                                .addValue("ingreso_id", ingresoId)
                                .addValue("egreso_id", null)
                                .addValue("cliente_id", ingreso.getInt("personaId"))
                                .addValue("concepto", "CFDI " + concepto)
                                .addValue("tipodocumento", "CfdiEmitido")
                                .addValue("aplicapara", ingreso.opt("aplicaPara"))
                                .addValue("acumulable", ingreso.opt("acumulable"))
                                .addValue("fechapago", ingreso.get("fechaPago"))
                                .addValue("formapago", formapago)
                                .addValue("numerooperacion", "")
                                .addValue("monto", ingreso.get("total"))
                                .addValue("moneda", moneda)
                                .addValue("tipocambio", tipocambio)
                                .addValue("cuentaemisor_id", null)
                                .addValue("cuentareceptor_id", null)
                                .addValue("extra", null)
                                .addValue("poliza_id", null)
                                .addValue("montomxn", totalmxn)
                                .addValue("impuestosmxn", cxcImpuestos.toString())
                                .addValue("emitido_id", null)
                                .addValue("movimientos", null)
                        );
                        // Marks the voucher as collected, with tipodocumento "Cobro", and merges
                        // div_ori into extra as in the receivable branch.
                        Query q = Query.update(schema, "ingreso")
                                .addValue("statusbanco", "Cobrada")
                                .addValue("tipodocumento", "Cobro")
                                .add(Restrictions.eq("id", ingresoId))
                                ;
                        if (divOri != null) {
                            final JSONObject extra = (ingreso.has("extra")?
                                    new JSONObject(ingreso.getString("extra")):
                                    new JSONObject()
                                    );
                            extra.put("div_ori", divOri);
                            q = q.addValue("extra", extra.toString());
                        }
                        execute(q);
                    } else if ("egreso".equals(tipoComprobante)) {
                        // An egreso with a payment date becomes a payment made (pagorealizado).
                        // Without a date nothing is written and the voucher is left as it is, and
                        // any other voucher type reaching this branch is also left untouched.
                        if (ingreso.has("fechaPago")) {
                            // Egresos con fecha de pago:
                            // 1. pagorealizado
                            final int emitidosPagadosId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
                            // The voucher's acumulable value is written into the deducible column
                            // of the payment.
                            execute(Query.insert(schema, "pagorealizado")
                                    .addValue("id", emitidosPagadosId)
                                    .addValue("creacion", now)
                                    .addValue("egreso_id", null)
                                    .addValue("ingreso_id", ingresoId)
                                    .addValue("beneficiario_id", ingreso.getInt("personaId"))
                                    .addValue("concepto", "CFDI Emitido " + concepto)
                                    .addValue("tipodocumento", "CfdiEmitido")
                                    .addValue("aplicapara", ingreso.opt("aplicaPara"))
                                    .addValue("deducible", ingreso.opt("acumulable"))
                                    .addValue("fechapago", ingreso.get("fechaPago"))
                                    .addValue("formapago", formapago)
                                    .addValue("numerooperacion", "")
                                    .addValue("monto", ingreso.get("total"))
                                    .addValue("moneda", moneda)
                                    .addValue("tipocambio", tipocambio)
                                    .addValue("cuentaemisor_id", null)
                                    .addValue("cuentareceptor_id", null)
                                    .addValue("poliza_id", null)
                                    .addValue("montomxn", totalmxn)
                                    .addValue("impuestosmxn", cxcImpuestos.toString())
                                    .addValue("recibido_id", null)
                                    .addValue("movimientos", null)
                            );
                            // The voucher is marked "Devuelta" with tipodocumento "Pago".
                            Query q = Query.update(schema, "ingreso")
                                    .addValue("statusbanco", "Devuelta")
                                    .addValue("tipodocumento", "Pago")
                                    .add(Restrictions.eq("id", ingresoId))
                                    ;
                            if (divOri != null) {
                                final JSONObject extra = (ingreso.has("extra")?
                                        new JSONObject(ingreso.getString("extra")):
                                        new JSONObject()
                                        );
                                extra.put("div_ori", divOri);
                                q = q.addValue("extra", extra.toString());
                            }
                            execute(q);
                        }
                    }
                }
            }
        }
        // Second pass, one entry per payment voucher. The first movement, pI, supplies the payment
        // header (amount, currency, rate, date, form, accounts and stamp data), and its paid
        // voucher supplies the customer and aplicapara/acumulable values.
        for (final int pagoId : pagoByPagoId.keySet()) {
            final List<JSONObject> ps = pagoByPagoId.get(pagoId);
            final JSONObject pI = ps.get(0);
            final JSONObject ingreso = ingresoById.get(pI.getInt("ingresoId"));
            final BigDecimal monto = pI.getBigDecimal("monto");
            final String moneda = pI.getString("moneda");
            final BigDecimal tipoCambio = pI.has("tipocambio")? pI.getBigDecimal("tipocambio"):null;
            // The national-currency test uses the payment's currency and rate, and the same rate
            // converts every movement of this payment.
            final boolean mxn = monedas.contains(moneda) || tipoCambio == null || NumericUtils.eq(tipoCambio, NumericUtils.ONE);
            BigDecimal monto_mxn = NumericUtils.ZERO;
            // The stamp fields are copied into extra only when present in the first movement.
            final JSONObject pago_extra = new JSONObject();
            if (pI.has("tipocadena")) pago_extra.put("tipocadena", pI.getString("tipocadena"));
            if (pI.has("certificadopago")) pago_extra.put("certificadopago", pI.getString("certificadopago"));
            if (pI.has("cadenapago")) pago_extra.put("cadenapago", pI.getString("cadenapago"));
            if (pI.has("sellopago")) pago_extra.put("sellopago", pI.getString("sellopago"));
            
            final JSONObject impuestos = new JSONObject();
            
            // The length check works because the text starts as "CFDI " (5 characters), so ", " is
            // added only from the second label on, giving labels such as "CFDI A-1, B-2".
            final StringBuilder concepto = new StringBuilder();
            concepto.append("CFDI ");
            boolean foundDirName = false;
            for (final JSONObject pago : ps) {
                final JSONObject i = ingresoById.get(pago.get("ingresoId"));
                // Sin cuenta por cobrar para el comprobante pagado no se registra el cobro
                foundDirName = !cuentaByIngreso.containsKey(pago.get("ingresoId"));
                if (foundDirName) 
                    break;
                if (concepto.length() > 5) {
                    concepto.append(", ");
                }
                concepto.append(CfdiReportUtils.buildDocumentLabel(i.optString("serie"), i.optString("folio"), i.optString("uuid")));
                final BigDecimal monto_pago = pago.getBigDecimal("importepagado");
                // monto_mxn sums the amounts applied to each voucher, converted with the
                // payment-level rate, while monto stays the header amount.
                monto_mxn = NumericUtils.bgAdd(monto_mxn, mxn? monto_pago:NumericUtils.bgMuliply(monto_pago, tipoCambio));
                
                // Collects the tax JSON saved in the first pass for each paid voucher, keyed by
                // its id.
                final JSONObject cxcImpuestos = impuestosByIngreso.get(i.getInt("id"));
                impuestos.put(Integer.toString(i.getInt("id")), cxcImpuestos);
            }
            if (!foundDirName) {
                // Para PPD:
                // 2. crear cobro realizado
                final int cobroId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
                
                // The collection references the payment voucher through emitido_id rather than
                // ingreso_id. Stored account ids of 0 are written as null, and an absent operation
                // number becomes an empty string.
                execute(Query.insert(schema, "cobrorealizado")
                    .addValue("id", cobroId)
                    .addValue("creacion", now)
                    .addValue("ingreso_id", null)
                    .addValue("egreso_id", null)
                    .addValue("cliente_id", ingreso.getInt("personaId"))
                    .addValue("concepto", concepto.toString())
                    .addValue("tipodocumento", "CxC")
                    .addValue("aplicapara", ingreso.opt("aplicaPara"))
                    .addValue("acumulable", ingreso.opt("acumulable"))
                    .addValue("fechapago", pI.get("fechapago"))
                    .addValue("formapago", pI.get("formapago"))
                    .addValue("numerooperacion", pI.opt("numerooperacion") != null? pI.opt("numerooperacion"):"")
                    .addValue("monto", monto)
                    .addValue("moneda", moneda)
                    .addValue("tipocambio", tipoCambio)
                    .addValue("cuentaemisor_id", pI.getInt("cuentaemisorId") == 0? null:pI.getInt("cuentaemisorId"))
                    .addValue("cuentareceptor_id", pI.getInt("cuentareceptorId") == 0? null:pI.getInt("cuentareceptorId"))
                    .addValue("extra", pago_extra.toString())
                    .addValue("poliza_id", null)
                    .addValue("montomxn", monto_mxn)
                    .addValue("impuestosmxn", impuestos.toString())
                    .addValue("emitido_id", pagoId)
                    .addValue("movimientos", null)
                    );
                // Links every pagoingreso row behind these movements to the new collection.
                for (final JSONObject pago : ps) {
                    execute(Query.update(schema, "pagoingreso")
                            .addValue("cobrorealizado_id", cobroId)
                            .add(Restrictions.eq("id", pago.getInt("pagoIngresoId")))
                    );
                }
                // The payment voucher itself is marked collected, with tipodocumento CxC.
                execute(Query.update(schema, "ingreso")
                        .addValue("statusbanco", "Cobrada")
                        .addValue("tipodocumento", "CxC")
                        .add(Restrictions.eq("id", pagoId))
                );
                // Por cada pago:
                for (final JSONObject pago : ps) {
                    // 3. crear movimiento en tabla
                    final int parcialidad = pago.getInt("parcialidad");
                    final BigDecimal saldoanterior = pago.getBigDecimal("saldoanterior");
                    final BigDecimal importepagado = pago.getBigDecimal("importepagado");
                    final BigDecimal saldoinsoluto = pago.getBigDecimal("saldoinsoluto");

                    // This lookup cannot miss, since the loop above reached this point only when
                    // every paid voucher had a receivable.
                    final int cuentaxcId = cuentaByIngreso.get(pago.get("ingresoId"));
                    final int movimientoId = queryCount(Query.fromSequence(schema, "cofac_sequence"));

                    // One receivable movement per payment movement keeps that movement's
                    // instalment, previous balance, amount paid and remaining balance. The
                    // currency and rate are taken from the first paid voucher, ingreso.
                    execute(Query.insert(schema, "cuentaporcobrarmovimiento")
                            .addValue("id", movimientoId)
                            .addValue("cuenta_id", cuentaxcId)
                            .addValue("cobrorealizado_id", cobroId)
                            .addValue("moneda", ingreso.getString("moneda"))
                            .addValue("tipocambio", ingreso.has("tipoCambio")?
                                    ingreso.getBigDecimal("tipoCambio"):
                                    null)
                            .addValue("parcialidad", parcialidad)
                            .addValue("saldoanterior", saldoanterior)
                            .addValue("importepagado", importepagado)
                            .addValue("saldoinsoluto", saldoinsoluto)
                    );
                }
                
            }
        }
        // Third pass, one payable, one payment and one movement per payroll group, with every
        // amount treated as MXN.
        for (final String key : nominas.keySet()) {
            final List<JSONObject> _nomina = nominas.get(key);
            final List<Integer> ids = new ArrayList<>();
            BigDecimal total = NumericUtils.ZERO;
            final StringBuilder concepto = new StringBuilder();
            concepto.append("CFDI ");
            for (final JSONObject i : _nomina) {
                ids.add(i.getInt("id"));
                // The group total is the sum of the voucher totals, with no currency conversion.
                total = NumericUtils.bgAdd(total, i.getBigDecimal("total"));
                if (concepto.length() > 5) {
                    concepto.append(", ");
                }
                concepto.append(CfdiReportUtils.buildDocumentLabel(i.optString("serie"), i.optString("folio"), i.optString("uuid")));
            }
            
            // La fecha de pago de la nomina es la ultima parte de la llave
            final Date fecha = FormatUtils.parse(FormatUtils.SimpleDateFormat, StringUtils.substring(key, 22));
            // 1. cuenta por pagar & CxPOrigen (relacionar)
            final int cuentaxpId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
            // The payable is written as fully paid ("Pagada", pagado equal to total). A
            // beneficiary is set only when the group holds a single voucher; with several vouchers
            // it is null.
            execute(Query.insert(schema, "cuentaporpagar")
                    .addValue("id", cuentaxpId)
                    .addValue("creacion", now)
                    .addValue("fecha", fecha)
                    .addValue("concepto", concepto.toString())
                    .addValue("origen", "Nomina")
                    .addValue("egreso_id", null)
                    .addValue("ingreso_id", null)
                    .addValue("beneficiario_id", _nomina.size() > 1 ? null:_nomina.get(0).getInt("personaId"))
                    .addValue("total", total)
                    .addValue("pagado", total)
                    .addValue("totalmxn", total)
                    .addValue("pagadomxn", total)
                    .addValue("status", "Pagada")
                    .addValue("polizapasivo_id", null)
                    .addValue("polizacancelacion_id", null)
                    .addValue("comentarios", null)
            );
            // One origin row per voucher ties every voucher in the group to the single payable.
            for (final JSONObject i : _nomina) {
                final int origenId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
                execute(Query.insert(schema, "cuentaporpagarorigen")
                    .addValue("id", origenId)
                    .addValue("cuenta_id", cuentaxpId)
                    .addValue("ingreso_id", i.get("id"))
                    .addValue("egreso_id", null)
                );
            }
            // One update marks every voucher of the group at once through an IN list of their ids.
            execute(Query.update(schema, "ingreso")
                    .addValue("statusbanco", "Pagada")
                    .addValue("tipodocumento", "CxP")
                    .add(Restrictions.in("id", ids))
            );
            // 2. crear pagorealizado
            BigDecimal subsEmpleo = NumericUtils.ZERO;
            BigDecimal ptu = NumericUtils.ZERO;
            BigDecimal gravado = NumericUtils.ZERO;
            BigDecimal exento = NumericUtils.ZERO;
            
            BigDecimal isr_ret = NumericUtils.ZERO;
            
            BigDecimal opFullBonus = NumericUtils.ZERO;

            BigDecimal imss = NumericUtils.ZERO;
            BigDecimal infonavit = NumericUtils.ZERO;
            BigDecimal fonacot = NumericUtils.ZERO;
            for (final JSONObject i : _nomina) {
                final List<JSONObject> percepcionesNomina = percepcionesByIngresoId.containsKey(i.get("id"))? percepcionesByIngresoId.get(i.get("id")):Collections.EMPTY_LIST;
                final List<JSONObject> deduccionesNomina = deduccionesByIngresoId.containsKey(i.get("id"))? deduccionesByIngresoId.get(i.get("id")):Collections.EMPTY_LIST;
                for (final JSONObject p : percepcionesNomina) {
                    final String clave = p.getString("satClave");
                    final BigDecimal importeGravado = p.getBigDecimal("importeGravado");
                    final BigDecimal importeExento = p.getBigDecimal("importeExento");
                    
                    // Subsidy and annual-bonus perceptions go to sub_empl, profit sharing to ptu,
                    // and operation salary or savings fund to opFullBonus. Every other perception
                    // adds its taxed and exempt parts separately to gravado and exento.
                    if (PerceptionTypeCatalog.employmentSubsidy.getName().equals(clave) || PerceptionTypeCatalog.operationAnnualBonus.getName().equals(clave)) {
                        subsEmpleo = NumericUtils.bgAdd(subsEmpleo, importeGravado, importeExento);
                    } else if (PerceptionTypeCatalog.profitSharing.getName().equals(clave)){
                        ptu = NumericUtils.bgAdd(ptu, importeGravado, importeExento);
                    } else if (PerceptionTypeCatalog.operationSalary.getName().equals(clave) || 
                                PerceptionTypeCatalog.operationSavingsFund.getName().equals(clave)) {
                        opFullBonus = NumericUtils.bgAdd(opFullBonus, importeGravado, importeExento);
                    } else {
                        gravado = NumericUtils.bgAdd(gravado, importeGravado);
                        exento = NumericUtils.bgAdd(exento, importeExento);
                    }
                }
                for (final JSONObject d : deduccionesNomina) {
                    final String clave = d.getString("satClave");
                    final BigDecimal importeGravado = d.getBigDecimal("importeGravado");
                    final BigDecimal importeExento = d.getBigDecimal("importeExento");
                    // ISR, social security, housing credit and INFONACOT deductions each add both
                    // parts to their own total. Disability discounts and absences pass gravado and
                    // exento through bgDel, and any other deduction key is ignored.
                    if (PayrollConceptCatalog.ISR.getName().equals(clave)) {
                        isr_ret = NumericUtils.bgAdd(isr_ret, importeGravado, importeExento);
                    } else if (PayrollConceptCatalog.SOCIAL_SECURITY.getName().equals(clave)) {
                        imss = NumericUtils.bgAdd(imss, importeGravado, importeExento);
                    } else if (PayrollConceptCatalog.HOUSING_CREDIT_PAYMENT.getName().equals(clave)) {
                        infonavit = NumericUtils.bgAdd(infonavit, importeGravado, importeExento);
                    } else if (PayrollConceptCatalog.INFONACOT_PAYMENT.getName().equals(clave)) {
                        fonacot = NumericUtils.bgAdd(fonacot, importeGravado, importeExento);
                    } else if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(clave)
                            || PayrollConceptCatalog.ABSENCE.getName().equals(clave)
                            ) {
                        gravado = NumericUtils.bgDel(gravado, importeGravado);
                        exento = NumericUtils.bgDel(exento, importeExento);
                    }
                }
            }
            
            // Taxed and exempt amounts are stored with 100 as their deductible share, followed by
            // the payroll totals.
            final JSONObject pgImpuestos = new JSONObject();
            pgImpuestos.put("gravado", gravado);
            pgImpuestos.put("gravado_por_ded", NumericUtils.ONE_HUNDRED);
            pgImpuestos.put("exento", exento);
            pgImpuestos.put("exento_por_ded", NumericUtils.ONE_HUNDRED);
            pgImpuestos.put("sub_empl", subsEmpleo);
            pgImpuestos.put("ptu", ptu);
            pgImpuestos.put("isr_ret", isr_ret);
            pgImpuestos.put("imss", imss);
            pgImpuestos.put("infonavit", infonavit);
            pgImpuestos.put("fonacot", fonacot);
            
            
            // The payment is in MXN with no exchange rate, and its form is the catalog's
            // to-be-defined key. Beneficiary, aplicapara and deducible follow the group in the
            // same way as the payable.
            final int pagoId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
            execute(Query.insert(schema, "pagorealizado")
                    .addValue("id", pagoId)
                    .addValue("creacion", now)
                    .addValue("egreso_id", null)
                    .addValue("ingreso_id", null)
                    .addValue("beneficiario_id", _nomina.size() == 1 ? _nomina.get(0).getInt("personaId") : null)
                    .addValue("concepto", concepto.toString())
                    .addValue("tipodocumento", "CxP")
                    .addValue("aplicapara", nominaAplicapara.get(key))
                    .addValue("deducible", nominaAcumulable.get(key))
                    .addValue("fechapago", fecha)
                    .addValue("formapago", DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined))
                    .addValue("numerooperacion", "")
                    .addValue("monto", total)
                    .addValue("moneda", "MXN")
                    .addValue("tipocambio", null)
                    .addValue("cuentaemisor_id", null)
                    .addValue("cuentareceptor_id", null)
                    .addValue("poliza_id", null)
                    .addValue("montomxn", total)
                    .addValue("impuestosmxn", pgImpuestos.toString())
                    .addValue("recibido_id", null)
                    .addValue("movimientos", null)
            );
            // A single instalment (parcialidad 1) takes the payable from its full total down to a
            // remaining balance of zero.
            final int movimientoId = queryCount(Query.fromSequence(schema, "cofac_sequence"));
            execute(Query.insert(schema, "cuentaporpagarmovimiento")
                    .addValue("id", movimientoId)
                    .addValue("cuenta_id", cuentaxpId)
                    .addValue("pagorealizado_id", pagoId)
                    .addValue("moneda", "MXN")
                    .addValue("tipocambio", null)
                    .addValue("parcialidad", 1)
                    .addValue("saldoanterior", total)
                    .addValue("importepagado", total)
                    .addValue("saldoinsoluto", NumericUtils.ZERO)
            );
            // These link rows carry no id of their own, so nothing is drawn from the sequence for
            // them.
            for (final JSONObject i : _nomina) {
                execute(Query.insert(schema, "pagorealizadoorigen")
                    .addValue("pago_id", pagoId)
                    .addValue("ingreso_id", i.get("id"))
                    .addValue("egreso_id", null)
                );
            }
        }
        // The drops run only after every voucher has been processed, because the first query reads
        // these four columns.
        executeSql("alter table " + schema + ".ingreso drop column fechapago");
        executeSql("alter table " + schema + ".ingreso drop column aplicapara");
        executeSql("alter table " + schema + ".ingreso drop column acumulable");
        executeSql("alter table " + schema + ".ingreso drop column simplificado");
    }
    
    /**
     * Free-text matching applies only to plain CFDI. The lowercased metodoPago is checked for
     * cash, check, transfer, credit and debit wording in that order, and the first match wins, so
     * text that mentions both "cheque" and "transferencia" maps to check. Text with no match is
     * returned unchanged. CFDI 3.3 returns formaPago as stored, and org.json's getString throws if
     * that key is absent.
     */
    private String resolvePaymentForm(final String modalidad, final JSONObject ingreso) {
        String forma = null;
        if ("CFDI".equals(modalidad)) {
            String tmp = ingreso.getString("metodoPago");
            if (tmp.toLowerCase().contains("efectivo")) {
                forma = DescriptionCatalog.toKey(PaymentFormCatalog.cash);
            } else if (tmp.toLowerCase().contains("cheque")) {
                forma = DescriptionCatalog.toKey(PaymentFormCatalog.nominativeCheck);
            } else if (tmp.toLowerCase().contains("transferencia")) {
                forma = DescriptionCatalog.toKey(PaymentFormCatalog.electronicFundsTransfer);
            } else if (tmp.toLowerCase().contains("crédito")) {
                forma = DescriptionCatalog.toKey(PaymentFormCatalog.creditCard);
            } else if (tmp.toLowerCase().contains("débito")) {
                forma = DescriptionCatalog.toKey(PaymentFormCatalog.debitCard);
            } else {
                forma = tmp;
            }
        } else {
            forma = ingreso.getString("formaPago");
        }
        return forma;
    }
}
