/*
 * Each write entry point follows the same order. validarPago first normalizes and checks the DTO,
 * the fiscal month is checked through statusEjercicioDao, the new id is drawn from cofac_sequence,
 * the pagorealizado row is inserted with a tipodocumento naming its kind, and then the statusbanco
 * of the related egreso, ingreso or cuentaporpagar rows is set. The tipodocumento written at
 * insert time (CxP, CfdiRecibido, CfdisRecibidos, CfdiEmitido, Nomina, Depreciacion, DedInmediata,
 * DedInmediataAct or Ninguno) is what removePaymentById later branches on to undo those status
 * changes and links. linkPaymentMovements and updatePayment read the stored row through
 * obtenerPago, write only the columns that differ, and refuse tax-relevant changes once
 * postPaymentEntries has set a póliza id. Reads go through two pairs of queries, listarPagos with
 * contarPagos for payments and findPaymentMovements with countPayments for
 * cuentaporpagarmovimiento rows, and each pair joins under the same aliases.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.ledger.PaymentService;
import com.belnovio.cofac.mapper.bancos.CuentaPorPagarMovimientoMapper;
import com.belnovio.cofac.mapper.bancos.PagoRealizadoMapper;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Stores pagorealizado rows for every kind of outgoing payment and keeps the statuses of the
 * linked cuentas por pagar, CFDIs and origin rows in step. Every write runs on the connection
 * supplied by getConnectionProvider.
 */
