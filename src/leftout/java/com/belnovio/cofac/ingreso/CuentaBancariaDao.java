/*
 * Stores bank accounts in the cuentabancaria table of the query context's schema. An account is
 * either owned by a persona, with persona_id set, or unowned, with persona_id null. An account
 * number must be unique within its owner, and each write path checks this through count or findOne
 * before writing. New ids are drawn from cofac_sequence before the insert runs. Reads left-join
 * persona so the owner's name and RFC come back with the account.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.mapper.partida.CuentaBancariaRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CuentaBancariaDao extends QueryDaoSupport implements com.belnovio.cofac.ingreso.api.CuentaBancariaDao {
  /**
   * Gives access to the persona DAO, which only insert uses, to confirm that the owner exists.
   */
  @Autowired
  EmpresaDataContext dataContext;

  private void validate(CuentaBancariaDto dto) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.hasText(dto.getCuenta(), "La cuenta es inválida");
    Assert.hasText(dto.getBancoRfc(), "El RFC del banco es inválido");
    Assert.hasText(dto.getBancoNombre(), "El nombre del banco es inválido");
  }

  @Override
  public int findOrCreate(int personaId, String cuenta, String bancoRfc, String bancoNombre, String moneda) {
    Assert.hasText(cuenta, "El número de cuenta es requerido");
    // A personaId of zero or less means an unowned account, which is matched by a null persona_id
    // rather than by id 0.
    List<Filter> filters = FilterFactory.toList(personaId > 0 ? FilterFactory.eq("e.persona_id", personaId) : FilterFactory.isNul("e.persona_id"));
    filters.add(FilterFactory.eq("e.cuenta", cuenta));
    CuentaBancariaDto item = findOne(filters);
    if (item != null) {
      return item.getId();
    }
    // The id is taken from the sequence first so it can be returned. For example, findOrCreate(0,
    // '123', ...) with no match inserts persona_id null, saldoinicial zero and moneda 'MXN' when
    // no currency is given. With personaId 7, the balance is stored as null but moneda is still
    // filled.
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentabancaria")
      .addValue("id", id)
      .addValue("persona_id", personaId > 0 ? personaId : null)
      .addValue("cuenta", cuenta)
      .addValue("saldoinicial", personaId > 0 ? null : NumericUtils.ZERO)
      .addValue("moneda", moneda != null ? moneda : "MXN")
      .addValue("bancorfc", StringUtils.trimToEmpty(bancoRfc))
      .addValue("bancoclave", "")
      .addValue("banconombre", StringUtils.trimToEmpty(bancoNombre))
    );
    return id;
  }

  @Override
  public int insert(CuentaBancariaDto item) {
    validate(item);
    // New accounts must arrive with id 0, because the id is assigned from the sequence.
    Assert.isTrue(item.getId() == 0, "El id es mayor que cero");
    PersonaDto persona = null;
    // A positive personaId must name an existing persona. Zero or less stores the account with no
    // owner.
    if (item.getPersonaId() > 0) {
      persona = dataContext.personaDao().findOneObject(FilterFactory.toList(FilterFactory.eq("e.id", item.getPersonaId())));
      Assert.notNull(persona, "La persona no existe con el id proporcionado");
    }
    List<Filter> filters = FilterFactory.toList(persona != null ? FilterFactory.eq("e.persona_id", persona.getId()) : FilterFactory.isNul("e.persona_id"));
    filters.add(FilterFactory.eq("e.cuenta", item.getCuenta()));
    // This uses the same owner-plus-cuenta rule as findOrCreate, but a duplicate fails with
    // IllegalArgumentException instead of returning the existing id.
    Assert.isTrue(count(filters) == 0, "La cuenta ya está siendo utilizada para la persona");
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    // Owned accounts store null for saldoinicial and moneda. Unowned accounts store the given
    // currency and the given balance passed through NumericUtils.safeBg.
    executeUpdate(Query.insert(getQueryContext().getSchema(), "cuentabancaria")
      .addValue("id", id)
      .addValue("persona_id", persona != null ? persona.getId() : null)
      .addValue("cuenta", item.getCuenta())
      .addValue("saldoinicial", persona != null ? null : NumericUtils.safeBg(item.getSaldoInicial()))
      .addValue("moneda", persona != null ? null : item.getMoneda())
      .addValue("bancorfc", item.getBancoRfc())
      .addValue("bancoclave", StringUtils.trimToEmpty(item.getBancoClave()))
      .addValue("banconombre", item.getBancoNombre())
    );
    return id;
  }

  @Override
  public void update(CuentaBancariaDto item) {
    validate(item);
    Assert.isTrue(item.getId() > 0, "El id es cero");
    CuentaBancariaDto bd = findOne(FilterFactory.toList(FilterFactory.eq("e.id", item.getId())));
    Assert.notNull(bd, "La cuenta no existe con el id proporcionado");
    // Uniqueness is checked again only when the number changes. The check is scoped to the stored
    // owner, because update never changes persona_id.
    if (Helper.isDiff(bd.getCuenta(), item.getCuenta())) {
      List<Filter> filters = FilterFactory.toList(bd.getPersonaId() > 0 ? FilterFactory.eq("e.persona_id", bd.getPersonaId()) : FilterFactory.isNul("e.persona_id"));
      filters.add(FilterFactory.eq("e.cuenta", item.getCuenta()));
      Assert.isTrue(count(filters) == 0, "La cuenta ya está siendo utilizada para la persona");
    }
    Query query = Query.update(getQueryContext().getSchema(), "cuentabancaria");
    if (Helper.isDiff(bd.getCuenta(), item.getCuenta())) {
      query.addValue("cuenta", item.getCuenta());
    }
    // Balance and currency can change only for accounts stored without a persona, which matches
    // insert leaving them null for owned accounts.
    if (bd.getPersonaId() == 0 && Helper.isDiff(bd.getSaldoInicial(), item.getSaldoInicial())) {
      query.addValue("saldoinicial", item.getSaldoInicial());
    }
    if (bd.getPersonaId() == 0 && Helper.isDiff(bd.getMoneda(), item.getMoneda())) {
      query.addValue("moneda", item.getMoneda());
    }
    if (Helper.isDiff(bd.getBancoRfc(), item.getBancoRfc())) {
      query.addValue("bancorfc", item.getBancoRfc());
    }
    if (Helper.isDiff(bd.getBancoClave(), item.getBancoClave())) {
      query.addValue("bancoclave", item.getBancoClave());
    }
    if (Helper.isDiff(bd.getBancoNombre(), item.getBancoNombre())) {
      query.addValue("banconombre", item.getBancoNombre());
    }
    // If no column differs, the value list stays empty and no statement runs.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", bd.getId()));
      executeUpdate(query);
    }
  }

  @Override
  public void delete(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    // Looking the row up first means a missing id fails the assertion, instead of running a delete
    // that affects no rows.
    CuentaBancariaDto bd = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
    Assert.notNull(bd, "La cuenta no existe con el id proporcionado");
    executeUpdate(Query.delete(getQueryContext().getSchema(), "cuentabancaria").add(Restrictions.eq("id", id)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select(getQueryContext().getSchema(), "cuentabancaria as e")
      .setProjection(Projections.count("e.id"))
      .leftJoin("persona as per", "per.id", "e.persona_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<CuentaBancariaDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // The left join keeps unowned accounts in the result, and their per columns come back null.
    Query query = Query.select(getQueryContext().getSchema(), "cuentabancaria as e")
      .setProjection(
        Projections.createList()
          .add(Projections.property("e.id"))

          .add(Projections.property("per.id", "personaId"))
          .add(Projections.property("per.nombre", "personaNombre"))
          .add(Projections.property("per.rfc", "personaRfc"))

          .add(Projections.property("e.cuenta"))
          .add(Projections.property("e.saldoinicial"))
          .add(Projections.property("e.moneda"))

          .add(Projections.property("e.bancorfc"))
          .add(Projections.property("e.bancoclave"))
          .add(Projections.property("e.banconombre"))
      )

      .leftJoin("persona as per", "per.id", "e.persona_id")

      .setPageSize(pageSize)
      .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CuentaBancariaRowMapper());
  }

  public CuentaBancariaDto findOne(List<Filter> filters) {
    // Passes 0 for page size and page number, where the catalog DAOs pass -1. update and delete
    // rely on a null result to report that the account is missing.
    return singleOrNull(find(filters, null, 0, 0));
  }

  @Override
  public Object findOneObject(List filters) {
    return findOne(filters);
  }

}
