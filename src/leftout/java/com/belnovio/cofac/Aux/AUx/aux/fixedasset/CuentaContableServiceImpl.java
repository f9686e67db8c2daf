/*
 * Maintains a chart of accounts in the cuentacontable table, together with a closure table
 * (cuentacontable_ancestro) that lists every ancestor of each account, and the links between
 * accounts and journal movements (polizamovimiento, polizamov_cuenta). Create and update both run
 * validate first, then load existing rows through find, which wraps list, to enforce a unique
 * account number and to ensure that no account flagged mayor sits below another mayor account.
 * Creating an account copies its parent's ancestor rows and clears the parent's afectable flag.
 * Deleting the last subaccount restores that flag. Moving movements rebuilds their account links
 * from the target's ancestors. The injected company context supplies the stored account-number
 * format and the journal-entry service.
 */
package com.belnovio.cofac.Aux.AUx.aux.fixedasset;

import com.belnovio.cofac.accounting.CuentaContableDao;
import com.belnovio.cofac.accounting.JournalEntryService;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.partida.CuentaContableRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.querier.value.ValueParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Every statement is built against getQueryContext().getSchema(), so all tables read and written
 * here belong to the schema of the current query context.
 */
public class CuentaContableServiceImpl extends QueryDaoSupport implements CuentaContableDao {
    /**
     * Company context used here only for the configuration store, which holds the account-number
     * format, and for the journal-entry service that looks up movements.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Shared precondition check for create and update. Spring's Assert throws
     * IllegalArgumentException with the given message, so a failure stops the call before anything
     * is written. Naturaleza and tipo are compared case-sensitively against fixed literals, so a
     * lowercase 'deudora' is rejected.
     */
    private void validate(CuentaContableDto cuentaContableDto) {
        Assert.notNull(cuentaContableDto, "El dto es nulo");
        Assert.hasText(cuentaContableDto.getCuenta(), "El número de la cuenta es inválido");
        Assert.hasText(cuentaContableDto.getNombre(), "El nombre de la cuenta es inválido");
        Assert.isTrue(cuentaContableDto.getNivel() > 0, "El nivel debe ser mayor que cero");
        Assert.isTrue("Deudora".equals(cuentaContableDto.getNaturaleza()) || "Acreedora".equals(cuentaContableDto.getNaturaleza()), "La naturaleza debe ser deudora o acredora");
        Assert.isTrue("Activo".equals(cuentaContableDto.getTipo()) || "Pasivo".equals(cuentaContableDto.getTipo()) || "Capital".equals(cuentaContableDto.getTipo()) || "Resultados".equals(cuentaContableDto.getTipo()) || "Orden".equals(cuentaContableDto.getTipo()) || "Complementaria".equals(cuentaContableDto.getTipo()), "El tipo de la cuenta contable es inválido");
        Assert.notNull(cuentaContableDto.getRegistro(), "La fecha de registro es inválida");
    }

