/*
 * Records, edits, posts and deletes collections (cobros) in the cobrorealizado table, and keeps in
 * step the balances and bank statuses of the receivable accounts, sales, issued CFDIs and received
 * CFDIs tied to them. Each writing method first checks its input through validarCobro and Spring
 * Assert calls, which throw IllegalArgumentException, and looks up related rows through the DAOs
 * of the injected EmpresaDataContext. Only then does it issue inserts and updates through the
 * inherited QueryDaoSupport helpers. New ids come from the cofac_sequence sequence. The
 * tipodocumento stored at insert decides how removeCollection later undoes the side effects, and
 * closed months or an assigned poliza_id block most changes.
 */
package com.belnovio.cofac.cobranza;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.banking.AccountsReceivableCollectionService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.partida.cobranza.CobroRealizadoFilterOrder;
import com.belnovio.cofac.dao.mapper.partida.cobranza.CuentaPorCobrarMovimientoFilterOrder;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cfdi.model.base.LicenseManager;
import com.belnovio.cfdi.model.comprobante.primario.ComprobantePrimario;
import com.belnovio.cfdi.model.comprobante.secundario.ComprobanteSecundario;
import com.belnovio.certs.CfdiXml;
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
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Every collection row carries a tipodocumento set by the method that created it: insertCollection
 * writes CxC, insertCollectionWithPayment rewrites it to Factoraje, registerCollection writes
 * CfdiEmitido, registerCollectionIds writes CfdisEmitidos, validateCollection writes CfdiRecibido
 * and calculateCollectionTotal writes Ninguno. All queries are built with the querier Query
 * builder against the schema of the inherited query context.
 */
