package com.belnovio.cofac.ui.views.pagos;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.in;
import static com.belnovio.common.querier.FilterFactory.isNull;
import static com.belnovio.common.querier.FilterFactory.or;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.FormatUtils.TwoDigitsFormat;
import static com.belnovio.common.util.LocalDateUtils.StringMonthFormat;
import static com.belnovio.common.util.LocalDateUtils.toLocalDate;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgPercentOf;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.core.AccountingUtils;
import com.belnovio.cofac.core.FilterLists;
import com.belnovio.cofac.core.ImpuestosParser;
import com.belnovio.cofac.core.PolizaMovimientos;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.core.TasasIva;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaNominaXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedDescription;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.json.JSONObject;

/**
 * Paged panel of PagoRealizadoDto rows that also listens to property changes. This part turns one
 * payment into a draft egreso póliza.
 */
public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {

    /**
     * Builds the póliza movements for one payment according to tipoDocumento: "CxP",
     * "CfdiEmitido", "Nomina", or one, several or no received CFDI. It then opens them in
     * PolizaFormPanel and refreshes the row. row and rows only feed the header text. Returns false
     * when the form does not load the póliza; failed CxP checks throw RuntimeException.
     */
    final boolean createPagoPoliza(Window window, PagoRealizadoDto pago, int row, int rows,
                                   CuentaPorPagarBancosCrearPolizaXdata xdata,
                                   PolizaTemplates templates, boolean showPoliza) {
        // All accounts in natural order and the active ones ordered by cuenta are both handed to
        // the form panel.
        List cuentas = getPagosService().listCuentas();
        Collections.sort(cuentas, new NaturalOrderComparator());
        List cuentas2;
        cuentas2 = getPagosService().searchCuentas(toList(eq("e.inactiva", false)),
                toList(asc("e.cuenta")),
                -1, -1);
        final List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        // Incremented right before each movement is created, so ids run 1, 2, 3 in insertion
        // order.
        int movId = 0;
        // Cleared by the CxP-without-CFDI and Nómina branches so their movements keep insertion
        // order; otherwise PolizaMovimientos.ordenar rearranges them.
        boolean ordenar = true;
        // Every currency test below compares this normalized code with "MXN".
        final String moneda = AccountingUtils.normalizeMoneda(pago.getMoneda(), pago.getTipoCambio());
        if ("CxP".equals(pago.getTipoDocumento())) {
            // Se debe verificar que todas las CxP usadas para el pago tengan póliza de pasivo contabilizado.
            // ***************************************************************************************************
            List<CuentaPorPagarMovimientoDto> cxps;
            cxps = getPagosService().searchMovimientos(FilterLists.filter(
                    "e.pagorealizado_id", pago.getId()),
                    null, -1, -1);
            // Every CxP in the payment must have a pasivo póliza (id not 0) and no cancellation
            // póliza. A single failing movement aborts the whole póliza with an exception before
            // anything is shown.
            for (CuentaPorPagarMovimientoDto movimiento : cxps) {
                if (movimiento.getCuentaPolizaPasivoId() == 0) {
                    throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
                }
                if (movimiento.getCuentaPolizaCancelacionId() > 0) {
                    throw new RuntimeException("Alguna CxP en el pago tiene póliza de eliminación de pasivo");
                }
            }
            // Only the first movement's origin is checked, and it decides the branch for the whole
            // payment. At least one CxP movement must exist for this line.
            if ("CfdiRecibido".equals(cxps.get(0).getCuentaOrigen())) {
                // Verifiquemos que todas las CxP estén en una sola moneda.
                // ********************************************************
                List<String> monedas = new ArrayList<>();
                // Peso debts, judged together with their exchange rate, all count as "MXN". Other
                // debts count by their own currency code. Each code is added once.
                for (CuentaPorPagarMovimientoDto movimiento : cxps) {
                    if (AccountingUtils.isPesos(movimiento.getCuentaCfdiMoneda(), movimiento.getCuentaCfdiTipoCambio())) {
                        AccountingUtils.addIf(monedas, !monedas.contains("MXN"), "MXN");
                    } else {
                        AccountingUtils.addIf(monedas, !monedas.contains(movimiento.getCuentaCfdiMoneda()), movimiento.getCuentaCfdiMoneda());
                    }
                }
                // Example: CxP in MXN and USD produce a message naming "MXN y USD", in first-seen
                // order.
                if (monedas.size() > 1) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes " + monedas.get(0) + " y " + monedas.get(1) + ". Contacte a Acme Sistemas para una solución.");
                }
                // List.remove returns true only when "MXN" was present. After the size check
                // above, that means every CxP is in pesos and the list is now empty. Otherwise the
                // list keeps the single foreign currency shared by all the CxP, which the next
                // checks compare with the payment currency.
                boolean all = monedas.remove("MXN");
                // After this check and the next one, three combinations remain allowed: peso debt
                // paid in pesos, foreign debt paid in pesos, and foreign debt paid in that same
                // foreign currency. A peso debt paid in a foreign currency, or one foreign
                // currency paid with another, stops the whole póliza with an exception.
                if (all && !"MXN".equals(moneda)) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Acme Sistemas para una solución.");
                }
                if (!"MXN".equals(moneda) && monedas.size() == 1 && !monedas.get(0).equals(moneda)) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Acme Sistemas para una solución.");
                }
                // Cargar la información de los egresos.
                // *************************************
                List<Integer> egresoIds = cxps.stream().map(cm -> cm.getCuentaEgresoId()).collect(Collectors.toList());
                Map<Integer, List<CfdiImpuestoDto>> egresoImpuestos = new HashMap<>();
                List<EgresoDto> egresos;
                egresos = getPagosService().searchEgresos(FilterLists.filter("e.id", egresoIds),
                        toList(asc("e.fechaexpedicion")), -1, -1);
                for (EgresoDto egreso : egresos) {
                    egresoImpuestos.put(egreso.getId(), ImpuestosParser.parseImpuestos(egreso.getImpuestos()));
                }
                // Distinct tax names in first-seen order, split into traslados and retenciones
                // ("Retension" as stored); other types are ignored. The map keeps the first DTO
                // seen for each name.
                List<String> tuImpuestos = new ArrayList<>();
                List<String> turImpuestos = new ArrayList<>();
                Map<String, CfdiImpuestoDto> impuestos = new HashMap<>();
                for (Integer egresoId : egresoIds) {
                    CfdiImpuestoDto imp;
                    for (int j = 0; j < egresoImpuestos.get(egresoId).size(); j = j + 1) {
                        imp = egresoImpuestos.get(egresoId).get(j);
                        if ("Traslado".equals(imp.getTipo()) && !tuImpuestos.contains(imp.getNombreUnico())) {
                            tuImpuestos.add(imp.getNombreUnico());
                            impuestos.put(imp.getNombreUnico(), imp);
                        } else if ("Retension".equals(imp.getTipo()) && !turImpuestos.contains(imp.getNombreUnico())) {
                            turImpuestos.add(imp.getNombreUnico());
                            impuestos.put(imp.getNombreUnico(), imp);
                        }
                    }
                }

                // Labels of all egresos in fecha de expedición order, joined with ", ". The result
                // is the concept of every movement in this branch.
                Map<Integer, EgresoDto> egresoMap = new HashMap<>();
                StringBuilder conceptos = new StringBuilder();
                for (EgresoDto egreso : egresos) {
                    if (conceptos.length() > 0) {
                        conceptos.append(", ");
                    }
                    conceptos.append(AccountingUtils.cfdiLabel(egreso));
                    egresoMap.put(egreso.getId(), egreso);
                }

                // El pago puede amparar CxP de diferentes beneficiarios.
                List<Integer> clienteIds = new ArrayList<>();
                for (CuentaPorPagarMovimientoDto cxp : cxps) {
                    if (!clienteIds.contains(cxp.getCuentaBeneficiarioId())) {
                        clienteIds.add(cxp.getCuentaBeneficiarioId());
                    }
                }

                // Accounts for the beneficiaries of the CxP plus those with no persona. The
                // payment accounts below are matched to the payment's own beneficiary instead.
                List cuentasCobroPolizas;
                cuentasCobroPolizas = getPagosService().searchPolizas(toList(
                        or(in("e.persona_id", clienteIds), isNull("e.persona_id")),
                        eq("e.tipopoliza", 3),
                        eq("e.agrupacion", "cxp")),
                        null, -1, -1);
                Map cuentasCobro = PolizaMovimientos.cuentasMap(cuentasCobroPolizas);

                List cuentasPagoPolizas;
                cuentasPagoPolizas = getPagosService().searchPolizas(toList(
                        or(eq("e.persona_id", pago.getBeneficiarioId()), isNull("e.persona_id")),
                        eq("e.tipopoliza", 2),
                        eq("e.agrupacion", "pago")),
                        null, -1, -1);
                Map cuentasPago = PolizaMovimientos.cuentasMap(cuentasPagoPolizas);
                // In case 1, per-CxP amounts are taken from this object by
                // ImpuestosParser.impuestosDeMovimiento.
                JSONObject json = new JSONObject(pago.getImpuestosMxn());

                // 1: deuda y pago en MXN; 2: deuda en moneda extranjera y pago en MXN; 3: pago en moneda extranjera.
                int compatibilidadCxPyPago;
                if (all && "MXN".equals(moneda)) {
                    compatibilidadCxPyPago = 1;
                } else if (!all && "MXN".equals(moneda)) {
                    compatibilidadCxPyPago = 2;
                } else {
                    compatibilidadCxPyPago = 3;
                }

                String movConcepto;
                Map<Integer, BigDecimal> importes = new HashMap<>(), importesMxn = new HashMap<>();
                Map<String, BigDecimal> montoImpuestosAlt = null, cxpMontoImpuestos;
                // Case 1: everything is in pesos, so amounts come straight from the payment JSON
                // sliced per CxP. importesMxn accumulates per beneficiary across all of that
                // beneficiary's CxP.
                if (compatibilidadCxPyPago == 1) {
                    cxpMontoImpuestos = new HashMap<>();
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        BigDecimal importeBg = safeBg(importesMxn.get(cxp.getCuentaBeneficiarioId()));
                        importeBg = bgAdd(importeBg, cxp.getImportePagado());
                        List<CfdiImpuestoDto> _impuestos = egresoImpuestos.get(cxp.getCuentaEgresoId());

                        JSONObject cxpJson = ImpuestosParser.impuestosDeMovimiento(cxp, json);

                        for (CfdiImpuestoDto impuesto : _impuestos) {
                            // Taxes missing from this CxP's slice of the JSON are skipped and add
                            // nothing to the sums.
                            if (!cxpJson.has(impuesto.getNombreUnico())) {
                                continue;
                            }
                            BigDecimal monto = cxpJson.getBigDecimal(impuesto.getNombreUnico());
                            BigDecimal previos = safeBg(cxpMontoImpuestos.get(impuesto.getNombreUnico()));
                            cxpMontoImpuestos.put(impuesto.getNombreUnico(), bgAdd(monto, previos));
                            // Same rule as in the other cases: without pasivarRetenciones the
                            // retention joins the beneficiary total. Example: paid 1,000 plus 100
                            // retained gives a cargo of 1,100.
                            if (!xdata.isPasivarRetenciones() && "Retension".equals(impuesto.getTipo())) {
                                importeBg = bgAdd(importeBg, monto);
                            }
                        }
                        importesMxn.put(cxp.getCuentaBeneficiarioId(), importeBg);
                    }
                    BigDecimal total = ZERO;
                    for (Integer clienteId : clienteIds) {
                        BigDecimal importeBg = importesMxn.get(clienteId);
                        movId = movId + 1;
                        movConcepto = "@__Total__";
                        PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                        total = bgAdd(total, importeBg);
                    }
                    // Traslados are abonos with persona 0. Retenciones become cargos only when
                    // pasivarRetenciones is set; otherwise they were already folded into the
                    // beneficiary totals.
                    for (String impuestoMxn : tuImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        CfdiImpuestoDto impto = impuestos.get(impuestoMxn);
                        String impuestoString = PolizaMovimientos.impuestoCodigo(impto.getSiglas(), impto.getTipo());
                        movConcepto = "@" + impuestoString;
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento;
                        movimiento = PolizaMovimientos.abono(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                    }
                    if (xdata.isPasivarRetenciones()) {
                        for (String impuestoMxn : turImpuestos) {
                            BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                            CfdiImpuestoDto impto = impuestos.get(impuestoMxn);
                            String impuestoString = PolizaMovimientos.impuestoCodigo(impto.getSiglas(), impto.getTipo());
                            movConcepto = "@" + impuestoString;
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento;
                            movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    }
                } else {
                    // Cases 2 and 3 recompute every amount from the egreso instead of the payment
                    // JSON. Each CxP takes the same share of each tax as its paid amount is of the
                    // egreso total, rounded per CxP. Example: paying 250 of a 1,000 egreso takes
                    // 40 of an IVA of 160. montoImpuestosAlt keeps the amounts in the CFDI
                    // currency; cxpMontoImpuestos keeps the MXN amounts at the egreso exchange
                    // rate.
                    montoImpuestosAlt = new HashMap<>();
                    cxpMontoImpuestos = new HashMap<>();
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                        BigDecimal proporcion = bgPercentOf(cxp.getImportePagado(), egreso.getTotal());
                        BigDecimal _importe = cxp.getImportePagado();
                        // The paid amount is converted with the exchange rate of the CxP's CFDI,
                        // while each tax below uses egreso.getTipoCambio().
                        BigDecimal _importeMxn = bgMuliply(cxp.getImportePagado(), cxp.getCuentaCfdiTipoCambio());
                        for (CfdiImpuestoDto impuesto : egresoImpuestos.get(cxp.getCuentaEgresoId())) {
                            // Zero taxes never enter either map. That is why the tax loops that
                            // follow check containsKey before reading them.
                            if (eqZero(impuesto.getValor())) {
                                continue;
                            }
                            BigDecimal monto = AccountingUtils.round(bgAmountOfPercent(impuesto.getValor(), proporcion));
                            BigDecimal montoMxn = AccountingUtils.round(bgMuliply(monto, egreso.getTipoCambio()));
                            BigDecimal previo;
                            previo = safeBg(montoImpuestosAlt.get(impuesto.getNombreUnico()));
                            montoImpuestosAlt.put(impuesto.getNombreUnico(), bgAdd(previo, monto));
                            previo = safeBg(cxpMontoImpuestos.get(impuesto.getNombreUnico()));
                            cxpMontoImpuestos.put(impuesto.getNombreUnico(), bgAdd(previo, montoMxn));
                            // When retenciones are not pasivadas, the retained amount is added to
                            // the beneficiary's cargo in both currencies. Example: paying 1,000
                            // with 100 retained gives a cargo of 1,100. With pasivarRetenciones
                            // set, the retention is posted instead as its own cargo below.
                            if (!xdata.isPasivarRetenciones() && "Retension".equals(impuesto.getTipo())) {
                                _importe = bgAdd(_importe, monto);
                                _importeMxn = bgAdd(_importeMxn, montoMxn);
                            }
                        }
                        importes.put(cxp.getCuentaBeneficiarioId(), bgAdd(safeBg(importes.get(cxp.getCuentaBeneficiarioId())), _importe));
                        importesMxn.put(cxp.getCuentaBeneficiarioId(), bgAdd(safeBg(importesMxn.get(cxp.getCuentaBeneficiarioId())), _importeMxn));
                    }
                    // With monExtEnPesos, each beneficiary gets one MXN cargo. Otherwise the cargo
                    // is the foreign amount under "@__Total__" plus the currency, and the MXN
                    // remainder goes to "@__Diferencia__" plus the currency. It is a cargo when
                    // the MXN value is higher, an abono when it is lower, and nothing when the two
                    // are equal. Example: 1,000 USD worth 17,000 MXN gives a cargo of 1,000 and a
                    // diferencia cargo of 16,000. The currency is read from the first CxP, which
                    // holds because all CxP were checked to share one currency.
                    if (xdata.isMonExtEnPesos()) {
                        for (Integer clienteId : clienteIds) {
                            movConcepto = "@__Total__";
                            BigDecimal importeBg = importesMxn.get(clienteId);
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    } else {
                        for (Integer clienteId : clienteIds) {
                            movConcepto = "@__Total__" + cxps.get(0).getCuentaCfdiMoneda();
                            BigDecimal importeBg = importes.get(clienteId);
                            BigDecimal importeMxnBg = importesMxn.get(clienteId);
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                            movConcepto = "@__Diferencia__" + cxps.get(0).getCuentaCfdiMoneda();
                            if (gt(importeMxnBg, importeBg)) {
                                BigDecimal diferencia = bgDel(importeMxnBg, importeBg);
                                movId = movId + 1;
                                movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), diferencia, null);
                                movimientos.add(movimiento);
                            } else if (lt(importeMxnBg, importeBg)) {
                                BigDecimal diferencia = bgDel(importeBg, importeMxnBg);
                                movId = movId + 1;
                                movimiento = PolizaMovimientos.abono(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), diferencia, null);
                                movimientos.add(movimiento);
                            }
                        }
                    }
                    for (String impuestoMxn : tuImpuestos) {
                        if (!cxpMontoImpuestos.containsKey(impuestoMxn)) {
                            continue;
                        }
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoString = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                        movConcepto = "@" + impuestoString;
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                    }
                    if (xdata.isPasivarRetenciones()) {
                        for (String impuestoMxn : turImpuestos) {
                            if (!cxpMontoImpuestos.containsKey(impuestoMxn)) {
                                continue;
                            }
                            BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                            String impuestoString = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                            movConcepto = "@" + impuestoString;
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    }
                }
                // Reached only in case 3. Each CxP's share of the egreso base is valued at both
                // the egreso exchange rate and the payment exchange rate. The base is subtotal
                // minus descuento, scaled by the paid proportion and rounded; taxes are left out.
                // A higher payment value adds to perdida and a lower one to ganancia. Example: a
                // base of 100 USD at egreso TC 17.00 and payment TC 18.00 gives 1,800 vs 1,700, so
                // perdida grows by 100.
                if (compatibilidadCxPyPago != 1 && compatibilidadCxPyPago != 2) {
                    // Pago en moneda extranjera: diferencias cambiarias entre el tipo de cambio del CFDI y el del pago.
                    BigDecimal movImporteMxnBg;
                    BigDecimal perdida = ZERO, ganancia = ZERO;
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                        BigDecimal proporcion = bgPercentOf(cxp.getImportePagado(), egreso.getTotal());
                        BigDecimal movImporteBg = AccountingUtils.round(bgAmountOfPercent(AccountingUtils.subtract(egreso.getSubtotal(), egreso.getDescuento()), proporcion));
                        BigDecimal CxpImporteMxn = AccountingUtils.round(bgMuliply(movImporteBg, egreso.getTipoCambio()));
                        BigDecimal cobroImporteMxn = AccountingUtils.round(bgMuliply(movImporteBg, pago.getTipoCambio()));
                        if (gt(cobroImporteMxn, CxpImporteMxn)) {
                            perdida = bgAdd(perdida, bgDel(cobroImporteMxn, CxpImporteMxn));
                        } else if (gt(CxpImporteMxn, cobroImporteMxn)) {
                            ganancia = bgAdd(ganancia, bgDel(CxpImporteMxn, cobroImporteMxn));
                        }
                    }
                    // montoImpuestosAlt is never null here, because case 3 always fills it in the
                    // branch above. It holds tax amounts in the CFDI currency, which are converted
                    // here at the payment exchange rate, not the egreso one. Taxes absent from the
                    // map were zero on every egreso and are skipped.
                    for (String impuestoMxn : tuImpuestos) {
                        if (!montoImpuestosAlt.containsKey(impuestoMxn)) {
                            continue;
                        }
                        movImporteMxnBg = AccountingUtils.round(bgMuliply(montoImpuestosAlt.get(impuestoMxn), pago.getTipoCambio()));
                        String impuestoCodigo = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), movImporteMxnBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " pagado");
                        movimientos.add(movimiento);
                    }
                    for (String impuestoMxn : turImpuestos) {
                        if (!montoImpuestosAlt.containsKey(impuestoMxn)) {
                            continue;
                        }
                        movImporteMxnBg = AccountingUtils.round(bgMuliply(montoImpuestosAlt.get(impuestoMxn), pago.getTipoCambio()));
                        String impuestoCodigo = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), movImporteMxnBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " por enterar");
                        movimientos.add(movimiento);
                    }

                    // The category comes from the first two characters of formaPago; an unknown or
                    // missing code falls back to cash. The account key is "__Total__" plus the
                    // category name, followed by "__" and the emisor account when that account is
                    // not blank. The hint names that account too. Every branch builds the total
                    // abono with this same rule.
                    NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
                    if (paymentCategory == null) {
                        paymentCategory = PaymentFormCatalog.cash;
                    }
                    movConcepto = "__Total__" + paymentCategory.getName();
                    boolean cat = false;
                    if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                        movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                        cat = true;
                    }
                    movId = movId + 1;
                    // Case 3 credits the payment's MXN amount; cases 1 and 2 credit
                    // pago.getMonto(), which is already in pesos there.
                    PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), 0, movConcepto, movId, conceptos.toString(), pago.getMontoMxn(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
                    movimientos.add(movimiento);

                    // Ganancia takes precedence: perdida is posted only when no ganancia was
                    // accumulated, and the two are not netted against each other. The account key
                    // has three underscores before the currency, e.g. "__Total___USD_GAN" for a
                    // payment in USD. Ganancia goes as a cargo and perdida as an abono, both tied
                    // to the payment's beneficiary.
                    if (gtZero(ganancia)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_GAN";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.cargo(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    } else if (gtZero(perdida)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_PER";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    }
                } else {
                    BigDecimal perdida = ZERO, ganancia = ZERO;
                    // Case 2 only. Each CxP's paid amount at the egreso exchange rate is compared
                    // with the MXN actually paid for it (pagoRealizadoMonto); paying more counts
                    // as perdida and paying less as ganancia. Example: 100 USD at 17 is 1,700, so
                    // paying 1,750 adds 50 to perdida.
                    if (compatibilidadCxPyPago == 2) {
                        for (CuentaPorPagarMovimientoDto cxp : cxps) {
                            EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                            BigDecimal cxpImporteMxn = AccountingUtils.round(bgMuliply(cxp.getImportePagado(), egreso.getTipoCambio()));
                            BigDecimal pagoRealizadoMonto = cxp.getPagoRealizadoMonto();
                            if (gt(pagoRealizadoMonto, cxpImporteMxn)) {
                                perdida = bgAdd(perdida, bgDel(pagoRealizadoMonto, cxpImporteMxn));
                            } else if (gt(cxpImporteMxn, pagoRealizadoMonto)) {
                                ganancia = bgAdd(ganancia, bgDel(cxpImporteMxn, pagoRealizadoMonto));
                            }
                        }
                    }
                    // In cases 1 and 2, the MXN tax sums are posted against the payment accounts:
                    // traslados as cargo and retenciones as abono, regardless of
                    // pasivarRetenciones.
                    for (String impuestoMxn : tuImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoCodigo = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaMovimientos.cargo(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), importeBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " pagado");
                        movimientos.add(movimiento);
                    }
                    for (String impuestoMxn : turImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoCodigo = PolizaMovimientos.impuestoCodigo(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), importeBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " por enterar");
                        movimientos.add(movimiento);
                    }

                    NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
                    if (paymentCategory == null) {
                        paymentCategory = PaymentFormCatalog.cash;
                    }
                    movConcepto = "__Total__" + paymentCategory.getName();
                    boolean cat = false;
                    if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                        movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                        cat = true;
                    }
                    movId = movId + 1;
                    PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), 0, movConcepto, movId, conceptos.toString(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
                    movimientos.add(movimiento);

                    // Same precedence as in case 3: perdida is posted only when ganancia is zero.
                    // In case 1 both stay zero, so no exchange movement is added.
                    if (gtZero(ganancia)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_GAN";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.cargo(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    } else if (gtZero(perdida)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_PER";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.abono(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    }
                }
            } else {
                // CxP de otro origen: se usan las cuentas generales de CxP y de pago.
                Map cuentasCxp = PolizaMovimientos.cuentasMap(getPagosService().searchPolizas(toList(
                        isNull("e.persona_id"),
                        eq("e.tipopoliza", 3),
                        eq("e.agrupacion", "cxp")),
                        null, -1, -1));
                Map cuentasPago = PolizaMovimientos.cuentasMap(getPagosService().searchPolizas(toList(
                        isNull("e.persona_id"),
                        eq("e.tipopoliza", 2),
                        eq("e.agrupacion", "pago")),
                        null, -1, -1));
                movId = movId + 1;
                // Without CFDI data, the whole payment amount becomes one cargo on the general CxP
                // accounts and one abono on the general payment accounts. ordenar is cleared so
                // this pair keeps its order.
                movimientos.add(PolizaMovimientos.cargo(cuentasCxp, pago.getId(), 0, "@__Total__", movId, pago.getConcepto(), pago.getMonto(), null));
                NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
                if (paymentCategory == null) {
                    paymentCategory = PaymentFormCatalog.cash;
                }
                String movConcepto = "__Total__" + paymentCategory.getName();
                boolean cat = false;
                if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                    movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                    cat = true;
                }
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.abono(cuentasPago, pago.getId(), 0, movConcepto, movId, pago.getConcepto(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : "")));
                ordenar = false;
            }
        } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
            String movConcepto;

            // Antes que nada, cargamos el CFDI Ingreso.
            // *****************************************
            IngresoDto ingreso;
            ingreso = getPagosService().getIngreso(FilterLists.byId(pago.getIngresoId()));
            List<CfdiImpuestoDto> impuestos;
            impuestos = ImpuestosParser.parseImpuestos(ingreso.getImpuestos());
            // Datos de pólizas.
            // *****************
            List cfdiCuentas = getPagosService().searchPolizas(toList(
                    eq("e.persona_id", pago.getBeneficiarioId()),
                    eq("e.tipopoliza", 1),
                    eq("e.agrupacion", "cobro")),
                    null, -1, -1);
            cfdiCuentas.addAll(getPagosService().searchPolizas(toList(
                    isNull("e.persona_id"),
                    eq("e.tipopoliza", 2),
                    eq("e.agrupacion", "pago")),
                    null, -1, -1));
            Map cfdiCuentaMap = PolizaMovimientos.cuentasMap(cfdiCuentas);

            // Calculate CFDI totals
            // *********************
            String concepto = AccountingUtils.cfdiLabel(ingreso);
            BigDecimal cfdiIvaGralBg = ZERO, cfdiIvaZfnBg = ZERO, cfdiIvaZfsBg = ZERO, cfdiIvaCeroBg = ZERO, cfdiIvaExentoBg = ZERO, cfdiIvaNoObjetoBg = ZERO, cfdiDescIvaGralBg = ZERO, cfdiDescIvaZfnBg = ZERO, cfdiDescIvaZfsBg = ZERO, cfdiDescIvaCeroBg = ZERO, cfdiDescIvaExentoBg = ZERO, cfdiDescIvaNoObjetoBg = ZERO;
            JSONObject json, json2;
            Map<String, BigDecimal> cfdiMontoMap = new HashMap<>();
            BigDecimal montoBg = pago.getMonto();
            json = new JSONObject(pago.getImpuestosMxn());
            // Each top-level entry holds base and descuento sums. "pag_mxn", "imp" and "desc_imp"
            // are skipped, and the listed keys feed their accumulators across all entries. Any
            // other key is summed by name into cfdiMontoMap.
            for (String fchStr : json.keySet()) {
                json2 = json.getJSONObject(fchStr);
                for (String key2 : json2.keySet()) {
                    if ("pag_mxn".equals(key2) || "imp".equals(key2) || "desc_imp".equals(key2)) {
                        continue;
                    }
                    if ("base_iva_gral".equals(key2)) {
                        cfdiIvaGralBg = bgAdd(cfdiIvaGralBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_zfn".equals(key2)) {
                        cfdiIvaZfnBg = bgAdd(cfdiIvaZfnBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_zfs".equals(key2)) {
                        cfdiIvaZfsBg = bgAdd(cfdiIvaZfsBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_cero".equals(key2)) {
                        cfdiIvaCeroBg = bgAdd(cfdiIvaCeroBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_exento".equals(key2)) {
                        cfdiIvaExentoBg = bgAdd(cfdiIvaExentoBg, json2.getBigDecimal(key2));
                    } else if ("base_no_objeto".equals(key2)) {
                        cfdiIvaNoObjetoBg = bgAdd(cfdiIvaNoObjetoBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_gral".equals(key2)) {
                        cfdiDescIvaGralBg = bgAdd(cfdiDescIvaGralBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_zfn".equals(key2)) {
                        cfdiDescIvaZfnBg = bgAdd(cfdiDescIvaZfnBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_zfs".equals(key2)) {
                        cfdiDescIvaZfsBg = bgAdd(cfdiDescIvaZfsBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_cero".equals(key2)) {
                        cfdiDescIvaCeroBg = bgAdd(cfdiDescIvaCeroBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_exento".equals(key2)) {
                        cfdiDescIvaExentoBg = bgAdd(cfdiDescIvaExentoBg, json2.getBigDecimal(key2));
                    } else if ("desc_no_objeto".equals(key2)) {
                        cfdiDescIvaNoObjetoBg = bgAdd(cfdiDescIvaNoObjetoBg, json2.getBigDecimal(key2));
                    } else {
                        cfdiMontoMap.put(key2, bgAdd(safeBg(cfdiMontoMap.get(key2)), json2.getBigDecimal(key2)));
                    }
                }
            }

            // For a foreign payment, each sum is converted at the payment exchange rate and
            // rounded on its own. The converted parts can therefore differ by cents from
            // converting their total.
            if (!"MXN".equals(moneda)) {
                cfdiIvaGralBg = AccountingUtils.round(bgMuliply(cfdiIvaGralBg, pago.getTipoCambio()));
                cfdiIvaZfnBg = AccountingUtils.round(bgMuliply(cfdiIvaZfnBg, pago.getTipoCambio()));
                cfdiIvaZfsBg = AccountingUtils.round(bgMuliply(cfdiIvaZfsBg, pago.getTipoCambio()));
                cfdiIvaCeroBg = AccountingUtils.round(bgMuliply(cfdiIvaCeroBg, pago.getTipoCambio()));
                cfdiIvaExentoBg = AccountingUtils.round(bgMuliply(cfdiIvaExentoBg, pago.getTipoCambio()));
                cfdiIvaNoObjetoBg = AccountingUtils.round(bgMuliply(cfdiIvaNoObjetoBg, pago.getTipoCambio()));

                cfdiDescIvaGralBg = AccountingUtils.round(bgMuliply(cfdiDescIvaGralBg, pago.getTipoCambio()));
                cfdiDescIvaZfnBg = AccountingUtils.round(bgMuliply(cfdiDescIvaZfnBg, pago.getTipoCambio()));
                cfdiDescIvaZfsBg = AccountingUtils.round(bgMuliply(cfdiDescIvaZfsBg, pago.getTipoCambio()));
                cfdiDescIvaCeroBg = AccountingUtils.round(bgMuliply(cfdiDescIvaCeroBg, pago.getTipoCambio()));
                cfdiDescIvaExentoBg = AccountingUtils.round(bgMuliply(cfdiDescIvaExentoBg, pago.getTipoCambio()));
                cfdiDescIvaNoObjetoBg = AccountingUtils.round(bgMuliply(cfdiDescIvaNoObjetoBg, pago.getTipoCambio()));

                montoBg = AccountingUtils.round(bgMuliply(montoBg, pago.getTipoCambio()));
                for (String key2 : cfdiMontoMap.keySet().stream().collect(Collectors.toList())) {
                    cfdiMontoMap.put(key2, AccountingUtils.round(bgMuliply(cfdiMontoMap.get(key2), pago.getTipoCambio())));
                }
            }

            // One cargo per bucket with a positive sum, in this fixed order; buckets at zero or
            // below add no movement.
            if (gtZero(cfdiIvaGralBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__", movId, concepto, cfdiIvaGralBg, "Doble clic para asignar cuenta de Devoluciones a la Tasa General"));
            }
            if (gtZero(cfdiIvaZfnBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Zfn", movId, concepto, cfdiIvaZfnBg, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Norte"));
            }
            if (gtZero(cfdiIvaZfsBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Zfs", movId, concepto, cfdiIvaZfsBg, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Sur"));
            }
            if (gtZero(cfdiIvaCeroBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Cero", movId, concepto, cfdiIvaCeroBg, "Doble clic para asignar cuenta de Devoluciones a la Tasa Cero"));
            }
            if (gtZero(cfdiIvaExentoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Exento", movId, concepto, cfdiIvaExentoBg, "Doble clic para asignar cuenta de Devoluciones Exentas"));
            }
            if (gtZero(cfdiIvaNoObjetoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__NoObjeto", movId, concepto, cfdiIvaNoObjetoBg, "Doble clic para asignar cuenta de Devoluciones No Objeto de Impuestos"));
            }
            if (gtZero(cfdiDescIvaGralBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", movId, concepto, cfdiDescIvaGralBg, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
            }
            if (gtZero(cfdiDescIvaZfnBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Zfn", movId, concepto, cfdiDescIvaZfnBg, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
            }
            if (gtZero(cfdiDescIvaZfsBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Zfs", movId, concepto, cfdiDescIvaZfsBg, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Sur"));
            }
            if (gtZero(cfdiDescIvaCeroBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Cero", movId, concepto, cfdiDescIvaCeroBg, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
            }
            if (gtZero(cfdiDescIvaExentoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Exento", movId, concepto, cfdiDescIvaExentoBg, "Doble clic para asignar cuenta de Ingresos Exentas"));
            }
            if (gtZero(cfdiDescIvaNoObjetoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__NoObjeto", movId, concepto, cfdiDescIvaNoObjetoBg, "Doble clic para asignar cuenta de Ingresos No Objeto de Impuestos"));
            }
            // Tax values come from the ingreso's own tax list at full value. Traslados are cargos,
            // any other type is an abono, and zero taxes are skipped.
            for (CfdiImpuestoDto imp : impuestos) {
                if (gtZero(imp.getValor())) {
                    PolizaMovimientoDto movimiento;
                    String id = PolizaMovimientos.impuestoCodigo(imp.getSiglas(), imp.getTipo());
                    if ("Traslado".equals(imp.getTipo())) {
                        movConcepto = "Doble clic para asignar cuenta de " + id + " Pagado";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.cargo(cfdiCuentaMap, pago.getId(), 0, id, movId, concepto, imp.getValor(), movConcepto);
                    } else {
                        movConcepto = "Doble clic para asignar cuenta de " + id + " por Enterar";
                        movId = movId + 1;
                        movimiento = PolizaMovimientos.abono(cfdiCuentaMap, pago.getId(), 0, id, movId, concepto, imp.getValor(), movConcepto);
                    }
                    movimientos.add(movimiento);
                }
            }
            NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
            if (paymentCategory == null) {
                paymentCategory = PaymentFormCatalog.cash;
            }
            movConcepto = "__Total__" + paymentCategory.getName();
            boolean cat = false;
            if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                cat = true;
            }
            movId = movId + 1;
            // montoBg is the payment amount, converted to pesos above when the currency is
            // foreign.
            PolizaMovimientoDto movimiento = PolizaMovimientos.abono(cfdiCuentaMap, pago.getId(), 0, movConcepto, movId, concepto, montoBg, "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
            movimientos.add(movimiento);
        } else if ("Nomina".equals(pago.getTipoDocumento())) {
            String movConcepto;

            // Antes que nada, cargamos los datos de la nómina.
            // ************************************************
            CuentaPorPagarBancosCrearPolizaNominaXdata nomina = getNominaService().buildNominaXdata(pago.getId());
            // Datos de pólizas.
            // *****************
            Map nominaCuentasMap = PolizaMovimientos.cuentasMap(nomina.getRelaciones());
            // Taxes of every ingreso are concatenated without merging, so the same tax on several
            // receipts yields one abono for each.
            List<CfdiImpuestoDto> impuestos = new ArrayList<>();
            for (IngresoDto ingreso : nomina.getIngresos()) {
                impuestos.addAll(ImpuestosParser.parseImpuestos(ingreso.getImpuestos()));
            }
            // Importe acumulado y descripción por clave.
            Map<String, MutablePair<BigDecimal, String>>
                    percepciones = new HashMap<>(), deducciones = new HashMap<>();
            // Grouped by clave. The amount is gravado plus exento summed over all records, and the
            // description comes from the first record of that clave.
            for (PercepcionConsultaDto percepcion : nomina.getPercepciones()) {
                if (!percepciones.containsKey(percepcion.getClave())) {
                    percepciones.put(percepcion.getClave(), MutablePair.of(ZERO, percepcion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> par = percepciones.get(percepcion.getClave());
                par.setLeft(AccountingUtils.add(par.getLeft(), percepcion.getImporteGravado(), percepcion.getImporteExento()));
            }
            for (DeduccionConsultaDto deduccion : nomina.getDeducciones()) {
                if (!deducciones.containsKey(deduccion.getClave())) {
                    deducciones.put(deduccion.getClave(), MutablePair.of(ZERO, deduccion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> par = deducciones.get(deduccion.getClave());
                par.setLeft(AccountingUtils.add(par.getLeft(), deduccion.getImporteGravado(), deduccion.getImporteExento()));
            }
            // Natural-order sorting keeps numeric claves in numeric order, e.g. "2" before "10".
            List<String> fchKeys = percepciones.keySet().stream().collect(Collectors.toList()),
                    fchKeys2 = deducciones.keySet().stream().collect(Collectors.toList());
            Collections.sort(fchKeys, new NaturalOrderComparator());
            Collections.sort(fchKeys2, new NaturalOrderComparator());
            for (String fchKey : fchKeys) {
                MutablePair<BigDecimal, String> fch = percepciones.get(fchKey);
                // Claves whose total is zero or below get no movement, even when they are listed
                // for desglose.
                if (lteZero(fch.getLeft())) {
                    continue;
                }
                // Claves not chosen for desglose give one cargo with persona 0. Chosen claves give
                // one cargo per percepción record, tied to its employee.
                if (!xdata.getDesglosePercepciones().contains(fchKey)) {
                    movId = movId + 1;
                    movimientos.add(PolizaMovimientos.cargo(nominaCuentasMap, pago.getId(), 0, fch.getRight(), movId, pago.getConcepto(), fch.getLeft(), String.format("Doble clic para asignar cuenta de %s", fch.getRight())));
                    // The concept set by cargo is replaced by the percepción description, so the
                    // movement shows the clave's name rather than the payment concept.
                    movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                } else {
                    // Desglose por empleado.
                    for (PercepcionConsultaDto percepcion : nomina.getPercepciones().stream().filter(p -> p.getClave().equals(fchKey)).collect(Collectors.toList())) {
                        movId = movId + 1;
                        movimientos.add(PolizaMovimientos.cargo(nominaCuentasMap, pago.getId(), percepcion.getPersonaId(), fch.getRight(), movId, pago.getConcepto(), AccountingUtils.add(percepcion.getImporteExento(), percepcion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", fch.getRight(), percepcion.getPersonaNombre())));
                        movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                    }
                }
            }
            // Deducciones follow the same rules as percepciones, but are posted as abonos.
            for (String fchKey : fchKeys2) {
                MutablePair<BigDecimal, String> fch = deducciones.get(fchKey);
                if (lteZero(fch.getLeft())) {
                    continue;
                }
                if (!xdata.getDesgloseDeducciones().contains(fchKey)) {
                    movId = movId + 1;
                    movimientos.add(PolizaMovimientos.abono(nominaCuentasMap, pago.getId(), 0, fch.getRight(), movId, pago.getConcepto(), fch.getLeft(), String.format("Doble clic para asignar cuenta de %s", fch.getRight())));
                    movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                } else {
                    // Desglose por empleado.
                    for (DeduccionConsultaDto deduccion : nomina.getDeducciones().stream().filter(p -> p.getClave().equals(fchKey)).collect(Collectors.toList())) {
                        movId = movId + 1;
                        movimientos.add(PolizaMovimientos.abono(nominaCuentasMap, pago.getId(), deduccion.getPersonaId(), fch.getRight(), movId, pago.getConcepto(), AccountingUtils.add(deduccion.getImporteExento(), deduccion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", fch.getRight(), deduccion.getPersonaNombre())));
                        movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                    }
                }
            }
            // All nómina taxes are abonos, whether traslado or not.
            for (CfdiImpuestoDto imp : impuestos) {
                if (gtZero(imp.getValor())) {
                    PolizaMovimientoDto movimiento;
                    String id = PolizaMovimientos.impuestoCodigo(imp.getSiglas(), imp.getTipo());
                    movId = movId + 1;
                    movimiento = PolizaMovimientos.abono(nominaCuentasMap, pago.getId(), 0, id, movId, pago.getConcepto(), imp.getValor(), "Doble clic para asignar cuenta de " + id);
                    movimientos.add(movimiento);
                }
            }
            NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
            if (paymentCategory == null) {
                paymentCategory = PaymentFormCatalog.cash;
            }
            movConcepto = "__Total__" + paymentCategory.getName();
            boolean cat = false;
            if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                cat = true;
            }
            movId = movId + 1;
            PolizaMovimientoDto movimiento = PolizaMovimientos.abono(nominaCuentasMap, pago.getId(), 0, movConcepto, movId, pago.getConcepto(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getName() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
            movimientos.add(movimiento);
            // Nómina movements keep insertion order: percepciones, deducciones, taxes, then the
            // payment total.
            ordenar = false;
        } else {
            // Pago de CFDI Recibido(s) o de otro origen.
            // ******************************************
            List<EgresoDto> egresos;
            List<CfdiImpuestoDto> impuestos;

            if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
                egresos = toList(getPagosService().getEgreso(FilterLists.byId(pago.getEgresoId())));
                impuestos = ImpuestosParser.parseImpuestos(egresos.get(0).getImpuestos());
            } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
                List<Integer> ids = getPagosService().findEgresoIds(pago.getId());
                egresos = getPagosService().searchEgresos(FilterLists.filter("e.id", ids), toList(asc("e.fechaexpedicion")), -1, -1);
                impuestos = new ArrayList<>();
                for (EgresoDto egreso : egresos) {
                    impuestos.addAll(ImpuestosParser.parseImpuestos(egreso.getImpuestos()));
                }
            } else {
                // Sin CFDI: un egreso con los datos del pago y traslados de IVA en cero.
                egresos = new ArrayList<>();
                // Without a CFDI, one egreso is built from the payment data with its id left
                // unset; the code below treats id 0 as this case. The two IVA traslados start at
                // zero and take effect only through the amounts the payment JSON holds under their
                // names.
                EgresoDto egreso = new EgresoDto();
                egreso.setPersonaId(pago.getBeneficiarioId());
                egreso.setPersonaNombre(pago.getBeneficiarioNombre());
                egreso.setSerie(pago.getConcepto());
                egresos.add(egreso);

                impuestos = new ArrayList<>();
                String ivaKey16 = AccountingUtils.nombreUnico("Traslado", "IVA", TasasIva.sixteen);
                String ivaKey8 = AccountingUtils.nombreUnico("Traslado", "IVA", TasasIva.eight);
                impuestos.add(new CfdiImpuestoDto(ivaKey16, null, "IVA", "Traslado", 1, TasasIva.sixteen, false, ZERO));
                impuestos.add(new CfdiImpuestoDto(ivaKey8, null, "IVA", "Traslado", 2, TasasIva.eight, false, ZERO));
            }
            Map<String, CfdiImpuestoDto> impuestoMap = new HashMap<>();
            List<CfdiImpuestoDto> tus = new ArrayList<>(), turs = new ArrayList<>();
            // Deduplicated by nombreUnico, keeping the first occurrence; traslados and retenciones
            // keep first-seen order.
            for (CfdiImpuestoDto imp : impuestos) {
                if (impuestoMap.containsKey(imp.getNombreUnico())) {
                    continue;
                }
                impuestoMap.put(imp.getNombreUnico(), imp);
                if ("Traslado".equals(imp.getTipo())) {
                    tus.add(imp);
                } else if ("Retension".equals(imp.getTipo())) {
                    turs.add(imp);
                }
            }
            List<Integer> personaIds = new ArrayList<>();
            Map<Integer, StringBuilder> nombreCuentas = new HashMap<>();
            Map<Integer, BigDecimal> acumulados = new HashMap<>();
            BigDecimal subtotal = ZERO;
            StringBuilder descuentosConceptos = new StringBuilder("CFDI ");
            BigDecimal descuentos = ZERO;
            Map<String, StringBuilder> nombreCuentaImpuestos = new HashMap<>();
            Map<String, BigDecimal> montoCuentaImpuestos = new HashMap<>();
            Map<Integer, String> nombrePersonas = new HashMap<>();
            String concepto;
            // The payment-built egreso uses the payment concept; real egresos get "CFDI " followed
            // by all their labels.
            if (egresos.size() == 1 && egresos.get(0).getId() == 0) {
                concepto = pago.getConcepto();
            } else {
                concepto = egresos.stream().map(cm -> AccountingUtils.cfdiLabel(cm)).collect(Collectors.joining(", ", "CFDI ", ""));
            }
            JSONObject impuestos2 = new JSONObject(pago.getImpuestosMxn());
            // The payment JSON must hold an entry under each egreso's id as text; org.json's
            // getJSONObject throws when the key is absent. Each egreso's slice is parsed on its
            // own, so its bases and taxes can be credited to that egreso.
            for (EgresoDto egreso : egresos) {
                JSONObject egresoJson = new JSONObject();
                egresoJson.put(Integer.toString(egreso.getId()), impuestos2.getJSONObject(Integer.toString(egreso.getId())));
                String cfdiConcepto = AccountingUtils.cfdiLabel(egreso);
                BasesImpuestos bases = ImpuestosParser.parseBases(egresoJson);
                BigDecimal baseGral = AccountingUtils.add(ZERO, bases.baseIvaGral, bases.baseIvaZfn, bases.baseIvaZfs, bases.baseIvaCero, bases.baseIvaExento, bases.baseNoObjeto);
                BigDecimal montoDescuento = AccountingUtils.add(ZERO, bases.descIvaGral, bases.descIvaZfn, bases.descIvaZfs, bases.descIvaCero, bases.descIvaExento, bases.descNoObjeto);

                subtotal = AccountingUtils.add(subtotal, baseGral);
                descuentos = AccountingUtils.add(descuentos, montoDescuento);

                // Egresos of one persona add their bases into one total and append their labels to
                // one concept.
                if (personaIds.contains(egreso.getPersonaId())) {
                    acumulados.put(egreso.getPersonaId(), bgAdd(acumulados.get(egreso.getPersonaId()), baseGral));
                    nombreCuentas.get(egreso.getPersonaId()).append(", ");
                    nombreCuentas.get(egreso.getPersonaId()).append(cfdiConcepto);
                } else {
                    personaIds.add(egreso.getPersonaId());
                    acumulados.put(egreso.getPersonaId(), baseGral);
                    StringBuilder sb = new StringBuilder();
                    // The "CFDI " prefix is added only for stored egresos.
                    if (egreso.getId() > 0) {
                        sb.append("CFDI ");
                    }
                    sb.append(cfdiConcepto);
                    nombreCuentas.put(egreso.getPersonaId(), sb);
                    nombrePersonas.put(egreso.getPersonaId(), egreso.getPersonaNombre());
                }
                if (gtZero(montoDescuento)) {
                    // Mayor que el prefijo "CFDI ".
                    if (descuentosConceptos.length() > 5) {
                        descuentosConceptos.append(", ");
                    }
                    descuentosConceptos.append(cfdiConcepto);
                }
                // Tax amounts are summed by name across egresos. Zero amounts are skipped, so they
                // create neither a concept nor a movement.
                for (String key : (Set<String>) (Set) bases.impuestosMap.keySet()) {
                    BigDecimal monto = (BigDecimal) bases.impuestosMap.get(key);
                    if (eqZero(monto)) {
                        continue;
                    }
                    if (!nombreCuentaImpuestos.containsKey(key)) {
                        StringBuilder sb = new StringBuilder();
                        if (egreso.getId() > 0) {
                            sb.append("CFDI ");
                        }
                        sb.append(cfdiConcepto);
                        nombreCuentaImpuestos.put(key, sb);
                        montoCuentaImpuestos.put(key, monto);
                    } else {
                        nombreCuentaImpuestos.get(key).append(", " + cfdiConcepto);
                        montoCuentaImpuestos.put(key, AccountingUtils.add(montoCuentaImpuestos.get(key), monto));
                    }
                }
            }
            List pagoCuentas = getPagosService().searchPolizas(toList(
                    or(in("e.persona_id", personaIds), isNull("e.persona_id")),
                    eq("e.tipopoliza", 2),
                    eq("e.agrupacion", "pago")),
                    null, -1, -1);
            Map pagoCuentaMap = PolizaMovimientos.cuentasMap(pagoCuentas);

            String cuentaLabel;
            // One cargo per persona using the bases before descuentos. The descuentos of all
            // egresos go as a single abono below.
            for (Integer personaId : personaIds) {
                BigDecimal montoBg = acumulados.get(personaId);
                String nombrePersona = nombrePersonas.getOrDefault(personaId, "");
                String cuentaConcepto = nombreCuentas.get(personaId).toString();
                cuentaLabel = "__Subtotal__";
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(pagoCuentaMap, pago.getId(), personaId, cuentaLabel, movId, cuentaConcepto, montoBg, "Doble clic para asignar cuenta de Gastos o Compras " + nombrePersona));
            }

            if (gtZero(descuentos)) {
                cuentaLabel = "__Descuento__";
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.abono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, descuentosConceptos.toString(), descuentos, "Doble clic para asignar cuenta de Devoluciones"));
            }

            // Saldo esperado: subtotal menos descuentos, más traslados, menos retenciones.
            BigDecimal neto = AccountingUtils.subtract(subtotal, descuentos);
            // Example: subtotal 1,000, descuentos 100, IVA 144 and retención 10 give 1,034. reduce
            // starts from neto, so with no taxes the result is just neto.
            BigDecimal conTraslados = tus.stream()
                    .map(tu -> montoCuentaImpuestos.getOrDefault(tu.getNombreUnico(), ZERO))
                    .reduce(neto, (a, b) -> bgAdd(a, b));
            BigDecimal saldoPorPagar = turs.stream()
                    .map(tur -> montoCuentaImpuestos.getOrDefault(tur.getNombreUnico(), ZERO))
                    .reduce(conTraslados, (a, b) -> bgDel(a, b));

            // Only an overpayment is posted, as a cargo for the excess; a payment at or below the
            // expected saldo adds nothing. Example: paying 1,050 against 1,034 posts 16.
            if (gt(pago.getMontoMxn(), saldoPorPagar)) {
                BigDecimal MontoProvision = bgDel(pago.getMontoMxn(), saldoPorPagar);
                cuentaLabel = "__Diferencia__";
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.cargo(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, concepto, MontoProvision, "Doble clic para asignar cuenta de Gastos no Deducibles"));
            }

            // Traslados are cargos and retenciones abonos, only when positive. Each concept lists
            // the CFDIs that carried that tax.
            for (CfdiImpuestoDto imp : tus) {
                BigDecimal montoBg = montoCuentaImpuestos.getOrDefault(imp.getNombreUnico(), ZERO);
                if (gtZero(montoBg)) {
                    cuentaLabel = PolizaMovimientos.impuestoCodigo(imp.getSiglas(), imp.getTipo());
                    String impuestoConcepto = nombreCuentaImpuestos.get(imp.getNombreUnico()).toString();
                    movId = movId + 1;
                    movimientos.add(PolizaMovimientos.cargo(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, impuestoConcepto, montoBg, "Doble clic para asignar cuenta de " + cuentaLabel + " Pagado"));
                    saldoPorPagar = AccountingUtils.add(saldoPorPagar, montoBg);
                }
            }

            for (CfdiImpuestoDto imp : turs) {
                BigDecimal montoBg = montoCuentaImpuestos.getOrDefault(imp.getNombreUnico(), ZERO);
                if (gtZero(montoBg)) {
                    cuentaLabel = PolizaMovimientos.impuestoCodigo(imp.getSiglas(), imp.getTipo());
                    String impuestoConcepto = nombreCuentaImpuestos.get(imp.getNombreUnico()).toString();
                    movId = movId + 1;
                    movimientos.add(PolizaMovimientos.abono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, impuestoConcepto, montoBg, "Doble clic para asignar cuenta de " + cuentaLabel + " por Enterar"));
                    saldoPorPagar = AccountingUtils.subtract(saldoPorPagar, montoBg);
                }
            }

            // No total abono is added when the payment's MXN amount is zero or below.
            if (gtZero(pago.getMontoMxn())) {
                NamedDescription paymentCategory = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pago.getFormaPago(), 0, 2));
                if (paymentCategory == null) {
                    paymentCategory = PaymentFormCatalog.cash;
                }
                cuentaLabel = "__Total__" + paymentCategory.getName();
                boolean cat = false;
                if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                    cuentaLabel = cuentaLabel + "__" + pago.getCuentaEmisorCuenta();
                    cat = true;
                }
                movId = movId + 1;
                movimientos.add(PolizaMovimientos.abono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, concepto, pago.getMontoMxn(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : "")));
            }
        }
        // These placeholders are shared by the concept template and by ordenar. Month and day are
        // two-digit text and the month name is upper-cased. ${CONT_CUENTA} is the emisor account
        // and ${CUENTA} the receptor account.
        LocalDate pdate = toLocalDate(pago.getFechaPago());
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("${TD}", pago.getTipoDocumento());
        dataMap.put("${CONT_RFC}", pago.getBeneficiarioRfc());
        dataMap.put("${CONT_NOMBRE}", pago.getBeneficiarioNombre());
        dataMap.put("${CONT_CUENTA}", pago.getCuentaEmisorCuenta());
        dataMap.put("${AÑO}", pdate.getYear());
        dataMap.put("${MES}", TwoDigitsFormat.format(pdate.getMonthValue()));
        dataMap.put("${MES_LETRA}", StringUtils.upperCase(pdate.format(StringMonthFormat)));
        dataMap.put("${DIA}", TwoDigitsFormat.format(pdate.getDayOfMonth()));
        dataMap.put("${CONCEPTO}", pago.getConcepto());
        dataMap.put("${FORMA_PAGO}", pago.getFormaPago());
        dataMap.put("${NO_OPERACION}", pago.getNumeroOperacion());
        dataMap.put("${CUENTA}", pago.getCuentaReceptorCuenta());
        dataMap.put("${COMENTARIOS}", StringUtils.trimToEmpty(pago.getComentarios()));

        List partidas = findCfdiPartidas(toList(pago));

        // Ahora generamos la póliza.
        // **************************
        final PolizaDto poliza;
        // Number, ejercicio, periodo and totals start at zero; tipo 2 goes with the "Egreso"
        // label.
        poliza = new PolizaDto();
        poliza.setFecha(pago.getFechaPago());
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(2);
        poliza.setTipoString("Egreso");
        poliza.setNumero(0);
        String concepto = templates.renderPolizaTemplate(dataMap);
        poliza.setConcepto(concepto);
        poliza.setTotalCargo(ZERO);
        poliza.setTotalAbono(ZERO);
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);

        if (ordenar) {
            PolizaMovimientos.ordenar(movimientos, templates, dataMap);
        }
        PolizaFormPanel p = new PolizaFormPanel(getWindow(), getCompanyService(), getPagosService(), getFolioService(), getCatalogService(), xdata.getTipoConsecutivo(), cuentas, cuentas2, getAccountingItems(), partidas);
        p.setTitle("Creación de Póliza de Egreso para " + pago.getConcepto());
        // CfdisRecibidos may cover several beneficiaries, so the header shows "(Varios)" instead
        // of a name.
        String nombre = "CfdisRecibidos".equals(pago.getTipoDocumento()) ? "(Varios)" : trimToEmpty(pago.getBeneficiarioNombre());
        if ("MXN".equals(moneda)) {
            p.setHeaderText("Cuenta " + Integer.toString(row) + " de " + Integer.toString(rows) + ". Beneficiario: " + nombre);
        } else {
            // For foreign payments the header adds the currency and the exchange rate with six
            // decimals.
            p.setHeaderText("Cuenta " + Integer.toString(row) + " de " + Integer.toString(rows) + ". Beneficiario: " + nombre + " (Moneda: " + moneda + ", TC: " + FormatUtils.MillionFormatSixDigits.format(pago.getTipoCambio()) + ")");
        }
        // When loadPoliza returns false, nothing is reloaded and the caller gets false.
        if (!p.loadPoliza(TipoPoliza.Pago, pago.getId(), poliza, movimientos, showPoliza)) {
            return false;
        }
        // On success the payment is read again by id and replaces its row in the table. The
        // reassignment does not reach the caller's object.
        pago = getPagosService().getPagoRealizado(FilterLists.byId(pago.getId()));
        getTable().getPojoModel().updatePojo(pago);
        return true;
    }
}
