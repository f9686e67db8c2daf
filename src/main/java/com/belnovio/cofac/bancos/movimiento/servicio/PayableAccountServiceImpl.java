/*
 * Maintains accounts payable rows in cuentaporpagar, built either from one received CFDI in egreso
 * or from a batch of issued payroll CFDIs in ingreso, and keeps the statusbanco and tipodocumento
 * columns of those CFDI rows in step with each payable. Egreso-type receipts become credit notes
 * that applyPayableAmounts spreads over other payables through cuentaporpagarcredito rows, and
 * removePayable reverses one such row. Every write method checks its input with Spring Assert and
 * refuses a closed accounting month, throwing IllegalArgumentException before its first write. The
 * posting methods save a poliza and stamp its id on the payables, after which
 * registerPayableCharge and cancelPayable refuse them. Lookups go through listPayables, whose
 * joined projection also feeds findPayable, which the write methods use to load and check rows.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.bancos.CuentaPorPagarCreditoRowMapper;
import com.belnovio.cofac.mapper.bancos.CuentaPorPagarMapper;
import com.belnovio.cofac.ledger.PayableAccountService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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
 * Database access goes through helpers inherited from BaseQueryDao (queryInt, queryIntegers,
 * queryList, executeUpdate2, applyFilters, applyOrders), each query built against the schema from
 * getConnectionProvider(). Checks that involve other tables go through the DAOs reached via
 * empresaContext.
 */
