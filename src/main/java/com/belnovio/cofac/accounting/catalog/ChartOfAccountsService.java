/*
 * Keeps the chart of accounts in the cuentacontable table, together with cuentacontable_ancestro,
 * which holds one row per ancestor of each account with that ancestor's level, and
 * polizamov_cuenta, which links each journal line to its account and that account's ancestors.
 * Every write method checks its rules with Spring Assert before anything is written, so a broken
 * rule ends in IllegalArgumentException. Lookups by filter go through findOne and findPage, which
 * join each account to its parent under alias s, as countAccounts does. Creating a subaccount
 * copies the parent's ancestor rows and marks the parent non-afectable. Deleting the last
 * subaccount makes the parent afectable again.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.accounting.AccountDao;
import com.belnovio.cofac.accounting.JournalEntryDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.rowmapper.CuentaContableRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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

/** Servicio para la configuración y administración del catálogo de cuentas. */
public class ChartOfAccountsService extends BaseQueryDao implements AccountDao {

    /**
     * Supplies the configuration store that holds the current account mask, and the journal DAO
     * used to load entry lines.
     */
    @Autowired private EmpresaDataContext dataContext;

    /**
     * Valida los atributos de la cuenta contable.
     * @param dto El DTO con los valores de la cuenta contable a validar
     */
    private void validateCuenta(CuentaContableDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.hasText(dto.getCuenta(), "El número de la cuenta es inválido");
        Assert.hasText(dto.getNombre(), "El nombre de la cuenta es inválido");
        Assert.isTrue(dto.getNivel() > 0, "El nivel debe ser mayor que cero");
        // Naturaleza and tipo are compared case-sensitively with equals, so values such as
        // "deudora" or "activo" fail.
        Assert.isTrue("Deudora".equals(dto.getNaturaleza()) || "Acreedora".equals(dto.getNaturaleza()),
           "La naturaleza debe ser deudora o acredora");
        Assert.isTrue("Activo".equals(dto.getTipo()) || "Pasivo".equals(dto.getTipo()) || "Capital".equals(dto.getTipo()) ||
           "Resultados".equals(dto.getTipo()) || "Orden".equals(dto.getTipo()) || "Complementaria".equals(dto.getTipo()), "El tipo de la cuenta contable es inválido");
        Assert.notNull(dto.getRegistro(), "La fecha de registro es inválida");
    }

