/*
 * Stores and reads rows of the unidadpesosat table, keyed by clave. saveAll sends a whole list as
 * one JDBC insert batch and converts the validity dates to java.sql.Date. save normalizes
 * descripcion, looks the key up through findOne, which is built on findPage, and then inserts the
 * full row or updates just the differing columns. count and findPage apply the same filters
 * against alias e, so filter fields take the e. prefix.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.UnidadPesoSatMapper;
import com.belnovio.cofac.cfdi.repository.UnidadPesoSatRepository;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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

public class UnidadPesoSatDao extends BaseQueryDao implements UnidadPesoSatRepository {

  @Override
  public void saveAll(List<UnidadPesoSatDto> values) {
    // Rejects a null or empty list with IllegalArgumentException before touching the connection.
    Assert.notEmpty(values, "El listado de unidades de peso es inválido");
    Connection conn = getConnection();
    // The statement is prepared once for all seven columns and closed by the try block.
    try (PreparedStatement preparedStatement = conn.prepareStatement(
        "insert into unidadpesosat (clave, nombre, descripcion, simbolo, bandera, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?, ?, ?)")) {
      for (UnidadPesoSatDto value : values) {
        preparedStatement.setString(1, value.getClave());
        preparedStatement.setString(2, value.getNombre());
        preparedStatement.setString(3, value.getDescripcion());
        preparedStatement.setString(4, value.getSimbolo());
        preparedStatement.setString(5, value.getBandera());
        // Date.valueOf fails on a null start date, so every row needs iniciovigencia.
        preparedStatement.setDate(6, Date.valueOf(value.getInicioVigencia()));
        // A missing end date is written as SQL NULL.
        preparedStatement.setDate(7, value.getTerminoVigencia() != null ? Date.valueOf(value.getTerminoVigencia()) : null);
        preparedStatement.addBatch();
      }
      // All rows go out in a single batch, and claves already stored are not looked up first.
      preparedStatement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      // Rethrows as an unchecked RuntimeException with the SQLException as cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(UnidadPesoSatDto value) {
    Assert.notNull(value, "El dto es inválido");
    Assert.hasText(value.getClave(), "La clave es inválida");
    // clave and nombre must have text. descripcion, simbolo, bandera and the dates are not
    // checked.
    Assert.hasText(value.getNombre(), "El nombre es inválido");
    // trimToEmpty turns a null descripcion into "" and strips surrounding spaces, so "  kilogramo
    // " becomes "kilogramo". This runs before the lookup, so both the insert and the comparison
    // below use the normalized text.
    value.setDescripcion(StringUtils.trimToEmpty(value.getDescripcion()));
    // Matching is by clave only. A null result leads to an insert with every column.
    final var dbValue = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", value.getClave())));
    if (dbValue == null) {
      var query = Query.insert("unidadpesosat")
          .addValue("clave", value.getClave())
          .addValue("nombre", value.getNombre())
          .addValue("descripcion", value.getDescripcion())
          .addValue("simbolo", value.getSimbolo())
          .addValue("bandera", value.getBandera())
          .addValue("iniciovigencia", value.getInicioVigencia())
          .addValue("terminovigencia", value.getTerminoVigencia());
      executeUpdate2(query);
    } else {
      // Each of the six columns outside the key is compared with the stored row, and only the ones
      // that differ are added.
      var query = Query.update("unidadpesosat");
      if (Helper.isDiff(dbValue.getNombre(), value.getNombre())) {
        query.addValue("nombre", value.getNombre());
      }
      // The comparison uses the trimmed descripcion, so a stored value that differs only by
      // surrounding spaces is rewritten in its trimmed form.
      if (Helper.isDiff(dbValue.getDescripcion(), value.getDescripcion())) {
        query.addValue("descripcion", value.getDescripcion());
      }
      if (Helper.isDiff(dbValue.getSimbolo(), value.getSimbolo())) {
        query.addValue("simbolo", value.getSimbolo());
      }
      if (Helper.isDiff(dbValue.getBandera(), value.getBandera())) {
        query.addValue("bandera", value.getBandera());
      }
      if (Helper.isDiff(dbValue.getInicioVigencia(), value.getInicioVigencia())) {
        query.addValue("iniciovigencia", value.getInicioVigencia());
      }
      if (Helper.isDiff(dbValue.getTerminoVigencia(), value.getTerminoVigencia())) {
        query.addValue("terminovigencia", value.getTerminoVigencia());
      }
      // If no column differs, no values were collected and no UPDATE is issued, which avoids an
      // empty SET list.
      if (query.getValues().size() > 0) {
        // The update is restricted to the single clave being saved.
        query.add(Restrictions.eq("clave", value.getClave()));
        executeUpdate2(query);
      }
    }
  }


  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Deletes rows by clave, after hasText has rejected a null or blank key.
    var query = Query.delete("unidadpesosat").add(Restrictions.eq("clave", clave));
    executeUpdate2(query);
  }

  @Override
  public int count(List<Filter> filters) {
    // Uses the same alias and filters as findPage, so the same filter list can produce a total and
    // its pages.
    var query = Query.select("unidadpesosat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<UnidadPesoSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // All seven columns are selected because save compares every one of them against the incoming
    // value.
    var query = Query.select("unidadpesosat as e").setProjection(
        Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.nombre"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.simbolo"))
            .add(Projections.property("e.bandera"))
            .add(Projections.property("e.iniciovigencia"))
            .add(Projections.property("e.terminovigencia")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new UnidadPesoSatMapper());
  }

  public UnidadPesoSatDto findOne(List<Filter> filters) {
    // Calls findPage with no orders and -1 for page size and page number, and returns the result
    // of singleOrNull on that list.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
  /**
   * Forwards a raw list to findOne and returns its result typed as Object.
   */
  public Object findFirstObject(List filters) {
    return findOne(filters);
  }
}