public class PagoRealizadoServiceImpl extends BaseQueryDao implements PaymentService {

    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Normalizes the DTO in place. A blank currency becomes MXN and the operation number is
     * trimmed. The amount may be zero but not negative. Any currency other than MXN needs a rate
     * above zero. An account id of 0 means none, and only ids above zero are checked.
     */
    private void validarPago(PagoRealizadoDto pagoRealizado) {
        // Spring's Assert throws IllegalArgumentException carrying the given message. Every caller
        // runs this method before it inserts or updates anything, so a failed check here leaves
        // the database untouched.
        Assert.notNull(pagoRealizado, "El PAGO es inválido");
        // hasText rejects null, an empty string and a string of only whitespace, so a concepto of
        // "   " fails here.
        Assert.hasText(pagoRealizado.getConcepto(), "El concepto es requerido");
        // Every caller later passes this date to statusEjercicioDao.isClosed, so it must be
        // present before that check.
        Assert.notNull(pagoRealizado.getFechaPago(), "La fecha de pago es inválida");
        // The forma de pago is checked only for text here. Its value is stored as given.
        Assert.hasText(pagoRealizado.getFormaPago(), "La forma de pago es inválida");
        // trimToNull turns null, "" and "  " into null, so all three become MXN. Because this runs
        // before the exchange-rate check below, a payment with no currency never needs a rate.
        if (StringUtils.trimToNull(pagoRealizado.getMoneda()) == null) {
            // The DTO is changed in place, so callers that read getMoneda afterwards, such as the
            // montomxn calculation in savePayments, see MXN.
            pagoRealizado.setMoneda("MXN");
        }
        // For example, 0.00 passes, while -0.01 and a null amount both fail with the same message.
        Assert.isTrue(pagoRealizado.getMonto() != null && NumericUtils.gteZero(pagoRealizado.getMonto()), "El monto debe ser igual o mayor que cero");
        // The comparison is exact and case-sensitive, so a currency of "mxn" or "USD" both require
        // a tipo de cambio above zero.
        if (!"MXN".equals(pagoRealizado.getMoneda())) {
            // A rate of 0 or a null rate fails for any currency other than MXN. For MXN the rate
            // is not looked at and may be null.
            Assert.isTrue(pagoRealizado.getTipoCambio() != null && NumericUtils.gtZero(pagoRealizado.getTipoCambio()), "El tipo de cambio es requerido");
        }
        // Bank account ids are plain ints, so 0 or a negative id skips the lookup and is later
        // stored as null by the inserts.
        if (pagoRealizado.getCuentaEmisorId() > 0) {
            // findOne returns null when no account has this id, which the next assertion turns
            // into an error.
            CuentaBancariaDto cuentaBancaria = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(pagoRealizado.getCuentaEmisorId()));
            Assert.notNull(cuentaBancaria, "La cuenta bancaria del emisor no existe con el id proporcionado");
        }
        // The receptor account follows the same rule as the emisor account: it is checked only
        // when its id is above zero.
        if (pagoRealizado.getCuentaReceptorId() > 0) {
            // A missing receptor account fails here with its own message, before any row is
            // written.
            CuentaBancariaDto cuentaBancaria = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(pagoRealizado.getCuentaReceptorId()));
            Assert.notNull(cuentaBancaria, "La cuenta bancaria del receptor no existe con el id proporcionado");
        }
        // Later diffs against stored values compare this trimmed value.
        pagoRealizado.setNumeroOperacion(StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()));
    }

    /**
     * Creates a single CxP payment that pays one or more cuentas por pagar, possibly in several
     * parcialidades each. Validation runs in full first, the payment and movement rows are then
     * inserted, each cuenta's status is recomputed from the stored movements, and the source
     * egreso or nómina ingresos follow. When a received payment CFDI is given, it is linked last.
     * The new payment id is returned.
     */
    @Override
    public int applyPaymentMovements(PagoRealizadoDto pagoRealizado, List<CuentaPorPagarMovimientoDto> importes, List<Integer> idsEgresos) {
        // validarPago must run first, because it defaults the currency and trims the operation
        // number that are stored further down.
        this.validarPago(pagoRealizado);
        // A null or empty list of movements is rejected, so every CxP payment has at least one
        // movement row.
        Assert.notEmpty(importes, "Los importes son inválidos");

        // Only the month of the new payment date is checked, since no stored payment exists yet.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            // Assert.isTrue(false) is used to raise an IllegalArgumentException that carries the
            // closed month in its message.
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }
        // The beneficiary is optional at this point. Whether it is required depends on the
        // cuentas, which the loop below decides.
        if (pagoRealizado.getBeneficiarioId() > 0) {
            // When an id above zero is given, it must belong to an existing persona.
            PersonaDto beneficiario = this.empresaContext.personaDao().findOne(FilterBuilders.byId(pagoRealizado.getBeneficiarioId()));
            Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");
        }

        // nominas stays null unless a Nomina cuenta is found. Later steps use null to choose the
        // non-nómina way of computing montomxn and impuestosmxn.
        List<IngresoDto> nominas = null;
        // Each validated cuenta is kept by id so that the insert loops below can reuse it without
        // reading it again.
        Map<Integer, CuentaPorPagarDto> cuentas = new HashMap<>();

        // Movements are grouped by cuenta, so each cuenta is loaded and updated once however many
        // parcialidades it receives.
        Map<Integer, List<CuentaPorPagarMovimientoDto>> dicImportes = importes.stream().collect(Collectors.groupingBy(i -> i.getCuentaId()));
        // groupingBy builds a HashMap, so the cuentas are visited in map order rather than request
        // order. The order does not affect the values written.
        for (Integer cuentaId : dicImportes.keySet()) {
            // Each movement of the cuenta is checked before the cuenta itself is read.
            for (CuentaPorPagarMovimientoDto importe : dicImportes.get(cuentaId)) {
                // These checks run before the cuenta lookup, so a zero id fails with its own
                // message and is never looked up.
                Assert.isTrue(importe.getCuentaId() > 0, "El id de una cuenta por pagar es cero");
                // The parcialidad must be 1 or more. It is also part of the tax key when a cuenta
                // has several movements.
                Assert.isTrue(importe.getParcialidad() > 0, "La parcialidad debe ser mayor que cero en una cuenta por pagar");
                // The movement currency is required and is stored on the movement row as given.
                Assert.hasText(importe.getMoneda(), "La moneda debe existir en una cuenta por pagar");
                // safeBg lets a null balance reach the greater-than-zero test, which then fails
                // with this message.
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getSaldoAnterior())), "El saldo actual debe ser mayor que cero");
                // A paid amount that is null or zero fails here, before the comparison with the
                // balance.
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagado())), "El monto pagado debe ser mayor que cero");
                // A movement may pay at most the balance it starts from.
                Assert.isTrue(NumericUtils.lte(importe.getImportePagado(), importe.getSaldoAnterior()), "El monto pagado debe ser menor o igual que el saldo actual");
            }
            // The cuenta is read once per group, after all of its movements have passed their
            // checks.
            CuentaPorPagarDto cuenta = this.empresaContext.cuentaPorPagarDao().findOne(FilterBuilders.byId(cuentaId));
            // findOne returns null for an unknown id, and that stops the whole payment.
            Assert.notNull(cuenta, "La cuenta no existe con el id proporcionado");
            // The origin value is compared exactly, so only "Nomina" selects the nómina rules.
            if ("Nomina".equals(cuenta.getOrigen())) {
                // This counts every movement in the request, not only those for this cuenta. A
                // nómina cuenta can therefore only be paid alone, in a single movement.
                Assert.isTrue(importes.size() == 1, "Cuando se paga una nómina, solo se permite una sola cuenta");
                // A nómina payment must list the issued nómina CFDIs it covers, and a null or
                // empty list fails.
                Assert.notEmpty(idsEgresos, "Los ids de cfdis emitidos de nómina son inválidos");
                nominas = this.empresaContext.ingresoDao().getList(FilterBuilders.eq("e.id", idsEgresos));
                // If any given id is not found, the sizes differ and the payment is refused.
                Assert.isTrue(nominas.size() == idsEgresos.size(), "El listado de cfdis de nómina es diferente a la lista de ids proporcionada");
            } else {
                // Every cuenta that is not nómina requires a beneficiary on the payment.
                Assert.isTrue(pagoRealizado.getBeneficiarioId() > 0, "El beneficiario debe existir cuando el pago no es de nómina");
            }
            // A cuenta that is already Pagada cannot take another movement. Abonada and other
            // statuses are accepted.
            if ("Pagada".equals(cuenta.getStatus())) {
                Assert.isTrue(false, "La cuenta por pagar ya fue pagada: " + cuenta.getConcepto());
            }
            // Cancelada cuentas are also refused, and the message names the cuenta by its
            // concepto.
            if ("Cancelada".equals(cuenta.getStatus())) {
                Assert.isTrue(false, "La cuenta por pagar ya fue cancelada: " + cuenta.getConcepto());
            }

            // A cuenta is stored in the map only after it passes every check above.
            cuentas.put(cuentaId, cuenta);
        }
        // When a received payment CFDI is given, it must be of type pago, and its pagoegreso id
        // must be given and exist.
        if (pagoRealizado.getRecibidoId() > 0) {
            // The received CFDI is looked up by recibidoId, and a missing one stops the payment.
            EgresoDto cfdiPago = this.empresaContext.egresoDao().findOne(FilterBuilders.byId(pagoRealizado.getRecibidoId()));
            Assert.notNull(cfdiPago, "El cfdi recibido de pago no existe con el id proporcionado");
            // The type check is exact and case-sensitive, so only "pago" passes.
            Assert.isTrue("pago".equals(cfdiPago.getTipoComprobante()), "El tipo de comprobate no es pago para el cfdi recibido en el pago");
            // recibidoXmlId names the pagoegreso row that the steps at the end point at this
            // payment.
            Assert.isTrue(pagoRealizado.getRecibidoXmlId() > 0, "No se proporcionó el id del pagoingreso");
            // The pagoegreso row must exist, since the last update writes this payment's id onto
            // it.
            PagoEgresoDto pagoCfdi = this.empresaContext.pagoEgresoDao().findOne(FilterBuilders.byId(pagoRealizado.getRecibidoXmlId()));
            Assert.notNull(pagoCfdi, "El pagoegreso no existe con el id proporcionado");
        }

        // One timestamp is taken for the creacion column of the payment row.
        Date hoy = new Date();
        // For a nómina payment the MXN total is the payment amount itself, with nothing added. For
        // any other payment it starts at zero and adds each movement's MXN amount. For example,
        // 1000.00 and 500.50 give 1500.50.
        BigDecimal impuestosMxn = nominas == null ? NumericUtils.ZERO : pagoRealizado.getMonto();
        // For a nómina payment impuestos stays null, and the insert stores the caller's
        // impuestosMxn string instead.
        JSONObject impuestos = null;
        if (nominas == null) {
            // The tax JSON for a payment that is not nómina is built from the movements rather
            // than taken from the caller.
            impuestos = new JSONObject();
            for (Integer cuentaId : dicImportes.keySet()) {
                CuentaPorPagarDto cuenta = cuentas.get(cuentaId);
                List<CuentaPorPagarMovimientoDto> importesCuentas = dicImportes.get(cuentaId);
                // esPpd is decided per cuenta. One cuenta may use plain keys while another in the
                // same payment uses keys with the parcialidad appended.
                boolean esPpd = importesCuentas.size() > 1;
                for (CuentaPorPagarMovimientoDto importe : importesCuentas) {
                    // This adds each movement's MXN amount to the running total that becomes
                    // montomxn.
                    impuestosMxn = NumericUtils.bgAdd(impuestosMxn, importe.getImportePagadoMxn());
                    // Tax keys are the egresoId alone when a cuenta has one movement in this
                    // payment. With several movements, the parcialidad is appended. For example,
                    // egreso 42 paid in parcialidades 1 and 2 gives keys "42_1" and "42_2", while
                    // a single movement gives "42".
                    impuestos.put(Integer.toString(cuenta.getEgresoId()) + (esPpd ? "_" + importe.getParcialidad() : ""), importe.getImpuestosJson());
                }
            }
        }
        // The id is taken from the sequence first so that the movement rows and pagoegreso can
        // point at it and it can be returned.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // The payment row is written before any movement row, because every movement row
        // references pagoId.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", pagoRealizado.getBeneficiarioId() == 0 ? null : pagoRealizado.getBeneficiarioId())
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", "CxP")
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()))
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", pagoRealizado.getTipoCambio())
                .addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", impuestosMxn)
                .addValue("impuestosmxn", nominas == null ? impuestos.toString() : pagoRealizado.getImpuestosMxn())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", pagoRealizado.getRecibidoId() > 0 ? pagoRealizado.getRecibidoId() : null)
                .addValue("movimientos", null)
        );
        // The second pass over the cuentas writes the movements and then recomputes each cuenta
        // from the stored rows.
        for (Integer cuentaId : dicImportes.keySet()) {
            CuentaPorPagarDto cuenta = cuentas.get(cuentaId);
            List<CuentaPorPagarMovimientoDto> importesCuentas = dicImportes.get(cuentaId);
            // This starts at zero for each cuenta and collects only that cuenta's MXN amounts from
            // this payment.
            BigDecimal importePagadoMxn = NumericUtils.ZERO;
            for (CuentaPorPagarMovimientoDto importe : importesCuentas) {
                // Each movement draws its own id from the same sequence as the payments.
                int importeId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
                // The movement row stores the submitted balances and amounts as given. Their
                // consistency was checked in the validation loop.
                this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento")
                        .addValue("id", importeId)
                        .addValue("cuenta_id", cuenta.getId())
                        .addValue("pagorealizado_id", pagoId)
                        .addValue("moneda", importe.getMoneda())
                        .addValue("tipocambio", importe.getTipoCambio())
                        .addValue("parcialidad", importe.getParcialidad())
                        .addValue("saldoanterior", importe.getSaldoAnterior())
                        .addValue("importepagado", importe.getImportePagado())
                        .addValue("saldoinsoluto", importe.getSaldoInsoluto())
                );
                // The MXN amounts of this cuenta's movements are added to the pagadoMxn already
                // stored on the cuenta.
                importePagadoMxn = CfdiReportUtils.sumAmounts(importePagadoMxn, importe.getImportePagadoMxn());
            }
            // The sum reads the movement rows inserted just above, so it must stay after the
            // insert loop. A cuenta becomes Pagada once the stored total reaches or exceeds its
            // total. Otherwise it is Abonada.
            BigDecimal pagado = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento as e")
                    .setProjection(Projections.sum("e.importepagado"))
                    .add(Restrictions.eq("e.cuenta_id", cuenta.getId()))
            );
            // The status comes from the sum read back from the database. For example, with a total
            // of 1000, a sum of 1000 or 1000.01 gives Pagada, and 999.99 gives Abonada.
            String status = NumericUtils.gte(pagado, cuenta.getTotal()) ? "Pagada" : "Abonada";
            // pagado is replaced with the recomputed sum instead of being increased, so it always
            // matches the stored movements.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cuentaporpagar")
                    .addValue("status", status)
                    .addValue("pagado", pagado)
                    .addValue("pagadomxn", CfdiReportUtils.sumAmounts(cuenta.getPagadoMxn(), importePagadoMxn))
                    .add(Restrictions.eq("id", cuenta.getId()))
            );
            // nominas is never null on this branch, because a Nomina cuenta made the validation
            // loop load it.
            if ("Nomina".equals(cuenta.getOrigen())) {
                // Every nómina CFDI found from idsEgresos is marked paid and linked to the
                // payment.
                for (IngresoDto cfdiNomina : nominas) {
                    this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                            .addValue("statusbanco", "Pagada")
                            .add(Restrictions.eq("id", cfdiNomina.getId()))
                    );

                    // These origin rows are what removePaymentById later reads to find the nómina
                    // CFDIs to release.
                    this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                            .addValue("pago_id", pagoId)
                            .addValue("ingreso_id", cfdiNomina.getId())
                            .addValue("egreso_id", null)
                    );
                }
            } else {
                // For a cuenta that is not nómina, the source egreso gets the same Pagada or
                // Abonada status as the cuenta.
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                        .addValue("statusbanco", status)
                        .add(Restrictions.eq("id", cuenta.getEgresoId()))
                );
            }
        }
        // The received payment CFDI is handled only after all cuentas have been written.
        if (pagoRealizado.getRecibidoId() > 0) {
            // cuentas1 counts the pagoegreso rows under the received CFDI, and cuentas2 counts the
            // payments linked to it through recibido_id.
            int cuentas1 = this.empresaContext.pagoEgresoDao().count(FilterBuilders.eq("e.egreso_id", pagoRealizado.getRecibidoId()));
            int cuentas2 = this.contarPagos(FilterBuilders.eq("e.recibido_id", pagoRealizado.getRecibidoId()));
            // The new payment row already carries recibido_id, so it is included in cuentas2. The
            // received payment CFDI is marked Pagada only once every pagoegreso row under it has a
            // matching payment. For example, with 3 pagoegreso rows it flips on the third linked
            // payment.
            if (cuentas1 == cuentas2) {
                // The received CFDI also gets tipodocumento CxP when its status is set to Pagada.
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                        .addValue("statusbanco", "Pagada")
                        .addValue("tipodocumento", "CxP")
                        .add(Restrictions.eq("id", pagoRealizado.getRecibidoId()))
                );
            }

            // The pagoegreso row is pointed at this payment so that it can be found again when the
            // link is undone.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagoegreso")
                    .addValue("pagorealizado_id", pagoId)
                    .add(Restrictions.eq("id", pagoRealizado.getRecibidoXmlId()))
            );
        }

        // The id returned is the one drawn from the sequence before the insert.
        return pagoId;
    }

    /**
     * Edits an existing CxP payment and the movements it already owns. Every submitted movement
     * must already exist, and this method neither adds nor removes movements. Amounts are checked
     * against the cuentas, the tax JSON is rebuilt with the creation-time keys, and then the
     * payment, each changed movement and each affected cuenta are updated only where values
     * differ.
     */
    @Override
    public void linkPaymentMovements(PagoRealizadoDto pagoRealizado, List<CuentaPorPagarMovimientoDto> importes) {

        // validarPago normalizes the submitted DTO before it is compared with the stored row.
        this.validarPago(pagoRealizado);
        // An empty list is rejected, so at least one existing movement must be sent.
        Assert.notEmpty(importes, "Los importes son inválidos");

        // The month of the new date is checked here. The month of the stored date is checked only
        // when the date changes.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }

        // The stored payment is the baseline for every diff below. Only fields that differ from it
        // are written.
        PagoRealizadoDto actual = this.obtenerPago(FilterBuilders.byId(pagoRealizado.getId()));
        // pagoRealizado.getId() must match a stored payment, and a missing one stops the edit
        // before anything is written.
        Assert.notNull(actual, "El pago no existe con el id proporcionado");

        // Moving the payment to another date also requires the original month to be open.
        boolean isPeriodChange = Helper.isDiff(actual.getFechaPago(), pagoRealizado.getFechaPago());
        if (isPeriodChange && this.empresaContext.statusEjercicioDao().isClosed(actual.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(actual.getFechaPago()));
        }

        // A new beneficiary id above zero must exist. Zero is allowed and later clears the column.
        if (pagoRealizado.getBeneficiarioId() > 0) {
            PersonaDto beneficiario = this.empresaContext.personaDao().findOne(FilterBuilders.byId(pagoRealizado.getBeneficiarioId()));
            Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");
        }

        // cuentas holds each cuenta by id. importesActual holds each stored movement by the
        // submitted movement id, and its MXN amount is replaced further down with the value from
        // the stored taxes.
        Map<Integer, CuentaPorPagarDto> cuentas = new HashMap<>();
        Map<Integer, CuentaPorPagarMovimientoDto> importesActual = new HashMap<>();
        // Grouping follows the submitted cuenta id of each movement.
        Map<Integer, List<CuentaPorPagarMovimientoDto>> dicImportes = importes.stream().collect(Collectors.groupingBy(i -> i.getCuentaId()));
        for (Integer cuentaId : dicImportes.keySet()) {
            // Each cuenta is read once per group, before its movements are checked.
            CuentaPorPagarDto cuenta = this.empresaContext.cuentaPorPagarDao().findOne(FilterBuilders.byId(cuentaId));
            cuentas.put(cuentaId, cuenta);
            for (CuentaPorPagarMovimientoDto importe : dicImportes.get(cuentaId)) {
                // A movement id of 0 fails, because only stored movements can be edited here.
                Assert.isTrue(importe.getId() > 0, "El id de un movimiento es cero");
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getSaldoAnterior())), "El saldo actual debe ser mayor que cero");
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagado())), "El monto pagado debe ser mayor que cero");
                Assert.isTrue(NumericUtils.lte(importe.getImportePagado(), importe.getSaldoAnterior()), "El monto pagado debe ser menor o igual que el saldo actual");
                // Unlike applyPaymentMovements, this method requires each movement's MXN amount to
                // be above zero.
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagadoMxn())), "El importe pagado en pesos es inválido");
                // The tax JSON of each movement is required because it becomes an entry of the
                // rebuilt impuestosmxn.
                Assert.notNull(importe.getImpuestosJson(), "La información para impuestos es inválida");
                // The stored movement is looked up by its id, so its stored amount, parcialidad
                // and cuenta are available for comparison.
                CuentaPorPagarMovimientoDto importeCuenta = this.findPaymentMovement(FilterBuilders.byId(importe.getId()));
                Assert.notNull(importeCuenta, "El movimiento no existe con el id proporcionado: " + importe.getId());
                // Only Cancelada blocks the edit. A Pagada cuenta can still have its movements
                // edited.
                if ("Cancelada".equals(cuenta.getStatus())) {
                    Assert.isTrue(false, "La cuenta por cobrar ya fue cancelada: " + cuenta.getConcepto());
                }
                // The checks on later parcialidades and on the cuenta total run only when the paid
                // amount differs from the stored one.
                if (NumericUtils.ne(importe.getImportePagado(), importeCuenta.getImportePagado())) {
                    // countPayments counts movement rows, here those of the same cuenta with a
                    // higher parcialidad.
                    int movimientosMayores = this.countPayments(CollectionUtils.toList(
                            FilterFactory.eq("e.cuenta_id", importeCuenta.getCuentaId()),
                            FilterFactory.gt("e.parcialidad", importeCuenta.getParcialidad())
                    ));
                    // An amount can only change on the latest parcialidad of a cuenta. Any
                    // movement with a higher parcialidad blocks the change, because its
                    // saldoanterior was derived from this one.
                    Assert.isTrue(movimientosMayores == 0, "No se puede modificar el importe pagado de la cuenta por que ya posee parcialidades posteriores: " + cuenta.getConcepto());

                    // The new paid total swaps the old amount for the new one. For example, pagado
                    // 1000, old 300 and new 400 give 1100, which must not exceed the cuenta total.
                    BigDecimal totalPagado = NumericUtils.bgAdd(NumericUtils.bgDel(cuenta.getPagado(), importeCuenta.getImportePagado()), importe.getImportePagado());
                    // For example, with a total of 1000, a current pagado of 1000, an old amount
                    // of 300 and a new amount of 350, the result is 1050 and the edit fails.
                    Assert.isTrue(NumericUtils.lte(totalPagado, cuenta.getTotal()), "El importe pagado da un saldo negativo para la cuenta: " + cuenta.getConcepto());
                }

                // The stored movement is kept under its id for the tax lookup and the diff updates
                // that follow.
                importesActual.put(importe.getId(), importeCuenta);
            }
        }

        // This running total over every movement becomes the payment's new montomxn.
        BigDecimal importePagadoMxn = NumericUtils.ZERO;
        // impuestosNuevos is built from scratch, so the rebuilt tax JSON holds only the submitted
        // movements.
        JSONObject impuestosNuevos = new JSONObject();
        // The stored impuestosmxn is parsed here. A stored value that is not valid JSON throws
        // before any update runs.
        JSONObject impuestosActual = new JSONObject(actual.getImpuestosMxn());
        for (Integer cuentaId : dicImportes.keySet()) {
            CuentaPorPagarDto cuenta = cuentas.get(cuentaId);
            List<CuentaPorPagarMovimientoDto> importesCuentas = dicImportes.get(cuentaId);
            // esPpd is recomputed from the submitted movements of each cuenta, just as it was when
            // the payment was created.
            boolean esPpd = importesCuentas.size() > 1;
            for (CuentaPorPagarMovimientoDto importe : importesCuentas) {
                // Each movement's submitted MXN amount is added to the payment total.
                importePagadoMxn = NumericUtils.bgAdd(importePagadoMxn, importe.getImportePagadoMxn());
                // This key must follow the same rule used when the payment was created, or the
                // lookup into the stored taxes below will not find it.
                String key = Integer.toString(cuenta.getEgresoId()) + (esPpd ? "_" + importe.getParcialidad() : "");
                // Each submitted movement's tax JSON replaces the stored entry under the same key.
                impuestosNuevos.put(key, importe.getImpuestosJson());
                // getJSONObject throws when the key is absent from the stored taxes, so each
                // submitted movement must already have an entry under the same key. The stored
                // pag_mxn becomes the old MXN amount that is subtracted further down. When pag_mxn
                // is missing, the submitted importePagado is used instead.
                importesActual.get(importe.getId()).setImportePagadoMxn(impuestosActual.getJSONObject(key).optBigDecimal("pag_mxn", importe.getImportePagado()));
            }
        }

        // Helper.isDiff compares stored against submitted values. Each result feeds both the
        // póliza check and the choice of columns to write.
        boolean isCurrencyChange = Helper.isDiff(actual.getMoneda(), pagoRealizado.getMoneda());
        boolean isCurrencyExchangeChange = Helper.isDiff(actual.getTipoCambio(), pagoRealizado.getTipoCambio());
        boolean isAmountChange = Helper.isDiff(actual.getMonto(), pagoRealizado.getMonto());
        // The tax comparison runs on the stored JSON and the rebuilt JSON, both parsed into
        // objects.
        boolean isTaxChange = TaxUtils.taxesDifferJson(impuestosActual, impuestosNuevos);
        // Any change that alters period, currency, rate, amount or taxes is refused once the
        // payment has a póliza.
        if (isPeriodChange || isCurrencyChange || isCurrencyExchangeChange || isAmountChange || isTaxChange) {
            // A polizaId of 0 means the payment has not been posted. Any other id freezes these
            // fields.
            Assert.isTrue(actual.getPolizaId() == 0, "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
        }

        // The update starts with no columns. Each differing field adds one column, so unchanged
        // fields are never rewritten.
        Query q = Query.update(getConnectionProvider().getConnection(), "pagorealizado");
        // Beneficiary ids are ints and are compared directly. A new value of 0 clears the column
        // to null.
        if (actual.getBeneficiarioId() != pagoRealizado.getBeneficiarioId()) {
            q.addValue("beneficiario_id", pagoRealizado.getBeneficiarioId() > 0 ? pagoRealizado.getBeneficiarioId() : null);
        }
        if (Helper.isDiff(actual.getConcepto(), pagoRealizado.getConcepto())) {
            q.addValue("concepto", pagoRealizado.getConcepto());
        }
        if (Helper.isDiff(actual.getAplicaPara(), pagoRealizado.getAplicaPara())) {
            q.addValue("aplicapara", pagoRealizado.getAplicaPara());
        }
        if (Helper.isDiff(actual.getDeducible(), pagoRealizado.getDeducible())) {
            q.addValue("deducible", pagoRealizado.getDeducible());
        }
        if (isPeriodChange) {
            q.addValue("fechapago", pagoRealizado.getFechaPago());
        }
        if (Helper.isDiff(actual.getFormaPago(), pagoRealizado.getFormaPago())) {
            q.addValue("formapago", pagoRealizado.getFormaPago());
        }
        // The submitted operation number was already trimmed by validarPago, so a difference in
        // whitespace alone does not count as a change.
        if (Helper.isDiff(actual.getNumeroOperacion(), pagoRealizado.getNumeroOperacion())) {
            q.addValue("numerooperacion", pagoRealizado.getNumeroOperacion());
        }
        if (isAmountChange) {
            q.addValue("monto", pagoRealizado.getMonto());
        }
        if (isCurrencyChange) {
            q.addValue("moneda", pagoRealizado.getMoneda());
        }
        if (isCurrencyExchangeChange) {
            q.addValue("tipocambio", pagoRealizado.getTipoCambio());
        }
        // The emisor and receptor bank accounts follow the same rule as the beneficiary: 0 clears
        // the column.
        if (actual.getCuentaEmisorId() != pagoRealizado.getCuentaEmisorId()) {
            q.addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null);
        }
        if (actual.getCuentaReceptorId() != pagoRealizado.getCuentaReceptorId()) {
            q.addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null);
        }
        // montomxn is compared with the sum of the submitted MXN amounts, not with a value taken
        // from the DTO.
        if (Helper.isDiff(actual.getMontoMxn(), importePagadoMxn)) {
            q.addValue("montomxn", importePagadoMxn);
        }
        if (isTaxChange) {
            // impuestosmxn is written in the form JSONObject serializes it, not as the client sent
            // it.
            q.addValue("impuestosmxn", impuestosNuevos.toString());
        }
        if (Helper.isDiff(actual.getComentarios(), pagoRealizado.getComentarios())) {
            q.addValue("comentarios", pagoRealizado.getComentarios());
        }
        // No update is issued when nothing differs from the stored payment. The same holds for the
        // movement and cuenta updates below.
        if (q.getValues().size() > 0) {
            q.add(Restrictions.eq("id", pagoRealizado.getId()));
            this.executeUpdate2(q);
        }
        // With the payment row written, each cuenta's movements are updated and the cuenta is
        // recomputed.
        for (Integer cuentaId : dicImportes.keySet()) {
            CuentaPorPagarDto cuenta = cuentas.get(cuentaId);
            List<CuentaPorPagarMovimientoDto> importesCuentas = dicImportes.get(cuentaId);
            // These two totals hold, for this cuenta only, the new MXN amounts and the old MXN
            // amounts taken from the stored taxes.
            BigDecimal importePagadoMxnNuevo = NumericUtils.ZERO;
            BigDecimal importePagadoMxnActual = NumericUtils.ZERO;
            for (CuentaPorPagarMovimientoDto importe : importesCuentas) {
                // This is the stored movement found during validation, with its MXN amount already
                // replaced from the stored taxes.
                CuentaPorPagarMovimientoDto importeCuenta = importesActual.get(importe.getId());
                // A fresh update is built for each movement, so a column left over from one
                // movement is never written to another.
                q = Query.update(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento");
                if (Helper.isDiff(importeCuenta.getMoneda(), importe.getMoneda())) {
                    q.addValue("moneda", importe.getMoneda());
                }
                if (Helper.isDiff(importeCuenta.getTipoCambio(), importe.getTipoCambio())) {
                    q.addValue("tipocambio", importe.getTipoCambio());
                }
                if (Helper.isDiff(importeCuenta.getParcialidad(), importe.getParcialidad())) {
                    q.addValue("parcialidad", importe.getParcialidad());
                }
                if (Helper.isDiff(importeCuenta.getSaldoAnterior(), importe.getSaldoAnterior())) {
                    q.addValue("saldoanterior", importe.getSaldoAnterior());
                }
                if (Helper.isDiff(importeCuenta.getImportePagado(), importe.getImportePagado())) {
                    q.addValue("importepagado", importe.getImportePagado());
                }
                if (Helper.isDiff(importeCuenta.getSaldoInsoluto(), importe.getSaldoInsoluto())) {
                    q.addValue("saldoinsoluto", importe.getSaldoInsoluto());
                }
                // A movement with no differing column gets no update statement.
                if (q.getValues().size() > 0) {
                    q.add(Restrictions.eq("id", importe.getId()));
                    this.executeUpdate2(q);
                }
                // The new MXN amount comes from the submitted movement.
                importePagadoMxnNuevo = CfdiReportUtils.sumAmounts(importePagadoMxnNuevo, importe.getImportePagadoMxn());
                // The old MXN amount is the pag_mxn value read from the stored taxes, or the
                // submitted importePagado when that value is missing.
                importePagadoMxnActual = CfdiReportUtils.sumAmounts(importePagadoMxnActual, importeCuenta.getImportePagadoMxn());
            }
            // The sum is taken after the movement updates above, so it already includes any
            // changed importepagado.
            BigDecimal pagado = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento as e")
                    .setProjection(Projections.sum("e.importepagado"))
                    .add(Restrictions.eq("e.cuenta_id", cuenta.getId()))
            );
            // The cuenta update is built the same way, with only differing columns.
            q = Query.update(getConnectionProvider().getConnection(), "cuentaporpagar");
            // Pagada here requires the sum to equal the total exactly. Any other sum leaves the
            // cuenta Abonada.
            String status = NumericUtils.eq(pagado, cuenta.getTotal()) ? "Pagada" : "Abonada";
            // When the status stays the same, no status column is added.
            if (Helper.isDiff(cuenta.getStatus(), status)) {
                q.addValue("status", status);
            }
            // pagado is written only when the recomputed sum differs from the stored value.
            if (Helper.isDiff(cuenta.getPagado(), pagado)) {
                q.addValue("pagado", pagado);
            }
            // The new MXN total is the stored total minus the old MXN amounts of these movements
            // plus the new ones. For example, pagadoMxn 5000, old 2000 and new 2100 give 5100. The
            // variable is reused here only after the pagorealizado update has already taken its
            // value.
            importePagadoMxn = CfdiReportUtils.sumAmounts(CfdiReportUtils.subtractAmounts(cuenta.getPagadoMxn(), importePagadoMxnActual), importePagadoMxnNuevo);
            // pagadomxn is written only when the swap of old and new MXN amounts changes the
            // stored value.
            if (Helper.isDiff(cuenta.getPagadoMxn(), importePagadoMxn)) {
                q.addValue("pagadomxn", importePagadoMxn);
            }
            if (q.getValues().size() > 0) {
                q.add(Restrictions.eq("id", cuenta.getId()));
                this.executeUpdate2(q);
            }
        }
    }

    /**
     * Records one CfdiRecibido payment for each DTO in the list, all against the same received
     * CFDI and all in one month. The CFDI's statusbanco then becomes Abonada or Pagada from the
     * running total. The new ids are returned in list order.
     */
    @Override
    public List<Integer> savePayments(List<PagoRealizadoDto> pagos) {
        // A null or empty list fails before the first element is read.
        Assert.notEmpty(pagos, "El listado de cobros está vacío");

        // This list starts empty, so with no configuration flag enabled, any payment that sets
        // Aplica para is rejected.
        List<String> aplicaPara = new ArrayList<>();
        // Each enabled configuration key adds its label to the allowed "Aplica para" values. A
        // payment with a non-blank value outside this list is rejected.
        if (this.empresaContext.configuracionDao().getBoolean("__330__")) {
            aplicaPara.add("Sueldos y Salarios");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__331__")) {
            aplicaPara.add("Actividad Empresarial");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__335__")) {
            aplicaPara.add("Servicios Profesionales");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__333__")) {
            aplicaPara.add("Arrendamiento");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__332__")) {
            aplicaPara.add("Incorporación Fiscal");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__336__")) {
            aplicaPara.add("Simplificado de Confianza");
        }
        if (this.empresaContext.configuracionDao().getBoolean("__334__")) {
            aplicaPara.add("Personas Morales");
        }

        // The month and CFDI of the first payment are the reference that every payment in the list
        // is compared against.
        LocalDateTime fechaPago = LocalDateUtils.toLocalDateTime(pagos.get(0).getFechaPago());
        // Only the year and month are kept, so two payments on different days of the same month
        // agree.
        YearMonth mes = YearMonth.of(fechaPago.getYear(), fechaPago.getMonth());
        // The CFDI id is taken from the first payment, and every other payment must match it.
        int cfdiId = pagos.get(0).getEgresoId();
        // An id of 0 on the first payment means no CFDI was given.
        Assert.isTrue(cfdiId > 0, "El CFDI no fue proporcionado");

        BigDecimal pagosAmount = NumericUtils.ZERO;
        // Every payment is validated and checked before any row is written, so one bad payment
        // stops the whole batch.
        for (PagoRealizadoDto pago : pagos) {
            // validarPago changes each DTO in place. For example, a blank currency becomes MXN,
            // which the montomxn calculation below relies on.
            this.validarPago(pago);
            LocalDateTime dt = LocalDateUtils.toLocalDateTime(pago.getFechaPago());
            YearMonth mesPago = YearMonth.of(dt.getYear(), dt.getMonth());
            // For example, payments dated in the same month pass, while a payment in the following
            // month fails.
            Assert.isTrue(mes.equals(mesPago), "Todos los pagos deben pertenecer al mismo mes");
            Assert.isTrue(cfdiId == pago.getEgresoId(), "Todos los pagos deben pertenecer al mismo CFDI");
            // Deducible must be filled when Aplica para is set and blank when it is not.
            if (StringUtils.trimToNull(pago.getAplicaPara()) != null) {
                // contains compares exactly, so a label with different case or extra spaces is
                // rejected.
                Assert.isTrue(aplicaPara.contains(pago.getAplicaPara()), String.format("El valor '%s' del campo 'Aplica para' no está configurado por lo tanto no está permitido", pago.getAplicaPara()));
                Assert.isTrue(StringUtils.isNotBlank(pago.getDeducible()), "El valor del campo 'Deducible' es inválido");
            } else {
                Assert.isTrue(StringUtils.isBlank(pago.getDeducible()), "El valor 'Deducible' debe estar en blanco pues no se asignó un valor en el campo 'Aplica para'");
            }
            // Valida que los impuestos sean un JSON válido
            new JSONObject(pago.getImpuestosMxn());
            // The batch total adds each payment's monto in the payment's own currency. For
            // example, 300 and 200 give 500.
            pagosAmount = NumericUtils.bgAdd(pagosAmount, pago.getMonto());
        }
        // Checking only the first payment's month is enough, because the loop above forces every
        // payment into that month.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagos.get(0).getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagos.get(0).getFechaPago()));
        }

        // The CFDI is read only after every payment in the list has passed its checks.
        EgresoDto cfd = this.empresaContext.egresoDao().findOne(FilterBuilders.byId(cfdiId));
        Assert.notNull(cfd, "El cfdi recibido no existe con el id proporcionado");
        // Only CFDIs of type ingreso or traslado can be paid through this method.
        Assert.isTrue("ingreso".equals(cfd.getTipoComprobante()) || "traslado".equals(cfd.getTipoComprobante()), "El cfdi recibido debe ser de tipo ingreso o traslado");

        // This sum covers every payment already stored against this CFDI through egreso_id.
        BigDecimal pagosActual = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "pagorealizado as e")
                .setProjection(Projections.sum("e.monto"))
                .add(Restrictions.eq("e.egreso_id", cfd.getId()))
        );
        // This checks only the amount already paid before this batch. The batch total is added
        // afterwards and used only to choose the status.
        Assert.isTrue(NumericUtils.lt(pagosActual, cfd.getTotal()), "El cfdi recibido ya fué cobrado en su totalidad");
        // For example, with a CFDI total of 1000, 600 already paid and a batch of 400, the new
        // total is 1000 and the CFDI becomes Pagada. A batch of 300 gives 900 and the CFDI becomes
        // Abonada.
        BigDecimal pagosNuevo = NumericUtils.bgAdd(pagosActual, pagosAmount);

        // All payments in the batch share one creacion timestamp.
        Date hoy = new Date();
        List<Integer> ids = new ArrayList<>();
        // Each payment gets its own sequence id and its own row, in list order.
        for (PagoRealizadoDto pago : pagos) {
            int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
            // The beneficiary is taken from the CFDI's persona, not from the DTO.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                    .addValue("id", pagoId)
                    .addValue("creacion", hoy)
                    .addValue("egreso_id", cfd.getId())
                    .addValue("ingreso_id", null)
                    .addValue("beneficiario_id", cfd.getPersonaId())
                    .addValue("concepto", pago.getConcepto())
                    .addValue("tipodocumento", "CfdiRecibido")
                    .addValue("aplicapara", pago.getAplicaPara())
                    .addValue("deducible", pago.getDeducible())
                    .addValue("fechapago", pago.getFechaPago())
                    .addValue("formapago", pago.getFormaPago())
                    .addValue("numerooperacion", StringUtils.trimToEmpty(pago.getNumeroOperacion()))
                    .addValue("monto", pago.getMonto())
                    .addValue("moneda", pago.getMoneda())
                    .addValue("tipocambio", pago.getTipoCambio())
                    .addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null)
                    .addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null)
                    .addValue("poliza_id", null)
                    .addValue("montomxn", "MXN".equals(pago.getMoneda()) ? pago.getMonto() : NumericUtils.bgMuliply(pago.getMonto(), pago.getTipoCambio()))
                    .addValue("impuestosmxn", pago.getImpuestosMxn())
                    .addValue("comentarios", StringUtils.trimToNull(pago.getComentarios()))
                    .addValue("recibido_id", null)
                    .addValue("movimientos", null)
            );
            // The ids are collected in the same order as the input list.
            ids.add(pagoId);
        }
        // The CFDI's tipodocumento is set to Pago, and removePaymentById clears it again once the
        // last payment is removed.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                .addValue("statusbanco", NumericUtils.lt(pagosNuevo, cfd.getTotal()) ? "Abonada" : "Pagada")
                .addValue("tipodocumento", "Pago")
                .add(Restrictions.eq("id", cfd.getId()))
        );
        // The list holds one id for each payment in the input.
        return ids;
    }

    /**
     * Records one CfdisRecibidos payment that settles several received CFDIs at once. Each CFDI
     * must exist, be of type ingreso or traslado, and have no earlier payment. All of them are
     * marked Pagada whatever the payment amount, and each is linked through pagorealizadoorigen.
     * The new payment id is returned.
     */
    @Override
    public int applyPaymentToIds(PagoRealizadoDto pagoRealizado, List<Integer> idsCuentas) {
        this.validarPago(pagoRealizado);

        // A beneficiary is required here, and it must be a stored persona.
        Assert.isTrue(pagoRealizado.getBeneficiarioId() > 0, "El beneficiario es inválido");
        // Payments applied to a list of received CFDIs must not carry their own ingreso or egreso
        // id.
        Assert.isTrue(pagoRealizado.getIngresoId() == 0, "No se debe proporcionar ingresoId");
        Assert.isTrue(pagoRealizado.getEgresoId() == 0, "No se debe proporcionar egresoId");
        // A null or empty list of CFDI ids fails.
        Assert.notEmpty(idsCuentas, "La lista de cfdis recibidos es inválida");
        // The month check uses the payment date.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }
        // Unlike the optional beneficiaries elsewhere, this lookup always runs, because the id was
        // required above.
        PersonaDto beneficiario = this.empresaContext.personaDao().findOne(FilterBuilders.byId(pagoRealizado.getBeneficiarioId()));
        Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");

        for (Integer idCuenta : idsCuentas) {
            // Each id must name an existing egreso row.
            EgresoDto egreso = this.empresaContext.egresoDao().findOne(FilterBuilders.byId(idCuenta));
            Assert.notNull(egreso, "El cfdi recibido no existe con el id proporcionado");
            // Only CFDIs of type ingreso or traslado can be settled by this method.
            Assert.isTrue("ingreso".equals(egreso.getTipoComprobante()) || "traslado".equals(egreso.getTipoComprobante()), "El cfdi recibido debe ser de tipo ingreso o traslado");
            // A CFDI that already has any payment recorded against egreso_id, or linked to one
            // through pagorealizadoorigen, is rejected.
            int asociados = this.contarPagos(FilterBuilders.eq("e.egreso_id", idCuenta));
            Assert.isTrue(asociados == 0, "Un cfdi recibido ya fué pagado previamente");
            // The second check counts origin rows that point at this CFDI, which covers payments
            // that link it without egreso_id.
            asociados = this.queryInt(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                    .setProjection(Projections.count("e.*"))
                    .add(Restrictions.eq("e.egreso_id", idCuenta))
            );
            Assert.isTrue(asociados == 0, "Un cfdi recibido ya fué pagado previamente");
        }

        // Parsing rejects taxes that are not valid JSON and stores them in the form JSONObject
        // writes them.
        JSONObject impuestos = new JSONObject(pagoRealizado.getImpuestosMxn());

        // One timestamp is used for the creacion column.
        Date hoy = new Date();
        // The payment id is drawn before the insert so that the origin rows can reference it.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // tipodocumento CfdisRecibidos is the value removePaymentById uses to find and release
        // these CFDIs through the origin rows.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", pagoRealizado.getBeneficiarioId())
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", "CfdisRecibidos")
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()))
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", pagoRealizado.getTipoCambio())
                .addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", CfdiReportUtils.convertToMxn(pagoRealizado.getMoneda(), pagoRealizado.getTipoCambio(), pagoRealizado.getMonto()))
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null)
        );
        // The CFDIs are linked through pagorealizadoorigen rows, because the payment row itself
        // leaves egreso_id null.
        for (Integer idCuenta : idsCuentas) {
            // Each CFDI is marked Pagada, whether or not the payment amount covers its total.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", "Pagada")
                    .add(Restrictions.eq("id", idCuenta))
            );

            // Each origin row holds egreso_id and leaves ingreso_id null.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                    .addValue("pago_id", pagoId)
                    .addValue("ingreso_id", null)
                    .addValue("egreso_id", idCuenta)
            );
        }

        // The id returned is the one stored on the new payment row and on its origin rows.
        return pagoId;
    }

    /**
     * Records a payment against an issued CFDI of type egreso, which is then marked Devuelta with
     * tipodocumento Pago. The ingreso table holds the issued CFDI, and the payment references it
     * through ingreso_id. The new payment id is returned.
     */
    @Override
    public int insertPayment(PagoRealizadoDto pagoRealizado) {
        // validarPago runs first, so a blank currency is MXN by the time montomxn is computed
        // below.
        this.validarPago(pagoRealizado);

        // The month check uses the payment date.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }

        // getOneById is followed by a null check, so an unknown id fails with the message below.
        IngresoDto cfdi = this.empresaContext.ingresoDao().getOneById(pagoRealizado.getIngresoId());
        Assert.notNull(cfdi, "El cfdi emitido no existe con el id proporcionado");
        // The type check is exact, so only an issued CFDI of type "egreso" passes.
        Assert.isTrue("egreso".equals(cfdi.getTipoComprobante()), "El cfdi emitido debe ser de tipo egreso");
        // Only one payment may reference an issued egreso CFDI, and recording it marks the CFDI
        // Devuelta.
        int asociados = this.contarPagos(FilterBuilders.eq("e.ingreso_id", cfdi.getId()));
        Assert.isTrue(asociados == 0, "El cfdi emitido ya fué devuelto");

        // The caller's tax string must parse as JSON. It is stored in the form JSONObject
        // serializes.
        JSONObject impuestos = new JSONObject(pagoRealizado.getImpuestosMxn());
        Date hoy = new Date();
        // The id is drawn from the shared sequence before the insert.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // The beneficiary is the CFDI's persona, not a value from the DTO.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", cfdi.getId())
                .addValue("beneficiario_id", cfdi.getPersonaId())
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", "CfdiEmitido")
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()))
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", pagoRealizado.getTipoCambio())
                .addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", "MXN".equals(pagoRealizado.getMoneda()) ? pagoRealizado.getMonto() : NumericUtils.bgMuliply(pagoRealizado.getMonto(), pagoRealizado.getTipoCambio()))
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null)
        );

        // removePaymentById clears both of these columns again for CfdiEmitido payments.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                .addValue("statusbanco", "Devuelta")
                .addValue("tipodocumento", "Pago")
                .add(Restrictions.eq("id", cfdi.getId()))
        );

        // The id returned is the one stored in the new row.
        return pagoId;
    }

    /**
     * Records one Nomina payment covering several issued nómina CFDIs, each of which must be
     * unpaid and not sent to cuentas por pagar. It writes origin rows for each CFDI and then marks
     * them all Pagada. The new payment id is returned.
     */
    @Override
    public int insertPayrollPayment(PagoRealizadoDto pagoRealizado, List<Integer> idsCfdis) {
        // validarPago checks the payment fields before the nómina CFDIs are loaded.
        this.validarPago(pagoRealizado);

        // A null or empty id list fails before any query.
        Assert.notEmpty(idsCfdis, "El listado de cfdis de nómina es inválido");
        // The month check uses the payment date.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }

        // The CFDIs are loaded with a single IN query over all the ids.
        List<IngresoDto> nominas = this.empresaContext.ingresoDao().getList(CollectionUtils.toList(
                FilterFactory.in("e.id", idsCfdis)
        ));
        // The lookup must find every id. A missing id makes the counts differ and stops the
        // payment.
        Assert.isTrue(idsCfdis.size() == nominas.size(), "El número de cfdis emitidos encontrados no coincide con la cantidad de ids proporcionados");

        BigDecimal montoTotal = NumericUtils.ZERO;
        for (IngresoDto nomina : nominas) {
            // The categoria must be "Nómina" with the accent. The tipodocumento written below is
            // "Nomina" without it.
            Assert.isTrue("Nómina".equals(nomina.getCategoria()), "No todos los cfdis son de nómina");
            // A CFDI for which isPayablePaid reports true is refused, and the message names
            // cuentas por pagar.
            Assert.isTrue(!this.empresaContext.cuentaPorPagarDao().isPayablePaid(nomina.getId()), "Algún cfdi emitido fué enviado a cuentas por pagar");
            // A CFDI with a total of zero or less is refused.
            Assert.isTrue(NumericUtils.gtZero(nomina.getTotal()), "Algún CFDI tiene un importe total de 0");
            // A CFDI already linked through pagorealizadoorigen to any payment is refused.
            int cuentasPagadas = this.queryInt(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                    .setProjection(Projections.count("e.*"))
                    .add(Restrictions.eq("e.ingreso_id", nomina.getId()))
            );
            // The message names the offending CFDI through CfdiReportUtils.ingresoLabel.
            Assert.isTrue(cuentasPagadas == 0, "El CFDI de nómina ya fué pagado: " + CfdiReportUtils.ingresoLabel(nomina));
            montoTotal = NumericUtils.bgAdd(montoTotal, nomina.getTotal());
        }

        // The tax string must parse as JSON before anything is written.
        JSONObject impuestos = new JSONObject(pagoRealizado.getImpuestosMxn());
        // A beneficiary is stored only when all the nómina CFDIs belong to one person. Otherwise
        // beneficiario_id stays null.
        List<Integer> empleados = nominas.stream().map(i -> i.getPersonaId()).distinct().collect(Collectors.toList());

        // One timestamp is used for the creacion column.
        Date hoy = new Date();
        // The payment id is drawn before the insert so that the origin rows can reference it.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // montomxn is the payment amount as given, with no conversion by rate.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", empleados.size() == 1 ? empleados.get(0) : null)
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", "Nomina")
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()))
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", pagoRealizado.getTipoCambio())
                .addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", pagoRealizado.getMonto())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null)
        );
        // Each CFDI gets an origin row with ingreso_id set, and removePaymentById later reads
        // these rows by pago_id.
        for (IngresoDto nomina : nominas) {
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                    .addValue("pago_id", pagoId)
                    .addValue("ingreso_id", nomina.getId())
                    .addValue("egreso_id", null)
            );
        }
        // All listed CFDIs are marked Pagada in one update, after their origin rows are written.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                .addValue("statusbanco", "Pagada")
                .addValue("tipodocumento", "Pago")
                .add(Restrictions.in("id", idsCfdis))
        );

        // The id returned is the one on the payment row and on every origin row.
        return pagoId;
    }

    /**
     * Depreciacion is the tipodocumento under which removePaymentById clears pago_id in
     * activofijodepreciacion.
     */
    @Override
    public int registerPayment(PagoRealizadoDto pagoRealizado) {
        return insertarPago(pagoRealizado, "Depreciacion");
    }

    /**
     * DedInmediata makes removePaymentById clear pago_id in activofijo.
     */
    @Override
    public int registerImmediateDeductionPayment(PagoRealizadoDto pagoRealizado) {
        return insertarPago(pagoRealizado, "DedInmediata");
    }

    /**
     * DedInmediataAct makes removePaymentById clear inflacion_id in activofijo.
     */
    @Override
    public int registerInflationPayment(PagoRealizadoDto pagoRealizado) {
        return insertarPago(pagoRealizado, "DedInmediataAct");
    }

    /**
     * Shared insert for the three entry points above, which differ only in the tipodocumento
     * stored. No beneficiary is allowed. The operation number, exchange rate and bank accounts are
     * always left empty, and the MXN amount is taken from the caller as given.
     */
    private int insertarPago(PagoRealizadoDto pagoRealizado, String tipoDocumento) {
        // validarPago still runs, so the bank account ids, if given, must exist even though they
        // are stored as null.
        this.validarPago(pagoRealizado);

        // The month check uses the payment date.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }
        // These document types never have a beneficiary.
        Assert.isTrue(pagoRealizado.getBeneficiarioId() == 0, "El egreso no debe tener beneficiario");

        // The tax string must parse as JSON. It is stored in serialized form.
        JSONObject impuestos = new JSONObject(pagoRealizado.getImpuestosMxn());
        Date hoy = new Date();
        // The payment id is drawn from the shared sequence.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // The tipoDocumento passed in by the caller goes into the row unchanged.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", null)
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", tipoDocumento)
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", "")
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", null)
                .addValue("cuentaemisor_id", null)
                .addValue("cuentareceptor_id", null)
                .addValue("poliza_id", null)
                .addValue("montomxn", pagoRealizado.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null)
        );
        // The caller receives the new id, typically to store it on the asset row that
        // removePaymentById later clears.
        return pagoId;
    }

    /**
     * Records a Ninguno payment that is tied to no document. Only the beneficiary, if given, is
     * checked against the database. removePaymentById later deletes such a payment without
     * touching any other table.
     */
    @Override
    public int insertPaymentWithoutDocument(PagoRealizadoDto pagoRealizado) {
        // validarPago also checks any bank account ids above zero.
        this.validarPago(pagoRealizado);

        // The month check uses the payment date.
        if (this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }
        // The beneficiary is optional, and only an id above zero is looked up.
        if (pagoRealizado.getBeneficiarioId() > 0) {
            PersonaDto beneficiario = this.empresaContext.personaDao().findOne(FilterBuilders.byId(pagoRealizado.getBeneficiarioId()));
            Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");
        }

        // The tax string must parse as JSON before the insert.
        JSONObject impuestos = new JSONObject(pagoRealizado.getImpuestosMxn());
        Date hoy = new Date();
        // The id is drawn from the shared sequence.
        int pagoId = this.queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // montomxn is taken from the caller as given, with no conversion from the rate.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", null)
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", pagoRealizado.getBeneficiarioId() > 0 ? pagoRealizado.getBeneficiarioId() : null)
                .addValue("concepto", pagoRealizado.getConcepto())
                .addValue("tipodocumento", "Ninguno")
                .addValue("aplicapara", pagoRealizado.getAplicaPara())
                .addValue("deducible", pagoRealizado.getDeducible())
                .addValue("fechapago", pagoRealizado.getFechaPago())
                .addValue("formapago", pagoRealizado.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(pagoRealizado.getNumeroOperacion()))
                .addValue("monto", pagoRealizado.getMonto())
                .addValue("moneda", pagoRealizado.getMoneda())
                .addValue("tipocambio", pagoRealizado.getTipoCambio())
                .addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", pagoRealizado.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(pagoRealizado.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null)
        );

        // The id returned is the one drawn from the sequence.
        return pagoId;
    }

    /**
     * Edits the fields of an existing payment row of any type and may move the status of its
     * egreso between Pagada and Abonada. Movements, origin rows and linked CFDIs are not touched.
     * Only columns that differ from the stored row are written.
     */
    @Override
    public void updatePayment(PagoRealizadoDto pagoRealizado) {
        // validarPago normalizes the submitted DTO so that the diffs below compare trimmed and
        // defaulted values.
        validarPago(pagoRealizado);

        // An id of 0 fails before the lookup.
        Assert.isTrue(pagoRealizado.getId() > 0, "El id del pago es inválido");
        // The stored payment is the baseline for every diff, and a missing one stops the edit.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoRealizado.getId()));
        Assert.notNull(pago, "El pago no existe con el id proporcionado");

        // This method updates an existing payment in place, writing only the fields that differ
        // from the stored row.
        boolean isPeriodChange = Helper.isDiff(pago.getFechaPago(), pagoRealizado.getFechaPago());
        // Each flag compares a stored value with the submitted one through Helper.isDiff.
        boolean isCurrencyChange = Helper.isDiff(pago.getMoneda(), pagoRealizado.getMoneda());
        boolean isCurrencyExchangeChange = Helper.isDiff(pago.getTipoCambio(), pagoRealizado.getTipoCambio());
        boolean isAmountChange = Helper.isDiff(pago.getMonto(), pagoRealizado.getMonto());
        // Here the taxes are compared as strings by TaxUtils.taxesDiffer, not as parsed objects.
        boolean isTaxChange = TaxUtils.taxesDiffer(pago.getImpuestosMxn(), pagoRealizado.getImpuestosMxn());
        // Same rule as in linkPaymentMovements. Tax-relevant fields are frozen once a póliza
        // exists.
        if (isPeriodChange || isCurrencyChange || isCurrencyExchangeChange || isAmountChange || isTaxChange) {
            // A polizaId of 0 means unposted. Any other id blocks these edits.
            Assert.isTrue(pago.getPolizaId() == 0, "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
        }

        // When the date moves, both the target month and the original month must be open.
        if (isPeriodChange && this.empresaContext.statusEjercicioDao().isClosed(pagoRealizado.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pagoRealizado.getFechaPago()));
        }
        // Unlike linkPaymentMovements, the stored month is checked even when the date does not
        // change, so any edit to a payment in a closed month fails.
        if (this.empresaContext.statusEjercicioDao().isClosed(pago.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pago.getFechaPago()));
        }

        // The beneficiary and bank accounts are checked only when they change and the new id is
        // above zero. Zero clears them.
        if (pago.getBeneficiarioId() != pagoRealizado.getBeneficiarioId()) {
            // An id of 0 skips the lookup and later clears the column to null.
            if (pagoRealizado.getBeneficiarioId() > 0) {
                PersonaDto beneficiario = this.empresaContext.personaDao().findOne(FilterBuilders.byId(pagoRealizado.getBeneficiarioId()));
                Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");
            }
        }
        if (pago.getCuentaEmisorId() != pagoRealizado.getCuentaEmisorId()) {
            // The emisor account is looked up only when it changes to an id above zero.
            if (pagoRealizado.getCuentaEmisorId() > 0) { // Solo si es mayor que cero verificamos si existe
                CuentaBancariaDto cuentaBancariaEmisor = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(pagoRealizado.getCuentaEmisorId()));
                Assert.notNull(cuentaBancariaEmisor, "La cuenta emisora no existe con el id proporcionado");
            }
        }
        if (pago.getCuentaReceptorId() != pagoRealizado.getCuentaReceptorId()) {
            // The receptor account follows the same rule.
            if (pagoRealizado.getCuentaReceptorId() > 0) {
                CuentaBancariaDto cuentaBancariaReceptor = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(pagoRealizado.getCuentaReceptorId()));
                Assert.notNull(cuentaBancariaReceptor, "La cuenta receptora no existe con el id proporcionado");
            }
        }

        // Egreso status is recomputed only for payments tied to an egreso CFDI.
        String status = null;
        // An egreso id of 0 leaves status null, and no egreso update is issued.
        if (pago.getEgresoId() > 0) {
            // The egreso is read for its total and current statusbanco.
            EgresoDto egreso = this.empresaContext.egresoDao().findOne(FilterBuilders.byId(pago.getEgresoId()));
            // The payment row still holds its old monto at this point, because the update below
            // has not run, so the sum includes the old amount.
            BigDecimal totalPagado = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "pagorealizado as e")
                    .setProjection(Projections.sum("e.monto"))
                    .add(Restrictions.eq("e.egreso_id", pago.getEgresoId()))
            );
            // The new egreso total replaces this payment's old amount with the new one. For
            // example, total 1000, paid 1000 and this payment going from 400 to 300 give 900. The
            // egreso then moves from Pagada to Abonada.
            BigDecimal nuevoTotal = NumericUtils.bgAdd(NumericUtils.bgDel(totalPagado, pago.getMonto()), pagoRealizado.getMonto());
            // Status changes only on a crossing. It goes from Pagada to Abonada when the total
            // drops below the egreso total, and from Abonada to Pagada when it becomes exactly
            // equal. Otherwise the egreso status is left as is.
            if (NumericUtils.lt(nuevoTotal, egreso.getTotal()) && "Pagada".equals(egreso.getStatusBanco())) {
                // Only a Pagada egreso can move to Abonada here.
                status = "Abonada";
            } else if (NumericUtils.eq(nuevoTotal, egreso.getTotal()) && "Abonada".equals(egreso.getStatusBanco())) {
                // Only an Abonada egreso can move to Pagada, and only on an exact match with the
                // total.
                status = "Pagada";
            }
        }
        // Depreciacion payments skip the JSON check on the submitted taxes.
        if (!"Depreciacion".equals(pago.getTipoDocumento())) {
            // Valida que los impuestos sean un JSON válido
            new JSONObject(pagoRealizado.getImpuestosMxn());
        }

        // As in linkPaymentMovements, each differing field adds a single column.
        Query q = Query.update(getConnectionProvider().getConnection(), "pagorealizado");
        // The beneficiary ints are compared directly, and 0 clears the column.
        if (pago.getBeneficiarioId() != pagoRealizado.getBeneficiarioId()) {
            q.addValue("beneficiario_id", pagoRealizado.getBeneficiarioId() > 0 ? pagoRealizado.getBeneficiarioId() : null);
        }
        if (Helper.isDiff(pago.getConcepto(), pagoRealizado.getConcepto())) {
            q.addValue("concepto", pagoRealizado.getConcepto());
        }
        if (Helper.isDiff(pago.getAplicaPara(), pagoRealizado.getAplicaPara())) {
            q.addValue("aplicapara", pagoRealizado.getAplicaPara());
        }
        if (Helper.isDiff(pago.getDeducible(), pagoRealizado.getDeducible())) {
            q.addValue("deducible", pagoRealizado.getDeducible());
        }
        if (isPeriodChange) {
            q.addValue("fechapago", pagoRealizado.getFechaPago());
        }
        if (Helper.isDiff(pago.getFormaPago(), pagoRealizado.getFormaPago())) {
            q.addValue("formapago", pagoRealizado.getFormaPago());
        }
        if (isCurrencyChange) {
            q.addValue("moneda", pagoRealizado.getMoneda());
        }
        if (isCurrencyExchangeChange) {
            q.addValue("tipocambio", pagoRealizado.getTipoCambio());
        }
        if (isAmountChange) {
            q.addValue("monto", pagoRealizado.getMonto());
        }
        if (Helper.isDiff(pago.getNumeroOperacion(), pagoRealizado.getNumeroOperacion())) {
            q.addValue("numerooperacion", pagoRealizado.getNumeroOperacion());
        }
        if (pago.getCuentaEmisorId() != pagoRealizado.getCuentaEmisorId()) {
            q.addValue("cuentaemisor_id", pagoRealizado.getCuentaEmisorId() > 0 ? pagoRealizado.getCuentaEmisorId() : null);
        }
        if (pago.getCuentaReceptorId() != pagoRealizado.getCuentaReceptorId()) {
            q.addValue("cuentareceptor_id", pagoRealizado.getCuentaReceptorId() > 0 ? pagoRealizado.getCuentaReceptorId() : null);
        }
        if (Helper.isDiff(pago.getComentarios(), pagoRealizado.getComentarios())) {
            q.addValue("comentarios", pagoRealizado.getComentarios());
        }
        // montomxn is taken from the caller and is not recomputed from the amount and rate.
        if (Helper.isDiff(pago.getMontoMxn(), pagoRealizado.getMontoMxn())) {
            q.addValue("montomxn", pagoRealizado.getMontoMxn());
        }
        if (isTaxChange) {
            // The submitted tax string is stored as given, without parsing and serializing.
            q.addValue("impuestosmxn", pagoRealizado.getImpuestosMxn());
        }
        // When nothing differs, no statement runs against pagorealizado.
        if (q.getValues().size() > 0) {
            q.add(Restrictions.eq("id", pagoRealizado.getId()));
            this.executeUpdate2(q);
        }

        // The egreso status, decided before the payment update, is written only on a crossing.
        if (status != null) {
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", pago.getEgresoId()))
            );
        }
    }

    /**
     * Deletes a payment and undoes what its tipodocumento recorded: movements and cuenta totals
     * for CxP, CFDI statuses and origin rows for the CFDI types, and asset links for the
     * depreciation types. Any linked received payment CFDI is then detached, and the payment row
     * is deleted last.
     */
    @Override
    public void removePaymentById(int pagoId) {
        // The payment is read with its joins, so its type, dates, linked ids and tax JSON are all
        // available.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoId));
        Assert.notNull(pago, "El pago no existe con el id proporcionado");

        // A payment in a closed month cannot be removed.
        if (this.empresaContext.statusEjercicioDao().isClosed(pago.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pago.getFechaPago()));
        }
        // A posted payment, with polizaId other than 0, cannot be removed.
        Assert.isTrue(pago.getPolizaId() == 0, "No se puede modificar por que ya fué contabilizado");

        // CxP payments reverse each movement, recompute the cuenta and release either the nómina
        // CFDIs or the source egreso.
        if ("CxP".equals(pago.getTipoDocumento())) {
            // Every movement of this payment is found through pagorealizado_id.
            List<CuentaPorPagarMovimientoDto> importes = this.findPaymentMovements(FilterBuilders.eq("e.pagorealizado_id", pago.getId()), null, -1, -1);
            for (CuentaPorPagarMovimientoDto importe : importes) {
                // The cuenta is read again for each movement, so a cuenta with several movements
                // in this payment is reread after each of its updates.
                CuentaPorPagarDto cuenta = this.empresaContext.cuentaPorPagarDao().findOne(FilterBuilders.byId(importe.getCuentaId()));
                this.executeUpdate2(Query.delete(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento")
                        .add(Restrictions.eq("id", importe.getId()))
                );
                // The movement is deleted before summing, so the sum covers only the remaining
                // movements. When nothing remains, the cuenta goes back to Por Pagar. Otherwise it
                // is Abonada.
                BigDecimal pagado = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento as e")
                        .setProjection(Projections.sum("e.importepagado"))
                        .add(Restrictions.eq("e.cuenta_id", cuenta.getId()))
                );
                // The MXN reversal starts from the pagadoMxn stored on the cuenta.
                BigDecimal importePagadoMxn = cuenta.getPagadoMxn();
                // The stored tax JSON is parsed for each movement, and invalid JSON throws before
                // this cuenta is updated.
                JSONObject ipagoJsonMxn = new JSONObject(pago.getImpuestosMxn());
                // The stored taxes are looked up by egresoId alone. When that entry or its pag_mxn
                // is absent, the movement's importePagado is subtracted instead.
                JSONObject jsonInfo = ipagoJsonMxn.optJSONObject(Integer.toString(cuenta.getEgresoId()));
                if (jsonInfo != null && jsonInfo.has("pag_mxn")) {
                    importePagadoMxn = CfdiReportUtils.subtractAmounts(importePagadoMxn, jsonInfo.getBigDecimal("pag_mxn"));
                } else {
                    importePagadoMxn = CfdiReportUtils.subtractAmounts(importePagadoMxn, importe.getImportePagado());
                }
                // For example, with no movement left the sum is zero and the cuenta becomes Por
                // Pagar. Any remaining amount leaves it Abonada.
                String status = NumericUtils.eqZero(pagado) ? "Por Pagar" : "Abonada";
                // pagado is replaced with the sum of the remaining movements.
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cuentaporpagar")
                        .addValue("status", status)
                        .addValue("pagado", pagado)
                        .addValue("pagadomxn", importePagadoMxn)
                        .add(Restrictions.eq("id", cuenta.getId()))
                );
                // The origin value is compared exactly with "Nomina".
                if ("Nomina".equals(cuenta.getOrigen())) {
                    // The nómina CFDIs are found through the origin rows of this payment.
                    List<Integer> ingresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                            .setProjection(Projections.property("e.ingreso_id"))
                            .add(Restrictions.eq("e.pago_id", pago.getId()))
                    );
                    // These CFDIs go back to statusbanco Por Pagar rather than null.
                    this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                            .addValue("statusbanco", "Por Pagar")
                            .add(Restrictions.in("id", ingresoIds))
                    );
                    // The origin rows of this payment are then deleted.
                    this.executeUpdate2(Query.delete(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                            .add(Restrictions.eq("pago_id", pago.getId()))
                    );
                } else {
                    // The source egreso takes the cuenta's new status, Por Pagar or Abonada.
                    this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                            .addValue("statusbanco", status)
                            .add(Restrictions.eq("id", cuenta.getEgresoId()))
                    );
                }
            }
        } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
            // Both columns that insertPayment set on the issued CFDI are cleared.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", pago.getIngresoId()))
            );
        } else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
            // The payment row is deleted only at the end of this method, so the count still
            // includes it and is reduced by one. With 3 payments on the CFDI, 2 remain and it
            // stays Abonada. With 1 payment, its status and document type are cleared.
            int cuentas = this.contarPagos(FilterBuilders.eq("e.egreso_id", pago.getEgresoId()));
            cuentas--;
            // For example, with 2 payments on the CFDI the count becomes 1, and the CFDI stays
            // Abonada with tipodocumento Pago.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", cuentas > 0 ? "Abonada" : null)
                    .addValue("tipodocumento", cuentas > 0 ? "Pago" : null)
                    .add(Restrictions.eq("id", pago.getEgresoId()))
            );
        } else if ("Nomina".equals(pago.getTipoDocumento())) {
            // The nómina CFDIs are read from the origin rows before those rows are deleted.
            List<Integer> ingresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                    .setProjection(Projections.property("e.ingreso_id"))
                    .add(Restrictions.eq("e.pago_id", pago.getId()))
            );
            // Nómina CFDIs paid directly get their status and document type cleared, unlike CxP
            // nómina, which uses Por Pagar.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.in("id", ingresoIds))
            );
            // The origin rows are deleted after the CFDIs are released.
            this.executeUpdate2(Query.delete(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                    .add(Restrictions.eq("pago_id", pago.getId()))
            );
        } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
            // The received CFDIs are read from the origin rows before those rows are deleted.
            List<Integer> egresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                    .setProjection(Projections.property("e.egreso_id"))
                    .add(Restrictions.eq("e.pago_id", pago.getId()))
            );
            // Each linked CFDI has its status and document type cleared.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.in("id", egresoIds))
            );
            // The origin rows are removed after the CFDIs are released.
            this.executeUpdate2(Query.delete(getConnectionProvider().getConnection(), "pagorealizadoorigen")
                    .add(Restrictions.eq("pago_id", pago.getId()))
            );
        } else if ("Factoraje".equals(pago.getTipoDocumento())) {
            // Factoraje payments are never removed here. This branch always fails with the
            // concepto of the related cobro.
            CobroRealizadoDto cobro = this.empresaContext.cobroRealizadoDao().findOne(FilterBuilders.eq("e.egreso_id", pago.getEgresoId()));
            // Assert.isTrue(false) throws here, so nothing has been written when the branch exits.
            Assert.isTrue(false, "Los egresos por Factoraje solo se pueden eliminar desde el ingreso que lo generó, que es: " + cobro.getConcepto());
        } else if ("Depreciacion".equals(pago.getTipoDocumento())) {
            // Depreciacion, DedInmediata and DedInmediataAct payments are released by clearing the
            // column that points at this payment. That is pago_id for the first two and
            // inflacion_id for the last.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "activofijodepreciacion")
                    .addValue("pago_id", null)
                    .add(Restrictions.eq("pago_id", pago.getId()))
            );
        } else if ("DedInmediata".equals(pago.getTipoDocumento())) {
            // Clearing pago_id on the asset rows that point at this payment releases them for a
            // new immediate-deduction payment.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "activofijo")
                    .addValue("pago_id", null)
                    .add(Restrictions.eq("pago_id", pago.getId()))
            );
        } else if ("DedInmediataAct".equals(pago.getTipoDocumento())) {
            // This branch matches on inflacion_id, not pago_id.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "activofijo")
                    .addValue("inflacion_id", null)
                    .add(Restrictions.eq("inflacion_id", pago.getId()))
            );
        } else if (!"Ninguno".equals(pago.getTipoDocumento())) {
            // Ninguno falls through with nothing to release. Any other unknown type throws here,
            // after only reads, so nothing has been written.
            throw new RuntimeException("El tipo de documento no se reconoce: " + pago.getTipoDocumento());
        }
        // A linked received payment CFDI is detached, and its status and document type are
        // cleared, before the payment row is deleted.
        if (pago.getRecibidoId() > 0) {
            // The pagoegreso row is found by its link to this payment and is unlinked.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagoegreso")
                    .addValue("pagorealizado_id", null)
                    .add(Restrictions.eq("pagorealizado_id", pago.getId()))
            );
            // The received CFDI's status and document type are cleared outright.
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", pago.getRecibidoId()))
            );
        }

        // The payment row is deleted last, because the branches above look up origin rows and
        // movements by its id.
        this.executeUpdate2(Query.delete(getConnectionProvider().getConnection(), "pagorealizado").add(Restrictions.eq("id", pago.getId())));
    }

    /**
     * Ties an unlinked CxP payment to a pagoegreso row of a received payment CFDI. It sets
     * recibido_id, marks the CFDI Pagada once every pagoegreso row has a payment, and points the
     * pagoegreso row at the payment.
     */
    @Override
    public void linkReceivedPayment(int pagoRealizadoId, int pagoEgresoId) {
        // The payment is read with its joins, so recibidoId and tipoDocumento are available.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoRealizadoId));
        Assert.notNull(pago, "El cobro no existe con el id proporcionado");
        // Only a CxP payment that is not yet linked can be tied to a pagoegreso. The supplier on
        // the payment CFDI must be the payment's beneficiary.
        Assert.isTrue(pago.getRecibidoId() == 0, "El cobro ya fue asociado a su cfdi de pago");
        // Only CxP payments can be linked.
        Assert.isTrue("CxP".equals(pago.getTipoDocumento()), "El tipo de documento del pago no es por una CxP");

        // The pagoegreso row must exist, since its egresoId names the received CFDI.
        PagoEgresoDto pagoEgreso = this.empresaContext.pagoEgresoDao().findOne(FilterBuilders.byId(pagoEgresoId));
        Assert.notNull(pagoEgreso, "El pagoegreso no existe con el id proporcionado");

        // The received CFDI is taken from the pagoegreso row, not from the caller.
        EgresoDto pagoRecibido = this.empresaContext.egresoDao().findOne(FilterBuilders.byId(pagoEgreso.getEgresoId()));
        // The payment CFDI's supplier must match the beneficiary of the payment.
        Assert.isTrue(pagoRecibido.getPersonaId() == pago.getBeneficiarioId(), "El proveedor del cfdi emitido de pago y el pago realizado es diferente");

        // recibido_id is written first, so the count below includes this payment.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("recibido_id", pagoRecibido.getId())
                .add(Restrictions.eq("id", pagoRealizadoId))
        );

        // The recibido_id update above must run before this count so that this payment is
        // included. For example, with 2 pagoegreso rows and 1 earlier linked payment, the counts
        // become 2 and 2 and the CFDI is marked Pagada.
        int cuentas1 = this.empresaContext.pagoEgresoDao().count(FilterBuilders.eq("e.egreso_id", pagoRecibido.getId()));
        int cuentas2 = this.contarPagos(FilterBuilders.eq("e.recibido_id", pagoRecibido.getId()));
        // When some pagoegreso rows still have no payment, the CFDI status is left as is.
        if (cuentas1 == cuentas2) {
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                    .addValue("statusbanco", "Pagada")
                    .addValue("tipodocumento", "CxP")
                    .add(Restrictions.eq("id", pagoRecibido.getId()))
            );
        }

        // The pagoegreso row is pointed at this payment so that unlinkReceivedPayment can find it.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagoegreso")
                .addValue("pagorealizado_id", pagoRealizadoId)
                .add(Restrictions.eq("id", pagoEgresoId))
        );
    }

    /**
     * Undoes linkReceivedPayment. It clears recibido_id on the payment, the status and document
     * type of the received CFDI, and the pagoegreso link.
     */
    @Override
    public void unlinkReceivedPayment(int pagoId) {
        // A missing payment fails before anything is written.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoId));
        Assert.notNull(pago, "El pago no existe con el id proporcionado");
        // A payment with recibidoId 0 has nothing to unlink.
        Assert.isTrue(pago.getRecibidoId() > 0, "El pago no ha sido asociado a su cfdi de pago");

        // The pagoegreso row is found through its link back to this payment and is then cleared
        // along with recibido_id and the egreso status.
        PagoEgresoDto pagoEgreso = this.empresaContext.pagoEgresoDao().findOne(FilterBuilders.eq("e.pagorealizado_id", pagoId));
        // recibido_id is cleared on this payment only.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("recibido_id", null)
                .add(Restrictions.eq("id", pagoId))
        );
        // The CFDI's status and document type are cleared outright, not recounted from the
        // payments still linked to it.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "egreso")
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(Restrictions.eq("id", pago.getRecibidoId()))
        );
        // The pagoegreso row found above is unlinked by its own id.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagoegreso")
                .addValue("pagorealizado_id", null)
                .add(Restrictions.eq("id", pagoEgreso.getId()))
        );
    }

    /**
     * Posts several payments under one new póliza. All payments are checked first, then the póliza
     * and its movements are saved through polizaDao, and the returned id is written on every
     * payment. That id is returned.
     */
    @Override
    public int postPaymentEntries(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> polizaMovimientos) {
        // A null or empty id list fails.
        Assert.notEmpty(ids, "El listado de ids es inválido");

        // Every requested id must exist, be unposted and lie in an open month before the póliza is
        // saved. The póliza id is then written on all of them at once.
        List<PagoRealizadoDto> pagos = this.listarPagos(FilterBuilders.eq("e.id", ids), null, -1, -1);
        // Any id not found makes the sizes differ, and the posting is refused.
        Assert.isTrue(pagos.size() == ids.size(), "Los pagos obtenidos no coinciden con los cobros proporcionados");
        // Every payment must be unposted and in an open month before the póliza is saved.
        for (PagoRealizadoDto pago : pagos) {
            Assert.isTrue(pago.getPolizaId() == 0, "El pago ya fué contabilizado: " + pago.getConcepto());
            if (this.empresaContext.statusEjercicioDao().isClosed(pago.getFechaPago())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(pago.getFechaPago()));
            }
        }

        // The póliza is saved only after every payment passes, so a failed check leaves no póliza
        // behind.
        int polizaId = this.empresaContext.polizaDao().save(poliza, polizaMovimientos);
        // One update sets poliza_id on all the listed payments.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "pagorealizado")
                .addValue("poliza_id", polizaId)
                .add(Restrictions.in("id", ids))
        );
        return polizaId;
    }

    /**
     * Counts payments matching the filters. The query joins the same aliases as listarPagos so
     * that one filter list works for both.
     */
    @Override
    public int contarPagos(List<Filter> filters) {
        // The joins match those in listarPagos so that the same filters, using the same aliases,
        // work for counting and listing.
        Query q = Query.select(getConnectionProvider().getConnection(), "pagorealizado as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
                .leftJoin("egreso as pa", "pa.id", "e.recibido_id")
                .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("poliza as pol", "pol.id", "e.poliza_id");
        // applyFilters adds the caller's filters to the count query.
        applyFilters(q, filters);
        // The count is read as an int.
        int result = this.queryInt(q);
        return result;
    }

    /**
     * Lists payments with their beneficiary, bank accounts, póliza, received payment CFDI and CFDI
     * issue date, each joined by alias. Columns are mapped to PagoRealizadoDto by
     * PagoRealizadoMapper. Paging uses pageSize and pageNumber, and the internal lookups in this
     * class pass -1 for both.
     */
    @Override
    public List<PagoRealizadoDto> listarPagos(List<Filter> filters, List<com.belnovio.common.querier.Order> orders, int pageSize, int pageNumber) {
        // The póliza label joins ejercicio, a two-digit periodo and numero. For example, periodo 3
        // and numero 15 appear as "-03:15" after the ejercicio.
        Query q = Query.select(getConnectionProvider().getConnection(), "pagorealizado as e").setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.creacion"))
                .add(Projections.property("e.egreso_id", "egresoId"))
                .add(Projections.property("e.ingreso_id", "ingresoId"))
                .add(Projections.property("ben.id", "beneficiarioId"))
                .add(Projections.property("ben.nombre", "beneficiarioNombre"))
                .add(Projections.property("ben.rfc", "beneficiarioRfc"))
                .add(Projections.property("e.concepto"))
                .add(Projections.property("e.tipodocumento"))
                .add(Projections.property("e.aplicapara"))
                .add(Projections.property("e.deducible"))
                .add(Projections.property("e.fechapago"))
                .add(Projections.property("e.formapago"))
                .add(Projections.property("e.numerooperacion"))
                .add(Projections.property("e.monto"))
                .add(Projections.property("e.moneda"))
                .add(Projections.property("e.tipocambio"))
                .add(Projections.property("emi.id", "cuentaEmisorId"))
                .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
                .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
                .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
                .add(Projections.property("rec.id", "cuentaReceptorId"))
                .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
                .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
                .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
                .add(Projections.property("pol.id", "polizaId"))
                .add(Projections.sql("case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end", "poliza"))
                .add(Projections.property("e.montomxn"))
                .add(Projections.property("e.impuestosmxn"))
                .add(Projections.property("pa.id", "recibidoId"))
                .add(Projections.property("pa.modalidad", "recibidoModalidad"))
                .add(Projections.property("pa.status", "recibidoStatus"))
                .add(Projections.property("pa.fechaexpedicion", "recibidoFechaExpedicion"))
                .add(Projections.property("pa.serie", "recibidoSerie"))
                .add(Projections.property("pa.folio", "recibidoFolio"))
                .add(Projections.property("pa.uuid", "recibidoUuid"))
                .add(Projections.property("pa.xml_id", "recibidoXmlId"))
                .add(Projections.property("e.movimientos"))
                .add(Projections.property("e.comentarios"))
                .add(Projections.sql("coalesce(egr.fechaexpedicion, ing.fechaexpedicion)", "cfdiFechaExpedicion"))
        );
        // The left joins keep payments that have no beneficiary, bank account, póliza or linked
        // CFDI. Those columns are then null.
        q.leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
                .leftJoin("egreso as pa", "pa.id", "e.recibido_id")
                .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("poliza as pol", "pol.id", "e.poliza_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        // Filters are applied after the joins, so they may use any of the joined aliases.
        applyFilters(q, filters);
        // The orders given are applied after the filters.
        applyOrders(q, orders);
        // Each row is mapped through a new PagoRealizadoMapper.
        List<PagoRealizadoDto> list = this.queryList(q, new PagoRealizadoMapper());
        return list;
    }

    /**
     * Callers treat a null result as no matching payment.
     */
    public PagoRealizadoDto obtenerPago(List<Filter> filters) {
        // The whole filtered list is read with no paging or ordering.
        List<PagoRealizadoDto> list = this.listarPagos(filters, null, -1, -1);
        PagoRealizadoDto item = this.singleOrNull(list);
        return item;
    }

    /**
     * Counts cuentaporpagarmovimiento rows matching the filters. linkPaymentMovements uses it to
     * find later parcialidades of a cuenta.
     */
    @Override
    public int countPayments(List<Filter> filters) {
        // Only the cue and pag aliases are joined here, so filters must use those or e.
        Query q = Query.select(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentaporpagar as cue", "cue.id", "e.cuenta_id")
                .leftJoin("pagorealizado as pag", "pag.id", "e.pagorealizado_id");
        // applyFilters adds the caller's filters.
        applyFilters(q, filters);
        int result = this.queryInt(q);
        return result;
    }

    /**
     * Lists movement rows with their cuenta, the cuenta's CFDI fields, the owning payment, its
     * póliza and its received payment CFDI. Rows are mapped by CuentaPorPagarMovimientoMapper.
     */
    @Override
    public List<CuentaPorPagarMovimientoDto> findPaymentMovements(List<Filter> filters, List<com.belnovio.common.querier.Order> orders, int pageSize, int pageNumber) {
        // CFDI columns are taken by coalesce from egr first and ing second, so a cuenta tied to an
        // egreso shows that egreso's values.
        Query q = Query.select(getConnectionProvider().getConnection(), "cuentaporpagarmovimiento as e").setProjection(Projections.createList()
                .add(Projections.property("e.id"))

                .add(Projections.property("cue.id", "cuentaId"))
                .add(Projections.property("cue.origen", "cuentaOrigen"))
                .add(Projections.property("cue.beneficiario_id", "cuentaBeneficiarioId"))
                .add(Projections.property("cue.fecha", "cuentaFecha"))
                .add(Projections.property("cue.concepto", "cuentaConcepto"))
                .add(Projections.property("cue.total", "cuentaTotal"))
                .add(Projections.property("cue.totalmxn", "cuentaTotalMxn"))
                .add(Projections.property("cue.egreso_id", "cuentaEgresoId"))
                .add(Projections.property("cue.ingreso_id", "cuentaIngresoId"))
                .add(Projections.sql("coalesce(egr.serie, ing.serie)", "cuentaCfdiSerie"))
                .add(Projections.sql("coalesce(egr.folio, ing.folio)", "cuentaCfdiFolio"))
                .add(Projections.sql("coalesce(egr.metodopago, ing.metodopago)", "cuentaCfdiMetodoPago"))
                .add(Projections.sql("coalesce(egr.moneda, ing.moneda)", "cuentaCfdiMoneda"))
                .add(Projections.sql("coalesce(egr.tipocambio, ing.tipocambio)", "cuentaCfdiTipoCambio"))
                .add(Projections.sql("coalesce(egr.uuid, ing.uuid)", "cuentaCfdiUuid"))
                .add(Projections.sql("coalesce(egr.lugarexpedicion, ing.lugarexpedicion)", "cuentaCfdiLugarExpedicion"))
                .add(Projections.property("cue.polizapasivo_id", "cuentaPolizaPasivoId"))
                .add(Projections.property("cue.polizacancelacion_id", "cuentaPolizaCancelacionId"))

                .add(Projections.property("pag.id", "pagoRealizadoId"))
                .add(Projections.property("pag.concepto", "pagoRealizadoConcepto"))
                .add(Projections.property("pag.fechapago", "pagoRealizadoFecha"))
                .add(Projections.property("pag.formapago", "pagoRealizadoForma"))
                .add(Projections.property("pag.moneda", "pagoRealizadoMoneda"))
                .add(Projections.property("pag.tipocambio", "pagoRealizadoTipoCambio"))
                .add(Projections.property("pag.numerooperacion", "pagoRealizadoNumeroOperacion"))
                .add(Projections.property("pag.monto", "pagoRealizadoMonto"))
                .add(Projections.property("pag.montomxn", "pagoRealizadoMontoMxn"))
                .add(Projections.property("pag.impuestosmxn", "pagoRealizadoImpuestosMxn"))
                .add(Projections.property("pol.id", "pagoRealizadoPolizaId"))
                .add(Projections.sql("case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end", "pagoRealizadoPoliza"))
                .add(Projections.property("rec.id", "pagoRealizadoRecibidoId"))
                .add(Projections.property("rec.serie", "pagoRealizadoRecibidoSerie"))
                .add(Projections.property("rec.folio", "pagoRealizadoRecibidoFolio"))
                .add(Projections.property("rec.uuid", "pagoRealizadoRecibidoUuid"))

                .add(Projections.property("e.moneda"))
                .add(Projections.property("e.tipocambio"))
                .add(Projections.property("e.parcialidad"))
                .add(Projections.property("e.saldoanterior"))
                .add(Projections.property("e.importepagado"))
                .add(Projections.property("e.saldoinsoluto"))
        );
        // The CFDI data of a cuenta comes from its egreso or its ingreso, and the received payment
        // CFDI is joined through the payment.
        q.leftJoin("cuentaporpagar as cue", "cue.id", "e.cuenta_id")
                .leftJoin("egreso as egr", "egr.id", "cue.egreso_id")
                .leftJoin("ingreso as ing", "ing.id", "cue.ingreso_id")
                .leftJoin("pagorealizado as pag", "pag.id", "e.pagorealizado_id")
                .leftJoin("poliza as pol", "pol.id", "pag.poliza_id")
                .leftJoin("egreso as rec", "rec.id", "pag.recibido_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        // The filters may use e, cue, egr, ing, pag, pol or rec.
        applyFilters(q, filters);
        // The orders given are applied after the filters.
        applyOrders(q, orders);
        List<CuentaPorPagarMovimientoDto> list = this.queryList(q, new CuentaPorPagarMovimientoMapper());
        return list;
    }

    /**
     * Single-movement lookup, used by linkPaymentMovements to load a stored movement by id.
     */
    @Override
    public CuentaPorPagarMovimientoDto findPaymentMovement(List<Filter> filters) {
        // The list is read with no paging or ordering.
        List<CuentaPorPagarMovimientoDto> list = this.findPaymentMovements(filters, null, -1, -1);
        return this.singleOrNull(list);
    }

    /**
     * Returns the ingreso ids linked to a payment through pagorealizadoorigen. The payment must
     * exist.
     */
    @Override
    public List<Integer> listPaymentIds(int pagoId) {
        // The payment is looked up first, so an unknown id fails instead of giving an empty list.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoId));
        Assert.notNull(pago, "El pago realizado no existe con el id proporcionado");

        // Only ingreso_id is read, so origin rows that hold an egreso_id contribute nulls.
        List<Integer> ingresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                .setProjection(Projections.property("e.ingreso_id"))
                .add(Restrictions.eq("e.pago_id", pago.getId()))
        );
        // The list follows the order of the query.
        return ingresoIds;
    }

    /**
     * Returns the egreso ids linked to a payment through pagorealizadoorigen. The payment must
     * exist.
     */
    @Override
    public List<Integer> listPaymentIdsByAccount(int pagoId) {
        // An unknown payment id fails here.
        PagoRealizadoDto pago = this.obtenerPago(FilterBuilders.byId(pagoId));
        Assert.notNull(pago, "El pago realizado no existe con el id proporcionado");

        List<Integer> egresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                .setProjection(Projections.property("e.egreso_id"))
                .add(Restrictions.eq("e.pago_id", pago.getId()))
        );
        // Origin rows that hold an ingreso_id contribute nulls here.
        return egresoIds;
    }

    /**
     * Collects the origin ingreso ids of every payment that holds a movement of the given cuenta.
     */
    @Override
    public List<Integer> listLinkedPaymentIds(int cuentaId) {
        // The cuenta must exist, or the lookup fails before the movements are read.
        CuentaPorPagarDto cuenta = this.empresaContext.cuentaPorPagarDao().findOne(FilterBuilders.byId(cuentaId));
        Assert.notNull(cuenta, "La cuenta por pagar no existe con el id proporcionado");

        // All movements of the cuenta are read with no paging.
        List<CuentaPorPagarMovimientoDto> importes = this.findPaymentMovements(FilterBuilders.eq("e.cuenta_id", cuenta.getId()), null, -1, -1);
        // A cuenta with no movements returns early, so the IN restriction below is never built
        // from an empty list.
        if (importes.size() == 0) {
            return Collections.emptyList();
        }
        // Every payment that holds a movement of the cuenta contributes its origin ingreso ids.
        List<Integer> pagosIds = new ArrayList<>();
        // Each movement adds the id of its payment.
        for (CuentaPorPagarMovimientoDto importe : importes) {
            pagosIds.add(importe.getPagoRealizadoId());
        }
        // One query reads the origin ingreso ids of all those payments.
        List<Integer> ingresoIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "pagorealizadoorigen as e")
                .setProjection(Projections.property("e.ingreso_id"))
                .add(Restrictions.in("e.pago_id", pagosIds))
        );
        return ingresoIds;
    }

    /**
     * This is the PaymentService lookup by filters, returning the same result as obtenerPago.
     */
    @Override
    public PagoRealizadoDto findOne(List<Filter> list) {
        // Delegates to obtenerPago with the given list of filters.
        return this.obtenerPago(list);
    }
}