    /**
     * Registra una cuenta en el catálogo.
     * @param dto Los atributos de la cuenta a registrar
     * @return El identificador de la nueva cuenta
     */
    @Override
    public int createAccount(CuentaContableDto dto) {
        validateCuenta(dto);
        // A new account must arrive with id 0; its real id is drawn from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id debe ser 0");
        // Rejects the number when findOne finds any account already using it.
        Assert.isNull(findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cuenta", dto.getCuenta())})), "El número de cuenta '" + dto.getCuenta() + "' ya está suendo utilizado");
        CuentaContableDto parent = null;
        // A subcuentaDeId of 0 or less means a top-level account, and parent stays null.
        if (dto.getSubcuentaDeId() > 0) {
            parent = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getSubcuentaDeId())}));
            Assert.notNull(parent, "La 'subcuenta de' no existe con el id proporcionado");
            // A mayor account may not sit under another mayor at any depth. The direct parent is
            // checked first, then, from level 3 on, every ancestor the parent has in
            // cuentacontable_ancestro. For a level-4 mayor under 1.2.3 that means checking 1.2.3,
            // then 1 and 1.2.
            if (dto.isMayor()) {
                Assert.isTrue(!parent.isMayor(), "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
                if (dto.getNivel() > 2) {
                    for (Integer ancestroId : queryIntegers(Query.select(getDatabase().getDialect(), "cuentacontable_ancestro")
                       .setProjection(Projections.property("ancestro_id"))
                       .add(Restrictions.eq("cuenta_id", parent.getId()))
                       .sortAsc("nivel"))) {
                        Assert.isTrue(!findOne(FilterBuilders.byId(ancestroId)).isMayor(), "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
                    }
                }
            }
        }
        // Names over 128 characters are cut to 128 instead of being rejected, and the caller's dto
        // is changed in place.
        if (StringUtils.length(dto.getNombre()) > 128) dto.setNombre(StringUtils.substring(dto.getNombre(), 0, 128));
        // The id is taken from cofac_sequence before the insert, so the same value can key the
        // ancestor rows written afterwards.
        final int newId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        // Every new account starts afectable and stops being so only when a subaccount is created
        // under it; subcuentade_id is null for a top-level account.
        executeUpdate(Query.insert(getDatabase().getDialect(), "cuentacontable")
           .addValue("id", newId)
           .addValue("cuenta", dto.getCuenta())
           .addValue("nombre", dto.getNombre())
           .addValue("subcuentade_id", parent != null ? parent.getId() : null)
           .addValue("nivel", dto.getNivel())
           .addValue("naturaleza", dto.getNaturaleza())
           .addValue("tipo", dto.getTipo())
           .addValue("mayor", dto.isMayor())
           .addValue("registro", dto.getRegistro())
           .addValue("inactiva", dto.isInactiva())
           .addValue("codigoAgrupador", dto.getCodigoAgrupador())
           .addValue("codigoAgrupadorNombre", dto.getCodigoAgrupadorNombre())
           .addValue("afectable", true));
        /*
        Para tener control de los ancestros de cada nivel. EJ.
        Para la cuenta 1.2.3.004 hay ancestros en cada nivel 1 -> 1, 2 -> 1.2, 3 -> 1.2.3
         */
        if (dto.getNivel() > 1) {
            // Levels above 1 expect a parent, since parent.getId() is read here. From level 3 on,
            // the parent's own ancestor rows are copied to the new account in level order, keeping
            // their levels; the parent itself is added below at nivel - 1.
            if (dto.getNivel() > 2) {
                for (Integer[] row : queryList(Query.select(getDatabase().getDialect(), "cuentacontable_ancestro")
                  .setProjection(Projections.createList()
                     .add(Projections.property("ancestro_id"))
                     .add(Projections.property("nivel")))
                  .add(Restrictions.eq("cuenta_id", parent.getId()))
                  .sortAsc("nivel"), new AncestroNivelMapper(this))) {
                    // AncestroNivelMapper yields ancestro_id and nivel in the projection's order.
                    Integer ancestroId = row[0];
                    Integer nivel = row[1];
                    executeUpdate(Query.insert(getDatabase().getDialect(), "cuentacontable_ancestro")
                       .addValue("ancestro_id", ancestroId)
                       .addValue("cuenta_id", newId)
                       .addValue("nivel", nivel));
                }
            }
            executeUpdate(Query.insert(getDatabase().getDialect(), "cuentacontable_ancestro")
               .addValue("ancestro_id", parent.getId())
               .addValue("cuenta_id", newId)
               .addValue("nivel", dto.getNivel() - 1));
        }
        // The parent turns non-afectable once it has a subaccount; deleteAccount sets it back when
        // its last subaccount is removed.
        if (parent != null && parent.isAfectable()) {
            executeUpdate(Query.update(getDatabase().getDialect(), "cuentacontable")
               .addValue("afectable", false)
               .add(Restrictions.eq("id", parent.getId())));
        }
        return newId;
    }

    /** Registra una subcuenta y le traspasa los movimientos de la cuenta padre. */
    @Override
    public int registerAccount(CuentaContableDto dto) {
        // createAccount does all the checks and the ancestor bookkeeping; only then are the
        // parent's journal lines moved to the new account.
        final int id = createAccount(dto);
        // The line ids must be read before the update below, since afterwards no line still points
        // at the parent.
        final List movimientoIds = queryIntegers(Query.select(getDatabase().getDialect(), "polizamovimiento as e")
           .setProjection(Projections.property("id"))
           .add(Restrictions.eq("cuentacontable_id", dto.getSubcuentaDeId())));
        executeUpdate(Query.update(getDatabase().getDialect(), "polizamovimiento")
           .addValue("cuentacontable_id", id)
           .add(Restrictions.eq("cuentacontable_id", dto.getSubcuentaDeId())));
        // Each moved line gains a polizamov_cuenta link to the new account. Its existing links
        // stay in place, and the old parent is now an ancestor of the new account.
        for (Integer movimientoId : (List<Integer>) movimientoIds) {
            executeUpdate(Query.insert(getDatabase().getDialect(), "polizamov_cuenta")
               .addValue("cuenta_id", id)
               .addValue("movimiento_id", movimientoId));
        }
        return id;
    }

    /** Actualiza una cuenta en el catálogo de cuentas. */
    @Override
    public void updateAccount(CuentaContableDto dto) {
        validateCuenta(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la cuenta contable es cero");
        // The account must exist; its stored values are compared field by field below.
        final CuentaContableDto existing = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));
        Assert.notNull(existing, "El número de cuenta no existe con el id proporcionado");
        // The duplicate check leaves out the account itself, so saving an account with its own
        // number passes.
        Assert.isNull(findOne(CollectionUtils.toList(new Filter[]{
           FilterFactory.eq("e.cuenta", dto.getCuenta()),
           FilterFactory.notEq("e.id", existing.getId())})),
           "El número de cuenta '" + dto.getCuenta() + "' ya está suendo utilizado");
        // The mayor rule is checked again only when a subaccount switches from non-mayor to mayor;
        // clearing mayor or leaving it unchanged skips the check. The parent, and from level 3 on
        // its ancestors, must not be mayor.
        if (existing.getSubcuentaDeId() > 0 && dto.isMayor() && existing.isMayor() != dto.isMayor()) {
            final CuentaContableDto newParent = findOne(FilterBuilders.byId(existing.getSubcuentaDeId()));
            Assert.isTrue(!newParent.isMayor(), "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
            if (existing.getNivel() > 2) {
                for (Integer ancestroId : queryIntegers(Query.select(getDatabase().getDialect(), "cuentacontable_ancestro")
                  .setProjection(Projections.property("ancestro_id"))
                  .add(Restrictions.eq("cuenta_id", newParent.getId()))
                  .sortAsc("nivel"))) {
                    Assert.isTrue(!findOne(FilterBuilders.byId(ancestroId)).isMayor(), "La cuenta está configruada como mayor y es subcuenta de otra cuenta de mayor");
                }
            }
        }
        if (StringUtils.length(dto.getNombre()) > 128) dto.setNombre(StringUtils.substring(dto.getNombre(), 0, 128));
        // Only changed columns are added, using Helper.isDiff for most fields and DateUtils.eq for
        // registro. Nivel, subcuentade_id and afectable are never written here, so the account's
        // place in the hierarchy and its ancestor rows stay as created.
        Query query = Query.update(getDatabase().getDialect(), "cuentacontable");
        if (Helper.isDiff(existing.getCuenta(), dto.getCuenta())) {
            query.addValue("cuenta", dto.getCuenta());
        }
        if (Helper.isDiff(existing.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(existing.getNaturaleza(), dto.getNaturaleza())) {
            query.addValue("naturaleza", dto.getNaturaleza());
        }
        if (Helper.isDiff(existing.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (existing.isMayor() != dto.isMayor()) {
            query.addValue("mayor", dto.isMayor());
        }
        if (!DateUtils.eq(existing.getRegistro(), dto.getRegistro())) {
            query.addValue("registro", dto.getRegistro());
        }
        if (Helper.isDiff(existing.isInactiva(), dto.isInactiva())) {
            query.addValue("inactiva", dto.isInactiva());
        }
        if (Helper.isDiff(existing.getCodigoAgrupador(), dto.getCodigoAgrupador())) {
            query.addValue("codigoAgrupador", dto.getCodigoAgrupador());
        }
        if (Helper.isDiff(existing.getCodigoAgrupadorNombre(), dto.getCodigoAgrupadorNombre())) {
            query.addValue("codigoAgrupadorNombre", dto.getCodigoAgrupadorNombre());
        }
        // When nothing changed, no statement runs; the id restriction is added only when there is
        // something to set.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    /** Elimina una cuenta del catálogo de cuentas. */
    @Override
    public void deleteAccount(int id) {
        Assert.isTrue(id > 0, "El id es inválido");
        final CuentaContableDto dto = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(dto, "El número de cuenta no existe con el id proporcionado");
        // An account with subaccounts or journal lines cannot be removed. Because it then has no
        // descendants, no other account lists it as an ancestor, so only its own rows need
        // deleting.
        Assert.isTrue(countAccounts(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.subcuentade_id", id)})) == 0, "No se puede eliminar la cuenta por que contiene subcuentas");
        Assert.isTrue(queryInt(Query.select(getDatabase().getDialect(), "polizamovimiento").setProjection(Projections.count("*")).add(Restrictions.eq("cuentacontable_id", id))) == 0,
           "No se puede eliminar la cuenta por que ya contiene movimientos");
        // The parent's child count is read before the delete and includes this account, so 1 means
        // it is the only child. With children A and B, deleting A counts 2 and the parent stays
        // non-afectable; deleting B later counts 1 and the parent becomes afectable again.
        int subcuentasCount = 0;
        if (dto.getSubcuentaDeId() > 0) {
            subcuentasCount = queryInt(Query.select(getDatabase().getDialect(), "cuentacontable").setProjection(Projections.count("*"))
               .add(Restrictions.eq("subcuentade_id", dto.getSubcuentaDeId())));
        }
        // Rows in relacionpoliza and cuentacontable_ancestro that refer to the account are removed
        // before the account row itself.
        executeUpdate(Query.delete(getDatabase().getDialect(), "relacionpoliza").add(Restrictions.eq("cuentacontable_id", id)));
        executeUpdate(Query.delete(getDatabase().getDialect(), "cuentacontable_ancestro").add(Restrictions.eq("cuenta_id", id)));
        executeUpdate(Query.delete(getDatabase().getDialect(), "cuentacontable").add(Restrictions.eq("id", id)));
        // Si era la única subcuenta, la cuenta padre vuelve a ser afectable
        if (subcuentasCount == 1) {
            executeUpdate(Query.update(getDatabase().getDialect(), "cuentacontable")
               .addValue("afectable", true).add(Restrictions.eq("id", dto.getSubcuentaDeId())));
        }
    }

    /** Elimina todas las cuentas del catálogo junto con sus ancestros y relaciones de pólizas. */
    @Override
    public void clearAccounts() {
        // Unlike deleteAccount, this makes no check for subaccounts or journal lines.
        // Polizamovimiento and polizamov_cuenta are not touched, and the stored mask is kept.
        executeUpdate(Query.delete(getDatabase().getDialect(), "relacionpoliza"));
        executeUpdate(Query.delete(getDatabase().getDialect(), "cuentacontable_ancestro"));
        executeUpdate(Query.delete(getDatabase().getDialect(), "cuentacontable"));
    }

    /** Cambia el formato o máscara de las cuentas, extendiendo los números de las cuentas existentes. */
    @Override
    public void updateAccountMask(String formato) {
        Assert.hasText(formato, "El nuevo formato o máscara es inválido");
        // The current mask is read trimmed, and a missing value is taken as empty.
        final String actual = StringUtils.trimToEmpty(dataContext.configuracionDao().getValue("__030__"));
        // With an empty catalog, any non-blank mask is stored as it is. Otherwise the new mask
        // must be strictly longer and start with the current one, so existing numbers can be
        // extended rather than renumbered.
        if (countAccounts((List) null) > 0) {
            Assert.isTrue(formato.length() > actual.length(),
               "Ya existen cuentas en el catálogo, el nuevo formato debe ser mayor que el actual");
            if (!formato.startsWith(actual)) {
                throw new RuntimeException("Ya existen cuentas en el catálogo, por lo que forzosamente el formato debe iniciar con: " +
                   StringUtils.replaceChars(actual, '#', '0'));
            }
            // The added part of the mask, with '#' turned to '0', is appended in SQL to every
            // account number. Going from "#.##" to "#.##.###" gives ".000", so account "1.01"
            // becomes "1.01.000".
            final String sufijo = StringUtils.replaceChars(StringUtils.substring(formato, actual.length()), '#', '0');
            executeUpdate(Query.update(getDatabase().getDialect(), "cuentacontable")
               .addFunctionValue("cuenta", "concat", new ValueParam[]{ValueParam.plain("cuenta"), ValueParam.param(sufijo)}));
        }
        // The mask is stored after the accounts are updated, whether the catalog was empty or not.
        dataContext.configuracionDao().setValue("__030__", formato);
    }

    /** Regresa el número de cuentas de acuerdo a un filtro. */
    @Override
    public int countAccounts(List<Filter> list) {
        // Uses the same parent join as findPage, so filters naming s columns work here too and
        // counts match the pages.
        Query query = Query.select(getDatabase().getDialect(), "cuentacontable as e")
           .setProjection(Projections.count("e.id"))
           .leftJoin("cuentacontable as s", "s.id", "e.subcuentade_id");
        applyFilters(query, list);
        return queryInt(query);
    }

    /** Regresa una página de cuentas contables. */
    @Override
    public List<CuentaContableDto> findPage(List<Filter> list, List<Order> list1, int pageSize, int pageNumber) {
        // coalesce(s.id, 0) reports 0 for a top-level account, matching the getSubcuentaDeId() > 0
        // tests used elsewhere to mean the account has a parent; subcuentaDeCuenta and
        // subcuentaDeNombre stay null in that case.
        Query query = Query.select(getDatabase().getDialect(), "cuentacontable as e")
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
              .add(Projections.sql("coalesce(s.id, 0)", "subcuentaDeId"))
              .add(Projections.property("s.cuenta", "subcuentaDeCuenta"))
              .add(Projections.property("s.nombre", "subcuentaDeNombre")))
           .leftJoin("cuentacontable as s", "s.id", "e.subcuentade_id")
           .setPageSize(pageSize)
           .setPageNumber(pageNumber);
        // Filters and orders refer to the aliases e and s; findOne passes null for the orders.
        applyFilters(query, list);
        applyOrders(query, list1);
        return queryList(query, new CuentaContableRowMapper());
    }

    /** Regresa un registro de cuenta contable. */
    public CuentaContableDto findOne(List<Filter> list) {
        // Asks findPage for -1 as page size and page number, with no ordering, and hands the list
        // to singleOrNull; callers treat a null result as not found.
        return singleOrNull(findPage(list, null, -1, -1));
    }

    /** Regresa true si la cuenta está siendo utilizada en algún movimiento contable. */
    @Override
    public boolean isAccountInUse(int id) {
        // Counts only lines posted directly to this account; lines posted to its subaccounts are
        // not counted.
        return queryInt(Query.select(getDatabase().getDialect(), "polizamovimiento")
           .setProjection(Projections.count("*"))
           .add(Restrictions.eq("cuentacontable_id", id))) > 0;
    }

    /** Traspasa movimientos contables de una misma cuenta hacia una cuenta destino. */
    @Override
    public void moveEntryLinesToAccount(List<Integer> movimientoIds, int destinoId) {
        // All lines are loaded and checked before any write, so an unknown id, mixed source
        // accounts or a destination equal to the source leaves the data unchanged.
        Assert.notEmpty(movimientoIds, "El listado de movimientos está vacío");
        Assert.isTrue(destinoId > 0, "El id de la cuenta destino es inválido");
        Assert.notNull(findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", destinoId)})), "La cuenta destino no existe con el id proporcionado");
        final List movimientos = new ArrayList<>();
        final JournalEntryDao journalEntryDao = dataContext.polizaDao();
        // The value 0 marks that no line has been seen yet; the first line fixes the source
        // account, and every later line must match it.
        int cuentaOrigen = 0;
        for (Integer movimientoId : movimientoIds) {
            PolizaMovimientoConsultaDto movimiento = journalEntryDao.findEntryLine(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", movimientoId)}));
            Assert.notNull(movimiento, "El movimiento contable no existe con el id proporcionado");
            if (cuentaOrigen == 0) {
                cuentaOrigen = movimiento.getCuentaContableId();
                Assert.isTrue(cuentaOrigen != destinoId, "La cuenta destino es la misma que la cuenta de los movimientos");
            } else {
                Assert.isTrue(cuentaOrigen == movimiento.getCuentaContableId(), "No todos los movimientos pertenecen a la misma cuenta");
            }
            movimientos.add(movimiento);
        }
        // The destination's ancestors are read once, in level order, and reused for every line.
        final List ancestros = queryIntegers(Query.select(getDatabase().getDialect(), "cuentacontable_ancestro")
           .setProjection(Projections.property("ancestro_id"))
           .add(Restrictions.eq("cuenta_id", destinoId))
           .sortAsc("nivel"));
        // Each line's polizamov_cuenta links are rebuilt: the old ones are deleted, then one link
        // is added per destination ancestor plus one for the destination itself, and finally the
        // line's account is changed. Moving to 1.2.3, whose ancestors are 1 and 1.2, leaves three
        // links per line.
        for (PolizaMovimientoConsultaDto movimiento : (List<PolizaMovimientoConsultaDto>) movimientos) {
            executeUpdate(Query.delete(getDatabase().getDialect(), "polizamov_cuenta")
               .add(Restrictions.eq("movimiento_id", movimiento.getId())));
            for (Integer ancestroId : (List<Integer>) ancestros) {
                executeUpdate(Query.insert(getDatabase().getDialect(), "polizamov_cuenta")
                   .addValue("cuenta_id", ancestroId)
                   .addValue("movimiento_id", movimiento.getId()));
            }
            executeUpdate(Query.insert(getDatabase().getDialect(), "polizamov_cuenta")
               .addValue("cuenta_id", destinoId)
               .addValue("movimiento_id", movimiento.getId()));
            executeUpdate(Query.update(getDatabase().getDialect(), "polizamovimiento")
               .addValue("cuentacontable_id", destinoId)
               .add(Restrictions.eq("id", movimiento.getId())));
        }
    }

    /**
     * Same lookup as findOne, taking a raw list and returning an untyped result.
     */
    public Object findOneUntyped(List list) {
        return findOne(list);
    }
}
