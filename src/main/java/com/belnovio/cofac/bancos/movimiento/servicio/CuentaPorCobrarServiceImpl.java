/*
 * Creates, edits, cancels and posts accounts receivable (the cuentaporcobrar table) for issued
 * CFDIs (the ingreso table) and counter sales (the venta table), and applies discount accounts
 * against them. Each write copies the account's status into the statusbanco column of its linked
 * ingreso or venta, and sets or clears tipodocumento "CxC", so the source documents show their
 * collection state. Every write method first runs Spring Assert checks, which throw
 * IllegalArgumentException, and any failing check comes before that method's first write.
 * Discounts live in cuentaporcobrarcredito rows: applyAmounts creates them and removeCharge
 * reverses one, and the two methods adjust totals and paid amounts in opposite directions.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.ledger.ReceivableAccountService;
import com.belnovio.cofac.mapper.bancos.CuentaPorCobrarCreditoMapper;
import com.belnovio.cofac.mapper.bancos.CuentaPorCobrarMapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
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
 * Builds every query through the querier Query builder on the base DAO's connection dialect, and
 * reads single accounts through findOneCuentaPorCobrar, where null means not found.
 */
public class CuentaPorCobrarServiceImpl extends BaseQueryDao implements ReceivableAccountService {

    /**
     * Provides the other DAOs used here: fiscal month status, ingreso, venta, persona, collections
     * and poliza.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Creates or reuses a receivable for an issued CFDI and returns the account id. A new row
     * starts with pagado and movimientos at zero and no polizas. If the CFDI belongs to a
     * deferred-payment or egreso sale that already has an account, that account is linked to the
     * CFDI instead of a second one being inserted.
     */
    @Override
    public int insertCharge(int ingresoId, Date fecha, String concepto,
            String comentarios) {
        Assert.isTrue(ingresoId > 0, "El id del ingreso es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        // A fecha in a month that the fiscal status DAO reports as closed is rejected.
        // Assert.isTrue(false, ...) throws with the month and year in the message.
        if (dataContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        IngresoDto dto = dataContext.ingresoDao().getOneById(ingresoId);
        Assert.notNull(dto, "El cfdi emitido no existe con el id proporcionado");
        // Only ingreso, traslado and egreso vouchers qualify, and the payroll category is excluded
        // even when its type would pass.
        Assert.isTrue("ingreso".equals(dto.getTipoComprobante()) || "traslado".equals(dto.getTipoComprobante()) || "egreso".equals(dto.getTipoComprobante()),
                "El cfdi emitido debe ser de tipo ingreso, egreso o traslado");
        Assert.isTrue(!"Nómina".equals(dto.getCategoria()), "No se puede crear una cuenta por cobrar para un cfdi emitido de nómina");

        Assert.isTrue(NumericUtils.gtZero(dto.getTotal()), "El importe total del CFDI es cero");
        // If collections are already recorded directly against this CFDI in cobrorealizado, it
        // cannot also become a receivable.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "cobrorealizado as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ingreso_id", dto.getId()))) == 0,
                "No se puede crear la cuenta por cobrar por que el cfdi emitido posee cobros directamente");
        // The same block applies when pagorealizado rows point at the CFDI, which the message
        // describes as a direct refund.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "pagorealizado as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ingreso_id", dto.getId()))) == 0,
                "No se puede crear la cuenta por cobrar por que el cfdi emitido ya fue devuelto de manera directa");

        // At most one receivable may reference a given ingreso_id. This check runs before the sale
        // lookup below, so any account found later is one tied only to the sale.
        CuentaPorCobrarDto cuenta = findOneCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", dto.getId()));
        Assert.isNull(cuenta, "Ya existe la cuenta por cobrar del cfdi emitido");

        // A non-peso document must carry a non-zero exchange rate, because totalmxn is derived
        // from it below. safeBg lets a null rate reach the zero comparison and fail the check.
        boolean isMxnCurrency = CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio());
        Assert.isTrue(isMxnCurrency
                || NumericUtils.ne(NumericUtils.ZERO, NumericUtils.safeBg(dto.getTipoCambio())),
                "La moneda no es MXN y no posee tipo de cambio");

