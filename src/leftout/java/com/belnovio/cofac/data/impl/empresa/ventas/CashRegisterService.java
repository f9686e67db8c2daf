/*
 * Keeps point-of-sale cash register sessions as ventacaja rows, together with their interim counts
 * (precorte) and their cash entries and exits (ventamovimiento). openCashRegister inserts an open
 * session with zero totals. createPrecut and closeCashRegister compute the expected cash as the
 * opening fund, plus cash sales, plus the cash parts of mixed payments, plus Vigente cash entries,
 * minus Vigente cash exits, and compare it with the counted breakdown. closeCashRegister writes
 * the result and sets cierre, while reopenCashRegister clears it again. addMovement and
 * cancelMovement need a session whose cierre is still null; for a client entry, addMovement also
 * records a collection (cobro) with one payment line per account receivable.
 */
package com.belnovio.cofac.data.impl.empresa.ventas;

import static com.belnovio.cofac.accounting2.FilterBuilder.filterById;
import static com.belnovio.cofac.accounting2.FilterBuilder.filterEq;
import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.gt;
import static com.belnovio.common.querier.FilterFactory.isNul;
import static com.belnovio.common.querier.FilterFactory.toList;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.data.api.empresa.ventas.CashRegisterApi;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.data.mapper.empresa.ventas.CajaRowMapper;
import com.belnovio.cofac.data.mapper.empresa.ventas.MovimientoRowMapper;
import com.belnovio.cofac.data.mapper.empresa.ventas.PreCorteRowMapper;
import com.belnovio.cofac.data.mapper.common.PaymentRowMapper;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Builds its SQL through Query and sends it with inherited helpers such as queryInt, queryList,
 * executeUpdate, applyFilters and getTenant; every DAO it calls comes from one of the two injected
 * contexts below.
 */
public class CashRegisterService extends QueryDaoSupport implements CashRegisterApi {
    /**
     * Used only by reopenCashRegister, to write the reopening audit record.
     */
    @Autowired
    private GlobalDataContext globalContext;

    /**
     * Supplies the caja, persona, configuracion, venta, cuentaPorCobrar and cobroRealizado DAOs
     * used in validation and collection recording.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * i is the caja id. Inserts one tipo 1 (sales) ventacaja row and returns {sales session id,
     * provider session id}. The second element keeps its initial 0 while the provider branch is
     * switched off.
     */
    @Override
    public int[] openCashRegister(int i, BigDecimal opening, BigDecimal tipoCambio, BigDecimal openingProvider) {
        Assert.isTrue(i > 0, "El id de la caja es cero");
        Assert.notNull(opening, "El saldo inicial es inválida");
        Assert.notNull(tipoCambio, "El tipo de cambio en dolares es inválido");
        // gteZero admits zero, so an opening fund of 0 or an exchange rate of 0 passes; only
        // negative values are rejected.
        Assert.isTrue(NumericUtils.gteZero(opening), "El saldo inicial es negativo");
        Assert.isTrue(NumericUtils.gteZero(tipoCambio), "tipo de cambio en dolares es negativo");

        // VALIDA QUE EXISTA LA CAJA REFERENCIADA
        CajaDto caja = empresaContext.cajaDao().findOne(toList(eq("e.id", i)));
        // The next check rejects the call if this caja already has a tipo 1 row with a null
        // cierre. That keeps at most one open sales session per caja, as far as opening through
        // this method goes.
        Assert.notNull(caja, "La caja no existe con el id proporcionado");

        // VALIDA QUE NO EXISTA UNA CAJA ABIERTA PARA ELLA
        Assert.isNull(findRegister(toList(
                eq("e.caja_id", caja.getId()), isNul("e.cierre"), eq("e.tipo", 1))), "La caja se encuentra abierta");

        // LA CAJA PARA PROVEEDORES ESTA DESHABILITADA
        boolean hasProviderCash = false;
        // hasProviderCash is a local constant set just above, so this branch and the later
        // provider insert depend only on that assignment.
        if (hasProviderCash) {
            Assert.notNull(openingProvider, "El saldo inicial para la caja de proveedores es inválido");
            Assert.isTrue(NumericUtils.gteZero(openingProvider), "El saldo inicial para la caja de proveedores es negativo");
            Assert.isNull(findRegister(toList(
                    eq("e.caja_id", caja.getId()), isNul("e.cierre"), eq("e.tipo", 2))), "La caja para proveedores se encuentra abierta");
        }

        // now becomes the apertura timestamp. hoy, the same instant passed through
        // DateUtils.trimDate, is used both to count today's sessions and as the stored fecha, so
        // the count filter and the stored value agree.
        Date now = new Date();
        Date hoy = DateUtils.trimDate(now);
        String username = getTenant();
        // numero counts this caja's sessions with the same fecha, of either tipo. Example: two
        // sessions already recorded today give numero = 2, so the new row gets number 3.
        int numero = queryInt(Query.select(getQueryContext().getDataSource(), "ventacaja as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.caja_id", caja.getId()))
                .add(Restrictions.eq("e.fecha", hoy)));

        // INSERTA EL VENTACAJA PARA VENTAS NORMALES
        int venta_caja_id = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
        // The id is drawn from cofac_sequence before the insert and returned to the caller. cierre
        // and cerro stay null because every later lookup treats a null cierre as "open". All
        // totals start at zero until closing fills them.
        executeUpdate(Query.insert(getQueryContext().getDataSource(), "ventacaja")
                .addValue("id", venta_caja_id)
                .addValue("tipo", 1)
                .addValue("fecha", hoy)
                .addValue("numero", numero + 1)
                .addValue("caja_id", caja.getId())
                .addValue("apertura", now)
                .addValue("abrio", username)
                .addValue("precortes", 0)
                .addValue("cierre", null)
                .addValue("cerro", null)
                .addValue("fondofijo", opening)
                .addValue("tipocambiousd", tipoCambio)
                .addValue("totalefectivo", NumericUtils.ZERO)
                .addValue("totalentradas", NumericUtils.ZERO)
                .addValue("totalsalidas", NumericUtils.ZERO)
                .addValue("totalsistema", NumericUtils.ZERO)
                .addValue("totalcaja", NumericUtils.ZERO)
                .addValue("diferencia", NumericUtils.ZERO)
                .addValue("desgloce", null)
                .addValue("observaciones", null));

