/*
 * Stores, updates and reads the payments recorded against an ingreso, each with movements that
 * apply it to stamped ingresos. createIngreso and updateIngreso follow one order. First
 * validatePagos checks the input's shape. Then lookups through DAOs from the injected
 * EmpresaDataContext confirm the referenced bank accounts and related ingresos. Only after that
 * are rows written: the ingreso through its DAO, and pagos and movements through generated SQL
 * whose ids all come from ingreso_sequence. The find methods build left-joined selects filtered,
 * ordered and paged by the caller, and updateIngreso and deleteByIngresoId reuse them to load
 * existing rows.
 */
package com.belnovio.cofac.pagoegreso;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cfdi.catalog.CadenaCatalog;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.data.api.empresa.CuentaBancariaDao;
import com.belnovio.cofac.data.api.empresa.CfdiStamping;
import com.belnovio.cofac.data.api.empresa.cfdi.pago.PagoIngresoService;
import com.belnovio.cofac.data.mapper.empresa.cfdi.pago.PagoIngresoRowMapper;
import com.belnovio.cofac.mapper.pago.MovimientoPagoIngresoRowMapper;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * The unqualified helpers used throughout (getQueryContext for the dialect, queryInt,
 * queryIntegers, queryList, executeUpdate, applyFilters, applyOrders, singleOrNull) are inherited
 * from QueryDaoSupport, so every statement here runs through that superclass.
 */
public class PagoIngresoServiceImpl extends QueryDaoSupport implements PagoIngresoService {

    /**
     * Injected by Spring; each write method fetches its DAOs (ingreso, cuenta bancaria, cobro
     * realizado) from it at the start of every call instead of keeping them in fields.
     */
    @Autowired
    EmpresaDataContext dataContext;