        // StringUtils.startsWith returns false for a null metodoPago, so only egreso vouchers
        // reach the sale lookup when the payment method is missing.
        if ( StringUtils.startsWith(dto.getMetodoPago(), PaymentCatalog.DEFERRED_PAYMENT.getName()) || "egreso".equals(dto.getTipoComprobante())) {
            //BUSCAR LA VENTA HECHA CON EL CFDI
            VentaDto venta = dataContext.ventaDao().findOne(FilterBuilders.eq("e.ingreso_id", dto.getId()));
            if (venta != null) {
                cuenta = findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", venta.getId()));
            }
        }

        int cuentaId;
        String statusBanco;
        // In the reuse path only ingreso_id is rewritten, and the account's id, amounts and status
        // stay as they were. The CFDI then receives the account's current status instead of a
        // newly computed one.
        if (cuenta != null) {
            cuentaId = cuenta.getId();
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                    .addValue("ingreso_id", ingresoId)
                    .add(Restrictions.eq("id", cuenta.getId())));
            statusBanco = cuenta.getStatus();
        } else {
            Date now = new Date();
            BigDecimal totalAmount = dto.getTotal();
            // Example: total 100 with tipoCambio 18.5 gives totalmxn 1850.00 after round2. Peso
            // documents store the total unchanged.
            BigDecimal totalAmountMxn = isMxnCurrency ? totalAmount
                    : CfdiReportUtils.round2(NumericUtils.bgMuliply(totalAmount, dto.getTipoCambio()));
            // An egreso is a credit to be applied against other accounts, so it starts as "Por
            // Descontar". A cancelled CFDI overrides either choice with "Cancelada", and
            // getBalance leaves such rows out.
            statusBanco = "egreso".equals(dto.getTipoComprobante()) ? "Por Descontar" : "Por Cobrar";
            if ("Cancelado".equals(dto.getStatus())) {
                statusBanco = "Cancelada";
            }
            // The id is taken from cofac_sequence before the insert, so it can be returned without
            // reading the row back.
            cuentaId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
            executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "cuentaporcobrar")
                    .addValue("id", cuentaId)
                    .addValue("creacion", now)
                    .addValue("ingreso_id", dto.getId())
                    .addValue("venta_id", null)
                    .addValue("cliente_id", dto.getPersonaId())
                    .addValue("concepto", concepto)
                    .addValue("fecha", fecha)
                    .addValue("total", dto.getTotal())
                    .addValue("pagado", NumericUtils.ZERO)
                    .addValue("moneda", isMxnCurrency ? "MXN" : dto.getMoneda())
                    .addValue("tipocambio", dto.getTipoCambio())
                    .addValue("totalmxn", totalAmountMxn)
                    .addValue("pagadomxn", NumericUtils.ZERO)
                    .addValue("movimientos", 0)
                    .addValue("status", statusBanco)
                    .addValue("polizapasivo_id", null)
                    .addValue("polizacancelacion_id", null)
                    .addValue("comentarios", StringUtils.trimToNull(comentarios)));
        }
        // The CFDI is flagged in both paths, and cancelCharge clears these same two columns back
        // to null.
        Query updateIngreso = Query.update(getConnectionProvider().getDialect(), "ingreso")
                .addValue("statusbanco", statusBanco)
                .addValue("tipodocumento", "CxC");
        // When isPesoAmount accepts the document as pesos under another currency code, the CFDI's
        // moneda is rewritten to "MXN" to match the "MXN" stored on the new account row.
        if (isMxnCurrency) {
            if (!"MXN".equals(dto.getMoneda())) {
                updateIngreso.addValue("moneda", "MXN");
            }
        }
        updateIngreso.add(Restrictions.eq("id", ingresoId));
        executeUpdate2(updateIngreso);
        return cuentaId;
    }

    /**
     * Creates or reuses a receivable for a counter sale and returns the account id. The mirror
     * case of insertCharge: if the sale's CFDI already has an account, that account gains the
     * venta_id link instead of a new row being created.
     */
    @Override
    public int registerCharge(int ventaId, Date fecha, String concepto,
            String comentarios) {
        Assert.isTrue(ventaId > 0, "El id la venta es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        if (dataContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        VentaDto dto = dataContext.ventaDao().findOne(FilterBuilders.byId(ventaId));
        Assert.notNull(dto, "La venta de mostrador no existe con el id proporcionado");
        // A sale must have a client, because cliente_id drives getBalance.
        Assert.isTrue(dto.getClienteId() > 0, "La venta no tiene asignado un cliente");
        // Only rows of type "Venta" must be on credit. Other types, such as "Devolución", skip
        // this check.
        if ("Venta".equals(dto.getTipo())) {
            Assert.isTrue("Crédito".equals(dto.getMetodoPago()), "La venta de mostrador no fué a crédito");
        }
        // At most one receivable may reference a given venta_id.
        CuentaPorCobrarDto cxc = findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", ventaId));
        Assert.isNull(cxc, "El ticket ya fue enviado a cuentas por cobrar");

        // A sale with no CFDI has ingresoId 0 and skips the lookup, so cxc stays null and a new
        // row is inserted.
        if (dto.getIngresoId() > 0) {
            cxc = findOneCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", dto.getIngresoId()));
        }

        int cuentaId;
        String statusBanco;
        // The existing CFDI account keeps its amounts and status, and the sale is given that
        // status.
        if (cxc != null) {
            cuentaId = cxc.getId();
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                    .addValue("venta_id", ventaId)
                    .add(Restrictions.eq("id", cxc.getId())));
            statusBanco = cxc.getStatus();
        } else {
            Date now = new Date();
            // Sales are always stored in pesos with no exchange rate, so totalmxn equals total. A
            // "Devolución" becomes a discount account, like an egreso CFDI.
            statusBanco = "Devolución".equals(dto.getTipo()) ? "Por Descontar" : "Por Cobrar";
            cuentaId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
            executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "cuentaporcobrar")
                    .addValue("id", cuentaId)
                    .addValue("creacion", now)
                    .addValue("ingreso_id", null)
                    .addValue("venta_id", dto.getId())
                    .addValue("cliente_id", dto.getClienteId())
                    .addValue("concepto", concepto)
                    .addValue("fecha", fecha)
                    .addValue("total", dto.getTotal())
                    .addValue("pagado", NumericUtils.ZERO)
                    .addValue("moneda", "MXN")
                    .addValue("tipocambio", null)
                    .addValue("totalmxn", dto.getTotal())
                    .addValue("pagadomxn", NumericUtils.ZERO)
                    .addValue("movimientos", 0)
                    .addValue("status", statusBanco)
                    .addValue("polizapasivo_id", null)
                    .addValue("polizacancelacion_id", null)
                    .addValue("comentarios", StringUtils.trimToNull(comentarios)));
        }

        // The sale is marked with the account status and tipodocumento "CxC" in both paths.
        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                .addValue("statusbanco", statusBanco)
                .addValue("tipodocumento", "CxC")
                .add(Restrictions.eq("id", ventaId)));
        return cuentaId;
    }

    /**
     * Edits fecha, concepto and comentarios of an account that is not yet posted. Only the columns
     * that Helper.isDiff reports as changed are written.
     */
    @Override
    public void updateCharge(int cuentaId, Date fecha, String concepto,
            String comentarios) {
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        Assert.hasText(concepto, "El concepto es requerido");
        CuentaPorCobrarDto dto = findOneCuentaPorCobrar(FilterBuilders.byId(cuentaId));
        Assert.notNull(dto, "La cuenta por cobrar no existe con el id especificado");
        // Once either poliza id is set the account is frozen, and cancelCharge applies the same
        // test.
        Assert.isTrue(dto.getPolizaPasivoId() == 0 && dto.getPolizaCancelacionId() == 0, "No se puede modificar por que ya fué contabilizada");
        
        // When the date moves, the month it leaves must also be open, not only the month it
        // enters.
        if (Helper.isDiff(dto.getFecha(), fecha)) {
            //VERIFICAR SI NO ESTA CERRADA EN CONTABILIDAD
            if (dataContext.statusEjercicioDao().isMonthClosed(dto.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
            }
        }
        // This check always runs. When the date is unchanged it checks the current month.
        if (dataContext.statusEjercicioDao().isMonthClosed(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }

        // The update is built up column by column and only runs if at least one value was added.
        // Identical input causes no database write.
        Query query = Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar");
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
            executeUpdate2(query);
        }
    }

    /**
     * Deletes an account that has no activity and clears the CxC flags it placed on its CFDI or
     * sale. The order matters: all checks come before any write, and the linked documents are
     * reset before the row is deleted.
     */
    @Override
    public void cancelCharge(int cuentaId) {
        CuentaPorCobrarDto dto = findOneCuentaPorCobrar(FilterBuilders.byId(cuentaId));
        Assert.notNull(dto, "La cuenta por cobrar no existe con el id proporcionado");
        if (dataContext.statusEjercicioDao().isMonthClosed( dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }
        // Posted accounts cannot be deleted, because their polizas reference them.
        Assert.isTrue(dto.getPolizaPasivoId() == 0 && dto.getPolizaCancelacionId() == 0,
                "La CxC no se puede eliminar por que ya fué contabilizada");
        // Collections, discounts received (cuentadebito_id) and discounts given (cuentacredito_id)
        // each block deletion. Without these checks the cuentaporcobrarcredito rows would point at
        // a deleted account.
        Assert.isTrue(dataContext.cobroRealizadoDao().count(FilterBuilders.eq("e.cuenta_id", dto.getId())) == 0, "La cuenta por cobrar ya pose cobros realizado");
        Assert.isTrue(countCharges(FilterBuilders.eq("e.cuentadebito_id", dto.getId())) == 0, "La cuenta tiene descuentos aplicados");
        Assert.isTrue(countCharges(FilterBuilders.eq("e.cuentacredito_id", dto.getId())) == 0, "La cuenta fue utilizada como descuento para otras cuentas");

        // An account can link to both a CFDI and a sale after insertCharge or registerCharge
        // reuse, so both are checked independently.
        if (dto.getIngresoId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", dto.getIngresoId())));
        }
        if (dto.getVentaId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", dto.getVentaId())));
        }

        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .add(Restrictions.eq("id", dto.getId())));
    }

    /**
     * Applies a discount account (cuentaId, status "Por Descontar") against several receivables,
     * given as receivable id to amount. Each discounted receivable has its total lowered by its
     * amount, and the discount account's pagado rises by the sum. Example: discount total 1000 and
     * pagado 0, map {5: 300, 7: 200}. Account 5 (total 300, pagado 0) drops to 0 and becomes
     * "Descontada". Account 7 (total 800, pagado 600) drops to 600, equal to pagado, and becomes
     * "Cobrada". The discount account reaches pagado 500.
     */
    @Override
    public void applyAmounts(int cuentaId, Map<Integer, BigDecimal> amountMap) {
        Assert.isTrue(cuentaId > 0, "El id de la cuenta por cobrar es inválido");
        Assert.notEmpty(amountMap, "El listado de cuentas es inválido");

        CuentaPorCobrarDto debito = findOneCuentaPorCobrar(FilterBuilders.byId(cuentaId));
        Assert.notNull(debito, "La cuenta por cobrar a descontar no existe con el id proporcionado");
        // The discount account must be a "Devolución" sale or, when it has no sale, an egreso
        // CFDI.
        Assert.isTrue("Por Descontar".equals(debito.getStatus()), "La cuenta por cobrar a descontar no esta pendiente para ser descontada");
        // This branch uses a venta-only type test and an ingreso-only type test, matching the two
        // ways the account can be created.
        if (debito.getVentaId() > 0) {
            Assert.isTrue("Devolución".equals(debito.getVentaTipo()), "La venta de la cuenta de descuento no es de tipo Devolución");
        } else {
            Assert.isTrue("egreso".equals(debito.getIngresoTipoComprobante()), "El cfdi emitido de la cuenta de descuento no es de tipo egreso");
        }

        if (dataContext.statusEjercicioDao().isMonthClosed(debito.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(debito.getFecha()));
        }

        // The first loop only validates and caches each target account, so a failing check leaves
        // nothing written. The second loop reuses the cached rows instead of querying again.
        Map<Integer, CuentaPorCobrarDto> receivableMap = new HashMap<>();
        BigDecimal totalAmount = NumericUtils.ZERO;

        // Every target must be a positive amount on an existing "Por Cobrar" or "Abonada" account
        // in the same currency as the discount. Each amount may not exceed that account's saldo
        // (total minus pagado).
        for (Integer creditId : amountMap.keySet()) {
            BigDecimal amount = amountMap.get(creditId);
            Assert.isTrue(amount != null && NumericUtils.gtZero(amount),
                    "El descuento en alguna cuenta por cobrar es igual o menor a cero");
            CuentaPorCobrarDto paymentAccount = findOneCuentaPorCobrar(FilterBuilders.byId(creditId));
            Assert.notNull(paymentAccount, "Alguna cuenta por cobrar no existe con el id proporcionado");
            Assert.isTrue("Por Cobrar".equals(paymentAccount.getStatus()) || "Abonada".equals(paymentAccount.getStatus()),
                    "La cuenta por cobrar no esta por cobrar ni abonada");
            // Because both sides share one currency, the isPesoCurrency flag of the discount
            // account is also valid for the targets' totalmxn below.
            Assert.isTrue(paymentAccount.getMoneda().equals(debito.getMoneda()),
                    "La moneda de las cuentas por cobrar debe ser la misma moneda");

            if (paymentAccount.getVentaId() > 0) {
                Assert.isTrue("Venta".equals(paymentAccount.getVentaTipo()), "La venta no es de tipo venta para la cuenta: "
                        + paymentAccount.getConcepto());
            } else {
                Assert.isTrue("ingreso".equals(paymentAccount.getIngresoTipoComprobante())
                        || "traslado".equals(paymentAccount.getIngresoTipoComprobante()),
                        "El cfdi emitido no es de ingreso ni traslado para la cuenta: "
                        + paymentAccount.getConcepto());
            }
            // Both the per-account limit and the aggregate limit against the discount's own saldo
            // are checked before any write.
            Assert.isTrue(NumericUtils.lte(amount, paymentAccount.getSaldo()),
                    "El descuento aplicado sobrepasa el saldo para la cuenta: " + paymentAccount.getConcepto());
            receivableMap.put(creditId, paymentAccount);
            totalAmount = NumericUtils.bgAdd(totalAmount, amount);
        }

        Assert.isTrue(NumericUtils.lte(totalAmount, debito.getSaldo()),
                "El total a descontar es mayor lo pendiente por aplicar de la cuenta de nota de crédito emitida");

        // newPayed is computed once from the cached pagado, so each target's amount is counted
        // exactly once.
        BigDecimal newPayed = NumericUtils.bgAdd(debito.getPagado(), totalAmount);
        boolean isPesoCurrency = "MXN".equals(debito.getMoneda());
        Date now = new Date();

        // Each detail row stores the discounted receivable as cuentadebito_id and the discount
        // account as cuentacredito_id. removeCharge reads them in that same order.
        for (Integer creditId : amountMap.keySet()) {
            CuentaPorCobrarDto credito = receivableMap.get(creditId);
            BigDecimal amount = amountMap.get(creditId);

            //INSERTAR EL DETALLE
            int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
            executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "cuentaporcobrarcredito")
                    .addValue("id", id)
                    .addValue("creacion", now)
                    .addValue("cuentadebito_id", creditId)
                    .addValue("cuentacredito_id", debito.getId())
                    .addValue("importe", amount));

            // Applying a discount shrinks the receivable's total instead of raising its pagado.
            // Zero means the receivable was fully discounted, and a total equal to pagado means it
            // is settled by earlier collections. Any other result leaves the status unchanged.
            BigDecimal newAmount = NumericUtils.bgDel(credito.getTotal(), amount);
            String status = null;
            if (NumericUtils.eqZero(newAmount)) {
                status = "Descontada";
            } else if (NumericUtils.eq(newAmount, credito.getPagado())) {
                status = "Cobrada";
            }

            // totalmxn is recomputed from the new total at the account's own rate, so the peso
            // figure follows the reduction.
            Query update = Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                    .addValue("total", newAmount)
                    .addValue("totalmxn", isPesoCurrency
                            ? newAmount : CfdiReportUtils.round2(NumericUtils.bgMuliply(newAmount, credito.getTipoCambio())))
                    .add(Restrictions.eq("id", creditId));
            if (status != null) {
                update.addValue("status", status);
            }
            executeUpdate2(update);

            if (status != null) {
                if (credito.getVentaId() > 0) {
                    executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                            .addValue("statusbanco", status)
                            .add(Restrictions.eq("id", credito.getVentaId())));
                }
                if (credito.getIngresoId() > 0) {
                    executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
                            .addValue("statusbanco", status)
                            .add(Restrictions.eq("id", credito.getIngresoId())));
                }
            }
        }

        // The discount account's pagado and pagadomxn are updated, and its status becomes
        // "Descontada" only on an exact match with its total.
        Query updateDebito = Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .addValue("pagado", newPayed)
                .addValue("pagadomxn", isPesoCurrency
                        ? newPayed : CfdiReportUtils.round2(NumericUtils.bgMuliply(newPayed, debito.getTipoCambio())))
                .add(Restrictions.eq("id", debito.getId()));
        if (NumericUtils.eq(newPayed, debito.getTotal())) {
            updateDebito.addValue("status", "Descontada");
        }
        executeUpdate2(updateDebito);

        // The linked documents are marked with gte, which uses a looser test than the exact
        // equality applied to the account status above.
        if (NumericUtils.gte(newPayed, debito.getTotal())) {
            if (debito.getVentaId() > 0) {
                executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                        .addValue("statusbanco", "Descontada")
                        .add(Restrictions.eq("id", debito.getVentaId())));
            }
            if (debito.getIngresoId() > 0) {
                executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
                        .addValue("statusbanco", "Descontada")
                        .add(Restrictions.eq("id", debito.getIngresoId())));
            }
        }

    }

    /**
     * Reverses one applied discount (a cuentaporcobrarcredito row) by undoing what applyAmounts
     * did. The receivable's total grows back by the amount and its status becomes "Por Cobrar" or
     * "Abonada". The discount account's pagado shrinks, and it returns to "Por Descontar".
     * Example: undoing 300 takes a receivable from total 0 back to 300, and a discount account
     * from pagado 500 to 200.
     */
    @Override
    public void removeCharge(int creditId) {
        Assert.isTrue(creditId > 0, "El id es inválido");
        CuentaPorCobrarCreditoDto dto = findCreditCharge(FilterBuilders.byId(creditId));
        Assert.notNull(dto, "El descuento no existe con el id proporcionado");

        // cuentadebito_id holds the receivable that was discounted, and cuentacredito_id holds the
        // discount account, as written by applyAmounts.
        CuentaPorCobrarDto receivable = findOneCuentaPorCobrar(FilterBuilders.byId(dto.getCuentaDebitoId()));
        CuentaPorCobrarDto credit = findOneCuentaPorCobrar(FilterBuilders.byId(dto.getCuentaCreditoId()));

        // Only the discount account's month is checked.
        if (dataContext.statusEjercicioDao().isMonthClosed(credit.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(credit.getFecha()));
        }

        //ELIMINAR EL REGISTRO
        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "cuentaporcobrarcredito")
                .add(Restrictions.eq("id", dto.getId())));

        // The receivable's currency flag also drives the discount account's pagadomxn, which
        // relies on applyAmounts having required matching currencies.
        boolean isPeso = "MXN".equals(receivable.getMoneda());
        BigDecimal newTotal = NumericUtils.bgAdd(receivable.getTotal(), dto.getImporte());
        // The status depends only on whether collections exist. With any amount collected the
        // receivable is "Abonada", even if the restored total now equals pagado.
        String status = NumericUtils.eqZero(receivable.getPagado()) ? "Por Cobrar" : "Abonada";

        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .addValue("total", newTotal)
                .addValue("totalmxn", isPeso
                        ? newTotal : CfdiReportUtils.round2(NumericUtils.bgMuliply(newTotal, receivable.getTipoCambio())))
                .addValue("status", status)
                .add(Restrictions.eq("id", receivable.getId())));
        if (receivable.getVentaId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", receivable.getVentaId())));
        }
        if (receivable.getIngresoId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", receivable.getIngresoId())));
        }

        // The discount account always returns to "Por Descontar", whatever its status was,
        // including "Descontada".
        BigDecimal debtPayed = NumericUtils.bgDel(credit.getPagado(), dto.getImporte());
        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .addValue("pagado", debtPayed)
                .addValue("pagadomxn", isPeso
                        ? debtPayed : CfdiReportUtils.round2(NumericUtils.bgMuliply(debtPayed, credit.getTipoCambio())))
                .addValue("status", "Por Descontar")
                .add(Restrictions.eq("id", credit.getId())));
        if (credit.getVentaId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "venta")
                    .addValue("statusbanco", "Por Descontar")
                    .add(Restrictions.eq("id", credit.getVentaId())));
        }
        if (credit.getIngresoId() > 0) {
            executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
                    .addValue("statusbanco", "Por Descontar")
                    .add(Restrictions.eq("id", credit.getIngresoId())));
        }
    }

    /**
     * Creates the liability poliza for a set of accounts and stamps its id on all of them.
     * Accounts already carrying polizapasivo_id, or dated in a closed month, are rejected before
     * the poliza is inserted.
     */
    @Override
    public int postLedgerEntries(List<Integer> ids, PolizaDto polizaDto, List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(ids, "El listado de ids es inválido");
        List<CuentaPorCobrarDto> cuentas = findCuentasPorCobrar(FilterBuilders.eq("e.id", ids), null, -1, -1);
        // A count mismatch means some id did not resolve to an account, and nothing is written.
        Assert.isTrue(cuentas.size() == ids.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorCobrarDto cuenta : cuentas) {
            Assert.isTrue(cuenta.getPolizaPasivoId() == 0, "Algúna cuenta ya fué contabilizado");
            if (dataContext.statusEjercicioDao().isMonthClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }

        // The poliza is inserted before the accounts are stamped, so its id is available for
        // polizapasivo_id. The account update is one statement over all ids.
        int polizaId = dataContext.polizaDao().insert(polizaDto, movimientos);

        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .addValue("polizapasivo_id", polizaId)
                .add(Restrictions.in("id", ids)));

        return polizaId;
    }

    /**
     * Same flow as postLedgerEntries, but for the cancellation poliza, stored in
     * polizacancelacion_id.
     */
    @Override
    public int postLedgerBatch(List<Integer> ids, PolizaDto polizaDto, List<PolizaMovimientoDto> movimientos) {
        Assert.notEmpty(ids, "El listado de ids es inválido");
        List<CuentaPorCobrarDto> cuentas = findCuentasPorCobrar(FilterBuilders.eq("e.id", ids), null, -1, -1);
        Assert.isTrue(cuentas.size() == ids.size(), "Las cuentas obtenidas no coinciden con los cuentas proporcionados");
        for (CuentaPorCobrarDto cuenta : cuentas) {
            // Only the cancellation poliza is checked here. An account may already have its
            // liability poliza.
            Assert.isTrue(cuenta.getPolizaCancelacionId() == 0, "Algúna cuenta ya tiene la póliza de cancelación");
            if (dataContext.statusEjercicioDao().isMonthClosed(cuenta.getFecha())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cuenta.getFecha()));
            }
        }

        int polizaId = dataContext.polizaDao().insert(polizaDto, movimientos);

        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cuentaporcobrar")
                .addValue("polizacancelacion_id", polizaId)
                .add(Restrictions.in("id", ids)));

        return polizaId;
    }

    /**
     * Returns the client's remaining credit: the credit limit minus the outstanding balance. The
     * client must exist and be set up for credit.
     */
    @Override
    public BigDecimal getBalance(int clienteId) {
        Assert.isTrue(clienteId > 0, "El id de la persona es cero");
        PersonaDto dto = dataContext.personaDao().findOne(FilterBuilders.byId(clienteId));
        Assert.notNull(dto, "El cliente no existe con el id proporcionado");
        Assert.isTrue(dto.isClienteCredito(), "El cliente no esta configurado para otorgar crédito");
        // A missing, zero or negative limit is treated as unlimited and returns Integer.MAX_VALUE
        // without querying the accounts.
        if (dto.getClienteLimiteCredito() == null || NumericUtils.lteZero(dto.getClienteLimiteCredito())) {
            return NumericUtils.newBg(Integer.MAX_VALUE);
        }

        // This is the outstanding debt over all non-cancelled accounts, less the unapplied credit
        // of "Por Descontar" accounts, converted to pesos by each
        // row's exchange rate, or by 1 when it is missing. With a limit of 50000, an MXN account
        // of 12000 with 2000 paid and a USD account with saldo 100 at 18.5 give 10000 + 1850 =
        // 11850, so 38150 remains. The result goes negative once debt exceeds the limit. SUM over
        // no matching rows is SQL NULL, hence the safeBg wrap.
        BigDecimal debe = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getDialect(),
                "cuentaporcobrar as e")
                .setProjection(Projections.sql("sum((case when e.moneda = 'MXN' then (e.total-e.pagado) else ((e.total-e.pagado)*coalesce(e.tipocambio, 1)) end) * (case when e.status = 'Por Descontar' then -1 else 1 end))", "saldo"))
                .add(Restrictions.eq("e.cliente_id", clienteId))
                .add(Restrictions.not(Restrictions.eq("e.status", "Cancelada")))));

        return NumericUtils.bgDel(dto.getClienteLimiteCredito(), debe);
    }

    /**
     * Uses the same joins and aliases as findCuentasPorCobrar, so one filter list counts and pages
     * the same rows.
     */
    @Override
    public int countCuentasPorCobrar(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDialect(),
                "cuentaporcobrar as e").setProjection(Projections.count("e.id"))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("venta as ven", "ven.id", "e.venta_id")
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
                .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaPorCobrarDto> findCuentasPorCobrar(List<Filter> filters,
            List<Order> orders, int pageSize, int offset) {
        // The doc* columns take the CFDI value first and fall back to the sale. A missing discount
        // becomes 0. Poliza labels use PostgreSQL casts and to_char, and look like
        // "<ejercicio>-03:15" for periodo 3 and numero 15, or null when no poliza is linked. Left
        // joins keep accounts with no CFDI, sale or poliza. Callers in this class pass no orders
        // and -1 for page size and offset.
        Query query = Query.select(getConnectionProvider().getDialect(), "cuentaporcobrar as e")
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
                        .add(Projections.property("ing.lugarexpedicion", "ingresoLugarExpedicion"))
                        .add(Projections.property("ven.id", "ventaId"))
                        .add(Projections.property("ven.tipo", "ventaTipo"))
                        .add(Projections.property("ven.folio", "ventaFolio"))
                        .add(Projections.sql("coalesce(ing.subtotal, ven.subtotal)", "docSubtotal"))
                        .add(Projections.sql("coalesce(ing.descuento, ven.descuento, 0)", "docDescuento"))
                        .add(Projections.sql("coalesce(ing.total, ven.total)", "docTotal"))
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
                        .add(Projections.sql("case when ppa.id is not null "
                                + "then ppa.ejercicio::text || '-' || to_char(ppa.periodo, 'FM00') || ':' || ppa.numero::text "
                                + "else null end", "polizaPasivo"))
                        .add(Projections.property("pcp.id", "polizaCancelacionId"))
                        .add(Projections.sql("case when pcp.id is not null "
                                + "then pcp.ejercicio::text || '-' || to_char(pcp.periodo, 'FM00') || ':' || pcp.numero::text "
                                + "else null end", "polizaCancelacion"))
                        .add(Projections.property("e.comentarios")))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("venta as ven", "ven.id", "e.venta_id")
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("poliza as ppa", "ppa.id", "e.polizapasivo_id")
                .leftJoin("poliza as pcp", "pcp.id", "e.polizacancelacion_id")
                .setPageSize(pageSize)
                .setPageNumber(offset);
        // Filters and orders are applied after the joins are declared, so they may refer to the
        // aliases e, ing, ven, cli, ppa and pcp.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorCobrarMapper());
    }

    /**
     * The whole class uses this for existence checks: a null result means not found, and callers
     * assert null or not null on it.
     */
    public CuentaPorCobrarDto findOneCuentaPorCobrar(List<Filter> filters) {
        return singleOrNull(findCuentasPorCobrar(filters, null, -1, -1));
    }

    /*CREDIT */
    @Override
    public int countCharges(List<Filter> filters) {
        // The two account joins let filters use the cud (discounted receivable) and cuc (discount
        // account) aliases. cancelCharge filters on e.cuentadebito_id and e.cuentacredito_id.
        Query query = Query.select(getConnectionProvider().getDialect(), "cuentaporcobrarcredito as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentaporcobrar as cud", "cud.id", "e.cuentadebito_id")
                .leftJoin("cuentaporcobrar as cuc", "cuc.id", "e.cuentacredito_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaPorCobrarCreditoDto> findCreditCharges(List<Filter> filters,
            List<Order> orders, int pageSize, int offset) {
        // The currency and rate columns come from the discount account's CFDI. For a discount
        // account tied only to a sale, the left join leaves them null.
        Query query = Query.select(getConnectionProvider().getDialect(), "cuentaporcobrarcredito as e")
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
                .setPageNumber(offset);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CuentaPorCobrarCreditoMapper());
    }

    /**
     * removeCharge loads a discount row by id through this method.
     */
    @Override
    public CuentaPorCobrarCreditoDto findCreditCharge(List<Filter> filters) {
        return singleOrNull(findCreditCharges(filters, null, -1, -1));
    }

	/**
	 * Generic lookup that passes the raw filter list to findOneCuentaPorCobrar.
	 */
	@Override
	public Object findOneGeneric(List filters) {
		 return findOneCuentaPorCobrar(filters);
	}    
}