        int venta_caja_provider = 0;
        if (hasProviderCash) {
            // INSERTA EL VENTACAJA PARA PAGO A PROVEEDORES
            venta_caja_provider = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
            // The provider session takes numero + 2, so it follows the sales session's number, and
            // it uses tipo 2 so the tipo == 1 checks elsewhere keep it apart. Its USD rate is
            // stored as zero.
            executeUpdate(Query.insert(getQueryContext().getDataSource(), "ventacaja")
                    .addValue("id", venta_caja_provider)
                    .addValue("tipo", 2)
                    .addValue("fecha", hoy)
                    .addValue("numero", numero + 2)
                    .addValue("caja_id", caja.getId())
                    .addValue("apertura", now)
                    .addValue("abrio", username)
                    .addValue("precortes", 0)
                    .addValue("reaperturas", 0)
                    .addValue("cierre", null)
                    .addValue("cerro", null)
                    .addValue("fondofijo", openingProvider)
                    .addValue("tipocambiousd", NumericUtils.ZERO)
                    .addValue("totalefectivo", NumericUtils.ZERO)
                    .addValue("totalentradas", NumericUtils.ZERO)
                    .addValue("totalsalidas", NumericUtils.ZERO)
                    .addValue("totalsistema", NumericUtils.ZERO)
                    .addValue("totalcaja", NumericUtils.ZERO)
                    .addValue("diferencia", NumericUtils.ZERO)
                    .addValue("desgloce", null)
                    .addValue("observaciones", null));
        }

