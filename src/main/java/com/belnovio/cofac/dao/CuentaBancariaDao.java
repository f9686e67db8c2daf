/*
 * Manages bank accounts in the cuentabancaria table, each either tied to a persona or, when
 * persona_id is null, an own account, labelled 'Cuenta Propia' in listings, that carries its own
 * opening balance and currency. Writes check that the account number is unique within the same
 * persona, or among own accounts, through count, and check referenced persona and
 * accounting-account rows through other DAOs from the injected EmpresaDataContext. Reads go
 * through findPage, which joins persona and cuentacontable; count uses the same joins so both
 * accept the same filters.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.config.BankAccountDao;
import com.belnovio.cofac.mapping.empresa.CuentaBancariaRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CuentaBancariaDao extends BaseQueryDao implements BankAccountDao {
    @Autowired
    EmpresaDataContext dataContext;

    /**
     * Shared by saveAccount and updateAccount; insertAccount only requires the account number.
     */
    private void validate(CuentaBancariaDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.hasText(dto.getCuenta(), "La cuenta es inválida");
        Assert.hasText(dto.getBancoRfc(), "El RFC del banco es inválido");
        Assert.hasText(dto.getBancoNombre(), "El nombre del banco es inválido");
    }


    @Override
    public int insertAccount(int personaId, String cuenta, String bancoRfc, String bancoNombre, String moneda) {
        Assert.hasText(cuenta, "El número de cuenta es requerido");
        // A personaId of zero or less means an own account, matched by a null persona_id rather
        // than by id.
        final List<Filter> filters = CollectionUtils.toList(personaId > 0 ? FilterFactory.eq("e.persona_id", personaId) : FilterFactory.isNull("e.persona_id"));
        filters.add(FilterFactory.eq("e.cuenta", cuenta));
        CuentaBancariaDto dto = findOne(filters);
        // An account already registered with the same number and owner is reused, so repeated
        // calls with the same pair yield one row and the same id.
        if (dto != null) {
            return dto.getId();
        }

        final int cuentaId = queryInt(Query.fromSequence("cofac_sequence"));
        // Own accounts get a zero opening balance while persona accounts leave it null; a null
        // moneda defaults to MXN, bank fields are trimmed and bancoclave starts empty.
        this.executeUpdate2(Query.insert(this.getConnectionProvider().getSchema(), "cuentabancaria")
                .addValue("id", cuentaId)
                .addValue("persona_id", personaId > 0 ? personaId : null)
                .addValue("cuenta", cuenta)
                .addValue("saldoinicial", personaId > 0 ? null : NumericUtils.ZERO)
                .addValue("moneda", moneda != null ? moneda : "MXN")
                .addValue("bancorfc", StringUtils.trimToEmpty(bancoRfc))
                .addValue("bancoclave", "")
                .addValue("banconombre", StringUtils.trimToEmpty(bancoNombre)));

        return cuentaId;
    }

    @Override
    public int saveAccount(CuentaBancariaDto dto) {
        validate(dto);
        // saveAccount only creates: a dto that already has an id fails here, and updateAccount
        // handles existing rows.
        Assert.isTrue(dto.getId() == 0, "El id es mayor que cero");
        PersonaDto persona = null;
        // A personaId above zero must point at an existing persona; otherwise the account is
        // stored as an own account.
        if(dto.getPersonaId() > 0) {
            persona = this.dataContext.personaDao().findAny(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getPersonaId())));
            Assert.notNull(persona, "La persona no existe con el id proporcionado");
        }
        // Same uniqueness rule as insertAccount: same number with the same persona, or with a null
        // persona for own accounts.
        Filters filters = Filters.on().eq("e.cuenta", dto.getCuenta());
        if (persona != null) {
            filters.eq("e.persona_id", persona.getId());
        } else {
            filters.isNull("e.persona_id");
        }
        Assert.isTrue(this.count(filters.get()) == 0, "La cuenta ya está siendo utilizada para la persona");
        // A linked accounting account must match exactly one row by id; zero means no link and
        // skips the check.
        if (dto.getCuentaContableId() > 0) {
            Assert.isTrue(this.dataContext.cuentaContableDao().count(Filters.on().eq("e.id", dto.getCuentaContableId()).get()) == 1, "La cuenta contable no existe");
        }
        final int cuentaId = queryInt(Query.fromSequence("cofac_sequence"));
        // For persona accounts saldoinicial and moneda are stored as null whatever the dto holds;
        // own accounts take them from the dto, with safeBg applied to the balance.
        this.executeUpdate2(Query.insert(this.getConnectionProvider().getSchema(), "cuentabancaria")
                .addValue("id", cuentaId)
                .addValue("persona_id", persona != null ? persona.getId() : null)
                .addValue("cuenta", dto.getCuenta())
                .addValue("saldoinicial", persona != null ? null : NumericUtils.safeBg(dto.getSaldoInicial()))
                .addValue("moneda", persona != null ? null : dto.getMoneda())
                .addValue("bancorfc", dto.getBancoRfc())
                .addValue("bancoclave", StringUtils.trimToEmpty(dto.getBancoClave()))
                .addValue("banconombre", dto.getBancoNombre())
                .addValue("cuentacontable_id", dto.getCuentaContableId() > 0 ? dto.getCuentaContableId() : null));
        return cuentaId;
    }

    @Override
    public void updateAccount(CuentaBancariaDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        // The stored row is loaded so each field can be compared and only changed columns written.
        CuentaBancariaDto current = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "La cuenta no existe con el id proporcionado");

        // Uniqueness is rechecked only when the number changes, against the stored persona, since
        // this method never changes persona_id.
        if (Helper.isDiff(current.getCuenta(), dto.getCuenta())) {
            Filters filters = Filters.on().eq("e.cuenta", dto.getCuenta());
            if (current.getPersonaId() > 0) {
                filters.eq("e.persona_id", current.getPersonaId());
            } else {
                filters.isNull("e.persona_id");
            }
            Assert.isTrue(this.count(filters.get()) == 0, "La cuenta ya está siendo utilizada para la persona");
        }
        // Only a change to a positive id is looked up; changing it to zero unlinks without a
        // lookup.
        if (current.getCuentaContableId() != dto.getCuentaContableId()) {
            if (dto.getCuentaContableId() > 0) {
                Assert.isTrue(this.dataContext.cuentaContableDao().count(Filters.on().eq("e.id", dto.getCuentaContableId()).get()) == 1, "La cuenta contable no existe");
            }
        }
        Query query = Query.update(getConnectionProvider().getSchema(), "cuentabancaria");

        if (Helper.isDiff(current.getCuenta(), dto.getCuenta())) {
            query.addValue("cuenta", dto.getCuenta());
        }
        // Opening balance and currency are editable only on own accounts; for persona accounts the
        // dto values are ignored.
        if (current.getPersonaId() == 0 && Helper.isDiff(current.getSaldoInicial(), dto.getSaldoInicial())) {
            query.addValue("saldoinicial", dto.getSaldoInicial());
        }
        if (current.getPersonaId() == 0 && Helper.isDiff(current.getMoneda(), dto.getMoneda())) {
            query.addValue("moneda", dto.getMoneda());
        }
        if (Helper.isDiff(current.getBancoRfc(), dto.getBancoRfc())) {
            query.addValue("bancorfc", dto.getBancoRfc());
        }
        if (Helper.isDiff(current.getBancoClave(), dto.getBancoClave())) {
            query.addValue("bancoclave", dto.getBancoClave());
        }
        if (Helper.isDiff(current.getBancoNombre(), dto.getBancoNombre())) {
            query.addValue("banconombre", dto.getBancoNombre());
        }
        if (current.getCuentaContableId() != dto.getCuentaContableId()) {
            // Zero or less clears the link by writing null.
            query.addValue("cuentacontable_id", dto.getCuentaContableId() > 0 ? dto.getCuentaContableId() : null);
        }
        // When nothing differs no statement is issued; the id restriction is added only after all
        // values are set.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", current.getId()));
            this.executeUpdate2(query);
        }
    }

    @Override
    public void deleteAccount(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // The lookup makes a missing id fail with the assertion instead of deleting nothing
        // silently.
        CuentaBancariaDto current = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(current, "La cuenta no existe con el id proporcionado");
        this.executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "cuentabancaria")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> list) {
        // Uses the same left joins as findPage so filters on per or cc columns work here too, and
        // left joins keep own accounts that have no persona row.
        Query query = Query.select(this.getConnectionProvider().getSchema(), "cuentabancaria as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as per", "per.id", "e.persona_id")
                .leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id");
        applyFilters(query, list);
        return this.queryInt(query);
    }

    @Override
    public List<CuentaBancariaDto> findPage(List<Filter> list, List<Order> orders, int limit, int offset) {
        Query query = Query.select(this.getConnectionProvider().getSchema(), "cuentabancaria as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("per.id", "personaId"))
                        .add(Projections.sql("coalesce(per.nombre, 'Cuenta Propia')", "personaNombre"))
                        .add(Projections.property("per.rfc", "personaRfc"))
                        .add(Projections.property("e.cuenta"))
                        .add(Projections.property("e.saldoinicial"))
                        .add(Projections.property("e.moneda"))
                        .add(Projections.property("e.bancorfc"))
                        .add(Projections.property("e.bancoclave"))
                        .add(Projections.property("e.banconombre"))
                        .add(Projections.property("e.cuentacontable_id", "cuentaContableId"))
                        .add(Projections.property("cc.cuenta", "cuentaContable"))
                        .add(Projections.property("cc.nombre", "cuentaContableNombre"))
                )
                .leftJoin("persona as per", "per.id", "e.persona_id")
                .leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
                .setPageSize(limit)
                .setPageNumber(offset);
        applyFilters(query, list);
        applyOrders(query, orders);
        return this.queryList(query, new CuentaBancariaRowMapper());
    }

    public Object findAny(List list) {
        return findOne(list);
    }

    public CuentaBancariaDto findOne(final List<Filter> list) {
        // Calls findPage with no orders and zero for both paging arguments, then hands the list to
        // singleOrNull.
        return singleOrNull(findPage(list, null, 0, 0));
    }
}