    @Override
    public int create(CuentaContableDto cuentaContableDto) {
        validate(cuentaContableDto);
        // A new account must arrive with id 0, because its real id is drawn from the sequence
        // below.
        Assert.isTrue(cuentaContableDto.getId() == 0, "El id debe ser 0");
        // Account numbers are unique. find returns null only when no row has this cuenta, so any
        // existing match aborts the insert.
        Assert.isNull(find(FilterFactory.toList(FilterFactory.eq("e.cuenta", cuentaContableDto.getCuenta()))), "El número de cuenta '" + cuentaContableDto.getCuenta() + "' ya está suendo utilizado");
        CuentaContableDto padreDto = null;

        // Validar que el padre exista
        if (cuentaContableDto.getSubcuentaDeId() > 0) {
            padreDto = find(FilterFactory.toList(FilterFactory.eq("e.id", cuentaContableDto.getSubcuentaDeId())));
            Assert.notNull(padreDto, "La 'subcuenta de' no existe con el id proporcionado");
            // Only an account flagged mayor needs the chain check, because a mayor account may not
            // sit below another mayor account at any depth.
            if (cuentaContableDto.isMayor()) {
                // Validar que el padre no sea mayor, es decir, si el padre es mayor, no se puede agregar
                Assert.isTrue(padreDto.isMayor() == false, "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");

                // At level 2 the parent is a top-level account, which gets no ancestor rows in
                // create, so checking the parent alone is enough. From level 3 on, the parent's
                // own ancestors are read from the closure table and each is checked as well.
                if (cuentaContableDto.getNivel() > 2) {
                    List<Integer> ancestros = queryIntegers(Query.select(getQueryContext().getSchema(), "cuentacontable_ancestro")
                            .setProjection(Projections.property("ancestro_id"))
                            .add(Restrictions.eq("cuenta_id", padreDto.getId()))
                            .orderAsc("nivel"));

                    for (Integer ancestroId : ancestros) {
                        // Each ancestor is loaded with its own query, one per ancestor.
                        Assert.isTrue(find(FilterBuilder.filterById(ancestroId)).isMayor() == false, "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
                    }
                }
            }
        }

        // Names longer than 128 characters are cut to 128 rather than rejected, and the caller's
        // DTO is changed in place.
        if (StringUtils.length(cuentaContableDto.getNombre()) > 128) {
            cuentaContableDto.setNombre(StringUtils.substring(cuentaContableDto.getNombre(), 0, 128));
        }

        // The id is taken from cofac_sequence before the insert, so the same value serves as the
        // row id, as cuenta_id in the ancestor rows and as the return value.
        int nextId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
        // A new account always starts afectable=true because it has no subaccounts yet.
        // subcuentade_id is null for a top-level account.
        executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentacontable")
                .addValue("id", nextId)
                .addValue("cuenta", cuentaContableDto.getCuenta())
                .addValue("nombre", cuentaContableDto.getNombre())
                .addValue("subcuentade_id", padreDto != null ? padreDto.getId() : null)
                .addValue("nivel", cuentaContableDto.getNivel())
                .addValue("naturaleza", cuentaContableDto.getNaturaleza())
                .addValue("tipo", cuentaContableDto.getTipo())
                .addValue("mayor", cuentaContableDto.isMayor())
                .addValue("registro", cuentaContableDto.getRegistro())
                .addValue("inactiva", cuentaContableDto.isInactiva())
                .addValue("codigoAgrupador", cuentaContableDto.getCodigoAgrupador())
                .addValue("codigoAgrupadorNombre", cuentaContableDto.getCodigoAgrupadorNombre())
                .addValue("afectable", true)
        );

        // insertar las cuentas ancestro si no es una cuenta de primer nivel
        if (cuentaContableDto.getNivel() > 1) {
            // The closure table holds one row per ancestor, carrying that ancestor's level. A new
            // account copies all of its parent's ancestor rows and then adds the parent itself at
            // nivel-1. Example: a level-4 account under parent P (level 3), whose ancestors are A
            // (level 1) and B (level 2), gets rows (A,1) and (B,2) copied from P, then (P,3).
            if (cuentaContableDto.getNivel() > 2) {
                List<Integer[]> rows = queryList(Query.select(getQueryContext().getSchema(), "cuentacontable_ancestro")
                        .setProjection(Projections.createList()
                                .add(Projections.property("ancestro_id"))
                                .add(Projections.property("nivel"))
                        )
                        .add(Restrictions.eq("cuenta_id", padreDto.getId()))
                        .orderAsc("nivel"), new AncestorRowMapper(this));
                // row[0] is the ancestor id and row[1] its level, in the order of the projection
                // above.
                for (Integer[] row : rows) {
                    Integer ancestorId = row[0];
                    Integer nivel = row[1];
                    executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentacontable_ancestro")
                            .addValue("ancestro_id", ancestorId)
                            .addValue("cuenta_id", nextId)
                            .addValue("nivel", nivel));
                }
            }
            // The parent's own row uses nivel-1, which is the parent's level when the DTO's nivel
            // is one more than the parent's.
            executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentacontable_ancestro")
                    .addValue("ancestro_id", padreDto.getId())
                    .addValue("cuenta_id", nextId)
                    .addValue("nivel", cuentaContableDto.getNivel() - 1)
            );
        }

        // Actualizar el valor 'afectable' a false de la cuenta padre
        if (padreDto != null && padreDto.isAfectable()) {
            // El padre debe marcarse como no afectable
            executeUpdate(Query.update(getQueryContext().getSchema(), "cuentacontable")
                    .addValue("afectable", false)
                    .add(Restrictions.eq("id", padreDto.getId()))
            );
        }
        // Returns the sequence value, not anything read back from the table.
        return nextId;
    }

    @Override
    public int createAndMoveMovements(CuentaContableDto cuentaContableDto) {
        // Creates the subaccount first, then shifts every movement of its parent onto it. This
        // lets an account that already has movements be split without leaving those movements on a
        // parent that is now non-afectable.
        int idSubcuenta = create(cuentaContableDto);
        // The ids are collected before the update below, because after it no movement carries the
        // parent id any more.
        List<Integer> ids = queryIntegers(Query.select(getQueryContext().getSchema(), "polizamovimiento as e")
                .setProjection(Projections.property("id"))
                .add(Restrictions.eq("cuentacontable_id", cuentaContableDto.getSubcuentaDeId())));

        executeUpdate(Query.update(getQueryContext().getSchema(), "polizamovimiento")
                .addValue("cuentacontable_id", idSubcuenta)
                .add(Restrictions.eq("cuentacontable_id", cuentaContableDto.getSubcuentaDeId()))
        );

        // Each moved movement also gets a polizamov_cuenta link to the new subaccount. The
        // movement's existing links are left in place.
        for (Integer id : ids) {
            executeUpdate(Query.insert(getQueryContext().getSchema(), "polizamov_cuenta")
                    .addValue("cuenta_id", idSubcuenta)
                    .addValue("movimiento_id", id)
            );
        }
        return idSubcuenta;
    }

    @Override
    public void update(CuentaContableDto cuentaContableDto) {
        validate(cuentaContableDto);
        // Update needs the id of an existing row, unlike create, which requires 0.
        Assert.isTrue(cuentaContableDto.getId() > 0, "El id de la cuenta contable es cero");
        // The stored row is loaded so each field can be compared and only changed columns written.
        CuentaContableDto actualCuentaContableDto = find(FilterFactory.toList(FilterFactory.eq("e.id", cuentaContableDto.getId())));
        Assert.notNull(actualCuentaContableDto, "El número de cuenta no existe con el id proporcionado");
        // The uniqueness check excludes the account's own id, so keeping the same number passes.
        Assert.isNull(find(FilterFactory.toList(FilterFactory.eq("e.cuenta", cuentaContableDto.getCuenta()), FilterFactory.not_eq("e.id", actualCuentaContableDto.getId()))), "El número de cuenta '" + cuentaContableDto.getCuenta() + "' ya está suendo utilizado");

        // The parent comes from the stored row, not the DTO. Update never writes subcuentade_id or
        // nivel, so the hierarchy stays as it was created.
        if (actualCuentaContableDto.getSubcuentaDeId() > 0) {
            // Si la cuenta pertenece a otra, validar los cambios de mayor
            if (cuentaContableDto.isMayor()) {
                // Si se está marcando como mayor, entonces debe validar que no sea subcuenta de otra cuent de mayor
                if (actualCuentaContableDto.isMayor() != cuentaContableDto.isMayor()) {
                    CuentaContableDto padreDto = find(FilterBuilder.filterById(actualCuentaContableDto.getSubcuentaDeId()));
                    // Validar que el padre no sea mayor, es decir, si el padre es mayor, no se puede agregar
                    Assert.isTrue(padreDto.isMayor() == false, "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");

                    // The stored level decides whether the ancestors of the parent must also be
                    // checked, using the same level-2 reasoning as create.
                    if (actualCuentaContableDto.getNivel() > 2) {
                        List<Integer> ancestros = queryIntegers(Query.select(getQueryContext().getSchema(), "cuentacontable_ancestro")
                                .setProjection(Projections.property("ancestro_id"))
                                .add(Restrictions.eq("cuenta_id", padreDto.getId()))
                                .orderAsc("nivel"));

                        for (Integer ancestroId : ancestros) {
                            Assert.isTrue(find(FilterBuilder.filterById(ancestroId)).isMayor() == false, "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
                        }
                    }
                }
            }
        }

        // Same 128-character truncation as create, applied before the name is compared with the
        // stored one.
        if (StringUtils.length(cuentaContableDto.getNombre()) > 128) {
            cuentaContableDto.setNombre(StringUtils.substring(cuentaContableDto.getNombre(), 0, 128));
        }

        // Columns are added only when the new value differs from the stored one, so the SET clause
        // lists only changed fields.
        Query query = Query.update(getQueryContext().getSchema(), "cuentacontable");
        if (Helper.isDiff(actualCuentaContableDto.getCuenta(), cuentaContableDto.getCuenta())) {
            query.addValue("cuenta", cuentaContableDto.getCuenta());
        }

        if (Helper.isDiff(actualCuentaContableDto.getNombre(), cuentaContableDto.getNombre())) {
            query.addValue("nombre", cuentaContableDto.getNombre());
        }

        if (Helper.isDiff(actualCuentaContableDto.getNaturaleza(), cuentaContableDto.getNaturaleza())) {
            query.addValue("naturaleza", cuentaContableDto.getNaturaleza());
        }

        if (Helper.isDiff(actualCuentaContableDto.getTipo(), cuentaContableDto.getTipo())) {
            query.addValue("tipo", cuentaContableDto.getTipo());
        }

        if (actualCuentaContableDto.isMayor() != cuentaContableDto.isMayor()) {
            query.addValue("mayor", cuentaContableDto.isMayor());
        }

        // The registration date is compared through DateUtils.eq rather than Helper.isDiff.
        if (!DateUtils.eq(actualCuentaContableDto.getRegistro(), cuentaContableDto.getRegistro())) {
            query.addValue("registro", cuentaContableDto.getRegistro());
        }

        if (Helper.isDiff(actualCuentaContableDto.isInactiva(), cuentaContableDto.isInactiva())) {
            query.addValue("inactiva", cuentaContableDto.isInactiva());
        }

        if (Helper.isDiff(actualCuentaContableDto.getCodigoAgrupador(), cuentaContableDto.getCodigoAgrupador())) {
            query.addValue("codigoAgrupador", cuentaContableDto.getCodigoAgrupador());
        }

        if (Helper.isDiff(actualCuentaContableDto.getCodigoAgrupadorNombre(), cuentaContableDto.getCodigoAgrupadorNombre())) {
            query.addValue("codigoAgrupadorNombre", cuentaContableDto.getCodigoAgrupadorNombre());
        }

        // If nothing changed, no statement runs. The id restriction is attached only here, after
        // all values are collected.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", cuentaContableDto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(int id) {
        // Deletion is refused when the account has subaccounts or movements, so only leaf accounts
        // with no movements can be removed.
        Assert.isTrue(id > 0, "El id es inválido");
        CuentaContableDto cuentaContableDto = find(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(cuentaContableDto, "El número de cuenta no existe con el id proporcionado");

        // Validar que la cuenta no tenga subcuentas
        Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.subcuentade_id", id))) == 0, "No se puede eliminar la cuenta por que contiene subcuentas");

        // Validar que la cuenta no tenga movimientos
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "polizamovimiento")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("cuentacontable_id", id))) == 0, "No se puede eliminar la cuenta por que ya contiene movimientos");

        // Verificar que si la cuenta es una subcuenta, contar si es la única o tiene hermanas para posteriormente marcarla como afectable si es que es la última hermana
        int countHermanas = 0;
        // Siblings are counted before the delete, so the count includes the account itself, and 1
        // means it was the parent's only subaccount. Example: a parent with subaccounts X and Y
        // gives 2 when X is deleted, so the parent stays non-afectable.
        if (cuentaContableDto.getSubcuentaDeId() > 0) {
            countHermanas = queryInt(Query.select(getQueryContext().getSchema(), "cuentacontable")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("subcuentade_id", cuentaContableDto.getSubcuentaDeId())));
        }

        // Rows in relacionpoliza and the account's own closure rows are removed first, then the
        // account row. No closure rows name this account as an ancestor, because accounts with
        // subaccounts were rejected above.
        executeUpdate(Query.delete(getQueryContext().getSchema(), "relacionpoliza").add(Restrictions.eq("cuentacontable_id", id)));
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentacontable_ancestro").add(Restrictions.eq("cuenta_id", id)));
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentacontable").add(Restrictions.eq("id", id)));

        // Marcar el padre como afectable si la cuenta era su única subcuenta
        if (countHermanas == 1) {
            // Restores afectable on the parent, undoing what create did when the first subaccount
            // was added.
            executeUpdate(Query.update(getQueryContext().getSchema(), "cuentacontable")
                    .addValue("afectable", true)
                    .add(Restrictions.eq("id", cuentaContableDto.getSubcuentaDeId()))
            );
        }
    }

    @Override
    public void deleteAll() {
        // Clears the whole catalog in the same child-first order as delete. polizamovimiento and
        // polizamov_cuenta rows are not touched.
        executeUpdate(Query.delete(getQueryContext().getSchema(), "relacionpoliza"));
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentacontable_ancestro"));
        executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentacontable"));
    }

    @Override
    public void updateFormat(String nuevoFormato) {
        // An empty or blank format is refused before the configuration is read.
        Assert.hasText(nuevoFormato, "El nuevo formato o máscara es inválido");

        // The current format is read from the configuration key '__030__'. A missing value becomes
        // an empty string through trimToEmpty.
        String actualFormato = StringUtils.trimToEmpty(empresaDataContext.configuracionDao().getValue("__030__"));

        // With no accounts, any format is accepted and stored. Once accounts exist, the new format
        // must strictly extend the old one, because every stored number is lengthened by the extra
        // part.
        if (count(null) > 0) {
            Assert.isTrue(nuevoFormato.length() > actualFormato.length(), "Ya existen cuentas en el catálogo, el nuevo formato debe ser mayor que el actual");
            if (!nuevoFormato.startsWith(actualFormato)) {
                // The message shows the required prefix with each '#' turned into '0'.
                throw new RuntimeException("Ya existen cuentas en el catálogo, por lo que forzosamente el formato debe iniciar con: " + StringUtils.replaceChars(actualFormato, '#', '0'));
            }
            // Example: current '###-##' and new '###-##-###' leave the suffix '-###', which
            // becomes '-000'. Concat appends it to every cuenta, so '101-01' becomes '101-01-000'.
            String mascara = StringUtils.replaceChars(StringUtils.substring(nuevoFormato, actualFormato.length()), '#', '0');
            // The update has no restriction, so every account row is rewritten in one statement.
            executeUpdate(Query.update(getQueryContext().getSchema(), "cuentacontable")
                    .addFunctionValue("cuenta", "concat", ValueParam.plain("cuenta"), ValueParam.param(mascara)));
        }
        // The configuration is written last, so a format rejected by the checks above leaves the
        // stored value unchanged.
        empresaDataContext.configuracionDao().setValue("__030__", nuevoFormato);
    }

    @Override
    public int count(List<Filter> filters) {
        // Joins the parent as alias s just as list does, so a filter written against s columns
        // works the same in count and in list.
        Query query = Query.select(getQueryContext().getSchema(), "cuentacontable as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("cuentacontable as s", "s.id", "e.subcuentade_id");

        // updateFormat calls this with null filters.
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaContableDto> list(List<Filter> filters, List<Order> orders, int resultsPerPage, int pageNumber) {
        // coalesce(s.id, 0) makes subcuentaDeId 0 for top-level accounts. The > 0 checks in
        // create, update and delete rely on that value.
        final Query query = Query.select(getQueryContext().getSchema(), "cuentacontable as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.cuenta"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.nivel"))
                        .add(Projections.property("e.naturaleza"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.mayor"))
                        .add(Projections.property("e.registro"))
                        .add(Projections.property("e.inactiva"))
                        .add(Projections.property("e.codigoAgrupador"))
                        .add(Projections.property("e.codigoAgrupadorNombre"))
                        .add(Projections.property("e.afectable"))
                        .add(Projections.free("coalesce(s.id, 0)", "subcuentaDeId"))
                        .add(Projections.property("s.cuenta", "subcuentaDeCuenta"))
                        .add(Projections.property("s.nombre", "subcuentaDeNombre"))
                )
                .leftJoin("cuentacontable as s", "s.id", "e.subcuentade_id")
                .setPageSize(resultsPerPage)
                .setPageNumber(pageNumber);

        applyFilters(query, filters);
        applyOrders(query, orders);
        // The projection order and aliases above must match what CuentaContableRowMapper reads.
        return queryList(query, new CuentaContableRowMapper());
    }

    @Override
    public boolean hasMovements(int id) {
        // Same count as the movement check in delete, but returned as a boolean.
        return queryInt(Query.select(getQueryContext().getSchema(), "polizamovimiento")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("cuentacontable_id", id))
        ) > 0;
    }

    @Override
    public void moveMovements(List<Integer> movimientoIds, int cuentaId) {
        // Every movement must exist and share one source account, which must differ from the
        // target. The target must exist.
        Assert.notEmpty(movimientoIds, "El listado de movimientos está vacío");
        Assert.isTrue(cuentaId > 0, "El id de la cuenta destino es inválido");
        Assert.notNull(find(FilterFactory.toList(FilterFactory.eq("e.id", cuentaId))), "La cuenta destino no existe con el id proporcionado");
        List<PolizaMovimientoConsultaDto> movimientoDtos = new ArrayList<>();

        JournalEntryService journalEntryService = empresaDataContext.polizaDao();
        // cuentaActualId 0 marks that no movement has been read yet. The first movement fixes the
        // source account, and each later one must match it.
        int cuentaActualId = 0;
        for (Integer movimientoId : movimientoIds) {
            PolizaMovimientoConsultaDto movimientoDto = journalEntryService.findMovement(FilterFactory.toList(FilterFactory.eq("e.id", movimientoId)));
            Assert.notNull(movimientoDto, "El movimiento contable no existe con el id proporcionado");
            if (cuentaActualId == 0) {
                cuentaActualId = movimientoDto.getCuentaContableId();
                Assert.isTrue(cuentaActualId != cuentaId, "La cuenta destino es la misma que la cuenta de los movimientos");
            } else {
                // Validar que todos los movimientos sean de la misma cuenta
                Assert.isTrue(cuentaActualId == movimientoDto.getCuentaContableId(), "No todos los movimientos pertenecen a la misma cuenta");
            }
            // All movements are loaded and checked before any write, so a bad id anywhere in the
            // list stops the call with nothing changed.
            movimientoDtos.add(movimientoDto);
        }

        // Obtener los ancestros de la cuenta destino
        List<Integer> ancestros = queryIntegers(Query.select(getQueryContext().getSchema(), "cuentacontable_ancestro")
                .setProjection(Projections.property("ancestro_id"))
                .add(Restrictions.eq("cuenta_id", cuentaId))
                .orderAsc("nivel"));

        // The links of each movement are rebuilt from scratch. All its polizamov_cuenta rows are
        // deleted, then one row is inserted for each ancestor of the target and one for the target
        // itself, and finally the movement's own account is switched. Example: a target whose
        // ancestors are A and B ends with links A, B and the target.
        for (PolizaMovimientoConsultaDto movimientoDto : movimientoDtos) {
            // Eliminar las vinculaciones
            executeUpdate(Query.delete(getQueryContext().getSchema(), "polizamov_cuenta")
                    .add(Restrictions.eq("movimiento_id", movimientoDto.getId())));

            // Insertar las vinculaciones de los ancestros
            for (Integer ancestroId : ancestros) {
                // The ancestor list was read once above and is reused for every movement.
                executeUpdate(Query.insert(getQueryContext().getSchema(), "polizamov_cuenta")
                        .addValue("cuenta_id", ancestroId)
                        .addValue("movimiento_id", movimientoDto.getId()));
            }

            // Insertar la vinculación de la cuenta destino
            executeUpdate(Query.insert(getQueryContext().getSchema(), "polizamov_cuenta")
                    .addValue("cuenta_id", cuentaId)
                    .addValue("movimiento_id", movimientoDto.getId()));

            // Actualizar el movimiento contable
            executeUpdate(Query.update(getQueryContext().getSchema(), "polizamovimiento")
                    .addValue("cuentacontable_id", cuentaId)
                    .add(Restrictions.eq("id", movimientoDto.getId())));
        }
    }

    /**
     * Wraps list with no ordering and -1 for page size and number. Callers treat a null result as
     * no match, which the uniqueness and existence checks depend on.
     */
    public CuentaContableDto find(List<Filter> filters) {
        return singleOrNull(list(filters, null, -1, -1));
    }

    /**
     * Untyped entry point that passes the raw list straight to find, so its elements must be
     * Filter objects.
     */
    @Override
    public Object findAny(List list) {
        return find(list);
    }

}
