/*
 * Manages accounts payable in the cuentaporpagar table, created either from one received CFDI
 * (egreso) or from a group of payroll CFDIs (ingreso) linked through cuentaporpagarorigen. It also
 * applies credit-note discounts between payables (cuentaporpagarcredito) and attaches journal
 * entries (poliza) to them. Every mutating method first checks its input with Spring Assert, which
 * throws IllegalArgumentException, and reads current state through findCuentas/findFirst; only
 * after all checks pass does it issue writes on the session from getQueryContext. Status changes
 * on a payable are mirrored into statusbanco of its source CFDI. New row ids come from the
 * cofac_sequence sequence.
 */
package com.belnovio.cofac.cobranza;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.banking.AccountsPayableService;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.mapper.partida.CuentaPorPagarCreditoRowMapper;
import com.belnovio.cofac.mapper.partida.CuentaPorPagarRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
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
 * Implements AccountsPayableService on top of QueryDaoSupport, which supplies queryInt,
 * queryIntegers, queryList, executeUpdate, applyFilters, applyOrders and singleOrNull.
 */
public class CuentaPorPagarServiceImpl extends QueryDaoSupport implements AccountsPayableService {

    /**
     * Source of the DAOs used here: closed-period status, egreso and ingreso lookups, pagos
     * realizados and poliza insertion.
     */
    @Autowired
    private EmpresaDataContext dataContext;


    /**
     * Creates one payable from a received CFDI and returns the new payable id. The CFDI must
     * exist, be of type ingreso, egreso or traslado, have a positive total, have no payment or
     * refund rows, and have no payable yet; the date's month must still be open.
     */
    @Override
    public int insertPayable(int egresoId, Date fecha, String concepto, String comentarios) {
        Assert.isTrue(egresoId > 0, "El id del egreso es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        // Assert.isTrue(false, ...) always throws, so a closed month aborts with a message naming
        // that month and year.
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(fecha));
        }