    /**
     * Checks the shape of the input only, without any database access. A broken rule makes
     * Spring's Assert throw IllegalArgumentException with the given message, so the first failure
     * ends the call before the caller reaches any write.
     */
    private void validatePagos(List<PagoIngresoDto> pagos) {
        // A null or empty list fails here, so both write methods always have at least one pago to
        // store.
        Assert.notEmpty(pagos, "El listado de pagos es inválido");
        for (PagoIngresoDto pago : pagos) {
            Assert.notNull(pago, "El pago es nulo");
            Assert.notNull(pago.getFechaPago(), "La fecha de pago es inválida");
            // The forma de pago must be a code known to the FORMA_PAGO catalog; find giving null
            // means the code is unknown.
            Assert.notNull(CatalogConstants.FORMA_PAGO.find(pago.getFormaPago()), "La forma de pago es inválida");
            Assert.hasText(pago.getMoneda(), "La moneda es inválida");
            // The comparison is strictly greater than zero, so a monto of 0 is rejected.
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(pago.getMonto())), "El monto pagado es inválido");
            // The tipo cadena is optional: null, empty or blank skips the catalog check, and only
            // a non-blank value has to match CadenaCatalog.TIPO_CADENA.
            if (StringUtils.trimToNull(pago.getTipoCadena()) != null) {
                Assert.notNull(CadenaCatalog.TIPO_CADENA.find(pago.getTipoCadena()), "El tipo cadena de pago es inválido");
            }
            // Each pago needs at least one movement; the later loops over getMovs in both write
            // methods depend on this list being present.
            Assert.notEmpty(pago.getMovs(), "El pago debe tener al menos un documento relacionado");
            for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                // Ids and amounts are only range-checked here; whether the referenced ingreso
                // exists is checked later against the database by the write methods.
                Assert.isTrue(mov.getIngresoId() > 0, "El id del ingreso en un documento relacionado es inválido");
                Assert.isTrue(mov.getParcialidad() > 0, "La parcialidad debe ser mayor que cero");
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getSaldoAnterior())), "El saldo anterior debe ser mayor que cero");
                Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(mov.getImportePagado())), "El importe pagado debe ser mayor que cero");
                // Zero is accepted here while saldo anterior and importe pagado must be positive,
                // so a movement may leave nothing outstanding.
                Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(mov.getSaldoInsoluto())), "El saldo insoluto debe ser mayor o igual que cero");
            }
        }
    }

    /**
     * Stores a new ingreso with its pagos in two phases. First every reference is looked up and
     * asserted. Then the ingreso is created through the DAO, and its generated id becomes the
     * parent of each pago row. Returns that ingreso id.
     */
    @Override
    public int createIngreso(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdisRelacionados, List<PagoIngresoDto> pagos) {

        validatePagos(pagos);
        CfdiStamping ingresoDao = dataContext.ingresoDao();
        CuentaBancariaDao cuentaBancariaDao = dataContext.cuentaBancariaDao();
        // Existence checks run for every pago before anything is written, so a bad reference in
        // the last pago still stops the call before the ingreso is created.
        for (PagoIngresoDto pago : pagos) {
            // Debe existir la cuenta emisor
            if (pago.getCuentaEmisorId() > 0) {
                // Account ids of zero or below mean no account and are skipped; a positive id must
                // resolve to an existing row.
                Assert.notNull(
                        (CuentaBancariaDto) cuentaBancariaDao.findOne(FilterBuilder.filterById(pago.getCuentaEmisorId())),
                        "La cuenta bancaria del emisor no existe con el id proporcionado");
            }
            // Debe existir la cuenta receptor
            if (pago.getCuentaReceptorId() > 0) {
                Assert.notNull(
                        (CuentaBancariaDto) cuentaBancariaDao.findOne(FilterBuilder.filterById(pago.getCuentaReceptorId())),
                        "La cuenta bancaria del receptor no existe con el id proporcionado");
            }
            // Validación de los movimientos de pago
            for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                // Each related document must be an existing ingreso with a positive xml id; one
                // without it fails the second assert as not stamped.
                IngresoDto ingresoRelacionado = ingresoDao.findOne(FilterBuilder.filterById(mov.getIngresoId()));
                Assert.notNull(ingresoRelacionado, "El CFDI emitido de un documento relacionado no existe con el id proporcionado");
                Assert.isTrue(ingresoRelacionado.getXmlId() > 0, "El CFDI emitido de un documento relacionado no ha sido timbrado");
            }
            // Si tiene un cobro realizado por insertar, entonces debe existir el cobro
            if (pago.getCobroRealizadoId() > 0) {
                // A positive cobro realizado id must match an existing cobro, because further down
                // that cobro is marked as emitted by this ingreso.
                Assert.notNull(
                        (CobroRealizadoDto) dataContext.cobroRealizadoDao().findOne(FilterBuilder.filterById(pago.getCobroRealizadoId())),
                        "El cobro realizado no existe con el id proporcionado: "+pago.getCobroRealizadoId());
            }
        }
        // Almacena el CFDI Ingreso
        int ingresoId = ingresoDao.create(ingreso, partidas, cfdisRelacionados);
        // Almacena los pagos
        for (PagoIngresoDto pago : pagos) {
            // Pago and movement ids are both drawn from ingreso_sequence, one draw per inserted
            // row, right before its insert.
            int pagoId = queryInt(Query.fromSequence(getQueryContext().getDialect(), "ingreso_sequence"));
            // Optional text fields are trimmed to null, so blank strings are stored as NULL.
            // Account and cobro ids of zero or below are stored as NULL rather than 0.
            executeUpdate(Query.insert(getQueryContext().getDialect(), "pagoingreso")
                    .addValue("id", pagoId)
                    .addValue("ingreso_id", ingresoId)
                    .addValue("fechapago", pago.getFechaPago())
                    .addValue("formapago", pago.getFormaPago())
                    .addValue("moneda", pago.getMoneda())
                    .addValue("tipocambio", pago.getTipoCambio())
                    .addValue("monto", pago.getMonto())
                    .addValue("numerooperacion", StringUtils.trimToNull(pago.getNumeroOperacion()))
                    .addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId(): null)
                    .addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null)
                    .addValue("tipocadena", StringUtils.trimToNull(pago.getTipoCadena()))
                    .addValue("certificadopago", StringUtils.trimToNull(pago.getCertificadoPago()))
                    .addValue("cadenapago", StringUtils.trimToNull(pago.getCadenaPago()))
                    .addValue("sellopago", StringUtils.trimToNull(pago.getSelloPago()))
                    .addValue("impuestos", StringUtils.trimToNull(pago.getImpuestos()))
                    .addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId() : null)
            );
            // Movements are inserted after their pago so that each can carry the freshly drawn
            // pagoId as its parent.
            for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                int movId = queryInt(Query.fromSequence(getQueryContext().getDialect(), "ingreso_sequence"));
                executeUpdate(Query.insert(getQueryContext().getDialect(), "movimientopagoingreso")
                        .addValue("id", movId)
                        .addValue("pagoingreso_id", pagoId)
                        .addValue("ingreso_id", mov.getIngresoId())
                        .addValue("tipocambio", mov.getTipoCambio())
                        .addValue("parcialidad", mov.getParcialidad())
                        .addValue("saldoanterior", mov.getSaldoAnterior())
                        .addValue("importepagado", mov.getImportePagado())
                        .addValue("saldoinsoluto", mov.getSaldoInsoluto())
                        .addValue("objetoimpuesto", StringUtils.trimToNull(mov.getObjetoImpuesto()))
                        .addValue("impuestos", StringUtils.trimToNull(mov.getImpuestos()))
                );
            }
            // Si el pago tiene un cobro realizado asociado, marcar dicho cobro como emitido
            if (pago.getCobroRealizadoId() > 0) {
                // Setting emitido_id to the new ingreso id is what the completion count below
                // reads back through cobroRealizadoDao.
                executeUpdate(Query.update(getQueryContext().getDialect(), "cobrorealizado")
                    .addValue("emitido_id", ingresoId)
                    .add(Restrictions.eq("id", pago.getCobroRealizadoId())));
            }
        }
        // Verifica si ya se completó la aplicación de pagos con respecto a todos los cobros realizados del ingreso
        if (countPagos(FilterBuilder.filterEq("e.ingreso_id", ingresoId)) == dataContext.cobroRealizadoDao().count(FilterBuilder.filterEq("e.emitido_id", ingresoId))) {
            // Reached only when the number of pago rows under this ingreso equals the number of
            // cobros whose emitido_id points at it. For example, two pagos where only one carries
            // a cobro id give 2 against 1 and leave the ingreso untouched. Two pagos each with its
            // own cobro give 2 against 2, and the ingreso is set to Cobrada with tipo documento
            // CxC.
            executeUpdate(Query.update(getQueryContext().getDialect(), "ingreso")
                    .addValue("statusbanco", "Cobrada")
                    .addValue("tipodocumento", "CxC")
                    .add(Restrictions.eq("id", ingresoId)));
        }
        return ingresoId;
    }

    /**
     * Rewrites an ingreso and reconciles its pagos. After the same validation as createIngreso, it
     * loads each incoming pago that has a positive id, with its stored movements. It then updates
     * the ingreso through the DAO and walks the incoming list. Known pagos and movements get only
     * their changed columns updated, unmatched ones are inserted, and stored movements the
     * incoming pago no longer lists are deleted.
     */
    @Override
    public void updateIngreso(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdisRelacionados, List<PagoIngresoDto> pagos) {

        // Se valida que los pagos sean válidos
        validatePagos(pagos);

        // Para validaciones adicionales
        CfdiStamping ingresoDao = dataContext.ingresoDao();
        CuentaBancariaDao cuentaBancariaDao = dataContext.cuentaBancariaDao();

        // Propiedades para verificar actualizaciones de pagos
        final Map<Integer, PagoIngresoDto> pagosDb = new HashMap<>();
        // Keyed by pago id; each value maps movement id to the stored movement. Entries are
        // removed as incoming movements are matched, so what remains afterwards is the set to
        // delete.
        final Map<Integer, Map<Integer, MovimientoPagoIngresoDto>> movsDb = new HashMap<>();

        // Se valida que todas las nuevas cuentas bancarias emisoras y receptoras ya existan.
        // Se valida que todos los documentos relacionados ya existan
        for (PagoIngresoDto pago : pagos) {

            // Debe existir la cuenta emisor
            if (pago.getCuentaEmisorId() > 0) {
                Assert.notNull(
                        (CuentaBancariaDto) cuentaBancariaDao.findOne(FilterBuilder.filterById(pago.getCuentaEmisorId())),
                        "La cuenta bancaria del emisor no existe con el id proporcionado");
            }
            // Debe existir la cuenta receptor
            if (pago.getCuentaReceptorId() > 0) {
                Assert.notNull(
                        (CuentaBancariaDto) cuentaBancariaDao.findOne(FilterBuilder.filterById(pago.getCuentaReceptorId())),
                        "La cuenta bancaria del receptor no existe con el id proporcionado");
            }
            // Validar que todos los documentos relacionados existen
            for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                IngresoDto ingresoRelacionado = ingresoDao.findOne(FilterBuilder.filterById(mov.getIngresoId()));
                Assert.notNull(ingresoRelacionado, "El CFDI emitido de un documento relacionado no existe con el id proporcionado");
                Assert.isTrue(ingresoRelacionado.getXmlId() > 0, "El CFDI emitido de un documento relacionado no ha sido timbrado");
            }

            // Si tiene id el pago, se busca en la lista de pagos existentes
            if (pago.getId() > 0) {
                // An incoming pago with a positive id must already exist; a lookup that finds no
                // row fails the assert before anything is written.
                PagoIngresoDto pagoDb = findPago(FilterBuilder.filterById(pago.getId()));
                Assert.notNull(pagoDb, "El pago no existe con el id proporcionado");
                // Se busca la lista de movimientos
                List<MovimientoPagoIngresoDto> movsExistentes = findMovimientos(
                        FilterFactory.toList(new Filter[]{FilterFactory.eq("e.pagoingreso_id", pagoDb.getId())}),
                        null, -1, -1);
                // A stored pago without any movements is treated as an error, since both write
                // paths always insert at least one movement per pago.
                Assert.notEmpty(movsExistentes, "El pago no regresó ningún documento relacionado");
                // Se agrega el merge mapa
                Map<Integer, MovimientoPagoIngresoDto> movsDBMap = new HashMap<>();
                // Indexing by movement id lets the update loop match incoming movements directly
                // and leaves the unmatched ones behind for deletion.
                for (MovimientoPagoIngresoDto movDB : movsExistentes) {
                    movsDBMap.put(movDB.getId(), movDB);
                }
                pagosDb.put(pagoDb.getId(), pagoDb);
                movsDb.put(pagoDb.getId(), movsDBMap);
            }
        }
        // En este punto, se tiene el mapa de pagosDb y movsDB

        // Se actualiza el Ingreso principal
        ingresoDao.update(ingreso, partidas, cfdisRelacionados);

        // Se itera sobre los pagos para insertar o actualizar cada uno
        for (PagoIngresoDto pago : pagos) {
            // remove rather than get, so a stored pago is consumed by its first match. An incoming
            // id of zero or below never has an entry and falls into the insert branch.
            PagoIngresoDto pagoDb = pagosDb.remove(pago.getId());
            if (pagoDb != null) {
                // El pago existe y se va a actualizar
                Query pagoUpdate = Query.update(getQueryContext().getDialect(), "pagoingreso");
                // Helper.isDiff decides, field by field, whether the incoming value differs from
                // the stored one, and only those columns are added to the statement.
                if (Helper.isDiff(pagoDb.getFechaPago(), pago.getFechaPago())) {
                    pagoUpdate.addValue("fechapago", pago.getFechaPago());
                }
                if (Helper.isDiff(pagoDb.getFormaPago(), pago.getFormaPago())) {
                    pagoUpdate.addValue("formapago", pago.getFormaPago());
                }
                if (Helper.isDiff(pagoDb.getMoneda(), pago.getMoneda())) {
                    pagoUpdate.addValue("moneda", pago.getMoneda());
                }
                if (Helper.isDiff(pagoDb.getTipoCambio(), pago.getTipoCambio())) {
                    pagoUpdate.addValue("tipocambio", pago.getTipoCambio());
                }
                if (Helper.isDiff(pagoDb.getMonto(), pago.getMonto())) {
                    pagoUpdate.addValue("monto", pago.getMonto());
                }
                if (Helper.isDiff(pagoDb.getNumeroOperacion(), pago.getNumeroOperacion())) {
                    pagoUpdate.addValue("numerooperacion", pago.getNumeroOperacion());
                }
                // A change to an id of zero or below writes NULL, the same encoding the insert
                // path uses for a missing account or cobro.
                if (pagoDb.getCuentaEmisorId()!=pago.getCuentaEmisorId()) {
                    pagoUpdate.addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null);
                }
                if (pagoDb.getCuentaReceptorId()!=pago.getCuentaReceptorId()) {
                    pagoUpdate.addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null);
                }
                if (Helper.isDiff(pagoDb.getTipoCadena(), pago.getTipoCadena())) {
                    pagoUpdate.addValue("tipocadena", pago.getTipoCadena());
                }
                if (Helper.isDiff(pagoDb.getCertificadoPago(), pago.getCertificadoPago())) {
                    pagoUpdate.addValue("certificadopago", pago.getCertificadoPago());
                }
                if (Helper.isDiff(pagoDb.getCadenaPago(), pago.getCadenaPago())) {
                    pagoUpdate.addValue("cadenapago", pago.getCadenaPago());
                }
                if (Helper.isDiff(pagoDb.getSelloPago(), pago.getSelloPago())) {
                    pagoUpdate.addValue("sellopago", pago.getSelloPago());
                }
                if (Helper.isDiff(pagoDb.getImpuestos(), pago.getImpuestos())) {
                    pagoUpdate.addValue("impuestos", pago.getImpuestos());
                }
                if (pagoDb.getCobroRealizadoId()!=pago.getCobroRealizadoId()) {
                    pagoUpdate.addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId() : null);
                }
                // The id restriction and the statement are added only when at least one column
                // changed, so an unchanged pago sends no UPDATE.
                if (pagoUpdate.getValues().size() > 0) {
                    pagoUpdate.add(Restrictions.eq("id", pago.getId()));
                    executeUpdate(pagoUpdate);
                }
                // Se itera en sobre los movimientos
                Map<Integer, MovimientoPagoIngresoDto> movsDBMap = movsDb.get(pago.getId());
                // Incoming movements are matched by id only against this pago's stored movements.
                // An id of zero, or one stored under a different pago, finds no match and is
                // inserted as new.
                for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                    // Removing the match marks it as kept; whatever is still in the map after this
                    // loop is deleted below.
                    MovimientoPagoIngresoDto movDb = movsDBMap.remove(mov.getId());
                    if (movDb != null) {
                        Query movUpdate = Query.update(getQueryContext().getDialect(), "movimientopagoingreso");
                        if (Helper.isDiff(movDb.getTipoCambio(), mov.getTipoCambio())) {
                            movUpdate.addValue("tipocambio", mov.getTipoCambio());
                        }
                        if (movDb.getParcialidad() != mov.getParcialidad()) {
                            movUpdate.addValue("parcialidad", mov.getParcialidad());
                        }
                        if (Helper.isDiff(movDb.getSaldoAnterior(), mov.getSaldoAnterior())) {
                            movUpdate.addValue("saldoanterior", mov.getSaldoAnterior());
                        }
                        if (Helper.isDiff(movDb.getImportePagado(), mov.getImportePagado())) {
                            movUpdate.addValue("importepagado", mov.getImportePagado());
                        }
                        if (Helper.isDiff(movDb.getSaldoInsoluto(), mov.getSaldoInsoluto())) {
                            movUpdate.addValue("saldoinsoluto", mov.getSaldoInsoluto());
                        }
                        // An existing movement may be pointed at a different ingreso. That ingreso
                        // was already checked, in the first loop, to exist and be stamped.
                        if (movDb.getIngresoId() != mov.getIngresoId()) {
                            movUpdate.addValue("ingreso_id", mov.getIngresoId());
                        }
                        if (Helper.isDiff(movDb.getObjetoImpuesto(), mov.getObjetoImpuesto())) {
                            movUpdate.addValue("objetoimpuesto", mov.getObjetoImpuesto());
                        }
                        if (Helper.isDiff(movDb.getImpuestos(), mov.getImpuestos())) {
                            movUpdate.addValue("impuestos", mov.getImpuestos());
                        }
                        if (movUpdate.getValues().size() > 0) {
                            movUpdate.add(Restrictions.eq("id", mov.getId()));
                            executeUpdate(movUpdate);
                        }
                    } else {
                        // El movimiento no existia, se inserta
                        int movIdNew = queryInt(Query.fromSequence(getQueryContext().getDialect(), "ingreso_sequence"));
                        // New movements of an existing pago are attached to the incoming pago id,
                        // which the first loop confirmed exists.
                        executeUpdate(Query.insert(getQueryContext().getDialect(), "movimientopagoingreso")
                                .addValue("id", movIdNew)
                                .addValue("pagoingreso_id", pago.getId())
                                .addValue("ingreso_id", mov.getIngresoId())
                                .addValue("tipocambio", mov.getTipoCambio())
                                .addValue("parcialidad", mov.getParcialidad())
                                .addValue("saldoanterior", mov.getSaldoAnterior())
                                .addValue("importepagado", mov.getImportePagado())
                                .addValue("saldoinsoluto", mov.getSaldoInsoluto())
                                .addValue("objetoimpuesto", StringUtils.trimToNull(mov.getObjetoImpuesto()))
                                .addValue("impuestos", StringUtils.trimToNull(mov.getImpuestos()))
                        );
                    }
                }
                // Runs only after all incoming movements were processed, so the map now holds just
                // the stored movements the caller dropped from this pago.
                for (MovimientoPagoIngresoDto movDb : movsDBMap.values()) {
                    // Elimina el movimiento que ya no aplica
                    executeUpdate(Query.delete(getQueryContext().getDialect(), "movimientopagoingreso")
                            .add(Restrictions.eq("id", movDb.getId()))
                    );
                }

            } else {
                // El pago no existia, se inserta
                int pagoNewId = queryInt(Query.fromSequence(getQueryContext().getDialect(), "ingreso_sequence"));
                // A pago with no stored match is inserted under ingreso.getId(), so the incoming
                // ingreso must carry its id. Columns are encoded as in createIngreso.
                executeUpdate(Query.insert(getQueryContext().getDialect(), "pagoingreso")
                        .addValue("id", pagoNewId)
                        .addValue("ingreso_id", ingreso.getId())
                        .addValue("fechapago", pago.getFechaPago())
                        .addValue("formapago", pago.getFormaPago())
                        .addValue("moneda", pago.getMoneda())
                        .addValue("tipocambio", pago.getTipoCambio())
                        .addValue("monto", pago.getMonto())
                        .addValue("numerooperacion", StringUtils.trimToNull(pago.getNumeroOperacion()))
                        .addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId(): null)
                        .addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId(): null)
                        .addValue("tipocadena", StringUtils.trimToNull(pago.getTipoCadena()))
                        .addValue("certificadopago", StringUtils.trimToNull(pago.getCertificadoPago()))
                        .addValue("cadenapago", StringUtils.trimToNull(pago.getCadenaPago()))
                        .addValue("sellopago", StringUtils.trimToNull(pago.getSelloPago()))
                        .addValue("impuestos", StringUtils.trimToNull(pago.getImpuestos()))
                        .addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId(): null)
                );
                // Every movement of a new pago is inserted with a fresh sequence id and the new
                // pago as parent; any movement ids in the input are ignored here.
                for (MovimientoPagoIngresoDto mov : pago.getMovs()) {
                    // El movimiento no existia, se inserta
                    int movNewId = queryInt(Query.fromSequence(getQueryContext().getDialect(), "ingreso_sequence"));
                    executeUpdate(Query.insert(getQueryContext().getDialect(), "movimientopagoingreso")
                            .addValue("id", movNewId)
                            .addValue("pagoingreso_id", pagoNewId)
                            .addValue("ingreso_id", mov.getIngresoId())
                            .addValue("tipocambio", mov.getTipoCambio())
                            .addValue("parcialidad", mov.getParcialidad())
                            .addValue("saldoanterior", mov.getSaldoAnterior())
                            .addValue("importepagado", mov.getImportePagado())
                            .addValue("saldoinsoluto", mov.getSaldoInsoluto())
                            .addValue("objetoimpuesto", StringUtils.trimToNull(mov.getObjetoImpuesto()))
                            .addValue("impuestos", StringUtils.trimToNull(mov.getImpuestos()))
                    );
                }
            }
        }

        // Los pagos que se quedaron en la lista de pagosDb no aplicaron más. Se eliminan
        for (PagoIngresoDto pago : pagosDb.values()) {
            // Elimina movimientos del pago
            executeUpdate(Query.delete(getQueryContext().getDialect(), "movimientopagoingreso")
                    .add(Restrictions.eq("pagoingreso_id", pago.getId()))
            );
            // Elimina el pago
            executeUpdate(Query.delete(getQueryContext().getDialect(), "pagoingreso")
                    .add(Restrictions.eq("id", pago.getId()))
            );
        }
    }

    /**
     * Removes every pago of an ingreso together with its movements; the ingreso row and cobro
     * realizado rows are not touched by this method.
     */
    @Override
    public void deleteByIngresoId(int ingresoId) {
        // Ids of zero or below are rejected before any query runs.
        Assert.isTrue(ingresoId > 0, "El id del ingreso es inválido");
        // Pagos are loaded first because movement rows are tied to a pago id, not directly to the
        // ingreso being cleared.
        List<PagoIngresoDto> pagos = findPagos(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.ingreso_id", ingresoId)}), null, -1, -1);
        for (PagoIngresoDto pago : pagos) {
            // Movements are deleted before their pago so that no movement is left pointing at a
            // removed pagoingreso row.
            executeUpdate(Query.delete(getQueryContext().getDialect(), "movimientopagoingreso")
                    .add(Restrictions.eq("pagoingreso_id", pago.getId()))
            );
            executeUpdate(Query.delete(getQueryContext().getDialect(), "pagoingreso")
                    .add(Restrictions.eq("id", pago.getId()))
            );
        }
    }

    /**
     * Returns the movements that apply payments to the given ingreso, highest parcialidad first.
     * Movements whose pago belongs to a cancelled ingreso are left out.
     */
    @Override
    public List<MovimientoPagoIngresoDto> findMovimientosByIngresoId(int ingresoId) {
        List<MovimientoPagoIngresoDto> movIngresos;
        // Filters on the movement's ingreso_id, the document being paid, while the cancellation
        // check below looks at the ingreso that owns each pago.
        movIngresos = findMovimientos(FilterBuilder.filterEq("e.ingreso_id", ingresoId), Order.toList(new Order[]{Order.desc("e.parcialidad")}), -1, -1);
        // Returning early also avoids building an IN restriction from an empty id list.
        if (movIngresos.size()==0) {
            return Collections.emptyList();
        }
        // Obtiene la lista de ids de los pagos
        List<Integer> pagoIds = new ArrayList<>();
        // Ids can repeat when one pago has several movements for this ingreso.
        for (MovimientoPagoIngresoDto movIngreso : movIngresos) {
            pagoIds.add(movIngreso.getPagoIngresoId());
        }
        // Obtiene la lista de los pagos que no están cancelados
        List<Integer> pagosOk = queryIntegers(Query.select(getQueryContext().getDialect(), "pagoingreso as e")
                .setProjection(Projections.property("e.id"))
                .add(Restrictions.in("e.id", pagoIds))
                .add(Restrictions.not(Restrictions.eq("ing.status", "Cancelado")))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id"));
        // Obtiene la lista de los movimientos que están en la lista de pagos OK
        List<MovimientoPagoIngresoDto> movsOk = new ArrayList<>();
        // Filtering the already sorted list keeps the descending parcialidad order. For example,
        // movements with parcialidad 3, 2 and 1 from pagos 10, 11 and 12 come back as 3 and 1 when
        // pago 11 belongs to a cancelled ingreso.
        for (MovimientoPagoIngresoDto movIngreso : movIngresos) {
            // contains scans pagosOk linearly for each movement.
            if (pagosOk.contains(movIngreso.getPagoIngresoId())) {
                movsOk.add(movIngreso);
            }
        }
        return movsOk;
    }

    /**
     * Uses the same emisor and receptor joins as findPagos, so filters on the emi and rec aliases
     * work for both. createIngreso calls it with an e.ingreso_id filter to count the pagos of one
     * ingreso.
     */
    @Override
    public int countPagos(List<Filter> filters) {
        Query query = Query.select(getQueryContext().getDialect(), "pagoingreso as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<PagoIngresoDto> findPagos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // All four joins are left joins, so a pago without accounts is still returned. The persona
        // join goes through ing.persona_id, so persona columns can only be filled when the pago's
        // ingreso row is found.
        Query query = Query.select(getQueryContext().getDialect(), "pagoingreso as e")
                .setProjection(
                        Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("ing.id", "ingresoId"))
                            .add(Projections.property("per.id", "ingresoPersonaId"))
                            .add(Projections.property("per.nombre", "ingresoPersonaNombre"))
                            .add(Projections.property("ing.status", "ingresoStatus"))
                            .add(Projections.property("ing.fechaexpedicion", "ingresoFechaExpedicion"))
                            .add(Projections.property("ing.serie", "ingresoSerie"))
                            .add(Projections.property("ing.folio", "ingresoFolio"))
                            .add(Projections.property("ing.uuid", "ingresoUuid"))
                            .add(Projections.property("e.fechapago"))
                            .add(Projections.property("e.formapago"))
                            .add(Projections.property("e.moneda"))
                            .add(Projections.property("e.tipocambio"))
                            .add(Projections.property("e.monto"))
                            .add(Projections.property("e.numerooperacion"))
                            .add(Projections.property("emi.id", "cuentaEmisorId"))
                            .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
                            .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
                            .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
                            .add(Projections.property("rec.id", "cuentaReceptorId"))
                            .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
                            .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
                            .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
                            .add(Projections.property("e.tipocadena"))
                            .add(Projections.property("e.certificadopago"))
                            .add(Projections.property("e.cadenapago"))
                            .add(Projections.property("e.sellopago"))
                            .add(Projections.property("e.impuestos"))
                            .add(Projections.property("e.cobrorealizado_id", "cobroRealizadoId"))
                    )
                .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
                .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .leftJoin("persona as per", "per.id", "ing.persona_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Caller filters and orders may refer to any of the aliases e, emi, rec, ing and per
        // declared above.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new PagoIngresoRowMapper());
    }

    /**
     * Calls findPagos with 0, 0 as paging and reduces the result to one DTO or null; updateIngreso
     * uses it to confirm that an incoming pago id exists.
     */
    public PagoIngresoDto findPago(List<Filter> filters) {
        return singleOrNull(findPagos(filters, null, 0, 0));
    }

    /**
     * Joins ingreso as ing so that count filters can use the same ing alias as findMovimientos.
     */
    @Override
    public int countMovimientos(List<Filter> filters) {
        Query query = Query.select(getQueryContext().getDialect(), "movimientopagoingreso as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * The related ingreso is left-joined as ing to add its modalidad, uuid, serie, folio, método
     * de pago and moneda. ingresoId is projected from ing.id rather than from e.ingreso_id.
     */
    @Override
    public List<MovimientoPagoIngresoDto> findMovimientos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getQueryContext().getDialect(), "movimientopagoingreso as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.pagoingreso_id", "pagoIngresoId"))
                                .add(Projections.property("ing.id", "ingresoId"))
                                .add(Projections.property("ing.modalidad", "ingresoModalidad"))
                                .add(Projections.property("ing.uuid", "ingresoUuid"))
                                .add(Projections.property("ing.serie", "ingresoSerie"))
                                .add(Projections.property("ing.folio", "ingresoFolio"))
                                .add(Projections.property("ing.metodopago", "ingresoMetodoPago"))
                                .add(Projections.property("ing.moneda", "ingresoMoneda"))
                                .add(Projections.property("e.tipocambio", "tipoCambio"))
                                .add(Projections.property("e.parcialidad"))
                                .add(Projections.property("e.saldoanterior"))
                                .add(Projections.property("e.importepagado"))
                                .add(Projections.property("e.saldoinsoluto"))
                                .add(Projections.property("e.objetoimpuesto"))
                                .add(Projections.property("e.impuestos"))
                )
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new MovimientoPagoIngresoRowMapper());
    }

    /**
     * Single-row variant of findMovimientos with 0, 0 paging, built the same way as findPago.
     */
    @Override
    public MovimientoPagoIngresoDto findMovimiento(List<Filter> filters) {
        return singleOrNull(findMovimientos(filters, null, 0, 0));
    }

    // Generic single-result lookup, answered with a pago
    @Override
    public Object findOne(List list) {
        // The untyped list reaches findPago through an unchecked conversion, so its elements are
        // used as Filter objects.
        return findPago(list);
    }

}
