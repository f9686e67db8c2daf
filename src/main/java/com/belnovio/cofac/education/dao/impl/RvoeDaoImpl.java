/*
 * Maintains the catalogue of RVOE keys in the rvoe table, each with a description and a disabled
 * flag. saveRvoe and updateRvoe validate first, then use findFirst to refuse a key already taken
 * by another row. deleteRvoe and findRvoe rely on the same lookup by id. count and findPage take
 * the same e.-prefixed filters for paging, new ids come from the shared cofac_sequence, and
 * updates write only the columns that changed.
 */
package com.belnovio.cofac.education.dao.impl;

import com.belnovio.cofac.config.persistence.dao.cfdi.education.RvoeDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.iedu.RvoeRowMapper;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class RvoeDaoImpl extends BaseQueryDao implements RvoeDao {

  /**
   * The key's message states a 1 to 64 character bound. The description is optional: trimToEmpty
   * stores null or blank as an empty string and changes the caller's dto.
   */
  private void validate(RvoeDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(Helper.safeBw(dto.getClave(), 1, 64), "La clave rvoe debe estar entre 1 y 64 caracteres");
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
  }

  @Override
  public int saveRvoe(RvoeDto dto) {
    validate(dto);
    Assert.isTrue(dto.getId() == 0, "El id no es cero");
    // Keys are unique across the whole table, not per client as with students, so an existing
    // clave anywhere blocks the insert.
    Assert.isNull(this.findFirst(
        CollectionUtils.toList(
            FilterFactory.eq("e.clave", dto.getClave()))),
        "La clave rvoe ya fue dada de alta");
    final var id = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
    // deshabilitado is taken from the dto as sent, so a key can be created already disabled.
    this.executeUpdate(Query.insert(getConnectionProvider().getDialect(),
        "rvoe")
        .addValue("id", id)
        .addValue("clave", dto.getClave())
        .addValue("descripcion", dto.getDescripcion())
        .addValue("deshabilitado", dto.isDeshabilitado()));
    return id;
  }

  @Override
  public void updateRvoe(RvoeDto dto) {
    validate(dto);
    Assert.isTrue(dto.getId() > 0, "El id del almacén es cero");
    final var fromDb = this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))));
    Assert.notNull(fromDb, "No existe una clave rvoe con el id proporcionado");
    // The notEq on its own id lets an update keep its current clave, while a clave held by another
    // row is refused.
    Assert.isNull(this.findFirst(CollectionUtils.toList(
        FilterFactory.notEq("e.id", Integer.valueOf(dto.getId())),
        FilterFactory.eq("e.clave", dto.getClave()))), "Ya existe la clave rvoe");
    final var q = Query.update(getConnectionProvider().getDialect(), "rvoe");
    if (Helper.isDiff(fromDb.getClave(), dto.getClave())) {
      q.addValue("clave", dto.getClave());
    }
    if (Helper.isDiff(fromDb.getDescripcion(), dto.getDescripcion())) {
      q.addValue("descripcion", dto.getDescripcion());
    }
    // The primitive flags are boxed with Boolean.valueOf so they can go through the same
    // Helper.isDiff comparison as the text columns.
    if (Helper.isDiff(Boolean.valueOf(fromDb.isDeshabilitado()), Boolean.valueOf(dto.isDeshabilitado()))) {
      q.addValue("deshabilitado", dto.isDeshabilitado());
    }
    // If clave, descripcion and deshabilitado all match the stored row, no statement runs.
    if (q.getValues().size() > 0) {
      q.add(Restrictions.eq("id", dto.getId()));
      this.executeUpdate(q);
    }
  }

  @Override
  public void deleteRvoe(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    final var dto = this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(id))));
    Assert.notNull(dto, "No existe una clave rvoe con el id proporcionado");
    this.executeUpdate(Query.delete(getConnectionProvider().getDialect(),
        "rvoe")
        .add(Restrictions.eq("id", id)));
  }

  @Override
  public RvoeDto findRvoe(int id) {
    return this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(id))));
  }

  @Override
  public int count(List<Filter> filters) {
    final var q = Query.select(getConnectionProvider().getDialect(),
        "rvoe as e")
        .setProjection(Projections.count("e.id"));
    applyFilters(q, filters);
    return this.queryInt(q);
  }

  @Override
  public List<RvoeDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // The page is built from the given filters and orders, with pageSize and pageNumber passed
    // through unchanged. count with the same filters gives the total.
    final var q = Query.select(getConnectionProvider().getDialect(),
        "rvoe as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.deshabilitado")))
        .setPageSize(pageSize).setPageNumber(pageNumber);
    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new RvoeRowMapper());
  }

  /**
   * Used by every write path and by findRvoe and findOne. The callers treat a null result as no
   * matching row.
   */
  public RvoeDto findFirst(List<Filter> filters) {
    final var q = Query.select(getConnectionProvider().getDialect(),
        "rvoe as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.deshabilitado")));
    applyFilters(q, filters);
    return this.queryOne(q, new RvoeRowMapper());
  }

  @Override
  public RvoeDto findOne(List<Filter> filter) {
    return findFirst(filter);
  }
}