        final EgresoDto egreso = this.dataContext.egresoDao().findOne(
            FilterBuilder.filterById(egresoId));
        Assert.notNull(egreso, "El cfdi recibido no existe con el id proporcionado");
        Assert.isTrue("ingreso".equals(egreso.getTipoComprobante()) || "traslado".equals(
            egreso.getTipoComprobante()) || "egreso".equals(egreso.getTipoComprobante()),
            "El cfdi recibido debe ser de tipo ingreso, egreso o traslado");
        Assert.isTrue(NumericUtils.gtZero(egreso.getTotal()),
            "El importe total del CFDI es cero");
        // Counts pagorealizado rows that point at this CFDI; any count above zero means it was
        // already paid outside accounts payable.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSession(), "pagorealizado as e")
            .setProjection(Projections.count("e.id"))
            .add(Restrictions.eq("e.egreso_id", egreso.getId()))) == 0,
            "No se puede crear la cuenta por pagar por que el cfdi recibido ya fue pagado");
        // Same check against cobrorealizado, so a CFDI that was already refunded cannot become a
        // payable either.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSession(), "cobrorealizado as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.egreso_id", egreso.getId()))) == 0,
            "No se puede crear la cuenta por cobrar por que el cfdi recibido ya fue devuelto");
        // Enforces at most one payable per received CFDI; findFirst filters by egreso_id through
        // the same query used for listings.
        Assert.isNull(this.findFirst(FilterBuilder.filterEq("e.egreso_id", egreso.getId())),
            "Ya existe la cuenta por pagar del cfdi recibido");
        // A CFDI counts as local currency when CurrencyUtils says so; otherwise its tipo de cambio
        // must be non-zero, because totalmxn is computed from it below.
        final boolean isMxn = CurrencyUtils.isLocalCurrency(egreso.getMoneda(), egreso.getTipoCambio());
        Assert.isTrue(isMxn || NumericUtils.ne(NumericUtils.ZERO, NumericUtils.safeBg(egreso.getTipoCambio())),
            "La moneda no es MXN y no posee tipo de cambio");

        // An egreso-type CFDI is a credit note, so it starts as "Por Descontar" and is later
        // consumed by applyAmounts; ingreso and traslado start as "Por Pagar". A cancelled CFDI
        // overrides both with "Cancelada".
        String status = "egreso".equals(egreso.getTipoComprobante()) ? "Por Descontar" :
            "Por Pagar";
        if ("Cancelado".equals(egreso.getStatus())) {
            status = "Cancelada";
        }

        final Date creacion = new Date();
        // Foreign totals are converted by multiplying by the exchange rate, e.g. total 100 with
        // tipocambio 17.5 gives 1750 before CurrencyUtils.toMxn.
        final BigDecimal totalMxn = isMxn ? egreso.getTotal() : CurrencyUtils.toMxn(
            NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio()));
        // Save
        final int id = queryInt(Query.fromSequence(getQueryContext().getSession(), "cofac_sequence"));
        // pagado and pagadomxn start at zero, so the saldo computed in findCuentas equals the full
        // total. Local-currency CFDIs are stored with moneda "MXN" whatever code the CFDI carried.
        executeUpdate(Query.insert(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("id", id)
            .addValue("creacion", creacion)
            .addValue("fecha", fecha)
            .addValue("concepto", concepto)
            .addValue("origen", "CfdiRecibido")
            .addValue("egreso_id", egreso.getId())
            .addValue("ingreso_id", null)
            .addValue("beneficiario_id", egreso.getPersonaId())
            .addValue("total", egreso.getTotal())
            .addValue("pagado", NumericUtils.ZERO)
            .addValue("moneda", isMxn ? "MXN" : egreso.getMoneda())
            .addValue("tipocambio", egreso.getTipoCambio())
            .addValue("totalmxn", totalMxn)
            .addValue("pagadomxn", NumericUtils.ZERO)
            .addValue("status", status)
            .addValue("polizapasivo_id", null)
            .addValue("polizacancelacion_id", null)
            .addValue("comentarios", StringUtils.trimToNull(comentarios)));
        // Update cfdi recibido
        final Query statement = Query.update(getQueryContext().getSession(), "egreso")
            .addValue("statusbanco", status)
            .addValue("tipodocumento", "CxP")
            .add(Restrictions.eq("id", egresoId));
        // Keeps the CFDI's moneda consistent with the payable when isLocalCurrency accepted a
        // currency code other than "MXN".
        if (isMxn && !"MXN".equals(egreso.getMoneda())) {
            statement.addValue("moneda", "MXN");
        }
        executeUpdate(statement);
        return id;
    }

    /**
     * Creates one payable that groups several payroll CFDIs and returns its id. All ids must
     * resolve to CFDIs of category "Nómina" with positive totals, none already linked to a
     * payable, and the month must be open.
     */
    @Override
    public int insertPayables(List<Integer> ingresoIds, Date fecha, String concepto,
        String comentarios) {
        Assert.notEmpty(ingresoIds, "El listado de cfdis emitidos de nómina es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(fecha));
        }

        // The IN lookup returns each matching CFDI once, so the size comparison below fails both
        // for unknown ids and for ids repeated in the list.
        final List<IngresoDto> cfdisIngresos = this.dataContext.ingresoDao()
            .findList(FilterFactory.toList(FilterFactory.in("e.id", ingresoIds)),
                null, -1, -1);
        Assert.isTrue(ingresoIds.size() == cfdisIngresos.size(),
            "El número de cfdis emitidos encontrados no coincide con la cantidad de ids proporcionados");
        BigDecimal total = NumericUtils.ZERO;
        for (IngresoDto cfdiIngreso : cfdisIngresos) {
            Assert.isTrue("Nómina".equals(cfdiIngreso.getCategoria()),
                "No todos los cfdis son de nómina");
            // isPaid looks for any cuentaporpagarorigen link, which blocks putting the same
            // payroll CFDI into two payables.
            Assert.isTrue(!isPaid(cfdiIngreso.getId()),
                "Algún cfdi emitido ya fué enviado a cuentas por pagar");
            Assert.isTrue(NumericUtils.gtZero(cfdiIngreso.getTotal()),
                "Algún CFDI tiene un importe total de 0");
            // The payable total is the plain sum of CFDI totals, e.g. three CFDIs of 1000, 1500
            // and 500 give 3000.
            total = NumericUtils.bgAdd(total, cfdiIngreso.getTotal());
        }

        final Date creacion = new Date();
        final int id = queryInt(Query.fromSequence(getQueryContext().getSession(), "cofac_sequence"));
        // origen "Nomina" payables keep egreso_id and ingreso_id null because their CFDIs are tied
        // through cuentaporpagarorigen rows. The beneficiary is set only when exactly one CFDI is
        // grouped; currency is always MXN with no exchange rate, so totalmxn equals total.
        executeUpdate(Query.insert(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("id", id)
            .addValue("creacion", creacion)
            .addValue("fecha", fecha)
            .addValue("concepto", concepto)
            .addValue("origen", "Nomina")
            .addValue("egreso_id", null)
            .addValue("ingreso_id", null)
            .addValue("beneficiario_id",
                cfdisIngresos.size() == 1 ? cfdisIngresos.get(0).getPersonaId() : null)
            .addValue("total", total)
            .addValue("pagado", NumericUtils.ZERO)
            .addValue("moneda", "MXN")
            .addValue("tipocambio", null)
            .addValue("totalmxn", total)
            .addValue("pagadomxn", NumericUtils.ZERO)
            .addValue("status", "Por Pagar")
            .addValue("polizapasivo_id", null)
            .addValue("polizacancelacion_id", null)
            .addValue("comentarios", StringUtils.trimToNull(comentarios)));

        // Save the links
        for (IngresoDto cfdiIngreso : cfdisIngresos) {
            // One origen row per CFDI, each with its own sequence id, all pointing at the new
            // payable through cuenta_id; removePayable and getPaymentIds read these rows back.
            final int cpoId = queryInt(
                Query.fromSequence(getQueryContext().getSession(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getSession(), "cuentaporpagarorigen")
                .addValue("id", cpoId)
                .addValue("cuenta_id", id)
                .addValue("ingreso_id", cfdiIngreso.getId())
                .addValue("egreso_id", null));
        }
        // Update the cfdis
        executeUpdate(Query.update(getQueryContext().getSession(), "ingreso")
            .addValue("statusbanco", "Por Pagar")
            .addValue("tipodocumento", "CxP")
            .add(Restrictions.in("id", ingresoIds)));
        return id;
    }

    /**
     * Changes fecha, concepto and comentarios of a payable that has neither a liability nor a
     * cancellation poliza yet.
     */
    @Override
    public void updatePayable(int id, Date fecha, String concepto, String comentarios) {
        Assert.isTrue(id > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");

        final CuentaPorPagarDto cuenta = this.findFirst(FilterBuilder.filterById(id));
        Assert.notNull(cuenta, "La cuenta por pagar no existe con el id especificado");
        // A poliza id of 0 is read as "no poliza attached"; once either entry exists the payable
        // can no longer be edited.
        Assert.isTrue(cuenta.getPolizaPasivoId() == 0 && cuenta.getPolizaCancelacionId() == 0,
            "No se puede modificar por que ya fué contabilizada");
        // When the date changes, the month it is leaving must also be open, so a payable cannot be
        // moved out of a closed period.
        if (Helper.isDiff(cuenta.getFecha(), fecha) && this.dataContext.statusEjercicioDao()
            .isPeriodClosed(cuenta.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
        }
        // The target month must be open in every case, even when the date itself is unchanged.
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(fecha));
        }

        // Only fields that differ according to Helper.isDiff are added, so an unchanged request
        // never reaches executeUpdate.
        final Query statement = Query.update(getQueryContext().getSession(), "cuentaporpagar");

        if (Helper.isDiff(cuenta.getFecha(), fecha)) {
            statement.addValue("fecha", fecha);
        }
        if (Helper.isDiff(cuenta.getConcepto(), concepto)) {
            statement.addValue("concepto", concepto);
        }
        if (Helper.isDiff(cuenta.getComentarios(), comentarios)) {
            statement.addValue("comentarios", comentarios);
        }
        // The id restriction is added only after values exist, keeping the no-change path free of
        // any statement.
        if (statement.getValues().size() > 0) {
            statement.add(Restrictions.eq("id", cuenta.getId()));
            executeUpdate(statement);
        }
    }

    /**
     * Deletes a payable and releases its source CFDIs so they can be sent to accounts payable
     * again. It refuses when the month is closed, a poliza is attached, payments exist, or the
     * payable took part in a discount on either side.
     */
    @Override
    public void removePayable(int id) {
        final CuentaPorPagarDto cuenta = this.findFirst(FilterBuilder.filterById(id));
        Assert.notNull(cuenta, "La cuenta por pagar no existe con el id proporcionado");
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(cuenta.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
        }
        Assert.isTrue(cuenta.getPolizaPasivoId() == 0 && cuenta.getPolizaCancelacionId() == 0,
            "No se puede eliminar por que ya fué contabilizada");
        Assert.isTrue(this.dataContext.pagoRealizadoDao()
                .countByFilter(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId())) == 0,
            "La cuenta por pagar ya pose pagos realizado");
        // As cuentadebito the payable has received discounts; deleting it would leave orphan
        // cuentaporpagarcredito rows.
        Assert.isTrue(
            this.countPayables(FilterBuilder.filterEq("e.cuentadebito_id", cuenta.getId())) == 0,
            "La cuenta tiene descuentos aplicados");
        // As cuentacredito the payable is a credit note already applied to other payables.
        Assert.isTrue(
            this.countPayables(FilterBuilder.filterEq("e.cuentacredito_id", cuenta.getId())) == 0,
            "La cuenta fue utilizada como descuento para otras cuentas");
        // Received-CFDI payables clear statusbanco and tipodocumento on their single egreso row.
        if ("CfdiRecibido".equals(cuenta.getOrigen())) {
            executeUpdate(Query.update(getQueryContext().getSession(), "egreso")
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(Restrictions.eq("id", cuenta.getEgresoId())));
        } else {
            // The linked ingreso ids are read before the links are deleted, because after the
            // delete they can no longer be found.
            final List<Integer> ingresoIds = queryIntegers(
                Query.select(getQueryContext().getSession(), "cuentaporpagarorigen as e")
                    .setProjection(Projections.property("e.ingreso_id"))
                    .add(Restrictions.eq("e.cuenta_id", cuenta.getId())));
            executeUpdate(Query.update(getQueryContext().getSession(), "ingreso")
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(Restrictions.in("id", ingresoIds)));
            // Link rows are removed before the payable row they reference through cuenta_id.
            executeUpdate(Query.delete(getQueryContext().getSession(), "cuentaporpagarorigen")
                .add(Restrictions.eq("cuenta_id", cuenta.getId())));
        }
        executeUpdate(Query.delete(getQueryContext().getSession(), "cuentaporpagar")
            .add(Restrictions.eq("id", cuenta.getId())));
    }

    /**
     * Applies a credit-note payable against other payables, with the map holding debit payable id
     * to discount amount. The credit must be "Por Descontar" from an egreso CFDI; each debit must
     * be "Por Pagar" or "Abonada", come from an ingreso or traslado CFDI, share the credit's
     * currency, and receive a positive discount no larger than its saldo.
     */
    @Override
    public void applyAmounts(int id, Map<Integer, BigDecimal> cuentasYdescuentos) {
        Assert.isTrue(id > 0, "El id de la cuenta por pagar es inválido");
        Assert.notEmpty(cuentasYdescuentos, "El listado de cuentas es inválido");
        final CuentaPorPagarDto credit = this.findFirst(FilterBuilder.filterById(id));
        Assert.notNull(credit, "La cuenta por pagar a descontar no existe con el id proporcionado");
        Assert.isTrue("Por Descontar".equals(credit.getStatus()),
            "La cuenta por pagar a descontar no esta pendiente para ser descontada");
        Assert.isTrue("egreso".equals(credit.getCfdiTipoComprobante()),
            "El cfdi recibido de la cuenta de descuento no es de tipo egreso");
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(credit.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(credit.getFecha()));
        }

        // Caches the debit payables loaded during validation so the write loop does not query them
        // again.
        final Map<Integer, CuentaPorPagarDto> cuentasPorPagarById = new HashMap<>();
        BigDecimal total = NumericUtils.ZERO;
        // Validation runs over every entry before any write, so one bad entry aborts the whole
        // request without partial changes.
        for (Integer cuentaId : cuentasYdescuentos.keySet()) {
            final BigDecimal descuento = cuentasYdescuentos.get(cuentaId);
            Assert.isTrue(
                descuento != null && NumericUtils.gtZero(descuento),
                "El descuento en alguna cuenta por cobrar es igual o menor a cero");
            final CuentaPorPagarDto cuenta = this.findFirst(FilterBuilder.filterById(cuentaId));
            Assert.notNull(cuenta, "Alguna cuenta por pagar no existe con el id proporcionado");
            Assert.isTrue(
                "Por Pagar".equals(cuenta.getStatus()) || "Abonada".equals(cuenta.getStatus()),
                "La cuenta por pagar no esta por pagar ni abonada");
            Assert.isTrue(cuenta.getEgresoId() > 0,
                "La cuenta por pagar no esta asociada a un cfdi recibido: " +
                    cuenta.getConcepto());
            Assert.isTrue(
                "ingreso".equals(cuenta.getCfdiTipoComprobante()) ||
                    "traslado".equals(cuenta.getCfdiTipoComprobante()),
                "El cfdi recibido no es de ingreso ni traslado para la cuenta: " +
                    cuenta.getConcepto());
            // Equal currencies let the discount amounts be subtracted directly without conversion,
            // and let isMxn below be taken from the credit alone.
            Assert.isTrue(
                cuenta.getMoneda().equals(credit.getMoneda()),
                "La moneda de las cuentas por pagar debe ser la misma moneda");
            Assert.isTrue(NumericUtils.lte(descuento, cuenta.getSaldo()),
                "El descuento aplicado sobrepasa el saldo para la cuenta: " + cuenta.getConcepto());
            cuentasPorPagarById.put(cuentaId, cuenta);
            total = NumericUtils.bgAdd(total, descuento);
        }
        // The sum of discounts must fit in the credit's saldo (total minus pagado). Example:
        // credit total 500, pagado 0, discounts {10: 200, 11: 300} sum to 500, which passes.
        Assert.isTrue(NumericUtils.lte(total, credit.getSaldo()),
            "El total a descontar es mayor lo pendiente por aplicar de la cuenta de nota de crédito emitida");

        // The credit records consumption through pagado, while each debit payable has its total
        // reduced instead.
        final BigDecimal newPaid = NumericUtils.bgAdd(credit.getPagado(), total);
        final boolean isMxn = "MXN".equals(credit.getMoneda());
        final Date now = new Date();
        for (Integer cuentaId : cuentasYdescuentos.keySet()) {
            final CuentaPorPagarDto cuenta = cuentasPorPagarById.get(cuentaId);
            final BigDecimal descuento = cuentasYdescuentos.get(cuentaId);
            // Save the credit
            int linkId = queryInt(
                Query.fromSequence(getQueryContext().getSession(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getSession(), "cuentaporpagarcredito")
                .addValue("id", linkId)
                .addValue("creacion", now)
                .addValue("cuentadebito_id", cuentaId)
                .addValue("cuentacredito_id", credit.getId())
                .addValue("importe", descuento));

            // Update the account
            BigDecimal newTotal = NumericUtils.bgDel(cuenta.getTotal(), descuento);
            // Example: debit total 1000, pagado 400, discount 600 gives newTotal 400, equal to
            // pagado, so "Pagada"; total 1000, pagado 0, discount 1000 gives 0, so "Descontada".
            // Any other result leaves status unchanged.
            String status = null;
            if (NumericUtils.eqZero(newTotal)) {
                status = "Descontada";
            } else if (NumericUtils.eq(newTotal, cuenta.getPagado())) {
                status = "Pagada";
            }
            // totalmxn is recomputed from the reduced total using the debit payable's own exchange
            // rate.
            final Query statement = Query.update(getQueryContext().getSession(), "cuentaporpagar")
                .addValue("total", newTotal)
                .addValue("totalmxn", isMxn ? newTotal :
                    CurrencyUtils.toMxn(NumericUtils.bgMuliply(newTotal, cuenta.getTipoCambio())))
                .add(Restrictions.eq("id", cuentaId));
            if (status != null) {
                statement.addValue("status", status);
            }
            executeUpdate(statement);
            // The source CFDI's statusbanco is touched only when the payable's status actually
            // changed.
            if (status != null) {
                executeUpdate(Query.update(getQueryContext().getSession(), "egreso")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", cuenta.getEgresoId())));
            }
        }
        // Update the credit
        final Query statement = Query.update(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("pagado", newPaid)
            .addValue("pagadomxn", isMxn ? newPaid :
                CurrencyUtils.toMxn(NumericUtils.bgMuliply(newPaid, credit.getTipoCambio())))
            .add(Restrictions.eq("id", credit.getId()));
        // Because the check above keeps newPaid at or below the credit total, equality here means
        // the credit is fully used and becomes "Descontada".
        if (NumericUtils.eq(newPaid, credit.getTotal())) {
            statement.addValue("status", "Descontada");
        }
        executeUpdate(statement);
        // Under that same bound this gte test holds in exactly the case where the status above was
        // set, so the credit's CFDI is marked "Descontada" together with it.
        if (NumericUtils.gte(newPaid, credit.getTotal())) {
            executeUpdate(Query.update(getQueryContext().getSession(), "egreso")
                .addValue("statusbanco", "Descontada")
                .add(Restrictions.eq("id", credit.getEgresoId())));
        }
    }

    /**
     * Reverses one applied discount, with id naming a cuentaporpagarcredito row. The link is
     * deleted, the debit payable's total grows back by the amount, and the credit note's pagado
     * shrinks by it; both sides are then set to open statuses.
     */
    @Override
    public void cancelPayable(int id) {
        Assert.isTrue(id > 0, "El id es inválido");
        final CuentaPorPagarCreditoDto credit = findPayableCredit(FilterBuilder.filterById(id));
        Assert.notNull(credit, "El descuento no existe con el id proporcionado");
        final CuentaPorPagarDto cuenta = findFirst(FilterBuilder.filterById(credit.getCuentaDebitoId()));
        final CuentaPorPagarDto note = findFirst(FilterBuilder.filterById(credit.getCuentaCreditoId()));
        // Only the credit note's month is checked against closed periods.
        if (this.dataContext.statusEjercicioDao().isPeriodClosed(note.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " +
                FormatUtils.StringMonthYearFormat.format(note.getFecha()));
        }
        // Remove the credit
        executeUpdate(Query.delete(getQueryContext().getSession(), "cuentaporpagarcredito")
            .add(Restrictions.eq("id", credit.getId())));
        // Update the cuenta
        boolean isMxn = "MXN".equals(cuenta.getMoneda());
        // Example: a debit reduced from 1000 to 400 by a 600 discount goes back to 1000.
        BigDecimal newTotal = NumericUtils.bgAdd(cuenta.getTotal(), credit.getImporte());
        // With nothing paid the debit returns to "Por Pagar"; with any payment it becomes
        // "Abonada", and that status is copied to its egreso.
        String status = NumericUtils.eqZero(cuenta.getPagado()) ? "Por Pagar" : "Abonada";
        executeUpdate(Query.update(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("total", newTotal)
            .addValue("totalmxn", isMxn ? newTotal : CurrencyUtils.toMxn(
                NumericUtils.bgMuliply(newTotal, cuenta.getTipoCambio())))
            .addValue("status", status)
            .add(Restrictions.eq("id", cuenta.getId())));
        executeUpdate(Query.update(getQueryContext().getSession(), "egreso")
            .addValue("statusbanco", status)
            .add(Restrictions.eq("id", cuenta.getEgresoId())));
        // Update the note
        final BigDecimal newPaid = NumericUtils.bgDel(note.getPagado(), credit.getImporte());
        // The credit note always returns to "Por Descontar", even if other discounts from it
        // remain applied.
        executeUpdate(Query.update(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("pagado", newPaid)
            .addValue("pagadomxn", isMxn ? newPaid :
                CurrencyUtils.toMxn(NumericUtils.bgMuliply(newPaid, note.getTipoCambio())))
            .addValue("status", "Por Descontar")
            .add(Restrictions.eq("id", note.getId())));
        executeUpdate(Query.update(getQueryContext().getSession(), "egreso")
            .addValue("statusbanco", "Por Descontar")
            .add(Restrictions.eq("id", note.getEgresoId())));

    }

    /**
     * True when any cuentaporpagarorigen row references the ingreso id, i.e. it already belongs to
     * a grouped payable.
     */
    @Override
    public boolean isPaid(int ingresoId) {
        return queryInt(
            Query.select(getQueryContext().getSession(), "cuentaporpagarorigen as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.ingreso_id", ingresoId))) > 0;
    }

    /**
     * Counts cuentaporpagarorigen rows whose egreso_id equals the argument and returns true for
     * any count above zero.
     */
    @Override
    public boolean isOverdue(int egresoId) {
        return queryInt(
            Query.select(getQueryContext().getSession(), "cuentaporpagarorigen as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.egreso_id", egresoId))) > 0;
    }

    /**
     * Attaches one liability poliza to several payables and returns the poliza id. Every id must
     * exist, none may already have a liability poliza, and each payable's month must be open; a
     * repeated id makes the size check fail.
     */
    @Override
    public int postPayables(List<Integer> cuentaIds, PolizaDto poliza,
        List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(cuentaIds, "El listado de ids es inválido");
        final List<CuentaPorPagarDto> cuentas = findCuentas(FilterBuilder.filterIn("e.id", cuentaIds),
            null, -1, -1);
        Assert.isTrue(cuentas.size() == cuentaIds.size(),
            "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorPagarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaPasivoId() == 0,
                "Algúna cuenta ya tiene la póliza de pasivo");
            if (this.dataContext.statusEjercicioDao().isPeriodClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " +
                    FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }
        // The poliza and its movements are inserted only after all checks pass, then its id is
        // stamped on every listed payable in one update.
        final int polizaId = this.dataContext.polizaDao().insertPoliza(poliza, movimientos);
        executeUpdate(Query.update(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("polizapasivo_id", polizaId)
            .add(Restrictions.in("id", cuentaIds)));
        return polizaId;
    }

    /**
     * Same flow as postPayables for the cancellation poliza, stored in polizacancelacion_id; each
     * payable may receive it once.
     */
    @Override
    public int reversePayablePostings(List<Integer> cuentaIds, PolizaDto poliza,
        List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(cuentaIds, "El listado de ids es inválido");
        final List<CuentaPorPagarDto> cuentas = findCuentas(FilterBuilder.filterIn("e.id", cuentaIds),
            null, -1, -1);
        Assert.isTrue(cuentas.size() == cuentaIds.size(),
            "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorPagarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaCancelacionId() == 0,
                "Algúna cuenta ya tiene la póliza de cancelación");
            if (this.dataContext.statusEjercicioDao().isPeriodClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " +
                    FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }
        final int polizaId = this.dataContext.polizaDao().insertPoliza(poliza, movimientos);
        executeUpdate(Query.update(getQueryContext().getSession(), "cuentaporpagar")
            .addValue("polizacancelacion_id", polizaId)
            .add(Restrictions.in("id", cuentaIds)));
        return polizaId;
    }

    /**
     * Counts payables with the egreso, ingreso and persona joins used by findCuentas, so filters
     * on the egr, ing and ben aliases work here as well; the poliza aliases are not joined in this
     * query.
     */
    @Override
    public int countCuentasPorPagar(List<Filter> filters) {
        final Query query = Query.select(getQueryContext().getSession(), "cuentaporpagar as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
            .leftJoin("persona as ben", "ben.id", "e.beneficiario_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Main read query used by every lookup in this class. CFDI columns come from whichever of
     * egreso or ingreso is joined, preferring egreso, and missing descuento becomes 0. saldo and
     * saldomxn are computed in SQL as total minus pagado.
     */
    @Override
    public List<CuentaPorPagarDto> findCuentas(List<Filter> filters, List<Order> orders, int pageSize,
        int pageNumber) {
        // Poliza labels are built as ejercicio, dash, periodo padded to two digits, colon, numero;
        // for example periodo 3 and numero 12 give a label ending in "-03:12". Without a poliza
        // the label is null.
        final Query query = Query.select(getQueryContext().getSession(), "cuentaporpagar as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.creacion"))
                .add(Projections.property("e.fecha"))
                .add(Projections.property("e.concepto"))
                .add(Projections.property("e.origen"))
                .add(Projections.property("e.egreso_id", "egresoId"))
                .add(Projections.property("e.ingreso_id", "ingresoId"))
                .add(Projections.free(
                    "coalesce(egr.tipocomprobante, ing.tipocomprobante)",
                    "cfdiTipoComprobante"))
                .add(Projections.free(
                    "coalesce(egr.metodopago, ing.metodopago)", "cfdiMetodoPago"))
                .add(Projections.free(
                    "coalesce(egr.serie, ing.serie)", "cfdiSerie"))
                .add(Projections.free(
                    "coalesce(egr.folio, ing.folio)", "cfdiFolio"))
                .add(Projections.free(
                    "coalesce(egr.subtotal, ing.subtotal)", "cfdiSubtotal"))
                .add(Projections.free(
                    "coalesce(egr.descuento, ing.descuento, 0)", "cfdiDescuento"))
                .add(Projections.free(
                    "coalesce(egr.total, ing.total)", "cfdiTotal"))
                .add(Projections.free(
                    "coalesce(egr.uuid, ing.uuid)", "cfdiUuid"))
                .add(Projections.property("ben.id", "beneficiarioId"))
                .add(Projections.property("ben.nombre", "beneficiarioNombre"))
                .add(Projections.property("ben.rfc", "beneficiarioRfc"))
                .add(Projections.property("e.total"))
                .add(Projections.property("e.pagado"))
                .add(Projections.property("e.total-e.pagado", "saldo"))
                .add(Projections.property("e.moneda"))
                .add(Projections.property("e.tipocambio"))
                .add(Projections.property("e.totalmxn"))
                .add(Projections.property("e.pagadomxn"))
                .add(Projections.property("e.totalmxn-e.pagadomxn", "saldomxn"))
                .add(Projections.property("e.status"))
                .add(Projections.property("ppa.id", "polizaPasivoId"))
                .add(Projections.free(
                    "case when ppa.id is not null " +
                        "then ppa.ejercicio::text || '-' || to_char(ppa.periodo, 'FM00') || " +
                        "':' || ppa.numero::text else null end", "polizaPasivo"))
                .add(Projections.property("pcp.id", "polizaCancelacionId"))
                .add(Projections.free(
                    "case when pcp.id is not null " +
                        "then pcp.ejercicio::text || '-' || to_char(pcp.periodo, 'FM00') || " +
                        "':' || pcp.numero::text else null end", "polizaCancelacion"))
                .add(Projections.property("e.comentarios")))
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
            .leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
            .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
            .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id")
            .setPageSize(pageSize).setPageNumber(pageNumber);
        // Filters are applied after the joins, so they can refer to any of the aliases e, egr,
        // ing, ben, ppa and pcp.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorPagarRowMapper());
    }

    /**
     * Runs findCuentas without ordering or paging and passes the list to singleOrNull; callers
     * here treat a null result as not found.
     */
    @Override
    public CuentaPorPagarDto findFirst(List<Filter> filters) {
        return singleOrNull(findCuentas(filters, null, -1, -1));
    }

    /**
     * Returns the ingreso ids linked to a grouped payable through cuentaporpagarorigen.
     */
    @Override
    public List<Integer> getPaymentIds(int payableId) {
        return queryIntegers(
            Query.select(getQueryContext().getSession(), "cuentaporpagarorigen as e")
                .setProjection(Projections.property("e.ingreso_id"))
                .add(Restrictions.eq("e.cuenta_id", payableId)));
    }

    /**
     * Returns the egreso_id column of the cuentaporpagarorigen rows for the given payable.
     */
    @Override
    public List<Integer> getPolicyIds(int payableId) {
        return queryIntegers(
            Query.select(getQueryContext().getSession(), "cuentaporpagarorigen as e")
            .setProjection(Projections.property("e.egreso_id"))
            .add(Restrictions.eq("e.cuenta_id", payableId)));
    }

    /**
     * Counts discount links, joining the debit (cud) and credit (cuc) payables so filters may use
     * either alias; removePayable calls it to detect discounts on both sides.
     */
    @Override
    public int countPayables(List<Filter> filters) {
        final Query query = Query.select(getQueryContext().getSession(), "cuentaporpagarcredito as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("cuentaporpagar as cud", "cud.id", "e.cuentadebito_id")
            .leftJoin("cuentaporpagar as cuc", "cuc.id", "e.cuentacredito_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Lists discount links with concepto and fecha of both payables. Currency and exchange rate
     * come from the credit payable's egreso through the egr join.
     */
    @Override
    public List<CuentaPorPagarCreditoDto> searchPayableCredits(List<Filter> filters,
        List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(getQueryContext().getSession(), "cuentaporpagarcredito as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.creacion"))
                .add(Projections.property("cud.id", "cuentaDebitoId"))
                .add(Projections.property("cud.concepto", "cuentaDebitoConcepto"))
                .add(Projections.property("cud.fecha", "cuentaDebitoFecha"))
                .add(Projections.property("cuc.id", "cuentaCreditoId"))
                .add(Projections.property("cuc.concepto", "cuentaCreditoConcepto"))
                .add(Projections.property("cuc.fecha", "cuentaCreditoFecha"))
                .add(Projections.property("egr.moneda", "cuentaCreditoMoneda"))
                .add(Projections.property("egr.tipocambio", "cuentaCreditoTipoCambio"))
                .add(Projections.property("e.importe")))
            .leftJoin("cuentaporpagar as cud", "cud.id", "e.cuentadebito_id")
            .leftJoin("cuentaporpagar as cuc", "cuc.id", "e.cuentacredito_id")
            .leftJoin("egreso as egr", "egr.id", "cuc.egreso_id")
            .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorPagarCreditoRowMapper());
    }

    /**
     * Runs searchPayableCredits without ordering or paging and passes the list to singleOrNull;
     * cancelPayable asserts that the result is not null.
     */
    @Override
    public CuentaPorPagarCreditoDto findPayableCredit(List<Filter> filters) {
        return singleOrNull(searchPayableCredits(filters, null, -1, -1));
    }
}
