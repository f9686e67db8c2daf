/*
 * Keeps receivable accounts (cuentaporcobrar rows) that are opened either from an issued CFDI
 * (ingreso) or from a counter sale (venta). It also keeps the credit applications
 * (cuentaporcobrarcredito rows) that offset a "Por Descontar" account against "Por Cobrar" or
 * "Abonada" accounts. Each writing method first validates with Spring Assert, which throws
 * IllegalArgumentException on failure, and checks closed months through statusEjercicioDao. The
 * account status is then copied onto the source document's statusbanco column. Every lookup runs
 * through listCuentas or searchReceivableCredits. The posting methods stamp a new poliza id, and
 * once stamped an account can no longer be updated or removed.
 */
package com.belnovio.cofac.cobranza;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.banking.AccountsReceivableService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.ingreso.cobranza.CuentaPorCobrarCreditoDtoMapper;
import com.belnovio.cofac.dao.mapper.ingreso.cobranza.CuentaPorCobrarDtoMapper;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Helpers such as queryInt, queryList, executeUpdate, applyFilters, applyOrders and singleOrNull
 * are not defined in this class and resolve through its supertypes. Every statement is built
 * against getQueryContext().getSchema().
 */
public class ReceivableAccountService extends QueryDaoSupport implements AccountsReceivableService {
    /**
     * Source of the DAOs used for closed-month checks and for ingreso, venta, persona, poliza and
     * cobro realizado lookups.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    @Override
    public int insertReceivable(int ingresoId, Date fecha, String concepto, String comentarios) {
        Assert.isTrue(ingresoId > 0, "El id del ingreso es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        // Assert.isTrue(false, ...) always throws, so this is a guard that reports the closed
        // month formatted by StringMonthYearFormat.
        if (dataContext.statusEjercicioDao().isClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        final IngresoDto ingreso = dataContext.ingresoDao().find(FilterBuilder.filterById(ingresoId));
        Assert.notNull(ingreso, "El cfdi emitido no existe con el id proporcionado");
        // Only ingreso, traslado and egreso vouchers qualify, and a CFDI whose category is
        // "Nómina" is rejected even when its type qualifies.
        Assert.isTrue("ingreso".equals(ingreso.getTipoComprobante())
                        || "traslado".equals(ingreso.getTipoComprobante())
                        || "egreso".equals(ingreso.getTipoComprobante())
                , "El cfdi emitido debe ser de tipo ingreso, egreso o traslado");
        Assert.isTrue(!"Nómina".equals(ingreso.getCategoria()), "No se puede crear una cuenta por cobrar para un cfdi emitido de nómina");
        Assert.isTrue(NumericUtils.gtZero(ingreso.getTotal()), "El importe total del CFDI es cero");
        // A CFDI that already has collections (cobrorealizado) or direct refunds (pagorealizado)
        // recorded against it cannot also be tracked as a receivable, because the balance would be
        // counted twice.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "cobrorealizado as e").
                setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ingreso_id", ingreso.getId()))) == 0, "No se puede crear la cuenta por cobrar por que el cfdi emitido posee cobros directamente");
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "pagorealizado as e").
                setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ingreso_id", ingreso.getId()))) == 0, "No se puede crear la cuenta por cobrar por que el cfdi emitido ya fue devuelto de manera directa");
        // Duplicate guard: a CFDI may be tied to at most one account through ingreso_id. The
        // variable is reused below for the sale lookup.
        CuentaPorCobrarDto cuenta = findCuenta(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()));
        Assert.isNull(cuenta, "Ya existe la cuenta por cobrar del cfdi emitido");
        // CurrencyUtils decides MXN from both currency and rate. A non-MXN CFDI must carry a
        // nonzero exchange rate, because totalmxn is derived from it below.
        final boolean isMxn = CurrencyUtils.isMxn(ingreso.getMoneda(), ingreso.getTipoCambio());
        Assert.isTrue(isMxn || NumericUtils.ne(NumericUtils.ZERO, NumericUtils.safeBg(ingreso.getTipoCambio())), "La moneda no es MXN y no posee tipo de cambio");
        int id;
        String status;
        // When a sale already went to receivables through createReceivableDated, that account is
        // reused and only gains the ingreso_id link. Its existing status is kept and then copied
        // to the CFDI.
        final VentaDto venta = dataContext.ventaDao().find(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()));
        if (venta != null) {
            cuenta = findCuenta(FilterBuilder.filterEq("e.venta_id", venta.getId()));
        }
        if (cuenta != null) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("ingreso_id", ingresoId)
                    .add(Restrictions.eq("id", cuenta.getId())));
            id = cuenta.getId();
            status = cuenta.getStatus();
        } else {
            final Date ahora = new Date();
            // Foreign totals are converted and rounded, e.g. total 100 at rate 17.5 gives totalmxn
            // 1750 after CurrencyUtils.round.
            final BigDecimal totalMxn = isMxn ? ingreso.getTotal() : CurrencyUtils.round(NumericUtils.bgMuliply(ingreso.getTotal(), ingreso.getTipoCambio()));
            // An egreso is credit to be applied later, so it starts as "Por Descontar". A
            // cancelled CFDI overrides either choice with "Cancelada", which getBalance then
            // excludes.
            status = ("egreso".equals(ingreso.getTipoComprobante())) ? "Por Descontar" : "Por Cobrar";
            if ("Cancelado".equals(ingreso.getStatus())) {
                status = "Cancelada";
            }
            // The id is drawn from cofac_sequence before the insert so it can be returned to the
            // caller.
            id = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
            // A new account starts with nothing paid, no movements and no polizas. Blank
            // comentarios are stored as null by trimToNull.
            executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("id", id)
                    .addValue("creacion", ahora)
                    .addValue("ingreso_id", ingreso.getId())
                    .addValue("venta_id", null)
                    .addValue("cliente_id", ingreso.getPersonaId())
                    .addValue("concepto", concepto)
                    .addValue("fecha", fecha)
                    .addValue("total", ingreso.getTotal())
                    .addValue("pagado", NumericUtils.ZERO)
                    .addValue("moneda", isMxn ? "MXN" : ingreso.getMoneda())
                    .addValue("tipocambio", ingreso.getTipoCambio())
                    .addValue("totalmxn", totalMxn)
                    .addValue("pagadomxn", NumericUtils.ZERO)
                    .addValue("movimientos", 0)
                    .addValue("status", status)
                    .addValue("polizapasivo_id", null)
                    .addValue("polizacancelacion_id", null)
                    .addValue("comentarios", StringUtils.trimToNull(comentarios))
            );
        }
        // The CFDI is marked as a CxC document with the account's status. When CurrencyUtils
        // treated it as MXN but its stored currency differs, the currency is normalized to "MXN"
        // to match the account row.
        Query q = Query.update(getQueryContext().getSchema(), "ingreso")
                .addValue("statusbanco", status)
                .addValue("tipodocumento", "CxC")
                .add(Restrictions.eq("id", ingresoId));
        if (isMxn && !"MXN".equals(ingreso.getMoneda())) {
            q.addValue("moneda", "MXN");
        }
        executeUpdate(q);
        return id;
    }

    @Override
    public int createReceivableDated(int ventaId, Date fecha, String concepto, String comentarios) {
        Assert.isTrue(ventaId > 0, "El id la venta es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        if (dataContext.statusEjercicioDao().isClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        final VentaDto venta = dataContext.ventaDao().find(FilterBuilder.filterById(ventaId));
        Assert.notNull(venta, "La venta de mostrador no existe con el id proporcionado");
        // A client is mandatory because the account's cliente_id comes from the sale. Only sales
        // of type "Venta" must have been on "Crédito"; other types such as "Devolución" skip this
        // check.
        Assert.isTrue(venta.getClienteId() > 0, "La venta no tiene asignado un cliente");
        if ("Venta".equals(venta.getTipo())) {
            Assert.isTrue("Crédito".equals(venta.getMetodoPago()), "La venta de mostrador no fué a crédito");
        }
        // Duplicate guard on venta_id. When the sale was invoiced, the CFDI's account found below
        // is linked instead of inserting a new one.
        CuentaPorCobrarDto cuenta = findCuenta(FilterBuilder.filterEq("e.venta_id", ventaId));
        Assert.isNull(cuenta, "El ticket ya fue enviado a cuentas por cobrar");
        int id;
        String status;
        if (venta.getIngresoId() > 0) {
            cuenta = findCuenta(FilterBuilder.filterEq("e.ingreso_id", venta.getIngresoId()));
        }
        if (cuenta != null) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("venta_id", ventaId)
                    .add(Restrictions.eq("id", cuenta.getId())));
            id = cuenta.getId();
            status = cuenta.getStatus();
        } else {
            final Date ahora = new Date();
            // A return becomes credit to apply ("Por Descontar"); any other sale type is a debt
            // "Por Cobrar".
            status = ("Devolución".equals(venta.getTipo())) ? "Por Descontar" : "Por Cobrar";
            id = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
            executeUpdate(
                    Query.insert(getQueryContext().getSchema(), "cuentaporcobrar")
                            .addValue("id", id)
                            .addValue("creacion", ahora)
                            .addValue("ingreso_id", null)
                            .addValue("venta_id", venta.getId())
                            .addValue("cliente_id", venta.getClienteId())
                            .addValue("concepto", concepto)
                            .addValue("fecha", fecha)
                            .addValue("total", venta.getTotal())
                            .addValue("pagado", NumericUtils.ZERO)
                            .addValue("moneda", "MXN")
                            .addValue("tipocambio", null)
                            .addValue("totalmxn", venta.getTotal())
                            .addValue("pagadomxn", NumericUtils.ZERO)
                            .addValue("movimientos", 0)
                            .addValue("status", status)
                            .addValue("polizapasivo_id", null)
                            .addValue("polizacancelacion_id", null)
                            .addValue("comentarios", StringUtils.trimToNull(comentarios))
            );
        }
        // The sale always receives the resulting status, whether the account was newly inserted or
        // linked.
        executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                .addValue("statusbanco", status)
                .addValue("tipodocumento", "CxC")
                .add(Restrictions.eq("id", ventaId)));
        return id;
    }

    @Override
    public void updateReceivable(int cuentaId, Date fecha, String concepto, String comentarios) {
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        final CuentaPorCobrarDto cuenta = findCuenta(FilterBuilder.filterById(cuentaId));
        Assert.notNull(cuenta, "La cuenta por cobrar no existe con el id especificado");
        Assert.isTrue(cuenta.getPolizaPasivoId() == 0 && cuenta.getPolizaCancelacionId() == 0, "No se puede modificar por que ya fué contabilizada");
        // When the date moves, its old month must be open. The new month is checked next in every
        // case, so even a comment-only edit fails in a closed month.
        if (Helper.isDiff(cuenta.getFecha(), fecha) && dataContext.statusEjercicioDao().isClosed(cuenta.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
        }
        if (dataContext.statusEjercicioDao().isClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        // Only differing columns are added, and no statement runs when nothing changed.
        // comentarios is stored as given, without the trimToNull applied on insert.
        final Query query = Query.update(getQueryContext().getSchema(), "cuentaporcobrar");
        if (Helper.isDiff(cuenta.getFecha(), fecha)) {
            query.addValue("fecha", fecha);
        }
        if (Helper.isDiff(cuenta.getConcepto(), concepto)) {
            query.addValue("concepto", concepto);
        }
        if (Helper.isDiff(cuenta.getComentarios(), comentarios)) {
            query.addValue("comentarios", comentarios);
        }
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", cuenta.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void removeReceivable(int cuentaId) {
        final CuentaPorCobrarDto cuenta = findCuenta(FilterBuilder.filterById(cuentaId));
        Assert.notNull(cuenta, "La cuenta por cobrar no existe con el id proporcionado");
        if (dataContext.statusEjercicioDao().isClosed(cuenta.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
        }
        Assert.isTrue(cuenta.getPolizaPasivoId() == 0 && cuenta.getPolizaCancelacionId() == 0, "La CxC no se puede eliminar por que ya fué contabilizada");
        Assert.isTrue(dataContext.cobroRealizadoDao().count(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId())) == 0, "La cuenta por cobrar ya pose cobros realizado");
        Assert.isTrue(countReceivables(FilterBuilder.filterEq("e.cuentadebito_id", cuenta.getId())) == 0, "La cuenta tiene descuentos aplicados");
        Assert.isTrue(countReceivables(FilterBuilder.filterEq("e.cuentacredito_id", cuenta.getId())) == 0, "La cuenta fue utilizada como descuento para otras cuentas");
        // The source documents are released (statusbanco and tipodocumento set to null) before the
        // row is deleted, so they can be sent to receivables again.
        if (cuenta.getIngresoId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", cuenta.getIngresoId())));
        }
        if (cuenta.getVentaId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", cuenta.getVentaId())));
        }
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentaporcobrar").add(Restrictions.eq("id", cuenta.getId())));
    }

    @Override
    public void applyReceivableAmounts(int cuentaId, Map<Integer, BigDecimal> descuentos) {
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notEmpty(descuentos, "El listado de cuentas es inválido");
        final CuentaPorCobrarDto cuenta = findCuenta(FilterBuilder.filterById(cuentaId));
        Assert.notNull(cuenta, "La cuenta por cobrar a descontar no existe con el id proporcionado");
        // The credit account must come from a "Devolución" sale or, when it has no sale, from an
        // egreso CFDI.
        Assert.isTrue("Por Descontar".equals(cuenta.getStatus()), "La cuenta por cobrar a descontar no esta pendiente para ser descontada");
        if (cuenta.getVentaId() > 0) {
            Assert.isTrue("Devolución".equals(cuenta.getVentaTipo()), "La venta de la cuenta de descuento no es de tipo Devolución");
        } else {
            Assert.isTrue("egreso".equals(cuenta.getIngresoTipoComprobante()), "El cfdi emitido de la cuenta de descuento no es de tipo egreso");
        }
        if (dataContext.statusEjercicioDao().isClosed(cuenta.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
        }
        final Map<Integer, CuentaPorCobrarDto> cuentasValidas = new HashMap<>();
        BigDecimal total = NumericUtils.ZERO;
        for (Integer cuentaDebitoId : descuentos.keySet()) {
            final BigDecimal descuento = descuentos.get(cuentaDebitoId);
            // Each debit must be positive, exist, be "Por Cobrar" or "Abonada", share the credit's
            // currency, come from a "Venta" sale or an ingreso/traslado CFDI, and not exceed its
            // own saldo (total minus pagado).
            Assert.isTrue(descuento != null && NumericUtils.gtZero(descuento), "El descuento en alguna cuenta por cobrar es igual o menor a cero");
            final CuentaPorCobrarDto cuentaDebito = findCuenta(FilterBuilder.filterById(cuentaDebitoId));
            Assert.notNull(cuentaDebito, "Alguna cuenta por cobrar no existe con el id proporcionado");
            Assert.isTrue("Por Cobrar".equals(cuentaDebito.getStatus()) || "Abonada".equals(cuentaDebito.getStatus()), "La cuenta por cobrar no esta por cobrar ni abonada");
            Assert.isTrue(cuentaDebito.getMoneda().equals(cuenta.getMoneda()), "La moneda de las cuentas por cobrar debe ser la misma moneda");
            if (cuentaDebito.getVentaId() > 0) {
                Assert.isTrue("Venta".equals(cuentaDebito.getVentaTipo()), "La venta no es de tipo venta para la cuenta: " + cuentaDebito.getConcepto());
            } else {
                Assert.isTrue("ingreso".equals(cuentaDebito.getIngresoTipoComprobante()) || "traslado".equals(cuentaDebito.getIngresoTipoComprobante()), "El cfdi emitido no es de ingreso ni traslado para la cuenta: " + cuentaDebito.getConcepto());
            }
            Assert.isTrue(NumericUtils.lte(descuento, cuentaDebito.getSaldo()), "El descuento aplicado sobrepasa el saldo para la cuenta: " + cuentaDebito.getConcepto());
            cuentasValidas.put(cuentaDebitoId, cuentaDebito);
            total = NumericUtils.bgAdd(total, descuento);
        }
        // The sum over all debits must also fit in the credit's remaining saldo. For example, a
        // credit of 500 with 200 applied accepts at most 300 in total.
        Assert.isTrue(NumericUtils.lte(total, cuenta.getSaldo()), "El total a descontar es mayor lo pendiente por aplicar de la cuenta de nota de crédito emitida");
        final BigDecimal pagadoNuevo = NumericUtils.bgAdd(cuenta.getPagado(), total);
        final boolean isMxn = "MXN".equals(cuenta.getMoneda());
        final Date ahora = new Date();

        for (Integer cuentaDebitoId : descuentos.keySet()) {
            final CuentaPorCobrarDto cuentaDebito = cuentasValidas.get(cuentaDebitoId);
            final BigDecimal importe = descuentos.get(cuentaDebitoId);
            // Each debit gets its own application row, keyed by a new sequence id, which
            // cancelReceivable later reverses one at a time.
            final int nuevoId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentaporcobrarcredito")
                    .addValue("id", nuevoId)
                    .addValue("creacion", ahora)
                    .addValue("cuentadebito_id", cuentaDebitoId)
                    .addValue("cuentacredito_id", cuenta.getId())
                    .addValue("importe", importe)
            );
            // The applied amount lowers the debit's total rather than raising its pagado. For
            // example, total 1000 with 400 paid and 600 applied leaves total 400, equal to pagado,
            // so it becomes "Cobrada". Total 1000 with nothing paid and 1000 applied reaches zero
            // and becomes "Descontada". Any other result keeps the current status.
            final BigDecimal saldoNuevo = NumericUtils.bgDel(cuentaDebito.getTotal(), importe);
            String nuevoStatus = null;
            if (NumericUtils.eqZero(saldoNuevo)) {
                nuevoStatus = "Descontada";
            } else if (NumericUtils.eq(saldoNuevo, cuentaDebito.getPagado())) {
                nuevoStatus = "Cobrada";
            }
            // totalmxn is recomputed from the new total with the debit's own rate, so the MXN
            // figures follow the reduction.
            Query query = Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("total", saldoNuevo)
                    .addValue("totalmxn", isMxn ? saldoNuevo : CurrencyUtils.round(NumericUtils.bgMuliply(saldoNuevo, cuentaDebito.getTipoCambio())))
                    .add(Restrictions.eq("id", cuentaDebitoId));
            if (nuevoStatus != null) {
                query.addValue("status", nuevoStatus);
            }
            executeUpdate(query);
            // Source documents are touched only when the status changed, and both links are
            // handled since an account can carry a sale and a CFDI.
            if (nuevoStatus != null) {
                if (cuentaDebito.getVentaId() > 0) {
                    executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                            .addValue("statusbanco", nuevoStatus)
                            .add(Restrictions.eq("id", cuentaDebito.getVentaId()))
                    );
                }
                if (cuentaDebito.getIngresoId() > 0) {
                    executeUpdate(Query.update(getQueryContext().getSchema(), "ingreso")
                            .addValue("statusbanco", nuevoStatus)
                            .add(Restrictions.eq("id", cuentaDebito.getIngresoId()))
                    );
                }
            }
        }
        // The credit's pagado grows by the full applied sum. For example, total 500, 200 paid and
        // 300 applied reaches 500 and marks it "Descontada".
        final Query query = Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                .addValue("pagado", pagadoNuevo)
                .addValue("pagadomxn", isMxn ? pagadoNuevo : CurrencyUtils.round(NumericUtils.bgMuliply(pagadoNuevo, cuenta.getTipoCambio())))
                .add(Restrictions.eq("id", cuenta.getId()));
        if (NumericUtils.eq(pagadoNuevo, cuenta.getTotal())) {
            query.addValue("status", "Descontada");
        }
        executeUpdate(query);
        if (NumericUtils.gte(pagadoNuevo, cuenta.getTotal())) {
            if (cuenta.getVentaId() > 0) {
                executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                        .addValue("statusbanco", "Descontada")
                        .add(Restrictions.eq("id", cuenta.getVentaId()))
                );
            }
            if (cuenta.getIngresoId() > 0) {
                executeUpdate(Query.update(getQueryContext().getSchema(), "ingreso")
                        .addValue("statusbanco", "Descontada")
                        .add(Restrictions.eq("id", cuenta.getIngresoId()))
                );
            }
        }
    }

    @Override
    public void cancelReceivable(int descuentoId) {
        Assert.isTrue(descuentoId > 0, "El id es inválido");
        final CuentaPorCobrarCreditoDto descuento = findReceivableCredit(FilterBuilder.filterById(descuentoId));
        Assert.notNull(descuento, "El descuento no existe con el id proporcionado");
        final CuentaPorCobrarDto debito = findCuenta(FilterBuilder.filterById(descuento.getCuentaDebitoId()));
        final CuentaPorCobrarDto credito = findCuenta(FilterBuilder.filterById(descuento.getCuentaCreditoId()));
        if (dataContext.statusEjercicioDao().isClosed(credito.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(credito.getFecha()));
        }
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentaporcobrarcredito").add(Restrictions.eq("id", descuento.getId())));
        // The debit's currency also drives the credit's pagadomxn below, which relies on
        // applyReceivableAmounts having required equal currencies.
        final boolean isMxn = "MXN".equals(debito.getMoneda());
        final BigDecimal totalDebito = NumericUtils.bgAdd(debito.getTotal(), descuento.getImporte());
        // The debit's status is reset from its pagado alone: "Por Cobrar" when nothing was
        // collected, otherwise "Abonada". For example, total 400 and pagado 400 plus a restored
        // 600 gives total 1000, "Abonada".
        final String status = NumericUtils.eqZero(debito.getPagado()) ? "Por Cobrar" : "Abonada";
        executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                .addValue("total", totalDebito)
                .addValue("totalmxn", isMxn ? totalDebito : CurrencyUtils.round(NumericUtils.bgMuliply(totalDebito, debito.getTipoCambio())))
                .addValue("status", status)
                .add(Restrictions.eq("id", debito.getId()))
        );
        if (debito.getVentaId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", debito.getVentaId()))
            );
        }
        if (debito.getIngresoId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", debito.getIngresoId()))
            );
        }
        // The credit always returns to "Por Descontar" because part of it is again unapplied. Its
        // source documents are updated to match.
        final BigDecimal pagadoCredito = NumericUtils.bgDel(credito.getPagado(), descuento.getImporte());
        executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                .addValue("pagado", pagadoCredito)
                .addValue("pagadomxn", isMxn ? pagadoCredito : CurrencyUtils.round(NumericUtils.bgMuliply(pagadoCredito, credito.getTipoCambio())))
                .addValue("status", "Por Descontar")
                .add(Restrictions.eq("id", credito.getId())));
        if (credito.getVentaId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "venta")
                    .addValue("statusbanco", "Por Descontar")
                    .add(Restrictions.eq("id", credito.getVentaId()))
            );
        }
        if (credito.getIngresoId() > 0) {
            executeUpdate(Query.update(getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", "Por Descontar")
                    .add(Restrictions.eq("id", credito.getIngresoId()))
            );
        }
    }

    @Override
    public int postReceivables(final List<Integer> ids, final PolizaDto poliza, final List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(ids, "El listado de ids es inválido");
        final List<CuentaPorCobrarDto> cuentas = listCuentas(FilterBuilder.filterIn("e.id", ids), null, -1, -1);
        Assert.isTrue(cuentas.size() == ids.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorCobrarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaPasivoId() == 0, "Algúna cuenta ya fué contabilizado");
            if (dataContext.statusEjercicioDao().isClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }
        // The poliza is inserted only after all checks pass, and its id is then stamped on all
        // accounts in one statement.
        final int polizaId = dataContext.polizaDao().insert(poliza, movimientos);
        executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                .addValue("polizapasivo_id", polizaId)
                .add(Restrictions.in("id", ids))
        );
        return polizaId;
    }

    @Override
    public int reverseReceivablePostings(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(ids, "El listado de ids es inválido");
        final List<CuentaPorCobrarDto> cuentas = listCuentas(FilterBuilder.filterIn("e.id", ids), null, -1, -1);
        Assert.isTrue(cuentas.size() == ids.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorCobrarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaCancelacionId() == 0, "Algúna cuenta ya tiene la póliza de cancelación");
            if (dataContext.statusEjercicioDao().isClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }
        final int polizaId = dataContext.polizaDao().insert(poliza, movimientos);
        executeUpdate(Query.update(getQueryContext().getSchema(), "cuentaporcobrar")
                .addValue("polizacancelacion_id", polizaId)
                .add(Restrictions.in("id", ids))
        );
        return polizaId;
    }

    @Override
    public BigDecimal getBalance(int personaId) {
        // Returns the credit still available to a client: the limit minus the client's open
        // receivable balance.
        Assert.isTrue(personaId > 0, "El id de la persona es cero");
        final PersonaDto persona = dataContext.personaDao().find(FilterBuilder.filterById(personaId));
        Assert.notNull(persona, "El cliente no existe con el id proporcionado");
        Assert.isTrue(persona.isClienteCredito(), "El cliente no esta configurado para otorgar crédito");
        // Without a positive credit limit the available credit is unbounded
        if (persona.getClienteLimiteCredito() == null || NumericUtils.lteZero(persona.getClienteLimiteCredito())) {
            return NumericUtils.newBg(Integer.MAX_VALUE);
        }
        // The open balance is summed over all of the client's accounts except cancelled ones,
        // less the unapplied credit of "Por Descontar" accounts.
        // Foreign-currency balances are converted with their exchange rate, or 1 when none is
        // stored. For example, an MXN account with 10000 total and 2000 paid, plus a USD account
        // with 100 open at 17, gives 9700. Against a 50000 limit, that returns 40300.
        final BigDecimal saldo = NumericUtils.safeBg(
                queryBigDecimal(Query.select(getQueryContext().getSchema(), "cuentaporcobrar as e")
                        .setProjection(Projections
                                .free("sum((case when e.moneda = 'MXN' then (e.total-e.pagado) else ((e.total-e.pagado)*coalesce(e.tipocambio, 1)) end) * (case when e.status = 'Por Descontar' then -1 else 1 end))", "saldo"))
                        .add(Restrictions.eq("e.cliente_id", personaId))
                        .add(Restrictions.not(Restrictions.eq("e.status", "Cancelada"))))
        );
        // The result may be negative when the open balance exceeds the limit. For example, a 50000
        // limit with 52000 open gives -2000.
        return NumericUtils.bgDel(persona.getClienteLimiteCredito(), saldo);
    }

    @Override
    public int countCuentas(List<Filter> filters) {
        Query query = Query.select(getQueryContext().getSchema(), "cuentaporcobrar as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("venta as ven", "ven.id", "e.venta_id")
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
                .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaPorCobrarDto> listCuentas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(getQueryContext().getSchema(), "cuentaporcobrar as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("ing.id", "ingresoId"))
                        .add(Projections.property("ing.modalidad", "ingresoModalidad"))
                        .add(Projections.property("ing.tipocomprobante", "ingresoTipoComprobante"))
                        .add(Projections.property("ing.metodopago", "ingresoMetodoPago"))
                        .add(Projections.property("ing.serie", "ingresoSerie"))
                        .add(Projections.property("ing.folio", "ingresoFolio"))
                        .add(Projections.property("ing.uuid", "ingresoUuid"))
                        .add(Projections.property("ven.id", "ventaId"))
                        .add(Projections.property("ven.tipo", "ventaTipo"))
                        .add(Projections.property("ven.folio", "ventaFolio"))
                        .add(Projections.free("coalesce(ing.subtotal, ven.subtotal)", "docSubtotal"))
                        .add(Projections.free("coalesce(ing.descuento, ven.descuento, 0)", "docDescuento"))
                        .add(Projections.free("coalesce(ing.total, ven.total)", "docTotal"))
                        .add(Projections.property("cli.id", "clienteId"))
                        .add(Projections.property("cli.nombre", "clienteNombre"))
                        .add(Projections.property("cli.rfc", "clienteRfc"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.pagado"))
                        .add(Projections.property("e.total-e.pagado", "saldo"))
                        .add(Projections.property("e.moneda"))
                        .add(Projections.property("e.tipocambio"))
                        .add(Projections.property("e.totalmxn"))
                        .add(Projections.property("e.pagadomxn"))
                        .add(Projections.property("e.totalmxn-e.pagadomxn", "saldomxn"))
                        .add(Projections.property("e.movimientos"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("ppa.id", "polizaPasivoId"))
                        .add(Projections.free("case when ppa.id is not null then ppa.ejercicio::text || '-' || to_char(ppa.periodo, 'FM00') || ':' || ppa.numero::text else null end", "polizaPasivo"))
                        .add(Projections.property("pcp.id", "polizaCancelacionId"))
                        .add(Projections.free("case when pcp.id is not null then pcp.ejercicio::text || '-' || to_char(pcp.periodo, 'FM00') || ':' || pcp.numero::text else null end", "polizaCancelacion"))
                        .add(Projections.property("e.comentarios")))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("venta as ven", "ven.id", "e.venta_id")
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
                .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Filters are applied before orders, after all joins are in place, so both may reference
        // any alias.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorCobrarDtoMapper());
    }

    /**
     * Single-row lookup over listCuentas. It returns null when nothing matches, which the
     * Assert.notNull and Assert.isNull checks in the writers rely on.
     */
    public CuentaPorCobrarDto findCuenta(List<Filter> filters) {
        return singleOrNull(listCuentas(filters, null, -1, -1));
    }

