/*
 * Maintains the localidadsat catalog table, where each row is identified by the pair clave and
 * estado. Bulk loads go straight through a JDBC batch. Single saves, deletes, counts and reads are
 * built with the Query builder and run through helpers inherited from QueryDaoSupport. save looks
 * up the existing row through findOne, which wraps find, and then either inserts the row or
 * updates only its description.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.rowmapper.cfdi.LocalidadSatRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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

public class LocalidadSatDao extends QueryDaoSupport implements com.belnovio.cofac.catalog.api.LocalidadSatDao {
  @Override
  public void saveAll(List<LocalidadSatDto> entities) {
    // Spring's Assert rejects both a null list and an empty list with IllegalArgumentException,
    // and it does so before a connection is requested.
    Assert.notEmpty(entities, "El listado de localidades es inválido");
    Connection connection = getConnection();
    try (PreparedStatement statement = connection.prepareStatement(
      "insert into localidadsat (clave, estado, descripcion) values (?, ?, ?)")) {
      // Rows are only queued here, and nothing is sent until executeBatch. No duplicate check is
      // made, so keys that already exist are left to the database to accept or reject.
      for (LocalidadSatDto item : entities) {
        statement.setString(1, item.getClave());
        statement.setString(2, item.getEstado());
        statement.setString(3, item.getDescripcion());
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void save(LocalidadSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    Assert.hasText(dto.getEstado(), "El estado es inválido");
    Assert.hasText(dto.getDescripcion(), "La descripción es inválida");
    // Trimming happens before the lookup, so the stored value is compared with the trimmed text.
    // For example, '  Centro ' is compared as 'Centro'.
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    // The lookup matches both key columns, so the same clave under a different estado counts as a
    // separate row.
    LocalidadSatDto tmp = findOne(FilterFactory.toList(FilterFactory.eq("e.clave", dto.getClave()), FilterFactory.eq("e.estado", dto.getEstado())));
    if(tmp == null) {
      executeUpdate(Query.insert("localidadsat")
        .addValue("clave", dto.getClave())
        .addValue("estado", dto.getEstado())
        .addValue("descripcion", dto.getDescripcion())
      );
    } else {
      Query query = Query.update("localidadsat");
      if (Helper.isDiff(tmp.getDescripcion(), dto.getDescripcion())) {
        query.addValue("descripcion", dto.getDescripcion());
      }
      // Description is the only column that can change, so an unchanged description leaves the
      // value list empty and no statement runs. The where clause uses bare column names because
      // the update query has no e alias.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()))
          .add(Restrictions.eq("estado", dto.getEstado()));
        executeUpdate(query);
      }
    }
  }

  @Override
  public void delete(String clave, String estado) {
    Assert.hasText(clave, "La clave es inválida");
    Assert.hasText(estado, "El estado es inválido");
    executeUpdate(Query.delete("localidadsat")
      .add(Restrictions.eq("clave", clave))
      .add(Restrictions.eq("estado", estado))
    );
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("localidadsat as e")
      .setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<LocalidadSatDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select("localidadsat as e")
      .setProjection(
        Projections.createList()
          .add(Projections.property("e.clave"))
          .add(Projections.property("e.estado"))
          .add(Projections.property("e.descripcion"))
      )
      .setPageSize(pageSize)
      .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new LocalidadSatRowMapper());
  }

  public LocalidadSatDto findOne(List<Filter> filters) {
    // Passes -1 for page size and page number with no ordering. save treats a null result from
    // singleOrNull as meaning no row with that clave and estado exists.
    return singleOrNull(find(filters, null, -1, -1));
  }

  @Override
  public Object findOneObject(List filters) {
    return findOne(filters);
  }

}