        // The caller needs the first id for precuts, movements and closing.
        return new int[]{venta_caja_id, venta_caja_provider};
    }

    /**
     * i is the sales ventacaja id and jsonObject is the counted cash breakdown. Computes the
     * expected cash the same way closeCashRegister does, but stores it in a new precorte row and
     * leaves the ventacaja row unchanged. Returns {precorte id, provider precorte id or 0}.
     */
    @Override
    public int[] createPrecut(int i, JSONObject jsonObject, int i1, JSONObject jsonObject1) {
        Assert.isTrue(i > 0, "El id de la venta del corte es inválido");
        Assert.notNull(jsonObject, "El desgloce es inválido");

        // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
        VentaCajaDto ventacaja = findRegister(toList(eq("e.id", i)));
        // Together with the two asserts that follow: the session must exist, must not be closed,
        // and must be the sales kind (tipo 1), or an IllegalArgumentException is thrown.
        Assert.notNull(ventacaja, "La caja no existe para realizar un precorte");
        Assert.isNull(ventacaja.getCierre(), "La caja ya fué cerrada por " + ventacaja.getCerro());
        Assert.isTrue(ventacaja.getTipo() == 1, "La caja no es para las ventas");
        // The counted total is derived from the breakdown by ExtraJsonParser.toMxnAmount, using
        // the USD rate stored when the session was opened.
        BigDecimal mxnContado = ExtraJsonParser.toMxnAmount(jsonObject, ventacaja.getTipoCambioUsd());

        // LA CAJA PARA PROVEEDORES ESTA DESHABILITADA
        boolean hasProviderCash = false;

        // Both stay null unless the provider branch assigns them.
        VentaCajaDto providerVentaCaja = null;
        BigDecimal mxnMontoProvider = null;

        if (hasProviderCash) {
            Assert.isTrue(i1 > 0, "El id de la caja de proveedores es inválido");
            Assert.notNull(jsonObject1, "El desgloce para la caja de proveedores es inválido");

            // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
            providerVentaCaja = findRegister(toList(eq("e.id", i1)));
            Assert.notNull(providerVentaCaja, "La caja para proveedores no existe para realizar un precorte");
            Assert.isNull(providerVentaCaja.getCierre(), "La caja para proveedores ya fué cerrada por " + providerVentaCaja.getCerro());
            Assert.isTrue(providerVentaCaja.getTipo() == 2, "La caja no es para los gatos a proveedores");
            // The provider breakdown is converted with a null rate, unlike the sales breakdown,
            // which uses the session's stored rate.
            mxnMontoProvider = ExtraJsonParser.toMxnAmount(jsonObject1, (BigDecimal) null);
        }

        Date now = new Date();
        String username = getTenant();

        // Signed sum over Vigente sales paid entirely in cash: a 'Venta' adds its total and any
        // other tipo subtracts it. Example: one sale of 1000 and one other record of 200 give
        // efectivo = 800.
        BigDecimal efectivo = queryBigDecimal(Query.select(getQueryContext().getDataSource(), "venta as e")
                .setProjection(Projections.free("sum(case when e.tipo = 'Venta' then e.total else -e.total end)", "suma"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.status", "Vigente"))
                .add(Restrictions.eq("e.metodopago", CatalogConstants.CASH.getDescription())));

        // Sales paid by "Varios" are fetched separately, because only the cash share of their
        // mpdetalle JSON belongs in the drawer.
        for (Object[] dto : queryList(Query.select(getQueryContext().getDataSource(), "venta as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.mpdetalle"))
                        .add(Projections.property("e.cambio"))
                )
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.status", "Vigente"))
                .add(Restrictions.eq("e.metodopago", "Varios")), new VentaPaymentRowMapper(this))) {
            // Column positions follow the projection: 0 is tipo, 1 is the mpdetalle JSON text, 2
            // is cambio, the change given back.
            JSONObject jsonPayments = new JSONObject((String) dto[1]);
            BigDecimal bgCambio = (BigDecimal) dto[2];

            int f = 1;
            // Payment entries are keyed "1", "2", … and the scan stops at the first missing key.
            // Entries are only reached while the keys are consecutive from "1".
            while (jsonPayments.has(Integer.toString(f))) {
                JSONObject jsonPayment = jsonPayments.getJSONObject(Integer.toString(f++));
                String metodo = jsonPayment.getString("m");
                if (CatalogConstants.CASH.getDescription().equals(metodo)) {
                    // The cash share is the paid amount minus the change returned. Example: p =
                    // 500 with cambio = 50 gives 450, which is added for a 'Venta' and subtracted
                    // for any other tipo.
                    BigDecimal bgReal = NumericUtils.bgDel(jsonPayment.getBigDecimal("p"), bgCambio);
                    if ("Venta".equals(dto[0])) {
                        efectivo = NumericUtils.bgAdd(efectivo, bgReal);
                    } else {
                        efectivo = NumericUtils.bgDel(efectivo, bgReal);
                    }
                    // Stops after the first cash entry, so each sale contributes at most one cash
                    // amount and its cambio is taken off only once.
                    break;
                }
            }
        }


        // Only cash Entrada movements with status Vigente are summed, so a movement cancelled
        // through cancelMovement leaves this total.
        BigDecimal entradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.sum("e.importe"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.tipo", "Entrada"))
                .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                .add(Restrictions.eq("e.status", "Vigente"))));

        // The mirror of entradas: cash Salida movements with status Vigente.
        BigDecimal salidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.sum("e.importe"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.tipo", "Salida"))
                .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                .add(Restrictions.eq("e.status", "Vigente"))));

        // Expected drawer content. Example: fondofijo 500, efectivo 1200, entradas 100 and salidas
        // 50 give sistema = 500 + 1200 + 100 − 50 = 1750.
        BigDecimal sistema = NumericUtils.bgDel(NumericUtils.bgAdd(ventacaja.getFondoFijo(), efectivo, entradas), salidas);
        // Counted minus expected, so a positive value means extra cash. Example: 1740 counted
        // against a sistema of 1750 gives −10. A nonzero value later makes observaciones mandatory
        // in setPrecutObservations.
        BigDecimal diferencia = NumericUtils.bgDel(mxnContado, sistema);
        // The count is taken before the insert, so the new precorte gets existing + 1. Example:
        // two earlier precuts give numero 3.
        int precutsCount = queryInt(Query.select(getQueryContext().getDataSource(), "precorte as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId())));
        int prc_id = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
        // The breakdown is stored as JSON text. observaciones starts null and is set later through
        // setPrecutObservations.
        executeUpdate(Query.insert(getQueryContext().getDataSource(), "precorte")
                .addValue("id", prc_id)
                .addValue("ventacaja_id", ventacaja.getId())
                .addValue("numero", precutsCount + 1)
                .addValue("hora", now)
                .addValue("cajero", username)
                .addValue("totalefectivo", efectivo)
                .addValue("totalentradas", entradas)
                .addValue("totalsalidas", salidas)
                .addValue("totalsistema", sistema)
                .addValue("totalcaja", mxnContado)
                .addValue("diferencia", diferencia)
                .addValue("desgloce", jsonObject.toString())
                .addValue("observaciones", null));

        // Stays 0 in the returned array unless the provider branch inserts a row.
        int prc_id_provider = 0;
        if (hasProviderCash) {

            entradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                    .setProjection(Projections.sum("e.importe"))
                    .add(Restrictions.eq("e.ventacaja_id", providerVentaCaja.getId()))
                    .add(Restrictions.eq("e.tipo", "Entrada"))
                    .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                    .add(Restrictions.eq("e.status", "Vigente"))));

            salidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                    .setProjection(Projections.sum("e.importe"))
                    .add(Restrictions.eq("e.ventacaja_id", providerVentaCaja.getId()))
                    .add(Restrictions.eq("e.tipo", "Salida"))
                    .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                    .add(Restrictions.eq("e.status", "Vigente"))));

            // The provider expected amount has no sales term: fondofijo + entradas − salidas.
            sistema = NumericUtils.bgDel(NumericUtils.bgAdd(providerVentaCaja.getFondoFijo(), entradas), salidas);
            diferencia = NumericUtils.bgDel(sistema, mxnMontoProvider);

            precutsCount = queryInt(Query.select(getQueryContext().getDataSource(), "precorte as e")
                    .setProjection(Projections.count("e.id"))
                    .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId())));

            prc_id_provider = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getDataSource(), "precorte")
                    .addValue("id", prc_id_provider)
                    .addValue("ventacaja_id", providerVentaCaja.getId())
                    .addValue("numero", precutsCount + 1)
                    .addValue("hora", now)
                    .addValue("cajero", username)
                    .addValue("totalefectivo", NumericUtils.ZERO)
                    .addValue("totalentradas", entradas)
                    .addValue("totalsalidas", salidas)
                    .addValue("totalsistema", sistema)
                    .addValue("totalcaja", mxnMontoProvider)
                    .addValue("diferencia", diferencia)
                    .addValue("desgloce", jsonObject1.toString())
                    .addValue("observaciones", null));
        }

        // The first element is the sales precorte id, the second the provider one or 0.
        return new int[]{prc_id, prc_id_provider};
    }

    /**
     * Repeats the precut computation for the same session, but writes the totals, the breakdown
     * and a non-null cierre onto the ventacaja row itself. From then on precuts, movements and
     * cancellations are refused for it, and reopenCashRegister is allowed.
     */
    @Override
    public void closeCashRegister(int i, JSONObject jsonObject, int i1, JSONObject jsonObject1) {
        Assert.isTrue(i > 0, "El id es inválido");
        Assert.notNull(jsonObject, "El desgloce es inválido");

        // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
        VentaCajaDto ventacaja = findRegister(toList(eq("e.id", i)));
        Assert.notNull(ventacaja, "La caja no ha sido abierta");
        Assert.isNull(ventacaja.getCierre(), "La caja ya fué cerrada por " + ventacaja.getCerro());
        Assert.isTrue(ventacaja.getTipo() == 1, "La caja no es para las ventas");
        // Same conversion as in createPrecut, using the USD rate fixed at opening.
        BigDecimal mxnContado = ExtraJsonParser.toMxnAmount(jsonObject, ventacaja.getTipoCambioUsd());

        // LA CAJA PARA PROVEEDORES ESTA DESHABILITADA
        boolean hasProviderCash = false;

        VentaCajaDto providerVentaCaja = null;
        BigDecimal mxnMontoProvider = null;

        if (hasProviderCash) {
            Assert.isTrue(i1 > 0, "El id de la caja de proveedores es inválido");
            Assert.notNull(jsonObject1, "El desgloce para la caja de proveedores es inválido");

            // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
            providerVentaCaja = findRegister(toList(eq("e.id", i1)));
            Assert.notNull(providerVentaCaja, "La caja para proveedores no existe para realizar un precorte");
            Assert.isNull(providerVentaCaja.getCierre(), "La caja para proveedores ya fué cerrada por " + providerVentaCaja.getCerro());
            Assert.isTrue(providerVentaCaja.getTipo() == 2, "La caja no es para los gatos a proveedores");
            mxnMontoProvider = ExtraJsonParser.toMxnAmount(jsonObject1, (BigDecimal) null);
        }

        Date now = new Date();
        String username = getTenant();
        // The number of precorte rows recorded so far is copied into the session's precortes
        // column at close.
        int precutsCount = queryInt(Query.select(getQueryContext().getDataSource(), "precorte as e")
                .setProjection(Projections.count("e.id"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId())));

        // Signed cash-only sales total, computed exactly as in createPrecut.
        BigDecimal efectivo = queryBigDecimal(Query.select(getQueryContext().getDataSource(), "venta as e")
                .setProjection(Projections.free("sum(case when e.tipo = 'Venta' then e.total else -e.total end)", "suma"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.status", "Vigente"))
                .add(Restrictions.eq("e.metodopago", CatalogConstants.CASH.getDescription())));

        // The projection here is tipo, mpdetalle, cambio, so the indexes below are 0, 1 and 2.
        // Each cash part, less cambio, is added for a 'Venta' and subtracted for any other tipo.
        for (Object[] dto : queryList(Query.select(getQueryContext().getDataSource(), "venta as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.mpdetalle"))
                        .add(Projections.property("e.cambio"))
                )
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.status", "Vigente"))
                .add(Restrictions.eq("e.metodopago", "Varios")), new VentaPaymentRowMapper(this))) {
            JSONObject jsonPayments = new JSONObject((String) dto[1]);
            BigDecimal bgCambio = (BigDecimal) dto[2];


            // f walks the payment keys "1", "2", … and stops at the first key that is not present.
            int f = 1;
            while (jsonPayments.has(Integer.toString(f))) {
                JSONObject jsonPayment = jsonPayments.getJSONObject(Integer.toString(f++));
                String metodo = jsonPayment.getString("m");
                if (CatalogConstants.CASH.getDescription().equals(metodo)) {
                    // Here the change is subtracted inline: for p = 300 and cambio = 20, the cash
                    // share is 280.
                    BigDecimal bgtotal = jsonPayment.getBigDecimal("p");
                    if ("Venta".equals(dto[0])) {
                        efectivo = NumericUtils.bgAdd(efectivo, NumericUtils.bgDel(bgtotal, bgCambio));
                    } else {
                        efectivo = NumericUtils.bgDel(efectivo, NumericUtils.bgDel(bgtotal, bgCambio));
                    }
                    // Only the first cash entry of each sale counts.
                    break;
                }
            }
        }

        // Vigente cash entries for this session; cancelled movements are left out.
        BigDecimal entradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.sum("e.importe"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.tipo", "Entrada"))
                .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                .add(Restrictions.eq("e.status", "Vigente"))));

        // Vigente cash exits for this session.
        BigDecimal salidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.sum("e.importe"))
                .add(Restrictions.eq("e.ventacaja_id", ventacaja.getId()))
                .add(Restrictions.eq("e.tipo", "Salida"))
                .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                .add(Restrictions.eq("e.status", "Vigente"))));

        // Same expected-cash formula as the precut: fondofijo + efectivo + entradas − salidas.
        BigDecimal sistema = NumericUtils.bgDel(NumericUtils.bgAdd(ventacaja.getFondoFijo(), efectivo, entradas), salidas);
        BigDecimal diferencia = NumericUtils.bgDel(mxnContado, sistema);

        // Setting cierre and cerro is what marks the session closed for every later check.
        // observaciones is not part of this update; it is set afterwards through
        // setRegisterObservations.
        executeUpdate(Query.update(getQueryContext().getDataSource(), "ventacaja")
                .addValue("precortes", precutsCount)
                .addValue("cierre", now)
                .addValue("cerro", username)
                .addValue("totalefectivo", efectivo)
                .addValue("totalentradas", entradas)
                .addValue("totalsalidas", salidas)
                .addValue("totalsistema", sistema)
                .addValue("totalcaja", mxnContado)
                .addValue("diferencia", diferencia)
                .addValue("desgloce", jsonObject.toString())
                .add(Restrictions.eq("id", ventacaja.getId())));

        if (hasProviderCash) {

            // Counts the provider session's own precuts before its update.
            precutsCount = queryInt(Query.select(getQueryContext().getDataSource(), "precorte as e")
                    .setProjection(Projections.count("e.id"))
                    .add(Restrictions.eq("e.ventacaja_id", providerVentaCaja.getId())));

            entradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                    .setProjection(Projections.sum("e.importe"))
                    .add(Restrictions.eq("e.ventacaja_id", providerVentaCaja.getId()))
                    .add(Restrictions.eq("e.tipo", "Entrada"))
                    .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                    .add(Restrictions.eq("e.status", "Vigente"))));

            salidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                    .setProjection(Projections.sum("e.importe"))
                    .add(Restrictions.eq("e.ventacaja_id", providerVentaCaja.getId()))
                    .add(Restrictions.eq("e.tipo", "Salida"))
                    .add(Restrictions.eq("e.formapago", CatalogConstants.CASH.getDescription()))
                    .add(Restrictions.eq("e.status", "Vigente"))));

            // Provider expected amount, again without sales: fondofijo + entradas − salidas.
            sistema = NumericUtils.bgDel(NumericUtils.bgAdd(providerVentaCaja.getFondoFijo(), entradas), salidas);
            diferencia = NumericUtils.bgDel(sistema, mxnMontoProvider);

            executeUpdate(Query.update(getQueryContext().getDataSource(), "ventacaja")
                    .addValue("precortes", precutsCount)
                    .addValue("cierre", now)
                    .addValue("cerro", username)
                    .addValue("totalefectivo", NumericUtils.ZERO)
                    .addValue("totalentradas", entradas)
                    .addValue("totalsalidas", salidas)
                    .addValue("totalsistema", sistema)
                    .addValue("totalcaja", mxnMontoProvider)
                    .addValue("diferencia", diferencia)
                    .addValue("desgloce", jsonObject1.toString())
                    .add(Restrictions.eq("id", providerVentaCaja.getId())));
        }
    }

    /**
     * Turns a closed sales session back into an open one and records an audit entry with the given
     * motivo.
     */
    @Override
    public void reopenCashRegister(int i, String motivo) {
        Assert.isTrue(i > 0, "El id es inválido");
        VentaCajaDto register = findRegister(toList(eq("e.id", i)));
        Assert.notNull(register, "La caja no ha sido abierta");
        // Only a closed session (non-null cierre) can be reopened; the next assert also requires
        // the sales kind.
        Assert.notNull(register.getCierre(), "La caja no ha sido cerrada");
        Assert.isTrue(register.getTipo() == 1, "La caja no es para ventas");

        // Rejects the reopen if the same caja has a later-opened tipo 1 session. openCashRegister
        // only refuses while a session is open, so newer sessions can exist after a close; this
        // check leaves only the most recent one reopenable.
        Assert.isTrue(findRegisters(toList(
                eq("e.caja_id", register.getCajaId()),
                gt("e.apertura", register.getApertura()),
                eq("e.tipo", 1)), null, -1, -1).size() == 0,
                "No se puede reabrir por que existe otro registro de apertura de caja posterior");

        // Clears cierre, cerro, all totals, desgloce and the precortes count, and adds one to
        // reaperturas. fondofijo, tipocambiousd and apertura are kept, so the next close
        // recomputes from the same opening fund and rate.
        executeUpdate(Query.update(getQueryContext().getDataSource(), "ventacaja")
                .addValue("precortes", 0)
                .addValue("reaperturas", register.getReaperturas() + 1)
                .addValue("cierre", null)
                .addValue("cerro", null)
                .addValue("totalefectivo", NumericUtils.ZERO)
                .addValue("totalentradas", NumericUtils.ZERO)
                .addValue("totalsalidas", NumericUtils.ZERO)
                .addValue("totalsistema", NumericUtils.ZERO)
                .addValue("totalcaja", NumericUtils.ZERO)
                .addValue("diferencia", NumericUtils.ZERO)
                .addValue("desgloce", null)
                .add(Restrictions.eq("id", register.getId())));

        // Audit entry under "PDV"/"Reapertura", naming the session number and its fecha, with the
        // caller's motivo as the reason.
        globalContext.globalAuditoriaDao().registerAudit(getQueryContext().getDataSource(), "PDV", "Reapertura", "Corte de Caja #" + register.getNumero(), register.getFecha(), motivo);
    }

    /**
     * i is the ventacaja id and string the note text. The session may be open or closed. A note
     * with text is required only when the stored diferencia is nonzero; with a zero difference
     * even a null or blank value is written.
     */
    @Override
    public void setRegisterObservations(int i, String string) {
        VentaCajaDto register = findRegister(filterById(i));
        Assert.notNull(register, "El corte de caja no existe con el id proporcionado");
        if (NumericUtils.ne(register.getDiferencia(), NumericUtils.ZERO)) {
            Assert.hasText(string, "Las observaciones son requeridas cuando el cierre de caja tiene diferencia");
        }

        // Overwrites any earlier observaciones for this session.
        executeUpdate(Query.update(getQueryContext().getDataSource(), "ventacaja")
                .addValue("observaciones", string)
                .add(Restrictions.eq("id", i)));
    }
    /**
     * Same rule as setRegisterObservations, applied to a single precorte row: text is required
     * only when that precut's diferencia is nonzero.
     */
    @Override
    public void setPrecutObservations(int i, String string) {
        PreCorteDto precorte = findPrecut(filterById(i));
        Assert.notNull(precorte, "El precorte no existe con el id proporcionado");
        if (NumericUtils.ne(precorte.getDiferencia(), NumericUtils.ZERO)) {
            Assert.hasText(string, "Las observaciones son requeridas cuando el precorte tiene diferencia");
        }

        executeUpdate(Query.update(getQueryContext().getDataSource(), "precorte")
                .addValue("observaciones", string)
                .add(Restrictions.eq("id", i)));
    }

    /**
     * i is the open ventacaja id, tipo is "Entrada" or "Salida", and list holds per-sale amounts
     * for a client entry. Inserts a Vigente ventamovimiento row and returns its id. For a client
     * entry it first records a cobro covering the listed accounts receivable and links it to the
     * movement.
     */
    @Override
    public int addMovement(int i, String tipo, BigDecimal importe, String metodo, String observaciones, int cliente_id, List<VentaMovimientoDetalleDto> list) {
        Assert.isTrue(i > 0, "El id de la venta es inválido");
        Assert.hasText(tipo, "El tipo es inválido");
        // The amount must be strictly positive; whether it adds or subtracts at close is decided
        // only by tipo.
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe)), "El importe debe ser mayor que cero");
        Assert.hasText(metodo, "La forma de pago es inválida");

        List<CuentaPorCobrarDto> cxcs = null;

        // A client entry must name which sales it pays. Each detail is checked against its account
        // receivable before anything is written.
        if ("Entrada".equals(tipo) && cliente_id > 0) {
            Assert.notEmpty(list, "El detalle del cobro se debe especificar cuando es entrada de un cliente");
            cxcs = new ArrayList<>();
            for (VentaMovimientoDetalleDto dto: list) {
                CuentaPorCobrarDto cuentaPorCobrarDto = empresaContext.cuentaPorCobrarDao().findOne(filterEq("e.venta_id", dto.getVentaId()));
                Assert.notNull(cuentaPorCobrarDto, "La CxC no existe para la venta:" + dto.getVentaId());
                // Remaining balance = total − pagado. Example: total 1000 and pagado 600 give a
                // saldo of 400, so that detail's importe must be above 0 and at most 400.
                BigDecimal saldo = NumericUtils.bgDel(cuentaPorCobrarDto.getTotal(), cuentaPorCobrarDto.getPagado());
                Assert.isTrue(NumericUtils.gtZero(dto.getImporte()) && NumericUtils.lte(dto.getImporte(), saldo), "El importe pagado de una cuenta es mayor al saldo de la misma");
                cxcs.add(cuentaPorCobrarDto);
                // After validation, pagado on this in-memory DTO is replaced by the amount paid
                // now; the payment loop below reads getPagado as this payment's importe.
                cuentaPorCobrarDto.setPagado(dto.getImporte());
            }
        } else if ("Salida".equals(tipo)) {
            // An exit carries no client and no details. A tipo other than "Entrada" or "Salida"
            // passes neither branch.
            Assert.isTrue(cliente_id == 0, "En los movimientos de salida no se puede especificar cliente");
            Assert.isNull(list, "Los detalles no deben existir en un movimiento de salida");
        }

        // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
        VentaCajaDto ventacaja = findRegister(toList(eq("e.id", i)));
        // The session is checked after the details, and a closed session rejects new movements.
        Assert.notNull(ventacaja, "La caja no ha sido abierta");
        Assert.isNull(ventacaja.getCierre(), "La caja ya fué cerrada por " + ventacaja.getCerro());

        PersonaDto cliente = null;
        if (cliente_id > 0) {
            cliente = empresaContext.personaDao().findOne(toList(eq("e.id", cliente_id)));
            // Together with the next assert: the client must exist and have credit enabled.
            Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
            Assert.isTrue(cliente.isClienteCredito(), "El cliente tiene deshabilitado el crédito");
        }

        Date now = new Date();
        String username = getTenant();

        // Stays 0 when no cobro is recorded, which is stored as a null cobrorealizado_id.
        int cobroRealizadoId = 0;

        // REGISTRA CUENTAS COBRANDO Y COBRO REALIZADO
        if (cliente_id > 0) {
            // The settings are tested in a fixed order and the first match adds one label. The
            // list therefore holds zero or one entry, and when empty, aplicaPara and acumulable
            // stay null on the cobro.
            List<String> aplicaPara = new ArrayList<>();
            if (empresaContext.configuracionDao().hasSetting("__331__")) {
                aplicaPara.add("Actividad Empresarial");
            } else if (empresaContext.configuracionDao().hasSetting("__336__")) {
                aplicaPara.add("Simplificado de Confianza");
            } else if (empresaContext.configuracionDao().hasSetting("__332__")) {
                aplicaPara.add("Incorporación Fiscal");
            } else if (empresaContext.configuracionDao().hasSetting("__334__")) {
                aplicaPara.add("Personas Morales");
            }

            //Se ordenan las cuentas por cobrar en base a su fecha
            cxcs.sort((first, second) -> {
                // Ascending by fecha: older accounts come first, both in the concepto text and in
                // the payment lines.
                return first.getFecha().compareTo(second.getFecha());
            });

            List<CuentaPorCobrarMovimientoDto> pagos = new ArrayList<>();
            // "Ticket " is 7 characters, so the length test below adds a separator only from the
            // second folio on. Example: folios A1 and A2 give "Ticket A1, A2".
            StringBuilder concepto = new StringBuilder("Ticket ");
            BigDecimal acumulaCobro = NumericUtils.ZERO;
            for (CuentaPorCobrarDto cxc : cxcs) {
                // For each account, loads its sale, the sale's payment rows and both tax lists;
                // these feed the tax distribution applied to this payment line.
                VentaDto venta = empresaContext.ventaDao().findOne(filterById(cxc.getVentaId()));
                List ventaPayments = empresaContext.ventaDao().search(filterEq("e.venta_id", cxc.getVentaId()), null, -1, -1);
                List ventaTaxes = CfdiTaxUtils.getVentaTaxes(venta);
                List pagoTaxes = CurrencyUtils.toPaymentTaxes(ventaPayments);
                BigDecimal subtotal = venta.getSubtotal();
                BigDecimal descuento = venta.getDescuento();

                if (concepto.length() > 7) {
                    concepto.append(", ");
                }
                concepto.append(venta.getFolio());

                // Earlier payment lines of this account, newest parcialidad first, so element 0 is
                // the latest instalment.
                List previousMovements = empresaContext.cobroRealizadoDao().search(filterEq("e.cuenta_id", cxc.getId()), Order.toList(Order.desc("e.parcialidad")), -1, -1);
                CuentaPorCobrarMovimientoDto dto = new CuentaPorCobrarMovimientoDto();
                dto.setCuentaId(cxc.getId());
                dto.setCuentaConcepto(cxc.getConcepto());
                dto.setMoneda(cxc.getMoneda());
                dto.setTipoCambio(null);
                dto.setParcialidad(1);
                dto.setSaldoAnterior(cxc.getSaldo());
                dto.setImportePagado(cxc.getPagado());
                dto.setImpuestosJson(new JSONObject());
                // Continues the instalment chain. Example: if the latest line has parcialidad 2
                // and saldo insoluto 400, this one becomes parcialidad 3 with saldo anterior 400.
                // With no earlier line it stays 1, starting from the account's saldo.
                if (previousMovements.size() > 0) {
                    CuentaPorCobrarMovimientoDto lastMovement = (CuentaPorCobrarMovimientoDto) previousMovements.get(0);
                    dto.setParcialidad(lastMovement.getParcialidad() + 1);
                    dto.setSaldoAnterior(lastMovement.getSaldoInsoluto());
                }
                // Balance left after this payment. Example: a saldo of 400 minus a pagado of 150
                // leaves 250.
                dto.setSaldoInsoluto(NumericUtils.bgDel(cxc.getSaldo(), cxc.getPagado()));
                // The MXN amount equals the paid amount, since this line carries no exchange rate.
                dto.setImportePagadoMxn(dto.getImportePagado());
                // Running sum of all lines; it becomes the cobro's monto, so the cobro total
                // matches the sum of its lines.
                acumulaCobro = NumericUtils.bgAdd(acumulaCobro, dto.getImportePagadoMxn());
                pagos.add(dto);

                String pagosMoneda = cxc.getMoneda();
                BigDecimal tipoCambio = dto.getTipoCambio();
                // Writes the tax split of this payment into the line's impuestosJson. The inputs
                // are the sale's subtotal and descuento, MXN as the sale currency, the account's
                // currency and the line's null rate.
                CfdiTaxUtils.applyTaxDistributionWithCurrency(dto.getImpuestosJson(), subtotal, descuento, "MXN", null, pagosMoneda, tipoCambio, ventaTaxes, pagoTaxes, dto.getImportePagado());
            }

            CobroRealizadoDto cobro = new CobroRealizadoDto();
            cobro.setClienteId(cliente_id);
            cobro.setConcepto(concepto.toString());
            // The label is set only when exactly one configuration setting matched above.
            cobro.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
            cobro.setAcumulable(aplicaPara.size() == 1 ? "Acumulable" : null);
            cobro.setFechaPago(new Date());
            // formaPago stores the key that ConceptRegistry returns for the movement's metodo in
            // the payment form catalog, rather than the metodo text itself.
            cobro.setFormaPago(ConceptRegistry.findKey(metodo, CatalogConstants.PaymentFormCatalog));
            cobro.setMoneda("MXN");
            cobro.setTipoCambio(null);
            cobro.setNumeroOperacion(null);
            cobro.setMonto(acumulaCobro);
            // The cobro and its payment lines are stored together; the returned id is linked to
            // the movement so cancelMovement can find it.
            cobroRealizadoId = empresaContext.cobroRealizadoDao().insert(cobro, pagos);
        }

        // REGISTRO DE MOVIMIENTO EN CAJA
        int movimiento_id = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
        // The movement enters the totals of the next precut or close only while its status stays
        // "Vigente" and its formapago equals the cash description. observaciones is trimmed, and a
        // null value is stored as an empty string.
        executeUpdate(Query.insert(getQueryContext().getDataSource(), "ventamovimiento")
                .addValue("id", movimiento_id)
                .addValue("ventacaja_id", ventacaja.getId())
                .addValue("tipo", tipo)
                .addValue("hora", now)
                .addValue("cajero", username)
                .addValue("cliente_id", cliente != null ? cliente.getId() : null)
                .addValue("importe", importe)
                .addValue("formapago", metodo)
                .addValue("status", "Vigente")
                .addValue("observaciones", StringUtils.trimToEmpty(observaciones))
                .addValue("cobrorealizado_id", cobroRealizadoId > 0 ? cobroRealizadoId : null));

        // The new movement id, for later lookup or cancellation.
        return movimiento_id;
    }

    /**
     * Marks a movement Cancelado and removes its cobro, if any. This is allowed only while the
     * session is open and before that cobro has been turned into a payment CFDI or posted to
     * accounting.
     */
    @Override
    public void cancelMovement(int id) {
        Assert.isTrue(id > 0, "El id del movimiento es cero");
        VentaMovimientoDto movement = findMovement(toList(eq("e.id", id)));
        Assert.notNull(movement, "El movimiento no existe con el id proporcionado");
        // A non-zero emitidoId or polizaId on the cobro blocks the cancellation, since deleting
        // the cobro would leave those records without it.
        if (movement.getCobroRealizadoId() > 0) {
            CobroRealizadoDto cobroRealizadoDto = empresaContext.cobroRealizadoDao().findOne(filterById(movement.getCobroRealizadoId()));
            Assert.isTrue(cobroRealizadoDto.getEmitidoId() == 0, "El movimiento de cobro ya generó su CFDI de Pago");
            Assert.isTrue(cobroRealizadoDto.getPolizaId() == 0, "El movimiento de cobro ya fué contabilizado");
        }

        // VALIDA QUE EXISTA LA CAJA REFERENCIADA EN VENTACAJA
        VentaCajaDto ventacaja = findRegister(toList(eq("e.id", movement.getVentaCajaId())));
        // A closed session keeps its movements unchanged, because its totals were already fixed at
        // close.
        Assert.isNull(ventacaja.getCierre(), "La caja ya fué cerrada por " + ventacaja.getCerro());

        // The row is kept with status "Cancelado". All total queries filter on "Vigente", so it no
        // longer counts at precut or close.
        Query query = Query.update(getQueryContext().getDataSource(), "ventamovimiento")
                .addValue("status", "Cancelado")
                .add(Restrictions.eq("id", id));

        // The link is cleared in the same update, so the movement no longer references the cobro
        // deleted below.
        if (movement.getCobroRealizadoId() > 0) {
            query.addValue("cobrorealizado_id", null);
        }

        executeUpdate(query);

        // Deleted only after the movement update has run.
        if (movement.getCobroRealizadoId() > 0) {
            empresaContext.cobroRealizadoDao().delete(movement.getCobroRealizadoId());
        }
    }

    /**
     * Uses the same caja and sucursal joins as findRegisters, so filters on c.* or s.* columns
     * work in both the count and the list.
     */
    @Override
    public int countRegisters(List<Filter> list) {
        Query query = Query.select(getQueryContext().getDataSource(), "ventacaja as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("caja as c", "c.id", "e.caja_id")
                .leftJoin("sucursal as s", "s.id", "c.sucursal_id");
        applyFilters(query, list);
        return queryInt(query);
    }

    /**
     * list filters, list1 orders, i is the page size and number the page number; findRegister
     * passes -1, -1 for these. Sessions without a sucursal show the alias 'Tienda Matriz' through
     * the coalesce.
     */
    @Override
    public List<VentaCajaDto> findRegisters(List<Filter> list, List<Order> list1, int i, int number) {
        Query query = Query.select(getQueryContext().getDataSource(), "ventacaja as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.numero"))
                        .add(Projections.property("c.id", "cajaId"))
                        .add(Projections.property("c.nombre", "cajaNombre"))
                        .add(Projections.property("s.id", "sucursalId"))
                        .add(Projections.free("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))
                        .add(Projections.property("e.apertura"))
                        .add(Projections.property("e.abrio"))
                        .add(Projections.property("e.precortes"))
                        .add(Projections.property("e.reaperturas"))
                        .add(Projections.property("e.cierre"))
                        .add(Projections.property("e.cerro"))
                        .add(Projections.property("e.fondofijo"))
                        .add(Projections.property("e.tipocambiousd"))
                        .add(Projections.property("e.totalefectivo"))
                        .add(Projections.property("e.totalentradas"))
                        .add(Projections.property("e.totalsalidas"))
                        .add(Projections.property("e.totalsistema"))
                        .add(Projections.property("e.totalcaja"))
                        .add(Projections.property("e.diferencia"))
                        .add(Projections.property("e.desgloce"))
                        .add(Projections.property("e.observaciones")))
                .leftJoin("caja as c", "c.id", "e.caja_id")
                .leftJoin("sucursal as s", "s.id", "c.sucursal_id")
                .setPageSize(i)
                .setPageNumber(number);
        applyFilters(query, list);
        applyOrders(query, list1);
        return queryList(query, new CajaRowMapper());
    }

    /**
     * Every lookup in this class goes through here with unpaged arguments; callers treat a null
     * result as "not found" and assert on it.
     */
    public VentaCajaDto findRegister(List<Filter> list) {
        return singleOrNull(findRegisters(list, null, -1, -1));
    }

    /**
     * Joins ventacaja so filters may refer to vc.* columns, as findPrecuts allows.
     */
    @Override
    public int countPrecuts(List<Filter> list) {
        Query query = Query.select(getQueryContext().getDataSource(), "precorte as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id");
        applyFilters(query, list);
        return queryInt(query);
    }

    /**
     * Each precut row also carries its session id and opening fund (fondofijo), read through the
     * ventacaja join.
     */
    @Override
    public List<PreCorteDto> findPrecuts(List<Filter> list, List<Order> list1, int i, int number) {
        Query query = Query.select(getQueryContext().getDataSource(), "precorte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("vc.id", "ventaCajaId"))
                        .add(Projections.property("vc.fondofijo", "ventaCajaFondoFijo"))
                        .add(Projections.property("e.numero"))
                        .add(Projections.property("e.hora"))
                        .add(Projections.property("e.cajero"))
                        .add(Projections.property("e.totalefectivo"))
                        .add(Projections.property("e.totalentradas"))
                        .add(Projections.property("e.totalsalidas"))
                        .add(Projections.property("e.totalsistema"))
                        .add(Projections.property("e.totalcaja"))
                        .add(Projections.property("e.diferencia"))
                        .add(Projections.property("e.desgloce"))
                        .add(Projections.property("e.observaciones"))
                )
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
                .setPageSize(i)
                .setPageNumber(number);
        applyFilters(query, list);
        applyOrders(query, list1);
        return queryList(query, new PreCorteRowMapper());
    }

    /**
     * Used by setPrecutObservations to load the precut by id.
     */
    @Override
    public PreCorteDto findPrecut(List<Filter> list) {
        return singleOrNull(findPrecuts(list, null, -1, -1));
    }

    /**
     * Counts without the persona join that findMovements adds, so only e.* columns can be filtered
     * here.
     */
    @Override
    public int countMovements(List<Filter> list) {
        Query query = Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, list);
        return queryInt(query);
    }

    /**
     * Left-joins persona, so movements without a client are still listed, with null client id and
     * name. cobroRealizadoId is read by cancelMovement.
     */
    @Override
    public List<VentaMovimientoDto> findMovements(List<Filter> list, List<Order> list1, int i, int number) {
        Query query = Query.select(getQueryContext().getDataSource(), "ventamovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.ventacaja_id", "ventaCajaId"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.hora"))
                        .add(Projections.property("e.cajero"))
                        .add(Projections.property("p.id", "clienteId"))
                        .add(Projections.property("p.nombre", "clienteNombre"))
                        .add(Projections.property("e.importe"))
                        .add(Projections.property("e.formapago"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("e.observaciones"))
                        .add(Projections.property("e.cobrorealizado_id", "cobroRealizadoId"))
                )
                .leftJoin("persona as p", "p.id", "e.cliente_id")
                .setPageSize(i)
                .setPageNumber(number);
        applyFilters(query, list);
        applyOrders(query, list1);
        return queryList(query, new MovimientoRowMapper());
    }

    /**
     * Used by cancelMovement to load the movement by id.
     */
    @Override
    public VentaMovimientoDto findMovement(List<Filter> list) {
        return singleOrNull(findMovements(list, null, -1, -1));
    }

    /**
     * Takes a raw List and returns Object, handing both straight to findRegister.
     */
    @Override
    public Object findRegisterAny(List list) {
        return findRegister(list);
    }


}
