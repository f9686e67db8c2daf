/*
 * Maintains the unidadpesosat catalog of weight units, keyed by clave alone. Each row holds a
 * name, description, symbol and flag, plus a validity range from iniciovigencia to an optional
 * terminovigencia. insertAll loads many rows in one JDBC batch. insert works as an upsert: it uses
 * findOne to choose between a full insert and an update limited to the columns that differ. count
 * and find build select queries on the alias e and run them through the QueryDaoSupport helpers,
 * and find maps rows with WeightUnitRowMapper.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.rowmapper.cfdi.WeightUnitRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class UnidadPesoSatDao extends QueryDaoSupport implements com.belnovio.cofac.catalog.api.WeightUnitCatalog {
  @Override
  public void insertAll(List<UnidadPesoSatDto> entities) {
    // A null or empty list fails here with IllegalArgumentException before any connection is
    // requested.
    Assert.notEmpty(entities, "El listado de unidades de peso es inválido");
    Connection connection = getConnection();
    try (PreparedStatement statement = connection.prepareStatement(
      "insert into unidadpesosat (clave, nombre, descripcion, simbolo, bandera, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?, ?, ?)")) {
      for (UnidadPesoSatDto item : entities) {
        statement.setString(1, item.getClave());
        statement.setString(2, item.getNombre());
        statement.setString(3, item.getDescripcion());
        statement.setString(4, item.getSimbolo());
        statement.setString(5, item.getBandera());
        // The start date is required. A null value makes Date.valueOf throw while rows are still
        // being queued, whereas a null end date is stored as SQL NULL.
        statement.setDate(6, Date.valueOf(item.getInicioVigencia()));
        statement.setDate(7, item.getTerminoVigencia() != null ? Date.valueOf(item.getTerminoVigencia()) : null);
        statement.addBatch();
      }
      // Nothing reaches the database until this call. Existing keys are not checked first, and an
      // SQLException is printed and rethrown as a RuntimeException.
      statement.executeBatch();
    } catch (SQLException ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void insert(UnidadPesoSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    // Only clave and nombre must be non-blank. simbolo, bandera and both dates pass through
    // without checks.
    Assert.hasText(dto.getNombre(), "El nombre es inválido");
    // A null description becomes an empty string and surrounding spaces are removed, so both the
    // insert and the comparison below use that form. For example, null is stored or compared as
    // ''.
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    UnidadPesoSatDto item = findOne(FilterFactory.toList(FilterFactory.eq("e.clave", dto.getClave())));
    if (item == null) {
      executeUpdate(Query.insert("unidadpesosat")
        .addValue("clave", dto.getClave())
        .addValue("nombre", dto.getNombre())
        .addValue("descripcion", dto.getDescripcion())
        .addValue("simbolo", dto.getSimbolo())
        .addValue("bandera", dto.getBandera())
        .addValue("iniciovigencia", dto.getInicioVigencia())
        .addValue("terminovigencia", dto.getTerminoVigencia())
      );
    } else {
      // dto values are compared exactly as given, nulls included. So a null terminovigencia is
      // written over a stored date whenever Helper.isDiff reports the two as different.
      Query query = Query.update("unidadpesosat");
      if (Helper.isDiff(item.getNombre(), dto.getNombre())) {
        query.addValue("nombre", dto.getNombre());
      }
      if (Helper.isDiff(item.getDescripcion(), dto.getDescripcion())) {
        query.addValue("descripcion", dto.getDescripcion());
      }
      if (Helper.isDiff(item.getSimbolo(), dto.getSimbolo())) {
        query.addValue("simbolo", dto.getSimbolo());
      }
      if (Helper.isDiff(item.getBandera(), dto.getBandera())) {
        query.addValue("bandera", dto.getBandera());
      }
      if (Helper.isDiff(item.getInicioVigencia(), dto.getInicioVigencia())) {
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      }
      if (Helper.isDiff(item.getTerminoVigencia(), dto.getTerminoVigencia())) {
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      }
      // An empty value list means nothing differed, so no statement is issued. Otherwise the row
      // is targeted by clave alone, which is the same key the lookup used.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate(query);
      }
    }
  }

  @Override
  public void delete(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    executeUpdate(Query.delete("unidadpesosat")
      .add(Restrictions.eq("clave", clave))
    );
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("unidadpesosat as e")
      .setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<UnidadPesoSatDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select("unidadpesosat as e")
      .setProjection(
        Projections.createList()
          .add(Projections.property("e.clave"))
          .add(Projections.property("e.nombre"))
          .add(Projections.property("e.descripcion"))
          .add(Projections.property("e.simbolo"))
          .add(Projections.property("e.bandera"))
          .add(Projections.property("e.iniciovigencia"))
          .add(Projections.property("e.terminovigencia"))
      )
      .setPageSize(pageSize)
      .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new WeightUnitRowMapper());
  }

  public UnidadPesoSatDto findOne(List<Filter> filters) {
    // Passes -1 for page size and page number with no ordering. insert treats a null result from
    // singleOrNull as meaning no row has that clave.
    return singleOrNull(find(filters, null, -1, -1));
  }

  @Override
  public Object findOneObject(List filters) {
    return findOne(filters);
  }

}