public class PayableAccountServiceImpl
        extends BaseQueryDao
        implements PayableAccountService {
    /**
     * Supplies the collaborating DAOs: the closed-month check, the egreso and ingreso lookups,
     * payment counts and poliza saving.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    @Override
    public int insertPayableCharge(int egresoId, Date fecha, String concepto, String comentarios) {
        // The argument checks run before any query, so bad input fails without touching the
        // database.
        Assert.isTrue(egresoId > 0, "El id del egreso es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");

        // Assert.isTrue(false, ...) always throws, so a closed month for the requested date aborts
        // creation with the month and year in the message.
        if (this.empresaContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }

        EgresoDto dto = this.empresaContext.egresoDao().findEgreso(FilterBuilders.byId(egresoId));
        Assert.notNull(dto, "El cfdi recibido no existe con el id proporcionado");
        // Only ingreso, traslado and egreso receipts may become payables; the type later decides
        // whether the row starts as a debt or as a credit note waiting to be applied.
        Assert.isTrue("ingreso".equals(dto.getTipoComprobante()) || "traslado".equals(dto.getTipoComprobante()) || "egreso".equals(dto.getTipoComprobante()), "El cfdi recibido debe ser de tipo ingreso, egreso o traslado");
        Assert.isTrue(NumericUtils.gtZero(dto.getTotal()), "El importe total del CFDI es cero");
        // Both counts must be zero: a receipt already recorded in pagorealizado or cobrorealizado
        // is settled elsewhere and cannot also become a payable.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getSchema(), "pagorealizado as e").setProjection(Projections.count("e.id")).add(Restrictions.eq("e.egreso_id", dto.getId()))) == 0, "No se puede crear la cuenta por pagar por que el cfdi recibido ya fue pagado");
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getSchema(), "cobrorealizado as e").setProjection(Projections.count("e.id")).add(Restrictions.eq("e.egreso_id", dto.getId()))) == 0, "No se puede crear la cuenta por cobrar por que el cfdi recibido ya fue devuelto");
        // At most one payable may exist per receipt; findPayable returning a row for this
        // egreso_id blocks a second one.
        Assert.isNull(this.findPayable(FilterBuilders.eq("e.egreso_id", dto.getId())), "Ya existe la cuenta por pagar del cfdi recibido");

        // pesoAmount, derived from the receipt's currency and rate, decides below whether amounts
        // are stored as they are or converted with tipoCambio.
        boolean pesoAmount = CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio());
        // A non-peso amount needs a non-zero exchange rate, because totalmxn is obtained by
        // multiplying by it.
        Assert.isTrue((pesoAmount || NumericUtils.ne(NumericUtils.ZERO, NumericUtils.safeBg(dto.getTipoCambio()))), "La moneda no es MXN y no posee tipo de cambio");

        // Egreso receipts are credit notes and start as Por Descontar, to be consumed by
        // applyPayableAmounts; the other types start as Por Pagar. A cancelled receipt overrides
        // both with Cancelada, so the row is still created but marked that way.
        String status = "egreso".equals(dto.getTipoComprobante()) ? "Por Descontar" : "Por Pagar";
        if ("Cancelado".equals(dto.getStatus())) {
            status = "Cancelada";
        }

        Date creacion = new Date();
        // Example: total 100 with tipoCambio 17.2345 gives 1723.45 after round2; a peso amount is
        // copied unchanged.
        BigDecimal totalMxn = pesoAmount ? dto.getTotal() : CfdiReportUtils.round2(NumericUtils.bgMuliply(dto.getTotal(), dto.getTipoCambio()));
        // The id is drawn from cofac_sequence before the insert so it can be returned; the batch
        // insert and every link row draw from the same sequence.
        int id = this.queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
        // pagado and pagadomxn start at zero, so saldo equals total until payments or discounts
        // are recorded; moneda is stored as MXN whenever the amount was judged to be in pesos,
        // whatever code the receipt carried.
        this.executeUpdate2(Query
                .insert(getConnectionProvider().getSchema(), "cuentaporpagar")
                .addValue("id", id)
                .addValue("creacion", creacion)
                .addValue("fecha", fecha)
                .addValue("concepto", concepto)
                .addValue("origen", "CfdiRecibido")

                .addValue("egreso_id", dto.getId())
                .addValue("ingreso_id", null) //< ---- No hay ingreso asociado
                .addValue("beneficiario_id", dto.getPersonaId())

                .addValue("total", dto.getTotal())
                .addValue("pagado", NumericUtils.ZERO)
                .addValue("moneda", pesoAmount ? "MXN" : dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("totalmxn", totalMxn)
                .addValue("pagadomxn", NumericUtils.ZERO)
                .addValue("status", status)
                .addValue("polizapasivo_id", null)
                .addValue("polizacancelacion_id", null)
                .addValue("comentarios", StringUtils.trimToNull(comentarios)));

        // The receipt's statusbanco mirrors the payable's status and tipodocumento marks it as
        // CxP; cancelPayable sets both back to null.
        Query query = Query
                .update(getConnectionProvider().getSchema(), "egreso")
                .addValue("statusbanco", status)
                .addValue("tipodocumento", "CxP")
                .add(Restrictions.eq("id", egresoId));
        // When the receipt was judged to be in pesos but carries another currency code, its moneda
        // is rewritten as well, so the receipt and the new row agree on MXN.
        if (pesoAmount && !"MXN".equals(dto.getMoneda())) {
            query.addValue("moneda", "MXN");
        }
        this.executeUpdate2(query);

        return id;
    }

    @Override
    public int insertPayableBatch(List<Integer> ids, Date fecha, String concepto, String comentarios) {
        // ids are issued payroll CFDIs (ingreso rows) that are folded into a single payable for
        // their combined total.
        Assert.notEmpty(ids, "El listado de cfdis emitidos de nómina es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");

        if (this.empresaContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }

        // Loading all rows in one query and comparing the count with ids rejects any id that has
        // no matching row.
        List<IngresoDto> ingresos = this.empresaContext.ingresoDao().getList(CollectionUtils.toList(FilterFactory.in("e.id", ids)));
        Assert.isTrue(ids.size() == ingresos.size(), "El número de cfdis emitidos encontrados no coincide con la cantidad de ids proporcionados");

        BigDecimal total = NumericUtils.ZERO;
        for (IngresoDto dto : ingresos) {
            // Each ingreso must be categorised Nómina, not already linked in cuentaporpagarorigen
            // and have a positive total; all checks finish before the first insert, so one bad
            // ingreso leaves nothing written.
            Assert.isTrue("Nómina".equals(dto.getCategoria()), "No todos los cfdis son de nómina");
            Assert.isTrue(!this.isPayablePaid(dto.getId()), "Algún cfdi emitido ya fué enviado a cuentas por pagar");
            Assert.isTrue(NumericUtils.gtZero(dto.getTotal()), "Algún CFDI tiene un importe total de 0");

            // Example: payroll CFDIs of 1000, 1500 and 2500 sum to 5000, stored as both total and
            // totalmxn because a batch is always recorded in MXN.
            total = NumericUtils.bgAdd(total, dto.getTotal());
        }

        Date creacion = new Date();
        int id = this.queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
        // A batch payable has no single source receipt: egreso_id and ingreso_id stay null, the
        // beneficiary is set only when the batch holds exactly one CFDI, and the links live in
        // cuentaporpagarorigen instead.
        this.executeUpdate2(Query
                .insert(getConnectionProvider().getSchema(), "cuentaporpagar")
                .addValue("id", id)
                .addValue("creacion", creacion)
                .addValue("fecha", fecha)
                .addValue("concepto", concepto)
                .addValue("origen", "Nomina")

                .addValue("egreso_id", null) //< ---- No se asocia ningun egreso a esta CxP
                .addValue("ingreso_id", null) //< ---- No hay ingreso asociado
                .addValue("beneficiario_id", ingresos.size() == 1 ? ingresos.get(0).getPersonaId() : null)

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

        // One cuentaporpagarorigen row per ingreso, each with its own sequence id, ties the CFDIs
        // to the payable; isPayablePaid, listPayableIds and cancelPayable read these rows back.
        for (IngresoDto dto : ingresos) {
            int seqId = this.queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
            this.executeUpdate2(Query
                    .insert(getConnectionProvider().getSchema(), "cuentaporpagarorigen")
                    .addValue("id", seqId)
                    .addValue("cuenta_id", id)
                    .addValue("ingreso_id", dto.getId())
                    .addValue("egreso_id", null));
        }

        // A single update marks every listed ingreso as a Por Pagar CxP document.
        this.executeUpdate2(Query
                .update(getConnectionProvider().getSchema(), "ingreso")
                .addValue("statusbanco", "Por Pagar")
                .addValue("tipodocumento", "CxP")
                .add(Restrictions.in("id", ids)));

        return id;
    }

    @Override
    public void registerPayableCharge(int cuentaId, Date fecha, String concepto, String comentarios) {
        // Only fecha, concepto and comentarios can change here; amounts, links and status stay as
        // stored.
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");

        CuentaPorPagarDto dto = this.findPayable(FilterBuilders.byId(cuentaId));
        Assert.notNull(dto, "La cuenta por pagar no existe con el id especificado");
        // Once either poliza is attached, the payable is frozen for edits.
        Assert.isTrue((dto.getPolizaPasivoId() == 0 && dto.getPolizaCancelacionId() == 0), "No se puede modificar por que ya fué contabilizada");

        // Moving a payable out of a closed month is refused; the check below then requires the
        // target month to be open, whether or not the date changed.
        if (Helper.isDiff(dto.getFecha(), fecha) && this.empresaContext.statusEjercicioDao().isMonthClosed(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }

        if (this.empresaContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }

        // Each field is added only when Helper.isDiff reports it differs from the stored value,
        // and the update runs only when something was added, so a call that changes nothing issues
        // no write.
        Query query = Query.update(getConnectionProvider().getSchema(), "cuentaporpagar");
        if (Helper.isDiff(dto.getFecha(), fecha)) {
            query.addValue("fecha", fecha);
        }
        if (Helper.isDiff(dto.getConcepto(), concepto)) {
            query.addValue("concepto", concepto);
        }
        if (Helper.isDiff(dto.getComentarios(), comentarios)) {
            query.addValue("comentarios", comentarios);
        }
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            this.executeUpdate2(query);
        }
    }

    @Override
    public void cancelPayable(int cuentaId) {
        // Removes a payable that has no accounting, payments or discounts, releasing the CFDIs it
        // was built from and then deleting the row.
        CuentaPorPagarDto dto = this.findPayable(FilterBuilders.byId(cuentaId));
        Assert.notNull(dto, "La cuenta por pagar no existe con el id proporcionado");

        // The month of the stored date must be open.
        if (this.empresaContext.statusEjercicioDao().isMonthClosed(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }

        Assert.isTrue((dto.getPolizaPasivoId() == 0 && dto.getPolizaCancelacionId() == 0), "No se puede eliminar por que ya fué contabilizada");
        // Any recorded payment, any discount received (as cuentadebito_id) or any use as a credit
        // note (as cuentacredito_id) blocks deletion, since those rows refer to this payable.
        Assert.isTrue(this.empresaContext.pagoRealizadoDao().countPayments(FilterBuilders.eq("e.cuenta_id", dto.getId())) == 0, "La cuenta por pagar ya pose pagos realizado");
        Assert.isTrue(this.countPayables(FilterBuilders.eq("e.cuentadebito_id", dto.getId())) == 0, "La cuenta tiene descuentos aplicados");
        Assert.isTrue(this.countPayables(FilterBuilders.eq("e.cuentacredito_id", dto.getId())) == 0, "La cuenta fue utilizada como descuento para otras cuentas");

        // Receipt-based payables release their one egreso; every other origin is treated as a
        // batch whose ingresos are found through cuentaporpagarorigen.
        if ("CfdiRecibido".equals(dto.getOrigen())) {
            this.executeUpdate2(Query
                    .update(getConnectionProvider().getSchema(), "egreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", dto.getEgresoId())));
        } else {
            // The ingreso ids must be read before the link rows are deleted, because those rows
            // are the only record of which ingresos belong to the batch.
            List<Integer> ingresoIds = this.queryIntegers(Query.select(getConnectionProvider().getSchema(), "cuentaporpagarorigen as e").setProjection(Projections.property("e.ingreso_id")).add(Restrictions.eq("e.cuenta_id", dto.getId())));
            this.executeUpdate2(Query
                    .update(getConnectionProvider().getSchema(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.in("id", ingresoIds)));

            this.executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "cuentaporpagarorigen").add(Restrictions.eq("cuenta_id", dto.getId())));
        }

        // The payable itself is deleted last, after its source documents have been released.
        this.executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "cuentaporpagar").add(Restrictions.eq("id", dto.getId())));
    }

    @Override
    public void applyPayableAmounts(int cuentaId, Map<Integer, BigDecimal> descuentos) {
        // cuentaId is the credit-note payable built from an egreso receipt, and descuentos maps
        // each target payable id to the amount of the note applied to it.
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por pagar es inválido");
        Assert.notEmpty(descuentos, "El listado de cuentas es inválido");

        CuentaPorPagarDto dto = this.findPayable(FilterBuilders.byId(cuentaId));
        Assert.notNull(dto, "La cuenta por pagar a descontar no existe con el id proporcionado");
        // The note must still be Por Descontar; the checks in the loop restrict targets to open
        // debts (Por Pagar or Abonada) from ingreso or traslado receipts in the note's currency.
        Assert.isTrue("Por Descontar".equals(dto.getStatus()), "La cuenta por pagar a descontar no esta pendiente para ser descontada");
        Assert.isTrue("egreso".equals(dto.getCfdiTipoComprobante()), "El cfdi recibido de la cuenta de descuento no es de tipo egreso");

        if (this.empresaContext.statusEjercicioDao().isMonthClosed(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }

        // The first pass validates every entry and caches the loaded targets in cuentasPorId, so
        // the write pass reuses them and nothing is written if any entry fails.
        Map<Integer, CuentaPorPagarDto> cuentasPorId = new HashMap<>();
        BigDecimal totalDescuento = NumericUtils.ZERO;

        for (Integer cuentaDebitoId : descuentos.keySet()) {
            BigDecimal monto = descuentos.get(cuentaDebitoId);
            // A missing or non-positive amount for any key rejects the whole map.
            Assert.isTrue(monto != null && NumericUtils.gtZero(monto), "El descuento en alguna cuenta por cobrar es igual o menor a cero");

            CuentaPorPagarDto cuentaDescuento = this.findPayable(FilterBuilders.byId(cuentaDebitoId));
            Assert.notNull(cuentaDescuento, "Alguna cuenta por pagar no existe con el id proporcionado");
            Assert.isTrue(("Por Pagar".equals(cuentaDescuento.getStatus()) || "Abonada".equals(cuentaDescuento.getStatus())), "La cuenta por pagar no esta por pagar ni abonada");
            Assert.isTrue(cuentaDescuento.getEgresoId() > 0, "La cuenta por pagar no esta asociada a un cfdi recibido: " + cuentaDescuento.getConcepto());
            Assert.isTrue(
                    ("ingreso".equals(cuentaDescuento.getCfdiTipoComprobante()) || "traslado".equals(cuentaDescuento.getCfdiTipoComprobante()))
                    , "El cfdi recibido no es de ingreso ni traslado para la cuenta: " + cuentaDescuento.getConcepto()
            );
            Assert.isTrue(cuentaDescuento.getMoneda().equals(dto.getMoneda()), "La moneda de las cuentas por pagar debe ser la misma moneda");
            // Each amount may not exceed that target's saldo, which listPayables computes as total
            // minus pagado.
            Assert.isTrue(NumericUtils.lte(monto, cuentaDescuento.getSaldo()), "El descuento aplicado sobrepasa el saldo para la cuenta: " + cuentaDescuento.getConcepto());

            cuentasPorId.put(cuentaDebitoId, cuentaDescuento);
            totalDescuento = NumericUtils.bgAdd(totalDescuento, monto);
        }

        // Example: a note with total 500 and pagado 200 has saldo 300, so discounts of 100 and 150
        // (sum 250) pass while a sum of 350 is refused.
        Assert.isTrue(NumericUtils.lte(totalDescuento, dto.getSaldo()), "El total a descontar es mayor lo pendiente por aplicar de la cuenta de nota de crédito emitida");

        BigDecimal nuevoPagado = NumericUtils.bgAdd(dto.getPagado(), totalDescuento);
        // equals decides how the MXN columns are written: for an MXN note they equal the plain
        // amounts, otherwise each is recomputed with the relevant exchange rate; the currency
        // check above makes the flag hold for every target too.
        boolean equals = "MXN".equals(dto.getMoneda());

        Date ahora = new Date();
        for (Integer cuentaDebitoId : descuentos.keySet()) {
            CuentaPorPagarDto cuentaDescuento = cuentasPorId.get(cuentaDebitoId);
            BigDecimal importe = descuentos.get(cuentaDebitoId);

            // Each discount is recorded as a cuentaporpagarcredito row linking the target
            // (cuentadebito_id) and the note (cuentacredito_id); removePayable undoes one such
            // row.
            int seqId = this.queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
            this.executeUpdate2(Query
                    .insert(getConnectionProvider().getSchema(), "cuentaporpagarcredito")
                    .addValue("id", seqId)
                    .addValue("creacion", ahora)
                    .addValue("cuentadebito_id", cuentaDebitoId)
                    .addValue("cuentacredito_id", dto.getId())
                    .addValue("importe", importe));

            // The discount lowers the target's total rather than raising its pagado. Example:
            // total 1000 with pagado 400 and a discount of 600 leaves total 400, equal to pagado,
            // so the status becomes Pagada; total 1000 less a discount of 1000 leaves 0 and
            // becomes Descontada; any other result leaves the status as it was.
            BigDecimal saldoNuevo = NumericUtils.bgDel(cuentaDescuento.getTotal(), importe);
            String nuevoStatus = null;
            if (NumericUtils.eqZero(saldoNuevo)) {
                nuevoStatus = "Descontada";
            } else if (NumericUtils.eq(saldoNuevo, cuentaDescuento.getPagado())) {
                nuevoStatus = "Pagada";
            }

            Query query = Query.update(getConnectionProvider().getSchema(), "cuentaporpagar")
                    .addValue("total", saldoNuevo)
                    .addValue("totalmxn", equals ? saldoNuevo : CfdiReportUtils.round2(NumericUtils.bgMuliply(saldoNuevo, cuentaDescuento.getTipoCambio())))
                    .add(Restrictions.eq("id", cuentaDebitoId));
            // The target's receipt is rewritten only when its status changed, keeping payable and
            // receipt in step.
            if (nuevoStatus != null) {
                query.addValue("status", nuevoStatus);
            }
            this.executeUpdate2(query);
            if (nuevoStatus != null) {
                this.executeUpdate2(Query.update(getConnectionProvider().getSchema(), "egreso").addValue("statusbanco", nuevoStatus).add(Restrictions.eq("id", cuentaDescuento.getEgresoId())));
            }
        }

        // The note's pagado grows by the total applied. Example: pagado 200 plus 250 gives 450;
        // the note becomes Descontada only when pagado reaches its total exactly.
        Query query = Query
                .update(getConnectionProvider().getSchema(), "cuentaporpagar")
                .addValue("pagado", nuevoPagado)
                .addValue("pagadomxn", equals ? nuevoPagado : CfdiReportUtils.round2(NumericUtils.bgMuliply(nuevoPagado, dto.getTipoCambio())))
                .add(Restrictions.eq("id", dto.getId()));
        if (NumericUtils.eq(nuevoPagado, dto.getTotal())) {
            query.addValue("status", "Descontada");
        }
        this.executeUpdate2(query);

        // The receipt is marked Descontada when pagado reaches or passes the total; the saldo
        // check above keeps the sum from passing it.
        if (NumericUtils.gte(nuevoPagado, dto.getTotal())) {
            this.executeUpdate2(Query.update(getConnectionProvider().getSchema(), "egreso").addValue("statusbanco", "Descontada").add(Restrictions.eq("id", dto.getEgresoId())));
        }
    }

    @Override
    public void removePayable(int creditoId) {
        // creditoId is a cuentaporpagarcredito row written by applyPayableAmounts; removing it
        // gives the amount back to the target and takes it off the note.
        Assert.isTrue(creditoId > 0, "El id es inválido");

        CuentaPorPagarCreditoDto dto = this.findPayableCredit(FilterBuilders.byId(creditoId));
        Assert.notNull(dto, "El descuento no existe con el id proporcionado");

        // dto1 is the target that received the discount and dto2 is the credit note; the
        // closed-month check uses the note's date.
        CuentaPorPagarDto dto1 = this.findPayable(FilterBuilders.byId(dto.getCuentaDebitoId()));
        CuentaPorPagarDto dto2 = this.findPayable(FilterBuilders.byId(dto.getCuentaCreditoId()));

        if (this.empresaContext.statusEjercicioDao().isMonthClosed(dto2.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto2.getFecha()));
        }

        // The link row is deleted first, then both payables and their receipts are rewritten from
        // the amounts loaded before the delete.
        this.executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "cuentaporpagarcredito").add(Restrictions.eq("id", dto.getId())));

        // The MXN flag follows the target's currency; applyPayableAmounts only links payables that
        // share a currency, so the flag also fits the note.
        boolean equals = "MXN".equals(dto1.getMoneda());

        // La cuenta del descuento se regresa el monto de descuento
        BigDecimal nuevoTotal = NumericUtils.bgAdd(dto1.getTotal(), dto.getImporte());
        // Example: a target left at total 400 after a 600 discount goes back to 1000; with a
        // non-zero pagado it becomes Abonada, and with pagado zero it becomes Por Pagar.
        String status = NumericUtils.eqZero(dto1.getPagado()) ? "Por Pagar" : "Abonada";

        this.executeUpdate2(Query
                .update(getConnectionProvider().getSchema(), "cuentaporpagar")
                .addValue("total", nuevoTotal)
                .addValue("totalmxn", equals ? nuevoTotal : CfdiReportUtils.round2(NumericUtils.bgMuliply(nuevoTotal, dto1.getTipoCambio())))
                .addValue("status", status)
                .add(Restrictions.eq("id", dto1.getId())));

        // The target's receipt gets the same status as the payable.
        this.executeUpdate2(Query
                .update(getConnectionProvider().getSchema(), "egreso")
                .addValue("statusbanco", status)
                .add(Restrictions.eq("id", dto1.getEgresoId())));

        // La cuenta pagada se le descuenta el pago
        BigDecimal nuevoPagado = NumericUtils.bgDel(dto2.getPagado(), dto.getImporte());
        // The note's pagado drops by the same amount, and both the note and its receipt return to
        // Por Descontar so the note can be applied again. Example: pagado 450 less 250 gives 200.
        this.executeUpdate2(Query
                .update(getConnectionProvider().getSchema(), "cuentaporpagar")
                .addValue("pagado", nuevoPagado)
                .addValue("pagadomxn", equals ? nuevoPagado : CfdiReportUtils.round2(NumericUtils.bgMuliply(nuevoPagado, dto2.getTipoCambio())))
                .addValue("status", "Por Descontar")
                .add(Restrictions.eq("id", dto2.getId())));

        this.executeUpdate2(Query
                .update(getConnectionProvider().getSchema(), "egreso")
                .addValue("statusbanco", "Por Descontar")
                .add(Restrictions.eq("id", dto2.getEgresoId())));
    }

    @Override
    public boolean isPayablePaid(int ingresoId) {
        // True when any cuentaporpagarorigen row links the ingreso, meaning it already belongs to
        // a batch payable; insertPayableBatch rejects such ingresos.
        return this.queryInt(Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarorigen as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.ingreso_id", ingresoId))) > 0;
    }

    @Override
    public boolean isPayableSettled(int egresoId) {
        // The same count as isPayablePaid, keyed on the egreso_id column of cuentaporpagarorigen
        // instead.
        return this.queryInt(Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarorigen as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.egreso_id", egresoId))) > 0;
    }

    @Override
    public int postPayableEntries(List<Integer> cuentaIds, PolizaDto dto, List<PolizaMovimientoDto> movimientos) {
        // Attaches one liability poliza to every listed payable at once and returns its id.
        Assert.notEmpty(cuentaIds, "El listado de ids es inválido");

        List<CuentaPorPagarDto> cuentas = this.listPayables(FilterBuilders.eq("e.id", cuentaIds), null, -1, -1);
        // A count mismatch means some id has no payable; every payable must also lack a liability
        // poliza and sit in an open month, all checked before the poliza is saved.
        Assert.isTrue(cuentas.size() == cuentaIds.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");

        for (CuentaPorPagarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaPasivoId() == 0, "Algúna cuenta ya tiene la póliza de pasivo");
            if (this.empresaContext.statusEjercicioDao().isMonthClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }

        // The poliza is saved first because its returned id is what gets stamped on the payables;
        // after this, registerPayableCharge and cancelPayable refuse these rows.
        int polizaId = this.empresaContext.polizaDao().savePoliza(dto, movimientos);
        this.executeUpdate2(Query.update(getConnectionProvider().getSchema(), "cuentaporpagar").addValue("polizapasivo_id", polizaId).add(Restrictions.in("id", cuentaIds)));
        return polizaId;
    }

    @Override
    public int postPayableBatch(List<Integer> cuentaIds, PolizaDto dto, List<PolizaMovimientoDto> movimientos) {
        // Same flow as postPayableEntries, but for the cancellation poliza stored in
        // polizacancelacion_id.
        Assert.notEmpty(cuentaIds, "El listado de ids es inválido");

        List<CuentaPorPagarDto> cuentas = this.listPayables(FilterBuilders.eq("e.id", cuentaIds), null, -1, -1);
        Assert.isTrue(cuentas.size() == cuentaIds.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");

        for (CuentaPorPagarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaCancelacionId() == 0, "Algúna cuenta ya tiene la póliza de cancelación");
            if (this.empresaContext.statusEjercicioDao().isMonthClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }

        int polizaId = this.empresaContext.polizaDao().savePoliza(dto, movimientos);
        this.executeUpdate2(Query.update(getConnectionProvider().getSchema(), "cuentaporpagar").addValue("polizacancelacion_id", polizaId).add(Restrictions.in("id", cuentaIds)));
        return polizaId;
    }

    @Override
    public int countPayables2(List<Filter> filters) {
        // Counts payables with the egreso, ingreso and persona joins, so filters can use the egr,
        // ing and ben aliases as they do in listPayables.
        Query query = Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagar as e")
                .setProjection(Projections.count("e.id"))

                .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("persona as ben", "ben.id", "e.beneficiario_id");

        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<CuentaPorPagarDto> listPayables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // CFDI fields coalesce the egreso join over the ingreso join, so a receipt-based row shows
        // its receipt and a batch row shows nulls, with cfdiDescuento falling back to 0. saldo and
        // saldomxn are computed in SQL as total minus pagado. Poliza labels are built with
        // PostgreSQL casts as ejercicio-periodo:numero with periodo padded to two digits, so
        // periodo 3 prints as 03.
        Query query = Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagar as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.origen"))

                        .add(Projections.property("e.egreso_id", "egresoId"))
                        .add(Projections.property("e.ingreso_id", "ingresoId"))
                        .add(Projections.sql("coalesce(egr.tipocomprobante, ing.tipocomprobante)", "cfdiTipoComprobante"))
                        .add(Projections.sql("coalesce(egr.metodopago, ing.metodopago)", "cfdiMetodoPago"))
                        .add(Projections.sql("coalesce(egr.serie, ing.serie)", "cfdiSerie"))
                        .add(Projections.sql("coalesce(egr.folio, ing.folio)", "cfdiFolio"))
                        .add(Projections.sql("coalesce(egr.subtotal, ing.subtotal)", "cfdiSubtotal"))
                        .add(Projections.sql("coalesce(egr.descuento, ing.descuento, 0)", "cfdiDescuento"))
                        .add(Projections.sql("coalesce(egr.total, ing.total)", "cfdiTotal"))
                        .add(Projections.sql("coalesce(egr.uuid, ing.uuid)", "cfdiUuid"))
                        .add(Projections.sql("coalesce(egr.lugarexpedicion, ing.lugarexpedicion)", "cfdiLugarExpedicion"))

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
                        .add(Projections.sql("case when ppa.id is not null then ppa.ejercicio::text || '-' || to_char(ppa.periodo, 'FM00') || ':' || ppa.numero::text else null end", "polizaPasivo"))
                        .add(Projections.property("pcp.id", "polizaCancelacionId"))
                        .add(Projections.sql("case when pcp.id is not null then pcp.ejercicio::text || '-' || to_char(pcp.periodo, 'FM00') || ':' || pcp.numero::text else null end", "polizaCancelacion"))
                        .add(Projections.property("e.comentarios"))
                )

                .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")

                .leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
                .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
                .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id")

                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        // Filters and orders are applied after the joins are declared, so they may refer to any
        // alias joined above.
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new CuentaPorPagarMapper());
    }

    public CuentaPorPagarDto findPayable(List<Filter> filters) {
        // Callers treat a null result as no match; insertPayableCharge uses it to detect an
        // existing payable for a receipt, and the other writers to reject unknown ids.
        return this.singleOrNull(this.listPayables(filters, null, -1, -1));
    }

    @Override
    public List<Integer> listPayableIds(int cuentaId) {
        // Lists the ingreso ids linked to a batch payable through cuentaporpagarorigen, the same
        // lookup cancelPayable performs before releasing them.
        return this.queryIntegers(Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarorigen as e")
                .setProjection(Projections.property("e.ingreso_id"))
                .add(Restrictions.eq("e.cuenta_id", cuentaId)));
    }

    @Override
    public List<Integer> listPayableIdsByAccount(int cuentaId) {
        // Same lookup as listPayableIds, returning the egreso_id column of the link rows instead.
        return this.queryIntegers(Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarorigen as e")
                .setProjection(Projections.property("e.egreso_id"))
                .add(Restrictions.eq("e.cuenta_id", cuentaId)));
    }

    @Override
    public int countPayables(List<Filter> filters) {
        // Counts discount links rather than payables; joining both sides as cud and cuc lets
        // filters name either payable's columns, and cancelPayable uses it to find links on either
        // side.
        Query query = Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarcredito as e")
                .setProjection(Projections.count("e.id"))

                .leftJoin("cuentaporpagar as cud", "cud.id", "e.cuentadebito_id")
                .leftJoin("cuentaporpagar as cuc", "cuc.id", "e.cuentacredito_id");

        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<CuentaPorPagarCreditoDto> findPayableCredits(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Each discount link comes with the id, concepto and fecha of both payables, while
        // currency and exchange rate come from the credit side's receipt, reached through
        // cuc.egreso_id.
        Query query = Query
                .select(getConnectionProvider().getSchema(), "cuentaporpagarcredito as e")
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

                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new CuentaPorPagarCreditoRowMapper());
    }

    @Override
    public CuentaPorPagarCreditoDto findPayableCredit(List<Filter> filters) {
        // removePayable relies on a null result when the id matches no link.
        return this.singleOrNull(this.findPayableCredits(filters, null, -1, -1));
    }

    @Override
    public Object findPayableByFilters(List list) {
        // Untyped entry point that hands the raw list straight to findPayable.
        return findPayable(list);
    }
}
