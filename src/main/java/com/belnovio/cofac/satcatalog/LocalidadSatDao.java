/*
 * Stores and reads rows of the localidadsat table, keyed by the pair clave and estado. saveAll
 * inserts a whole list in one JDBC batch without looking for existing rows. save looks the pair up
 * through findOne, which is built on findPage, and then inserts a new row or updates only a
 * changed descripcion. count and findPage apply the same filter list to the alias e, so filter
 * fields carry the e. prefix, as in save's lookup.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.LocalidadSatMapper;
import com.belnovio.cofac.cfdi.repository.LocalidadSatRepository;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class LocalidadSatDao extends BaseQueryDao implements LocalidadSatRepository {

  @Override
  public void saveAll(List<LocalidadSatDto> values) {
    // A null or empty list fails here with IllegalArgumentException, before any connection or
    // statement is used.
    Assert.notEmpty(values, "El listado de localidades es inválido");
    Connection conn = getConnection();
    // One prepared statement is reused for every row, and the try block closes only that
    // statement.
    try (PreparedStatement preparedStatement = conn.prepareStatement(
        "insert into localidadsat (clave, estado, descripcion) values (?, ?, ?)")) {
      for (LocalidadSatDto value : values) {
        preparedStatement.setString(1, value.getClave());
        preparedStatement.setString(2, value.getEstado());
        preparedStatement.setString(3, value.getDescripcion());
        preparedStatement.addBatch();
      }
      // All rows are sent together in one batch, and none of them is checked against keys already
      // stored.
      preparedStatement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      // The SQLException is rethrown as an unchecked RuntimeException with the original as its
      // cause, so callers need not declare SQLException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(LocalidadSatDto value) {
    Assert.notNull(value, "El dto es inválido");
    Assert.hasText(value.getClave(), "La clave es inválida");
    Assert.hasText(value.getEstado(), "El estado es inválido");
    Assert.hasText(value.getDescripcion(), "La descripción es inválida");
    // hasText above rules out blank text, so trimming never gives an empty string. For example "
    // Centro " is stored and compared as "Centro". The trim runs before the lookup, so the
    // comparison below sees the trimmed value.
    value.setDescripcion(StringUtils.trimToEmpty(value.getDescripcion()));
    // Both clave and estado must match. A null result means the pair is new and leads to an
    // insert.
    var dbValue = findOne(CollectionUtils.toList(
        FilterFactory.eq("e.clave", value.getClave()),
        FilterFactory.eq("e.estado", value.getEstado())
    ));
    if (dbValue == null) {
      var query = Query.insert("localidadsat")
          .addValue("clave", value.getClave())
          .addValue("estado", value.getEstado())
          .addValue("descripcion", value.getDescripcion());
      executeUpdate2(query);
    } else {
      var query = Query.update("localidadsat");
      // descripcion is the only column outside the key, so it is the only one an update can
      // change.
      if (Helper.isDiff(dbValue.getDescripcion(), value.getDescripcion())) {
        query.addValue("descripcion", value.getDescripcion());
      }
      // If descripcion is unchanged, no value was added and no UPDATE is sent, which avoids a
      // statement with an empty SET list.
      if (query.getValues().size() > 0) {
        // Both key columns restrict the update, so only the row with this exact pair changes.
        query.add(Restrictions.eq("clave", value.getClave()))
            .add(Restrictions.eq("estado", value.getEstado()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKeys(String clave, String estado) {
    Assert.hasText(clave, "La clave es inválida");
    Assert.hasText(estado, "El estado es inválido");
    var query = Query.delete("localidadsat")
        .add(Restrictions.eq("clave", clave))
        .add(Restrictions.eq("estado", estado));
    executeUpdate2(query);
  }

  @Override
  public int count(List<Filter> filters) {
    // This uses the same table alias and applyFilters call as findPage, so one filter list can
    // drive both the total and the pages.
    var query = Query.select("localidadsat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<LocalidadSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Only these three columns are selected, so any field the mapper fills must be listed here.
    var query = Query.select("localidadsat as e").setProjection(
        Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.estado"))
            .add(Projections.property("e.descripcion")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new LocalidadSatMapper());
  }

  public LocalidadSatDto findOne(List<Filter> filters) {
    // Calls findPage with no orders and -1 for both page size and page number, then hands the list
    // to singleOrNull.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
  /**
   * Forwards a raw list to findOne and returns the same result typed as Object.
   */
  public Object findFirstObject(List filters) {
    return findOne(filters);
  }
}