    @Override
    public int countReceivables(List<Filter> filters) {
        final Query query = Query.select(getQueryContext().getSchema(), "cuentaporcobrarcredito as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentaporcobrar as cud", "cud.id", "e.cuentadebito_id")
                .leftJoin("cuentaporcobrar as cuc", "cuc.id", "e.cuentacredito_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaPorCobrarCreditoDto> searchReceivableCredits(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(getQueryContext().getSchema(), "cuentaporcobrarcredito as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("cud.id", "cuentaDebitoId"))
                        .add(Projections.property("cud.concepto", "cuentaDebitoConcepto"))
                        .add(Projections.property("cud.fecha", "cuentaDebitoFecha"))
                        .add(Projections.property("cuc.id", "cuentaCreditoId"))
                        .add(Projections.property("cuc.concepto", "cuentaCreditoConcepto"))
                        .add(Projections.property("cuc.fecha", "cuentaCreditoFecha"))
                        .add(Projections.property("ing.moneda", "cuentaCreditoMoneda"))
                        .add(Projections.property("ing.tipocambio", "cuentaCreditoTipoCambio"))
                        .add(Projections.property("e.importe")))
                .leftJoin("cuentaporcobrar as cud", "cud.id", "e.cuentadebito_id")
                .leftJoin("cuentaporcobrar as cuc", "cuc.id", "e.cuentacredito_id")
                .leftJoin("ingreso as ing", "ing.id", "cuc.ingreso_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorCobrarCreditoDtoMapper());
    }

    @Override
    public CuentaPorCobrarCreditoDto findReceivableCredit(List<Filter> filters) {
        // Single-row form of searchReceivableCredits, used by cancelReceivable; it yields null
        // when no application matches.
        return singleOrNull(searchReceivableCredits(filters, null, -1, -1));
    }

    @Override
    public Object findCuentaAsObject(List list) {
        return findCuenta(list);
    }
}