public class CobroRealizadoService extends QueryDaoSupport
        implements AccountsReceivableCollectionService
{
    /**
     * Source of the DAOs used for lookups and checks (personas, bank accounts, receivables, CFDIs,
     * closed periods). Most writes skip these DAOs and go through the inherited executeUpdate;
     * postCollections is the exception and inserts its póliza through polizaDao.
     */
    @Autowired
    private EmpresaDataContext context;

    /**
     * Shared header check, run directly by each method that writes a collection from a dto, and
     * through insertCollection and updateCollection by the two WithPayment variants. It changes
     * the dto in place: a blank moneda becomes MXN and numeroOperacion is trimmed. Later inserts
     * and isDiff comparisons therefore see the normalized values.
     */
    private void validarCobro(CobroRealizadoDto dto)
    {
        Assert.notNull(dto, "El cobro es inválido");
        Assert.hasText(dto.getConcepto(), "El concepto es requerido");
        Assert.notNull(dto.getFechaPago(), "La fecha de pago es inválida");
        Assert.hasText(dto.getFormaPago(), "La forma de pago es inválida");
        // The default is applied before the exchange-rate check below. A dto with a blank moneda
        // therefore passes without a tipoCambio: it becomes MXN and the rate test is skipped.
        if (StringUtils.trimToNull(dto.getMoneda()) == null) {
            dto.setMoneda("MXN");
        }
        // Zero is accepted for the header amount, while insertCollection and updateCollection
        // require each per-movement amount to be strictly positive.
        Assert.isTrue(dto.getMonto() != null && NumericUtils.gteZero(dto.getMonto()),
                "El monto debe ser igual o mayor que cero");
        // Example: moneda USD with tipoCambio null or 0 fails, and USD with 17.5 passes. MXN never
        // needs a rate.
        if (!"MXN".equals(dto.getMoneda())) {
            Assert.isTrue(dto.getTipoCambio() != null && NumericUtils.gtZero(dto.getTipoCambio()),
                    "El tipo de cambio es requerido");
        }
        // An account id of zero or less means no account and skips the lookup. Any positive id
        // must resolve to a cuentabancaria row, and the inserts store non-positive ids as null.
        if (dto.getCuentaEmisorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaEmisorId())),
                    "La cuenta bancaria del emisor no existe con el id proporcionado");
        }
        if (dto.getCuentaReceptorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaReceptorId())),
                    "La cuenta bancaria del receptor no existe con el id proporcionado");
        }
        // From here on numeroOperacion is never null. A value made only of spaces becomes an empty
        // string.
        dto.setNumeroOperacion(StringUtils.trimToEmpty(dto.getNumeroOperacion()));
    }

    /**
     * Registers one payment against several receivable accounts (tipodocumento CxC) and returns
     * the new cobro id. The work runs in three passes over movimientos. The first validates every
     * movement and loads its account into cuentasMap, so nothing is written if any movement fails.
     * The second totals the MXN amounts and gathers the per-account tax JSON. The third inserts
     * each movement and recomputes its account's status. insertCollectionWithPayment calls this
     * method and then adjusts the row it created.
     */
    @Override
    public int insertCollection(CobroRealizadoDto dto, List<CuentaPorCobrarMovimientoDto> movimientos)
    {
        validarCobro(dto);
        // A null or empty list fails, so a CxC collection always touches at least one account.
        Assert.notEmpty(movimientos, "Los importes son inválidos");
        // Assert.isTrue(false, …) works here as an unconditional throw. A payment dated in a
        // closed month raises IllegalArgumentException, with the month and year in the message.
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        // The client must exist, and each account below must belong to this same client.
        PersonaDto cliente = this.context.personaDao().obtener(FilterBuilder.filterById(dto.getClienteId()));
        Assert.notNull(cliente, "El cliente no existe con el id proporcionado");

        Map<Integer, CuentaPorCobrarDto> cuentasMap = new HashMap<>();
        CuentaPorCobrarDto cuenta;

        // Example for one movement on an account with total 1000 and pagado 600: saldoAnterior
        // 400, importePagado 300 and importePagadoMxn 300 pass every check, and 600 + 300 = 900 ≤
        // 1000. An importePagado of 500 would fail earlier, against saldoAnterior 400.
        for (CuentaPorCobrarMovimientoDto mov : movimientos) {
            Assert.isTrue(mov.getCuentaId() > 0, "El id de una cuenta por cobrar es cero");
            Assert.isTrue(mov.getParcialidad() > 0, "La parcialidad debe ser mayor que cero en una cuenta por cobrar");
            Assert.hasText(mov.getMoneda(), "La moneda debe existir en una cuenta por cobrar");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getSaldoAnterior())),
                    "El saldo actual debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getImportePagado())),
                    "El monto pagado debe ser mayor que cero");
            // The paid amount may equal the previous balance, which settles the account, but it
            // may not exceed it.
            Assert.isTrue(NumericUtils.lte(mov.getImportePagado(), mov.getSaldoAnterior()),
                    "El monto pagado debe ser menor o igual que el saldo actual");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getImportePagadoMxn())),
                    "El importe pagado en pesos es inválido");
            Assert.notNull(mov.getImpuestosJson(), "La información para impuestos es inválida");

            cuenta = this.context.cuentaPorCobrarDao().obtener(FilterBuilder.filterById(mov.getCuentaId()));
            Assert.notNull(cuenta, "La cuenta no existe con el id proporcionado");
            // Client ids are compared as ints. One account belonging to another client stops the
            // whole call before anything is written.
            Assert.isTrue(cuenta.getClienteId() == cliente.getId(),
                    "El cliente es diferente para la cuenta por cobrar: " + cuenta.getConcepto());
            // This check uses the stored running total, not the dto's saldoAnterior. With pagado
            // 900, an import of 200 on a total of 1000 gives 1100 and fails, whatever
            // saldoAnterior says.
            Assert.isTrue(NumericUtils.lte(NumericUtils.bgAdd(cuenta.getPagado(), mov.getImportePagado()),
                            cuenta.getTotal()),
                    "El importe pagado da un saldo negativo para la cuenta: " + cuenta.getConcepto());
            // Settled and cancelled accounts cannot take further payments. Other statuses, such as
            // Abonada or Por Cobrar, pass.
            if ("Cobrada".equals(cuenta.getStatus())) {
                Assert.isTrue(false, "La cuenta por cobrar ya fue cobrada: " + cuenta.getConcepto());
            }
            if ("Cancelada".equals(cuenta.getStatus())) {
                Assert.isTrue(false, "La cuenta por cobrar ya fue cancelada: " + cuenta.getConcepto());
            }
            // The map also guards against duplicates: the same cuentaId appearing twice fails on
            // its second occurrence, so each account gets at most one movement per collection.
            Assert.isTrue(!cuentasMap.containsKey(mov.getCuentaId()),
                    "La cuenta está duplicada: " + cuenta.getConcepto());
            cuentasMap.put(mov.getCuentaId(), cuenta);
        }

        // Optional link to an issued payment CFDI. When emitidoId is positive, that ingreso must
        // be of tipo pago, and emitidoXmlId must name an existing pagoingreso row, which is later
        // pointed back at this cobro.
        if (dto.getEmitidoId() > 0) {
            IngresoDto ingreso = this.context.ingresoDao().obtener(FilterBuilder.filterById(dto.getEmitidoId()));
            Assert.notNull(ingreso, "El cfdi emitido de pago no existe con el id proporcionado");
            Assert.isTrue("pago".equals(ingreso.getTipoComprobante()),
                    "El tipo de comprobate no es pago para el cfdi emitido en el cobro");
            Assert.isTrue(dto.getEmitidoXmlId() > 0, "No se proporcionó el id del pagoingreso");
            PagoIngresoDto pagoIngreso = this.context.pagoIngresoDao().obtener(FilterBuilder.filterById(dto.getEmitidoXmlId()));
            Assert.notNull(pagoIngreso, "El pagoingreso no existe con el id proporcionado");
        }

        Date hoy = new Date();
        Query query;
        // totalPagadoMxn starts at zero and becomes the stored montomxn, independent of
        // dto.getMonto(), which is stored as sent. totalPagado is only assigned inside the third
        // loop.
        BigDecimal totalPagado, totalPagadoMxn = NumericUtils.ZERO;
        JSONObject impuestos = new JSONObject();

        // The MXN total is the sum of the movements' importePagadoMxn; for example, 300 and 150.25
        // give montomxn 450.25. impuestosmxn becomes one JSON object keyed by
        // CurrencyUtils.claveCuenta of each account, holding that movement's tax JSON.
        // updateCollection and removeCollection read the entries back by the same key.
        for (CuentaPorCobrarMovimientoDto mov : movimientos) {
            cuenta = cuentasMap.get(mov.getCuentaId());
            totalPagadoMxn = NumericUtils.bgAdd(totalPagadoMxn, mov.getImportePagadoMxn());
            impuestos.put(CurrencyUtils.claveCuenta(cuenta), mov.getImpuestosJson());
        }

        // The cobro id is drawn before the insert so the movement rows below can carry it in
        // cobrorealizado_id. Each movement draws its own id from the same sequence.
        int nextId = queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence"));

        // poliza_id starts null and postCollections fills it later. The update and delete methods
        // compare getPolizaId() with 0 to decide whether the collection has already been
        // accounted.
        query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("id", nextId)
                .addValue("creacion", hoy)
                .addValue("ingreso_id", null)
                .addValue("egreso_id", null)
                .addValue("cliente_id", cliente.getId())
                .addValue("concepto", dto.getConcepto())
                .addValue("tipodocumento", "CxC")
                .addValue("aplicapara", StringUtils.trimToNull(dto.getAplicaPara()))
                .addValue("acumulable", StringUtils.trimToNull(dto.getAcumulable()))
                .addValue("fechapago", dto.getFechaPago())
                .addValue("formapago", dto.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", dto.getMonto())
                .addValue("moneda", dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                .addValue("extra", StringUtils.trimToNull(dto.getExtra()) != null ? dto.getExtra() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", totalPagadoMxn)
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(dto.getComentarios()))
                .addValue("emitido_id", dto.getEmitidoId() > 0 ? dto.getEmitidoId() : null)
                .addValue("movimientos", null);
        // The cobro row is written before any movement, so the movement inserts and the emitido
        // count further down can see it.
        super.executeUpdate(query);

        for (CuentaPorCobrarMovimientoDto mov : movimientos) {
            cuenta = cuentasMap.get(mov.getCuentaId());

            query = Query.insert(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento")
                    .addValue("id", queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence")))
                    .addValue("cuenta_id", cuenta.getId())
                    .addValue("cobrorealizado_id", nextId)
                    .addValue("moneda", mov.getMoneda())
                    .addValue("tipocambio", mov.getTipoCambio())
                    .addValue("parcialidad", mov.getParcialidad())
                    .addValue("saldoanterior", mov.getSaldoAnterior())
                    .addValue("importepagado", mov.getImportePagado())
                    .addValue("saldoinsoluto", mov.getSaldoInsoluto());
            super.executeUpdate(query);

            // The account total is re-read after the insert, so it includes the movement just
            // written. With pagado 600, an import of 300 sums to 900, below a total of 1000,
            // giving Abonada. An import of 400 sums to 1000, and the gte test gives Cobrada.
            totalPagado = super.queryBigDecimal(Query.select(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento as e")
                    .setProjection(Projections.sum("e.importepagado"))
                    .add(Restrictions.eq("e.cuenta_id", cuenta.getId())));

            String statusCxC = "Abonada";
            if (NumericUtils.gte(totalPagado, cuenta.getTotal())) {
                statusCxC = "Cobrada";
            }

            // pagado takes the recomputed sum. pagadomxn adds this movement's MXN amount to the
            // value loaded during validation. Both columns are overwritten with values computed in
            // Java, not incremented in SQL.
            query = Query.update(super.getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("status", statusCxC)
                    .addValue("pagado", totalPagado)
                    .addValue("pagadomxn", NumericUtils.bgAdd(cuenta.getPagadoMxn(), mov.getImportePagadoMxn()))
                    .add(Restrictions.eq("id", cuenta.getId()));
            super.executeUpdate(query);
            // The sale and the invoice tied to the account copy its new status into statusbanco.
            // An id of zero means no such link and skips the update.
            if (cuenta.getVentaId() > 0) {
                query = Query.update(super.getQueryContext().getSchema(), "venta")
                        .addValue("statusbanco", statusCxC)
                        .add(Restrictions.eq("id", cuenta.getVentaId()));
                super.executeUpdate(query);
            }
            if (cuenta.getIngresoId() > 0) {
                query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                        .addValue("statusbanco", statusCxC)
                        .add(Restrictions.eq("id", cuenta.getIngresoId()));
                super.executeUpdate(query);
            }
        }

        // The counts run after this cobro was inserted with emitido_id set, so it is included. For
        // example, an issued payment CFDI with 3 pagoingreso rows becomes Cobrada only when the
        // third collection linked to it is saved. linkCollection applies the same rule.
        if (dto.getEmitidoId() > 0) {
            int cuentasAsociadas = this.context.pagoIngresoDao().contar(FilterBuilder.filterEq("e.ingreso_id", dto.getEmitidoId()));
            int cuentasPagadas = contarCobros(FilterBuilder.filterEq("e.emitido_id", dto.getEmitidoId()));
            if (cuentasAsociadas == cuentasPagadas) {
                query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                        .addValue("statusbanco", "Cobrada")
                        .addValue("tipodocumento", "CxC")
                        .add(Restrictions.eq("id", dto.getEmitidoId()));
                super.executeUpdate(query);
            }
            // Points the pagoingreso row named by emitidoXmlId at this cobro. unlinkCollection and
            // removeCollection clear this column again.
            query = Query.update(super.getQueryContext().getSchema(), "pagoingreso")
                    .addValue("cobrorealizado_id", nextId)
                    .add(Restrictions.eq("id", dto.getEmitidoXmlId()));
            super.executeUpdate(query);
        }
        return nextId;
    }

    /**
     * Edits a CxC collection and its existing movements without adding or removing any. Movements
     * are matched by id and their accounts re-checked. Then the cobro header, each movement and
     * each account get UPDATE statements that carry only the columns whose values differ from the
     * stored ones. Once the cobro has a póliza, changes that alter taxes (date, currency, rate,
     * amount or tax JSON) are refused.
     */
    @Override
    public void updateCollection(CobroRealizadoDto dto, List<CuentaPorCobrarMovimientoDto> movimientosDto)
    {
        validarCobro(dto);
        Assert.notEmpty(movimientosDto, "Los importes son inválidos");
        // The new date must always lie in an open month, and when the date moves the stored date
        // must too. A payment can therefore be moved neither into nor out of a closed month.
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        CobroRealizadoDto cobro = obtenerCobro(FilterBuilder.filterById(dto.getId()));
        Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
        boolean cambioFecha = Helper.isDiff(cobro.getFechaPago(), dto.getFechaPago());
        if (cambioFecha) {
            if (this.context.statusEjercicioDao().estaCerrado(cobro.getFechaPago())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
            }
        }

        Map<Integer, CuentaPorCobrarDto> cuentasMap = new HashMap<>();
        Map<Integer, CuentaPorCobrarMovimientoDto> movimientosMap = new HashMap<>();
        CuentaPorCobrarDto cuenta;
        CuentaPorCobrarMovimientoDto movimiento;

        // Unlike insertCollection, this loop requires the movement id and lets an account already
        // marked Cobrada through, so the payment that settled it can be edited. Only Cancelada is
        // refused.
        for (CuentaPorCobrarMovimientoDto mov : movimientosDto) {
            Assert.isTrue(mov.getId() > 0, "El id de un movimiento es cero");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getSaldoAnterior())),
                    "El saldo actual debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getImportePagado())),
                    "El monto pagado debe ser mayor que cero");
            Assert.isTrue(NumericUtils.lte(mov.getImportePagado(), mov.getSaldoAnterior()),
                    "El monto pagado debe ser menor o igual que el saldo actual");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getImportePagadoMxn())),
                    "El importe pagado en pesos es inválido");
            Assert.notNull(mov.getImpuestosJson(), "La información para impuestos es inválida");

            // The stored movement, loaded through searchCollections, supplies the original import
            // and parcialidad that the checks below compare against. Its account is looked up by
            // the stored cuentaId.
            movimiento = findCollection(FilterBuilder.filterById(mov.getId()));
            Assert.notNull(movimiento, "El movimiento no existe con el id proporcionado: " + mov.getId());
            cuenta = this.context.cuentaPorCobrarDao().obtener(FilterBuilder.filterById(movimiento.getCuentaId()));
            if ("Cancelada".equals(cuenta.getStatus())) {
                Assert.isTrue(false, "La cuenta por cobrar ya fue cancelada: " + cuenta.getConcepto());
            }
            // The import can change only on the latest installment of the account. Example: an
            // account has parcialidades 1, 2 and 3. Editing number 2 finds one later row and
            // fails; editing number 3 finds none and proceeds.
            if (NumericUtils.ne(mov.getImportePagado(), movimiento.getImportePagado())) {
                List parcialidad = FilterFactory.toList(
                        FilterFactory.eq("e.cuenta_id", movimiento.getCuentaId()),
                        FilterFactory.gt("e.parcialidad", movimiento.getParcialidad())
                );
                Assert.isTrue(countCollections(parcialidad) == 0,
                        "No se puede modificar el importe pagado de la cuenta por que ya posee parcialidades " +
                                "posteriores: " + cuenta.getConcepto());
                // Replaces the old import within the account total. pagado 900, old import 300 and
                // new import 400 give 900 − 300 + 400 = 1000 ≤ 1000, which passes; a new import of
                // 450 gives 1050 and fails.
                Assert.isTrue(NumericUtils.lte(NumericUtils.bgAdd(
                                NumericUtils.bgDel(cuenta.getPagado(), movimiento.getImportePagado()),
                                mov.getImportePagado()), cuenta.getTotal()),
                        "El importe pagado da un saldo negativo para la cuenta: " + cuenta.getConcepto());
            }
            // Accounts are keyed by the cuentaId sent in each dto movement, and stored movements
            // by movement id. The loops below read both maps in the order of movimientosDto.
            cuentasMap.put(mov.getCuentaId(), cuenta);
            movimientosMap.put(mov.getId(), movimiento);
        }

        Query query;
        BigDecimal totalPagado = NumericUtils.ZERO, totalPagadoMxn = NumericUtils.ZERO;
        JSONObject impuestos = new JSONObject();
        // The cobro's stored tax JSON, keyed per account as insertCollection wrote it. It supplies
        // each movement's original MXN amount and is also the baseline for detecting a tax change.
        JSONObject impuestosMxn = new JSONObject(cobro.getImpuestosMxn());

        for (CuentaPorCobrarMovimientoDto mov : movimientosDto) {
            cuenta = cuentasMap.get(mov.getCuentaId());
            totalPagadoMxn = NumericUtils.bgAdd(totalPagadoMxn, mov.getImportePagadoMxn());
            impuestos.put(CurrencyUtils.claveCuenta(cuenta), mov.getImpuestosJson());
            movimiento = movimientosMap.get(mov.getId());
            // Overwrites the loaded movement's importePagadoMxn with the pag_mxn stored for its
            // account, or with the new importePagado when pag_mxn is absent. The account update
            // below needs this original MXN amount, which it subtracts before adding the new one.
            movimiento.setImportePagadoMxn(impuestosMxn.getJSONObject(CurrencyUtils.claveCuenta(cuenta))
                    .optBigDecimal("pag_mxn", mov.getImportePagado()));
        }

        // These comparisons decide whether the accounting entry would change. Once polizaId is
        // non-zero any of them refuses the edit, while descriptive fields such as concepto or
        // comentarios may still change.
        boolean cambioMoneda = Helper.isDiff(cobro.getMoneda(), dto.getMoneda());
        boolean cambioTipoCambio = Helper.isDiff(cobro.getTipoCambio(), dto.getTipoCambio());
        boolean cambioMonto = Helper.isDiff(cobro.getMonto(), dto.getMonto());
        boolean cambioImpuestosMxn = Helper.isDiff(impuestosMxn, impuestos);
        if (cambioFecha || cambioMoneda || cambioTipoCambio || cambioMonto || cambioImpuestosMxn) {
            Assert.isTrue(cobro.getPolizaId() == 0,
                    "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
        }

        // Each column is added only when isDiff reports a change, and the statement runs only if
        // at least one column was added. Saving an unchanged form writes nothing to
        // cobrorealizado.
        query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado");
        if (Helper.isDiff(cobro.getConcepto(), dto.getConcepto())) query.addValue("concepto", dto.getConcepto());
        if (Helper.isDiff(cobro.getAplicaPara(), dto.getAplicaPara())) query.addValue("aplicapara", dto.getAplicaPara());
        if (Helper.isDiff(cobro.getAcumulable(), dto.getAcumulable())) query.addValue("acumulable", dto.getAcumulable());
        if (cambioFecha) query.addValue("fechapago", dto.getFechaPago());
        if (Helper.isDiff(cobro.getFormaPago(), dto.getFormaPago())) query.addValue("formapago", dto.getFormaPago());
        if (Helper.isDiff(cobro.getNumeroOperacion(), dto.getNumeroOperacion())) query.addValue("numerooperacion", dto.getNumeroOperacion());
        if (cambioMonto) query.addValue("monto", dto.getMonto());
        if (cambioMoneda) query.addValue("moneda", dto.getMoneda());
        if (cambioTipoCambio) query.addValue("tipocambio", dto.getTipoCambio());
        // Account ids are compared as ints. A new value of zero or less clears the column to null.
        if (cobro.getCuentaEmisorId() != dto.getCuentaEmisorId()) {
            query.addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null);
        }
        if (cobro.getCuentaReceptorId() != dto.getCuentaReceptorId()) {
            query.addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null);
        }
        if (Helper.isDiff(cobro.getExtra(), dto.getExtra())) query.addValue("extra", dto.getExtra());
        // montomxn is recomputed from the movements rather than taken from the dto, the same way
        // insertCollection stores it.
        if (Helper.isDiff(cobro.getMontoMxn(), totalPagadoMxn)) query.addValue("montomxn", totalPagadoMxn);
        if (cambioImpuestosMxn) query.addValue("impuestosmxn", impuestos.toString());
        if (Helper.isDiff(cobro.getComentarios(), dto.getComentarios())) query.addValue("comentarios", dto.getComentarios());
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate(query);
        }

        for (CuentaPorCobrarMovimientoDto mov : movimientosDto) {
            cuenta = cuentasMap.get(mov.getCuentaId());
            movimiento = movimientosMap.get(mov.getId());

            // Same sparse pattern per movement: only the differing columns are written, and the
            // UPDATE is skipped when none differ.
            query = Query.update(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento");
            if (Helper.isDiff(movimiento.getMoneda(), mov.getMoneda())) query.addValue("moneda", mov.getMoneda());
            if (Helper.isDiff(movimiento.getTipoCambio(), mov.getTipoCambio())) query.addValue("tipocambio", mov.getTipoCambio());
            if (Helper.isDiff(movimiento.getParcialidad(), mov.getParcialidad())) query.addValue("parcialidad", mov.getParcialidad());
            if (Helper.isDiff(movimiento.getSaldoAnterior(), mov.getSaldoAnterior())) query.addValue("saldoanterior", mov.getSaldoAnterior());
            if (Helper.isDiff(movimiento.getImportePagado(), mov.getImportePagado())) query.addValue("importepagado", mov.getImportePagado());
            if (Helper.isDiff(movimiento.getSaldoInsoluto(), mov.getSaldoInsoluto())) query.addValue("saldoinsoluto", mov.getSaldoInsoluto());
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("id", mov.getId()));
                super.executeUpdate(query);
            }

            // As in insertCollection, the total is summed from all stored movements of the account
            // after this movement's update, so it already includes the new import.
            totalPagado = super.queryBigDecimal(Query.select(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento as e")
                    .setProjection(Projections.sum("e.importepagado"))
                    .add(Restrictions.eq("e.cuenta_id", cuenta.getId())));
            query = Query.update(super.getQueryContext().getSchema(), "cuentaporcobrar");

            String statusCxC = "Abonada";
            // Here the test is eq, not the gte used by insertCollection. A sum of 1000 on a total
            // of 1000 gives Cobrada and 900 gives Abonada, so a settled account drops back to
            // Abonada when the edited import lowers its sum.
            if (NumericUtils.eq(totalPagado, cuenta.getTotal())) {
                statusCxC = "Cobrada";
            }

            if (Helper.isDiff(cuenta.getStatus(), statusCxC)) query.addValue("status", statusCxC);
            if (Helper.isDiff(cuenta.getPagado(), totalPagado)) query.addValue("pagado", totalPagado);
            // MXN paid is adjusted by swapping amounts: pagadoMxn 5000, original pag_mxn 1700 and
            // new importePagadoMxn 1750 give 5000 − 1700 + 1750 = 5050.
            BigDecimal pagoMxn = NumericUtils.bgDel(cuenta.getPagadoMxn(), movimiento.getImportePagadoMxn());
            pagoMxn = NumericUtils.bgAdd(pagoMxn, mov.getImportePagadoMxn());
            if (Helper.isDiff(cuenta.getPagadoMxn(), pagoMxn)) query.addValue("pagadomxn", pagoMxn);
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("id", cuenta.getId()));
                super.executeUpdate(query);
            }

            // Sales and invoices are rewritten only when the account status actually changed.
            // insertCollection, by contrast, rewrites them on every movement.
            if (Helper.isDiff(cuenta.getStatus(), statusCxC)) {
                // Actualizar los status en las ventas y en los cfdis
                if (cuenta.getVentaId() > 0) {
                    query = Query.update(super.getQueryContext().getSchema(), "venta")
                            .addValue("statusbanco", statusCxC)
                            .add(Restrictions.eq("id", cuenta.getVentaId()));
                    super.executeUpdate(query);
                }
                if (cuenta.getIngresoId() > 0) {
                    query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                            .addValue("statusbanco", statusCxC)
                            .add(Restrictions.eq("id", cuenta.getIngresoId()));
                    super.executeUpdate(query);
                }
            }
        }
    }

    /**
     * Records a factoring operation and returns the cobro id. It pairs a CxC collection from the
     * client with a pagorealizado for a received egreso CFDI issued by the factor. The egreso must
     * exist, have no bank status yet and belong to a persona other than the client. The collection
     * is created by insertCollection, which runs all its own validation, and is then retagged
     * Factoraje and linked to the egreso.
     */
    @Override
    public int insertCollectionWithPayment(CobroRealizadoDto dto, List<CuentaPorCobrarMovimientoDto> movimientos,
                                           PagoRealizadoDto pago)
    {
        Assert.notNull(pago, "La información del pago es inválida");
        EgresoDto egreso = this.context.egresoDao().obtener(FilterBuilder.filterById(pago.getEgresoId()));
        Assert.notNull(egreso, "El egreso no existe con el id proporcionado");
        Assert.isNull(egreso.getStatusBanco(), "El CFDI emitido por el Factor no debe tener status en bancos");
        PersonaDto cliente = this.context.personaDao().obtener(FilterBuilder.filterById(dto.getClienteId()));
        Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        Assert.isTrue(cliente.getId() != egreso.getPersonaId(),
                "El cliente debe ser diferente al que emitió el CFDI de egreso");

        // Parsing the payment's tax JSON before any write means a malformed string throws
        // JSONException while nothing has been stored yet.
        JSONObject impuestosMxn = new JSONObject(pago.getImpuestosMxn());
        Date hoy = new Date();

        // The cobro row is first stored as CxC and then updated at once, so removeCollection and
        // cancelCollection later see tipodocumento Factoraje and the egreso_id they key on.
        int nextId = insertCollection(dto, movimientos);
        Query query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("tipodocumento", "Factoraje")
                .addValue("egreso_id", egreso.getId())
                .add(Restrictions.eq("id", nextId));
        super.executeUpdate(query);

        query = Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence");
        // The payment gets its own id from the shared sequence. Its beneficiary is the egreso's
        // persona, and its currency and rate come from the egreso. montomxn repeats
        // pago.getMonto(), while numerooperacion is taken from the collection dto.
        int pagoId = queryInt(query);

        query = Query.insert(super.getQueryContext().getSchema(), "pagorealizado")
                .addValue("id", pagoId)
                .addValue("creacion", hoy)
                .addValue("egreso_id", egreso.getId())
                .addValue("ingreso_id", null)
                .addValue("beneficiario_id", egreso.getPersonaId())
                .addValue("concepto", pago.getConcepto())
                .addValue("tipodocumento", "Factoraje")
                .addValue("aplicapara", pago.getAplicaPara())
                .addValue("deducible", pago.getDeducible())
                .addValue("fechapago", pago.getFechaPago())
                .addValue("formapago", pago.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", pago.getMonto())
                .addValue("moneda", egreso.getMoneda())
                .addValue("tipocambio", egreso.getTipoCambio())
                .addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", pago.getMonto())
                .addValue("impuestosmxn", pago.getImpuestosMxn())
                .addValue("comentarios", StringUtils.trimToNull(pago.getComentarios()))
                .addValue("recibido_id", null)
                .addValue("movimientos", null);
        super.executeUpdate(query);
        // Marks the egreso Pagada. removeCollection later resets both columns to null and deletes
        // the pagorealizado rows with this egreso_id.
        query = Query.update(super.getQueryContext().getSchema(), "egreso")
                .addValue("statusbanco", "Pagada")
                .addValue("tipodocumento", "Pago")
                .add(Restrictions.eq("id", egreso.getId()));
        super.executeUpdate(query);
        return nextId;
    }

    /**
     * Edits both halves of a factoring operation. The payment must already exist. The collection
     * part is revalidated and saved by updateCollection before the payment's own sparse update, so
     * a failing collection leaves the payment untouched. Only descriptive fields, the date, the
     * accounts and the tax JSON of the payment are compared; monto, moneda and tipocambio are not
     * written here.
     */
    @Override
    public void updateCollectionWithPayment(CobroRealizadoDto dto, List<CuentaPorCobrarMovimientoDto> movimientos,
                                            PagoRealizadoDto pago)
    {
        Assert.notNull(pago, "El pago es inválido");
        PagoRealizadoDto pagoAux = this.context.pagoRealizadoDao().obtener(FilterBuilder.filterById(pago.getId()));
        Assert.notNull(pagoAux, "El pago no existe con el id proporcionado");
        // validar todos los datos y actualizar el cobro
        updateCollection(dto, movimientos);

        Query query = Query.update(super.getQueryContext().getSchema(), "pagorealizado");
        if (Helper.isDiff(pagoAux.getConcepto(), pago.getConcepto())) query.addValue("concepto", pago.getConcepto());
        if (Helper.isDiff(pagoAux.getAplicaPara(), pago.getAplicaPara())) query.addValue("aplicapara", pago.getAplicaPara());
        if (Helper.isDiff(pagoAux.getDeducible(), pago.getDeducible())) query.addValue("deducible", pago.getDeducible());
        if (Helper.isDiff(pagoAux.getFechaPago(), pago.getFechaPago())) query.addValue("fechapago", pago.getFechaPago());
        if (Helper.isDiff(pagoAux.getFormaPago(), pago.getFormaPago())) query.addValue("formapago", pago.getFormaPago());
        if (pagoAux.getCuentaEmisorId() != pago.getCuentaEmisorId()) {
            query.addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null);
        }
        if (pagoAux.getCuentaReceptorId() != pago.getCuentaReceptorId()) {
            query.addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null);
        }
        if (Helper.isDiff(pagoAux.getComentarios(), pago.getComentarios())) query.addValue("comentarios", pago.getComentarios());
        // Tax strings go through isDiffJson, the same comparison cancelCollection uses, instead of
        // plain isDiff.
        if (Helper.isDiffJson(pagoAux.getImpuestosMxn(), pago.getImpuestosMxn())) {
            query.addValue("impuestosmxn", pago.getImpuestosMxn());
        }
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", pago.getId()));
            super.executeUpdate(query);
        }
    }

    /**
     * Records a collection against one issued CFDI of tipo ingreso or traslado (tipodocumento
     * CfdiEmitido) and returns the new id. Partial collections are allowed until the CFDI total is
     * reached. The client is taken from the CFDI's persona, not from the dto.
     */
    @Override
    public int registerCollection(CobroRealizadoDto dto)
    {
        validarCobro(dto);
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        IngresoDto ingresoDto = this.context.ingresoDao().obtener(FilterBuilder.filterById(dto.getIngresoId()));
        Assert.notNull(ingresoDto, "El cfdi emitido no existe con el id proporcionado");
        Assert.isTrue("ingreso".equals(ingresoDto.getTipoComprobante()) || "traslado".equals(ingresoDto.getTipoComprobante()),
                "El cfdi emitido debe ser de tipo ingreso o traslado");
        // Payroll CFDIs are refused by categoria, even though their tipo would pass the previous
        // check.
        Assert.isTrue(!"Nómina".equals(ingresoDto.getCategoria()), "No se puede cobrar un cfdi emitido de nómina");
        // Sums the monto of every earlier collection for this CFDI. A new collection is accepted
        // only while that sum is below the CFDI total.
        BigDecimal totalCobrado = super.queryBigDecimal(Query.select(super.getQueryContext().getSchema(), "cobrorealizado as e")
                .setProjection(Projections.sum("e.monto"))
                .add(Restrictions.eq("e.ingreso_id", ingresoDto.getId())));
        Assert.isTrue(NumericUtils.lt(totalCobrado, ingresoDto.getTotal()), "El cfdi emitido ya fué cobrado en su totalidad");
        // Status after this collection, for a CFDI total of 1000 with 700 already collected: a new
        // 300 gives 1000, which is not below the total, so Cobrada; a new 200 gives 900, so
        // Abonada. A new 400 gives 1100 and also yields Cobrada, since only lt is tested.
        totalCobrado = NumericUtils.bgAdd(totalCobrado, dto.getMonto());
        // montomxn and impuestosmxn come from the dto as given. The JSON is parsed and
        // re-serialized, so malformed tax data throws before the sequence is read.
        JSONObject impuestos = new JSONObject(dto.getImpuestosMxn());
        Date hoy = new Date();

        int nextId = queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence"));

        Query query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("id", nextId)
                .addValue("creacion", hoy)
                .addValue("ingreso_id", ingresoDto.getId())
                .addValue("egreso_id", null)
                .addValue("cliente_id", ingresoDto.getPersonaId())
                .addValue("concepto", dto.getConcepto())
                .addValue("tipodocumento", "CfdiEmitido")
                .addValue("aplicapara", StringUtils.trimToNull(dto.getAplicaPara()))
                .addValue("acumulable", StringUtils.trimToNull(dto.getAcumulable()))
                .addValue("fechapago", dto.getFechaPago())
                .addValue("formapago", dto.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", dto.getMonto())
                .addValue("moneda", dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                .addValue("extra", StringUtils.trimToNull(dto.getExtra()) != null ? dto.getExtra() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", dto.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(dto.getComentarios()))
                .addValue("emitido_id", null)
                .addValue("movimientos", null);
        super.executeUpdate(query);

        String status = "Cobrada";
        if (NumericUtils.lt(totalCobrado, ingresoDto.getTotal())) {
            status = "Abonada";
        }

        // tipodocumento Cobro on the ingreso records how it was settled. removeCollection resets
        // it to null when the last of its collections is deleted.
        query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                .addValue("statusbanco", status)
                .addValue("tipodocumento", "Cobro")
                .add(Restrictions.eq("id", ingresoDto.getId()));
        super.executeUpdate(query);
        return nextId;
    }

    /**
     * Records one collection that settles several issued CFDIs at once (tipodocumento
     * CfdisEmitidos) and returns its id. The dto must name a client but neither ingresoId nor
     * egresoId. Every listed CFDI must exist, be of tipo ingreso or traslado, and have no earlier
     * collection. Each CFDI is then marked Cobrada and linked through a cobrorealizadoorigen row,
     * which getCollectionIds reads and removeCollection deletes.
     */
    @Override
    public int registerCollectionIds(CobroRealizadoDto dto, List<Integer> idsDto)
    {
        validarCobro(dto);
        Assert.isTrue(dto.getClienteId() > 0, "El cliente es inválido");
        Assert.isTrue(dto.getIngresoId() == 0, "No se debe proporcionar ingresoId");
        Assert.isTrue(dto.getEgresoId() == 0, "No se debe proporcionar egresoId");
        Assert.notEmpty(idsDto, "La lista de cfdis emitidos es inválida");
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        PersonaDto cliente = this.context.personaDao().obtener(FilterBuilder.filterById(dto.getClienteId()));
        Assert.notNull(cliente, "El beneficiario no existe con el id proporcionado");
        IngresoDto ingresoDto;
        // All CFDIs are checked before the insert, so a single bad id leaves nothing written.
        for (int ingresoId : idsDto) {
            ingresoDto = this.context.ingresoDao().obtener(FilterBuilder.filterById(ingresoId));
            Assert.notNull(ingresoDto, "El cfdi emitido no existe con el id proporcionado");
            Assert.isTrue("ingreso".equals(ingresoDto.getTipoComprobante()) || "traslado".equals(ingresoDto.getTipoComprobante()),
                    "El cfdi emitido debe ser de tipo ingreso o traslado");
            // Each CFDI is refused if a cobro already names it in ingreso_id or links it through
            // the origin table.
            Assert.isTrue(contarCobros(FilterBuilder.filterEq("e.ingreso_id", ingresoId)) == 0, "Un cfdi emitido ya fué pagado previamente");
            Assert.isTrue(queryInt(Query.select(super.getQueryContext().getSchema(), "cobrorealizadoorigen as e")
                    .setProjection(Projections.count("e.cobro_id"))
                    .add(Restrictions.eq("e.ingreso_id", ingresoId))) == 0, "Un cfdi emitido ya fué pagado previamente");
        }

        JSONObject impuestos = new JSONObject(dto.getImpuestosMxn());
        Date hoy = new Date();

        int nextId = queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence"));

        Query query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("id", nextId)
                .addValue("creacion", hoy)
                .addValue("ingreso_id", null)
                .addValue("egreso_id", null)
                .addValue("cliente_id", cliente.getId())
                .addValue("concepto", dto.getConcepto())
                .addValue("tipodocumento", "CfdisEmitidos")
                .addValue("aplicapara", StringUtils.trimToNull(dto.getAplicaPara()))
                .addValue("acumulable", StringUtils.trimToNull(dto.getAcumulable()))
                .addValue("fechapago", dto.getFechaPago())
                .addValue("formapago", dto.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", dto.getMonto())
                .addValue("moneda", dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                .addValue("extra", StringUtils.trimToNull(dto.getExtra()) != null ? dto.getExtra() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", dto.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(dto.getComentarios()))
                .addValue("emitido_id", null)
                .addValue("movimientos", null);
        super.executeUpdate(query);

        // Status is set without comparing amounts: every listed CFDI becomes Cobrada, whatever the
        // monto.
        for (int ingresoId : idsDto) {
            // Actualizar los status de los cfdis emitidos
            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", "Cobrada")
                    .addValue("tipodocumento", "Cobro")
                    .add(Restrictions.eq("id", ingresoId));
            super.executeUpdate(query);
            query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizadoorigen")
                    .addValue("cobro_id", nextId)
                    .addValue("ingreso_id", ingresoId)
                    .addValue("egreso_id", null);
            super.executeUpdate(query);
        }
        return nextId;
    }

    /**
     * Records money returned on a received CFDI of tipo egreso or nomina (tipodocumento
     * CfdiRecibido) and returns the new id. The CFDI's persona becomes the client. The CFDI may
     * carry only one such collection, and after the insert its bank status becomes Devuelta.
     */
    @Override
    public int validateCollection(CobroRealizadoDto dto)
    {
        validarCobro(dto);
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        EgresoDto egreso = this.context.egresoDao().obtener(FilterBuilder.filterById(dto.getEgresoId()));
        Assert.notNull(egreso, "El cfdi recibido no existe con el id proporcionado");
        Assert.isTrue("egreso".equals(egreso.getTipoComprobante()) ||
                        "nomina".equals(egreso.getTipoComprobante()),
                "El cfdi recibido debe ser de tipo egreso o nómina");
        // contarCobros matches any cobro with this egreso_id, Factoraje collections included, so
        // an egreso already used in factoring is refused as well.
        Assert.isTrue(contarCobros(FilterBuilder.filterEq("e.egreso_id", egreso.getId())) == 0,
                "El cfdi recibido ya fué cobrado/devuelto");
        JSONObject impuestos = new JSONObject(dto.getImpuestosMxn());
        Date hoy = new Date();

        int nextId = queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence"));

        Query query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("id", nextId)
                .addValue("creacion", hoy)
                .addValue("ingreso_id", null)
                .addValue("egreso_id", egreso.getId())
                .addValue("cliente_id", egreso.getPersonaId())
                .addValue("concepto", dto.getConcepto())
                .addValue("tipodocumento", "CfdiRecibido")
                .addValue("aplicapara", StringUtils.trimToNull(dto.getAplicaPara()))
                .addValue("acumulable", StringUtils.trimToNull(dto.getAcumulable()))
                .addValue("fechapago", dto.getFechaPago())
                .addValue("formapago", dto.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", dto.getMonto())
                .addValue("moneda", dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                .addValue("extra", StringUtils.trimToNull(dto.getExtra()) != null ? dto.getExtra() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", dto.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(dto.getComentarios()))
                .addValue("emitido_id", null)
                .addValue("movimientos", null);
        super.executeUpdate(query);

        query = Query.update(super.getQueryContext().getSchema(), "egreso")
                .addValue("statusbanco", "Devuelta")
                .addValue("tipodocumento", "Cobro")
                .add(Restrictions.eq("id", egreso.getId()));
        super.executeUpdate(query);
        return nextId;
    }

    /**
     * Records a standalone collection tied to no document (tipodocumento Ninguno) and returns its
     * id; no other table is updated. The client is optional: zero stores null, and a positive id
     * must exist. The bank account checks repeat those already done by validarCobro.
     */
    @Override
    public int calculateCollectionTotal(CobroRealizadoDto dto)
    {
        validarCobro(dto);
        if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
        }
        if (dto.getClienteId() > 0) {
            Assert.notNull(this.context.personaDao().obtener(FilterBuilder.filterById(dto.getClienteId())),
                    "El cliente no existe con el id proporcionado");
        }
        if (dto.getCuentaEmisorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaEmisorId())),
                    "La cuenta emisora no existe con el id proporcionado");
        }
        if (dto.getCuentaReceptorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaReceptorId())),
                    "La cuenta receptora no existe con el id proporcionado");
        }
        JSONObject impuestos = new JSONObject(dto.getImpuestosMxn());
        Date hoy = new Date();

        int nextId = queryInt(Query.fromSequence(super.getQueryContext().getSchema(), "cofac_sequence"));

        Query query = Query.insert(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("id", nextId)
                .addValue("creacion", hoy)
                .addValue("ingreso_id", null)
                .addValue("egreso_id", null)
                .addValue("cliente_id", dto.getClienteId() > 0 ? dto.getClienteId() : null)
                .addValue("concepto", dto.getConcepto())
                .addValue("tipodocumento", "Ninguno")
                .addValue("aplicapara", StringUtils.trimToNull(dto.getAplicaPara()))
                .addValue("acumulable", StringUtils.trimToNull(dto.getAcumulable()))
                .addValue("fechapago", dto.getFechaPago())
                .addValue("formapago", dto.getFormaPago())
                .addValue("numerooperacion", StringUtils.trimToEmpty(dto.getNumeroOperacion()))
                .addValue("monto", dto.getMonto())
                .addValue("moneda", dto.getMoneda())
                .addValue("tipocambio", dto.getTipoCambio())
                .addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null)
                .addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                .addValue("extra", StringUtils.trimToNull(dto.getExtra()) != null ? dto.getExtra() : null)
                .addValue("poliza_id", null)
                .addValue("montomxn", dto.getMontoMxn())
                .addValue("impuestosmxn", impuestos.toString())
                .addValue("comentarios", StringUtils.trimToNull(dto.getComentarios()))
                .addValue("emitido_id", null)
                .addValue("movimientos", null);
        super.executeUpdate(query);
        return nextId;
    }

    /**
     * Updates the header of an existing collection from the dto; it neither deletes nor voids it.
     * It then keeps dependent rows in step. For a collection tied to one ingreso it may flip that
     * CFDI between Cobrada and Abonada, and for Factoraje it copies the receiving account into the
     * factoring payment. Movements of CxC collections are not touched.
     */
    @Override
    public void cancelCollection(CobroRealizadoDto dto)
    {
        validarCobro(dto);
        Assert.isTrue(dto.getId() > 0, "El id del cobro es inválido");
        CobroRealizadoDto cobro = obtenerCobro(FilterBuilder.filterById(dto.getId()));
        Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
        boolean cambioFecha = Helper.isDiff(cobro.getFechaPago(), dto.getFechaPago());
        boolean cambioMoneda = Helper.isDiff(cobro.getMoneda(), dto.getMoneda());
        boolean cambioTipoCambio = Helper.isDiff(cobro.getTipoCambio(), dto.getTipoCambio());
        boolean cambioMonto = Helper.isDiff(cobro.getMonto(), dto.getMonto());
        // Tax JSON is compared through isDiffJson on the raw strings, while updateCollection
        // compares parsed objects with isDiff.
        boolean cambioImpuestosMxn = Helper.isDiffJson(cobro.getImpuestosMxn(), dto.getImpuestosMxn());
        if (cambioFecha || cambioMoneda || cambioTipoCambio || cambioMonto || cambioImpuestosMxn) {
            Assert.isTrue(cobro.getPolizaId() == 0,
                    "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
        }
        if (cambioFecha) {
            if (this.context.statusEjercicioDao().estaCerrado(dto.getFechaPago())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaPago()));
            }
        }
        // The stored date is always checked, and the new date only when it differs.
        // updateCollection does the reverse.
        if (this.context.statusEjercicioDao().estaCerrado(cobro.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
        }
        // A related id is re-validated only when it changes to a positive value. Changing it to
        // zero clears the column below without a lookup.
        if (cobro.getClienteId() != dto.getClienteId() && dto.getClienteId() > 0) {
            Assert.notNull(this.context.personaDao().obtener(FilterBuilder.filterById(dto.getClienteId())),
                    "El cliente no existe con el id proporcionado");
        }
        if (cobro.getCuentaEmisorId() != dto.getCuentaEmisorId() && dto.getCuentaEmisorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaEmisorId())),
                    "La cuenta emisora no existe con el id proporcionado");
        }
        if (cobro.getCuentaReceptorId() != dto.getCuentaReceptorId() && dto.getCuentaReceptorId() > 0) {
            Assert.notNull(this.context.cuentaBancariaDao().obtener(FilterBuilder.filterById(dto.getCuentaReceptorId())),
                    "La cuenta receptora no existe con el id proporcionado");
        }
        // status stays null unless the ingreso's bank status must flip. Example: CFDI total 1000,
        // collections summing 1000 with this one at 400, new monto 300. That gives 1000 − 400 +
        // 300 = 900 < 1000, and the CFDI was Cobrada, so it becomes Abonada. From Abonada, a sum
        // of exactly 1000 gives Cobrada; any other combination leaves the status unchanged.
        String status = null;
        if (cobro.getIngresoId() > 0) {
            IngresoDto ingreso = this.context.ingresoDao().obtener(FilterBuilder.filterById(cobro.getIngresoId()));
            BigDecimal nuevoTotal = super.queryBigDecimal(Query.select(super.getQueryContext().getSchema(), "cobrorealizado as e")
                    .setProjection(Projections.sum("e.monto"))
                    .add(Restrictions.eq("e.ingreso_id", cobro.getIngresoId())));
            nuevoTotal = NumericUtils.bgDel(nuevoTotal, cobro.getMonto());
            nuevoTotal = NumericUtils.bgAdd(nuevoTotal, dto.getMonto());
            if (NumericUtils.lt(nuevoTotal, ingreso.getTotal()) && "Cobrada".equals(ingreso.getStatusBanco())) {
                status = "Abonada";
            } else if (NumericUtils.eq(nuevoTotal, ingreso.getTotal()) && "Abonada".equals(ingreso.getStatusBanco())) {
                status = "Cobrada";
            }
        }
        // Parsing throws on malformed JSON before any write. The column itself receives the dto
        // string as sent.
        JSONObject impuestos = new JSONObject(dto.getImpuestosMxn());
        Query query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado");
        if (cobro.getClienteId() != dto.getClienteId()) query.addValue("cliente_id", dto.getClienteId() > 0 ? dto.getClienteId() : null);
        if (Helper.isDiff(cobro.getConcepto(), dto.getConcepto())) query.addValue("concepto", dto.getConcepto());
        if (Helper.isDiff(cobro.getAplicaPara(), dto.getAplicaPara())) query.addValue("aplicapara", dto.getAplicaPara());
        if (Helper.isDiff(cobro.getAcumulable(), dto.getAcumulable())) query.addValue("acumulable", dto.getAcumulable());
        if (cambioFecha) query.addValue("fechapago", dto.getFechaPago());
        if (Helper.isDiff(cobro.getFormaPago(), dto.getFormaPago())) query.addValue("formapago", dto.getFormaPago());
        if (cambioMoneda) query.addValue("moneda", dto.getMoneda());
        if (cambioTipoCambio) query.addValue("tipocambio", dto.getTipoCambio());
        if (cambioMonto) query.addValue("monto", dto.getMonto());
        if (Helper.isDiff(cobro.getNumeroOperacion(), dto.getNumeroOperacion())) {
            query.addValue("numerooperacion", dto.getNumeroOperacion());
        }
        if (cobro.getCuentaEmisorId() != dto.getCuentaEmisorId()) {
            query.addValue("cuentaemisor_id", dto.getCuentaEmisorId() > 0 ? dto.getCuentaEmisorId() : null);
        }
        if (cobro.getCuentaReceptorId() != dto.getCuentaReceptorId()) {
            query.addValue("cuentareceptor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null);
        }
        if (Helper.isDiff(cobro.getComentarios(), dto.getComentarios())) query.addValue("comentarios", dto.getComentarios());
        if (Helper.isDiff(cobro.getMontoMxn(), dto.getMontoMxn())) query.addValue("montomxn", dto.getMontoMxn());
        if (cambioImpuestosMxn) query.addValue("impuestosmxn", dto.getImpuestosMxn());
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate(query);
        }

        if (status != null) {
            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", status)
                    .add(Restrictions.eq("id", cobro.getIngresoId()));
            super.executeUpdate(query);
        }

        // For factoring, the collection's receiving account is written as cuentaemisor_id of the
        // payment rows whose egreso_id equals the dto's egresoId. This runs on every call, whether
        // or not the account changed.
        if ("Factoraje".equals(cobro.getTipoDocumento())) {
            query = Query.update(super.getQueryContext().getSchema(), "pagorealizado")
                    .addValue("cuentaemisor_id", dto.getCuentaReceptorId() > 0 ? dto.getCuentaReceptorId() : null)
                    .add(Restrictions.eq("egreso_id", dto.getEgresoId()));
            super.executeUpdate(query);
        }
    }

    /**
     * Deletes a collection and undoes its side effects according to its tipodocumento. The cobro
     * row is deleted last, after every dependent row has been restored or removed. Deletion is
     * refused in a closed month or once the collection has a póliza. An unrecognized tipodocumento
     * throws before anything is written, and Ninguno needs no extra cleanup.
     */
    @Override
    public void removeCollection(int id)
    {
        CobroRealizadoDto cobro = obtenerCobro(FilterBuilder.filterById(id));
        Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
        if (this.context.statusEjercicioDao().estaCerrado(cobro.getFechaPago())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
        }
        Assert.isTrue(cobro.getPolizaId() == 0, "No se puede eliminar por que ya fué contabilizado");

        Query query;
        // CxC and Factoraje collections both own movement rows, because
        // insertCollectionWithPayment builds its collection through insertCollection.
        if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {
            // Each movement is deleted first and the account total summed afterwards, so the sum
            // excludes it. For movements of 300 and 200, removing the 200 leaves pagado 300 and
            // status Abonada. A sum equal to zero sends the account back to Por Cobrar.
            List<CuentaPorCobrarMovimientoDto> movimientos = searchCollections(FilterBuilder.filterEq("e.cobrorealizado_id", cobro.getId()),
                    null, -1, -1);
            for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
                CuentaPorCobrarDto cuenta = this.context.cuentaPorCobrarDao().obtener(FilterBuilder.filterById(movimiento.getCuentaId()));

                query = Query.delete(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento")
                        .add(Restrictions.eq("id", movimiento.getId()));
                super.executeUpdate(query);

                BigDecimal totalPagado = super.queryBigDecimal(Query.select(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento as e")
                        .setProjection(Projections.sum("e.importepagado"))
                        .add(Restrictions.eq("e.cuenta_id", cuenta.getId())));

                // The MXN amount to take back comes from the cobro's tax JSON under the account
                // key. When that key is absent, the entry is looked up under the document key of
                // the sale's convertidaId, and a missing sale link or convertidaId throws
                // RuntimeException. pag_mxn is subtracted when present; otherwise the movement's
                // importePagado is.
                BigDecimal pagoMxn = cuenta.getPagadoMxn();
                JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());
                JSONObject impuestosCuenta = impuestos.optJSONObject(CurrencyUtils.claveCuenta(cuenta));
                if (impuestosCuenta == null) {
                    if (cuenta.getVentaId() == 0) {
                        throw new RuntimeException("Caso imposible, el pago es de una CxC que no tiene venta");
                    }
                    VentaDto venta = this.context.ventaDao().obtener(FilterBuilder.filterById(cuenta.getVentaId()));
                    if (venta.getConvertidaId() == 0) {
                        throw new RuntimeException("Caso imposible, la venta no tiene el id de la remisión original");
                    }
                    impuestosCuenta = impuestos.optJSONObject(CurrencyUtils.claveDocumento(0, venta.getConvertidaId()));
                }
                if (impuestosCuenta.has("pag_mxn")) {
                    pagoMxn = NumericUtils.bgDel(pagoMxn, impuestosCuenta.getBigDecimal("pag_mxn"));
                } else {
                    pagoMxn = NumericUtils.bgDel(pagoMxn, movimiento.getImportePagado());
                }

                String statusCxC = "Abonada";
                if (NumericUtils.eqZero(totalPagado)) {
                    statusCxC = "Por Cobrar";
                }

                query = Query.update(super.getQueryContext().getSchema(), "cuentaporcobrar")
                        .addValue("status", statusCxC)
                        .addValue("pagado", totalPagado)
                        .addValue("pagadomxn", pagoMxn)
                        .add(Restrictions.eq("id", cuenta.getId()));
                super.executeUpdate(query);

                if (cuenta.getVentaId() > 0) {
                    // Actualizar los status en las ventas y en los cfdis
                    query = Query.update(super.getQueryContext().getSchema(), "venta")
                            .addValue("statusbanco", statusCxC)
                            .add(Restrictions.eq("id", cuenta.getVentaId()));
                    super.executeUpdate(query);
                }
                if (cuenta.getIngresoId() > 0) {
                    query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                            .addValue("statusbanco", statusCxC)
                            .add(Restrictions.eq("id", cuenta.getIngresoId()));
                    super.executeUpdate(query);
                }
            }
            // Sale movements pointing at this cobro are detached before the cobro row is deleted.
            query = Query.update(super.getQueryContext().getSchema(), "ventamovimiento")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("cobrorealizado_id", id));
            super.executeUpdate(query);

            // For Factoraje, the egreso that insertCollectionWithPayment marked Pagada is also
            // reset, and its factoring payment is deleted by egreso_id.
            if ("Factoraje".equals(cobro.getTipoDocumento())) {
                query = Query.update(super.getQueryContext().getSchema(), "egreso")
                        .addValue("statusbanco", null)
                        .addValue("tipodocumento", null)
                        .add(Restrictions.eq("id", cobro.getEgresoId()));
                super.executeUpdate(query);

                query = Query.delete(super.getQueryContext().getSchema(), "pagorealizado")
                        .add(Restrictions.eq("egreso_id", cobro.getEgresoId()));
                super.executeUpdate(query);
            }

        } else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
            // The count still includes the cobro about to be deleted, hence the decrement. With 2
            // collections, 1 remains, so the CFDI stays Abonada with tipodocumento Cobro. With 1
            // collection, 0 remain and both columns return to null.
            int cobrosPendientes = contarCobros(FilterBuilder.filterEq("e.ingreso_id", cobro.getIngresoId()));
            cobrosPendientes--;
            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", cobrosPendientes > 0 ? "Abonada" : null)
                    .addValue("tipodocumento", cobrosPendientes > 0 ? "Cobro" : null)
                    .add(Restrictions.eq("id", cobro.getIngresoId()));
            super.executeUpdate(query);

        } else if ("CfdisEmitidos".equals(cobro.getTipoDocumento())) {
            // The CFDI ids have to be read from cobrorealizadoorigen before those rows are deleted
            // below.
            List<Integer> cfdisEmitidos = getCollectionIds(cobro.getId());
            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.in("id", cfdisEmitidos));
            super.executeUpdate(query);

            query = Query.delete(super.getQueryContext().getSchema(), "cobrorealizadoorigen")
                    .add(Restrictions.eq("cobro_id", cobro.getId()));
            super.executeUpdate(query);

        } else if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
            // The received CFDI that validateCollection marked Devuelta returns to having no bank
            // status.
            query = Query.update(super.getQueryContext().getSchema(), "egreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", cobro.getEgresoId()));
            super.executeUpdate(query);

        } else if (!"Ninguno".equals(cobro.getTipoDocumento())) {
            throw new RuntimeException("El tipo de documento no se reconoce: " + cobro.getTipoDocumento());
        }

        // For a collection linked to an issued payment CFDI, the pagoingreso links are cleared.
        // That CFDI's status and tipodocumento are reset to null outright, without recounting
        // other collections linked to it.
        if (cobro.getEmitidoId() > 0) {
            query = Query.update(super.getQueryContext().getSchema(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("cobrorealizado_id", cobro.getId()));
            super.executeUpdate(query);

            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null)
                    .add(Restrictions.eq("id", cobro.getEmitidoId()));
            super.executeUpdate(query);
        }

        query = Query.delete(super.getQueryContext().getSchema(), "cobrorealizado")
                .add(Restrictions.eq("id", cobro.getId()));
        super.executeUpdate(query);
    }

    /**
     * Attaches an existing collection to the pagoingreso row pagoId, after checking that the
     * client of that row's ingreso matches the collection's client. The cobro's emitido_id is set
     * first so the count below includes it. Then the all-linked rule from insertCollection decides
     * whether the ingreso becomes Cobrada.
     */
    @Override
    public void linkCollection(int cobroRealId, int pagoId)
    {
        CobroRealizadoDto cobro = obtenerCobro(FilterBuilder.filterById(cobroRealId));
        Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
        // Only CxC collections without a payment CFDI can be linked. Factoraje ones are refused by
        // the tipodocumento check, even though insertCollection built them.
        Assert.isTrue(cobro.getEmitidoId() == 0, "El cobro ya fue asociado a su cfdi de pago");
        Assert.isTrue("CxC".equals(cobro.getTipoDocumento()), "El tipo de documento del cobro no es por una CxC");
        PagoIngresoDto pago = this.context.pagoIngresoDao().obtener(FilterBuilder.filterById(pagoId));
        Assert.notNull(pago, "El pagoingreso no existe con el id proporcionado");
        IngresoDto ingreso = this.context.ingresoDao().obtener(FilterBuilder.filterById(pago.getIngresoId()));
        // The client is compared with the ingreso that owns the pagoingreso. emitido_id then
        // stores that ingreso's id, not pagoId.
        Assert.isTrue(ingreso.getPersonaId() == cobro.getClienteId(),
                "El cliente del cfdi emitido de pago y el cobro realizado es diferente");

        Query query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("emitido_id", ingreso.getId())
                .add(Restrictions.eq("id", cobroRealId));
        super.executeUpdate(query);

        int cuentasAsociadas = this.context.pagoIngresoDao().contar(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()));
        int cuentasPagadas = contarCobros(FilterBuilder.filterEq("e.emitido_id", ingreso.getId()));

        if (cuentasAsociadas == cuentasPagadas) {
            query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                    .addValue("statusbanco", "Cobrada")
                    .addValue("tipodocumento", "CxC")
                    .add(Restrictions.eq("id", ingreso.getId()));
            super.executeUpdate(query);
        }

        query = Query.update(super.getQueryContext().getSchema(), "pagoingreso")
                .addValue("cobrorealizado_id", cobroRealId)
                .add(Restrictions.eq("id", pagoId));
        super.executeUpdate(query);
    }

    /**
     * Reverses linkCollection. The pagoingreso rows pointing at this cobro are read before any
     * change. Then the cobro's emitido_id is cleared, the payment CFDI's status and tipodocumento
     * are reset to null, and each listed row's cobrorealizado_id is cleared one by one.
     */
    @Override
    public void unlinkCollection(int cobroRealId)
    {
        CobroRealizadoDto cobro = obtenerCobro(FilterBuilder.filterById(cobroRealId));
        Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
        Assert.isTrue(cobro.getEmitidoId() > 0, "El cobro no ha sido asociado a su cfdi de pago");
        List<PagoIngresoDto> lista = this.context.pagoIngresoDao().buscar(
                FilterBuilder.filterEq("e.cobrorealizado_id", cobroRealId),
                null, -1, -1);

        Query query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("emitido_id", null)
                .add(Restrictions.eq("id", cobroRealId));
        super.executeUpdate(query);

        query = Query.update(super.getQueryContext().getSchema(), "ingreso")
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(Restrictions.eq("id", cobro.getEmitidoId()));
        super.executeUpdate(query);

        for (PagoIngresoDto dto : lista) {
            query = Query.update(super.getQueryContext().getSchema(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate(query);
        }
    }

    /**
     * Accounts for several collections in one póliza and returns its id. Every id must resolve,
     * none may already have a póliza, and none may fall in a closed month. Only then is the póliza
     * inserted, and its id written into every listed cobro. From then on the poliza guards in the
     * edit and delete methods refuse tax changes and deletion.
     */
    @Override
    public int postCollections(List<Integer> cobros, PolizaDto poliza,
                               List<PolizaMovimientoDto> movimientos)
    {
        Assert.notEmpty(cobros, "El listado de ids es inválido");
        List<CobroRealizadoDto> lista = buscarCobros(FilterBuilder.filterIn("e.id", cobros), null, -1, -1);
        // The fetch uses an IN filter, so an id with no matching row yields fewer rows than
        // requested and fails the size check.
        Assert.isTrue(lista.size() == cobros.size(), "Los cobros obtenidos no coinciden con los cobros proporcionados");
        for (CobroRealizadoDto cobro : lista) {
            Assert.isTrue(cobro.getPolizaId() == 0, "Algún cobro ya fué contabilizado");
            if (this.context.statusEjercicioDao().estaCerrado(cobro.getFechaPago())) {
                Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
            }
        }

        // The póliza is inserted only after every cobro has passed. Its id is then set on all
        // listed cobros in a single UPDATE with an IN restriction.
        int polizaId = this.context.polizaDao().insertar(poliza, movimientos);

        Query query = Query.update(super.getQueryContext().getSchema(), "cobrorealizado")
                .addValue("poliza_id", polizaId)
                .add(Restrictions.in("id", cobros));
        super.executeUpdate(query);
        return polizaId;
    }

    /**
     * Returns a string taken from the invoice of a collection's first movement. It requests a page
     * of size 1 and uses only that movement, throwing when the movement's account has no invoice.
     * A value under rf in the invoice's extra JSON takes precedence. Otherwise the CFDI XML is
     * loaded through DocumentFileCache, parsed with CfdiXml, and read from getDatosFiscales or
     * getInformacionFiscal, depending on the class returned.
     */
    @Override
    public String getCollectionFolio(int cobroId)
    {
        List<CuentaPorCobrarMovimientoDto> lista = searchCollections(FilterBuilder.filterEq("e.cobrorealizado_id", cobroId),
                null, 1, -1);
        CuentaPorCobrarMovimientoDto movimiento = lista.get(0);
        if (movimiento.getCuentaIngresoId() == 0) {
            throw new RuntimeException("Alguna CxC asociada al cobro no ha sido facturada");
        }
        IngresoDto ingreso = this.context.ingresoDao().obtener(FilterBuilder.filterById(movimiento.getCuentaIngresoId()));
        if (StringUtils.isNotBlank(ingreso.getExtra())) {
            JSONObject extra = new JSONObject(ingreso.getExtra());
            if (extra.has("rf")) {
                return extra.getString("rf");
            }
        }
        LicenseManager documento = CfdiXml.readCfdi(DocumentFileCache.getXmlFileForCompany(
                super.getQueryContext(), ingreso.getXmlId(), this.context.archivoDao()));
        if (documento instanceof ComprobantePrimario) {
            return ((ComprobantePrimario) documento).getDatosFiscales().getValor();
        }
        // Any document that is not a ComprobantePrimario is cast to ComprobanteSecundario, so a
        // document of another LicenseManager type throws ClassCastException here.
        return ((ComprobanteSecundario) documento).getInformacionFiscal().getValor();
    }

    /**
     * Counts collections that match the filters. It joins the same cli, emi, rec and pa aliases as
     * buscarCobros, so filters written for the list also work here, but not the ing, egr or pol
     * aliases.
     */
    @Override
    public int contarCobros(List<Filter> filtros)
    {
        Query query = Query.select(super.getQueryContext().getSchema(), "cobrorealizado as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
                .leftJoin("ingreso as pa", "pa.id", "e.emitido_id");
        applyFilters(query, filtros);
        return queryInt(query);
    }

    /**
     * Lists collections with client, bank account, póliza and payment CFDI data flattened into
     * each dto through column aliases. Every join is a left join, so a cobro with null references
     * still appears, with null fields. cfdiFechaExpedicion takes the expedition date of the linked
     * ingreso, or of the egreso when there is no ingreso.
     */
    @Override
    public List<CobroRealizadoDto> buscarCobros(List<Filter> filtros, List<Order> ordenes, int pageSize, int pageNumber)
    {
        // The poliza label joins ejercicio, a dash, periodo padded to two digits by to_char with
        // FM00, a colon and numero. For example, ejercicio E, periodo 3 and numero 12 give
        // E-03:12. Without a póliza the label is null.
        Query query = Query.select(super.getQueryContext().getSchema(), "cobrorealizado as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("e.ingreso_id", "ingresoId"))
                        .add(Projections.property("e.egreso_id", "egresoId"))
                        .add(Projections.property("cli.id", "clienteId"))
                        .add(Projections.property("cli.nombre", "clienteNombre"))
                        .add(Projections.property("cli.rfc", "clienteRfc"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.tipodocumento"))
                        .add(Projections.property("e.aplicapara"))
                        .add(Projections.property("e.acumulable"))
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
                        .add(Projections.property("e.extra"))
                        .add(Projections.property("pol.id", "polizaId"))
                        .add(Projections.free("case when pol.id is not null then pol.ejercicio::text || '-' || " +
                                "to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end", "poliza"))
                        .add(Projections.property("e.montomxn"))
                        .add(Projections.property("e.impuestosmxn"))
                        .add(Projections.property("pa.id", "emitidoId"))
                        .add(Projections.property("pa.modalidad", "emitidoModalidad"))
                        .add(Projections.property("pa.status", "emitidoStatus"))
                        .add(Projections.property("pa.fechaexpedicion", "emitidoFechaExpedicion"))
                        .add(Projections.property("pa.serie", "emitidoSerie"))
                        .add(Projections.property("pa.folio", "emitidoFolio"))
                        .add(Projections.property("pa.enviado", "emitidoEnviado"))
                        .add(Projections.property("pa.uuid", "emitidoUuid"))
                        .add(Projections.property("pa.xml_id", "emitidoXmlId"))
                        .add(Projections.property("e.movimientos"))
                        .add(Projections.property("e.comentarios"))
                        .add(Projections.free("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "cfdiFechaExpedicion"))
                )
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
                .leftJoin("ingreso as pa", "pa.id", "e.emitido_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
                .leftJoin("poliza as pol", "pol.id", "e.poliza_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filtros);
        applyOrders(query, ordenes);
        return super.queryList(query, new CobroRealizadoFilterOrder());
    }

    /**
     * Runs buscarCobros with no ordering and -1 for page size and number, and hands the list to
     * singleOrNull. Every lookup by id in this class goes through here, so the dto carries joined
     * fields such as polizaId and emitidoId.
     */
    public CobroRealizadoDto obtenerCobro(List<Filter> filtros)
    {
        List<CobroRealizadoDto> lista = buscarCobros(filtros, null, -1, -1);
        return singleOrNull(lista);
    }

    /**
     * Counts receivable movements, joining the account as cue and the collection as cob so filters
     * may name either. updateCollection uses it with a cuenta_id and parcialidad filter.
     */
    @Override
    public int countCollections(List<Filter> filtros)
    {
        Query query = Query.select(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentaporcobrar as cue", "cue.id", "e.cuenta_id")
                .leftJoin("cobrorealizado as cob", "cob.id", "e.cobrorealizado_id");
        applyFilters(query, filtros);
        return queryInt(query);
    }

    /**
     * Lists receivable movements with their account, the account's invoice (ing), the collection
     * (cob), its póliza and its payment CFDI. The aliases differ from buscarCobros: here emi is
     * the payment CFDI, while in buscarCobros emi is a bank account and pa the payment CFDI.
     * Filters therefore cannot be shared between the two.
     */
    @Override
    public List<CuentaPorCobrarMovimientoDto> searchCollections(List<Filter> filtros, List<Order> ordenes, int pageSize,
                                                                int pageNumber)
    {
        Query query = Query.select(super.getQueryContext().getSchema(), "cuentaporcobrarmovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("cue.id", "cuentaId"))
                        .add(Projections.property("cue.fecha", "cuentaFecha"))
                        .add(Projections.property("cue.concepto", "cuentaConcepto"))
                        .add(Projections.property("cue.total", "cuentaTotal"))
                        .add(Projections.property("cue.totalmxn", "cuentaTotalMxn"))
                        .add(Projections.property("ing.id", "cuentaIngresoId"))
                        .add(Projections.property("ing.serie", "cuentaIngresoSerie"))
                        .add(Projections.property("ing.folio", "cuentaIngresoFolio"))
                        .add(Projections.property("ing.metodopago", "cuentaIngresoMetodoPago"))
                        .add(Projections.property("ing.moneda", "cuentaIngresoMoneda"))
                        .add(Projections.property("ing.tipocambio", "cuentaIngresoTipoCambio"))
                        .add(Projections.property("ing.uuid", "cuentaIngresoUuid"))
                        .add(Projections.property("cue.venta_id", "cuentaVentaId"))
                        .add(Projections.property("ing.persona_id", "cuentaClienteId"))
                        .add(Projections.property("cue.polizapasivo_id", "cuentaPolizaPasivoId"))
                        .add(Projections.property("cue.polizacancelacion_id", "cuentaPolizaCancelacionId"))
                        .add(Projections.property("cob.id", "cobroRealizadoId"))
                        .add(Projections.property("cob.concepto", "cobroRealizadoConcepto"))
                        .add(Projections.property("cob.fechapago", "cobroRealizadoFecha"))
                        .add(Projections.property("cob.formapago", "cobroRealizadoForma"))
                        .add(Projections.property("cob.moneda", "cobroRealizadoMoneda"))
                        .add(Projections.property("cob.tipocambio", "cobroRealizadoTipoCambio"))
                        .add(Projections.property("cob.numerooperacion", "cobroRealizadoNumeroOperacion"))
                        .add(Projections.property("cob.monto", "cobroRealizadoMonto"))
                        .add(Projections.property("cob.montomxn", "cobroRealizadoMontoMxn"))
                        .add(Projections.property("cob.impuestosmxn", "cobroRealizadoImpuestosMxn"))
                        .add(Projections.property("pol.id", "cobroRealizadoPolizaId"))
                        .add(Projections.free("case when pol.id is not null then pol.ejercicio::text || '-' || " +
                                "to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end", "cobroRealizadoPoliza"))
                        .add(Projections.property("emi.id", "cobroRealizadoEmitidoId"))
                        .add(Projections.property("emi.serie", "cobroRealizadoEmitidoSerie"))
                        .add(Projections.property("emi.folio", "cobroRealizadoEmitidoFolio"))
                        .add(Projections.property("emi.uuid", "cobroRealizadoEmitidoUuid"))
                        .add(Projections.property("e.moneda"))
                        .add(Projections.property("e.tipocambio"))
                        .add(Projections.property("e.parcialidad"))
                        .add(Projections.property("e.saldoanterior"))
                        .add(Projections.property("e.importepagado"))
                        .add(Projections.property("e.saldoinsoluto"))
                )
                .leftJoin("cuentaporcobrar as cue", "cue.id", "e.cuenta_id")
                .leftJoin("ingreso as ing", "ing.id", "cue.ingreso_id")
                .leftJoin("cobrorealizado as cob", "cob.id", "e.cobrorealizado_id")
                .leftJoin("poliza as pol", "pol.id", "cob.poliza_id")
                .leftJoin("ingreso as emi", "emi.id", "cob.emitido_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filtros);
        applyOrders(query, ordenes);
        return super.queryList(query, new CuentaPorCobrarMovimientoFilterOrder());
    }

    /**
     * Same pattern as obtenerCobro, for movements: an unpaged search whose list is passed to
     * singleOrNull.
     */
    @Override
    public CuentaPorCobrarMovimientoDto findCollection(List<Filter> filtros)
    {
        List<CuentaPorCobrarMovimientoDto> lista = searchCollections(filtros, null, -1, -1);
        return singleOrNull(lista);
    }

    /**
     * Returns the ingreso ids linked to a collection through cobrorealizadoorigen, after asserting
     * the collection exists. removeCollection uses the list to reset those CFDIs.
     */
    @Override
    public List<Integer> getCollectionIds(int cobroId)
    {
        CobroRealizadoDto dto = obtenerCobro(FilterBuilder.filterById(cobroId));
        Assert.notNull(dto, "El cobro realizado no existe con el id proporcionado");
        Query query = Query.select(super.getQueryContext().getSchema(), "cobrorealizadoorigen as e")
                .setProjection(Projections.property("e.ingreso_id"))
                .add(Restrictions.eq("e.cobro_id", dto.getId()));
        return super.queryIntegers(query);
    }

    /**
     * Same lookup as getCollectionIds but projecting egreso_id. registerCollectionIds in this
     * class always writes that column as null.
     */
    @Override
    public List<Integer> getLinkedIds(int cobroId)
    {
        CobroRealizadoDto dto = obtenerCobro(FilterBuilder.filterById(cobroId));
        Assert.notNull(dto, "El cobro realizado no existe con el id proporcionado");
        Query query = Query.select(super.getQueryContext().getSchema(), "cobrorealizadoorigen as e")
                .setProjection(Projections.property("e.egreso_id"))
                .add(Restrictions.eq("e.cobro_id", dto.getId()));
        return super.queryIntegers(query);
    }

    /**
     * Untyped entry point: passes the raw filter list to obtenerCobro and returns its result as
     * Object.
     */
    @Override
    public Object obtenerCobroPorLista(List filtros)
    {
        return obtenerCobro(filtros);
    }
}
