/*
 * Stores and reads rows of the subtiporemolquesat table, keyed by clave. saveAll inserts a list in
 * one JDBC batch and converts the validity dates to java.sql.Date. save uses findOne, which is
 * built on findPage, to choose between an insert and an update of only the columns that differ.
 * count and findPage share the alias e and the same filters, so filter fields use the e. prefix.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.SubtipoRemolqueSatMapper;
import com.belnovio.cofac.cfdi.repository.SubtipoRemolqueSatRepository;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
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

import org.springframework.util.Assert;

public class SubtipoRemolqueSatDao extends BaseQueryDao implements SubtipoRemolqueSatRepository {

  @Override
  public void saveAll(List<SubtipoRemolqueSatDto> values) {
    // A null or empty list fails with IllegalArgumentException before a statement is prepared.
    Assert.notEmpty(values, "El listado de configuraciones de autotransporte es inválido");
    Connection conn = getConnection();
    // The prepared statement is reused for every row, and only it is closed by this try block.
    try (PreparedStatement preparedStatement = conn.prepareStatement(
        "insert into subtiporemolquesat (clave, nombre, iniciovigencia, terminovigencia) values (?, ?, ?, ?)")) {

      for (SubtipoRemolqueSatDto value : values) {
        preparedStatement.setString(1, value.getClave());
        preparedStatement.setString(2, value.getNombre());
        // A null start date fails in Date.valueOf, so each row must carry iniciovigencia.
        preparedStatement.setDate(3, Date.valueOf(value.getInicioVigencia()));
        // A null end date is bound as SQL NULL rather than converted.
        preparedStatement.setDate(4, value.getTerminoVigencia() != null ? Date.valueOf(value.getTerminoVigencia()) : null);
        preparedStatement.addBatch();
      }
      // One batch sends every row, with no check for claves already present.
      preparedStatement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      // The SQLException is wrapped in an unchecked RuntimeException that keeps it as the cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(SubtipoRemolqueSatDto value) {
    Assert.notNull(value, "El dto es inválido");
    // Only clave is required. nombre and the dates may be null and are inserted or compared as
    // given.
    Assert.hasText(value.getClave(), "La clave es inválida");
    // The lookup matches clave alone. A null result sends the value down the insert path.
    final var dbConfigAutotransp = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", value.getClave())));
    if (dbConfigAutotransp == null) {
      var query = Query.insert("subtiporemolquesat")
          .addValue("clave", value.getClave())
          .addValue("nombre", value.getNombre())
          .addValue("iniciovigencia", value.getInicioVigencia())
          .addValue("terminovigencia", value.getTerminoVigencia());
      executeUpdate2(query);
    } else {
      // The update collects only the columns whose stored value differs from the incoming one.
      var query = Query.update("subtiporemolquesat");
      // A null incoming nombre is compared like any other value, so it can replace a stored name.
      if (Helper.isDiff(dbConfigAutotransp.getNombre(), value.getNombre())) {
        query.addValue("nombre", value.getNombre());
      }
      if (Helper.isDiff(dbConfigAutotransp.getInicioVigencia(), value.getInicioVigencia())) {
        query.addValue("iniciovigencia", value.getInicioVigencia());
      }
      if (Helper.isDiff(dbConfigAutotransp.getTerminoVigencia(), value.getTerminoVigencia())) {
        query.addValue("terminovigencia", value.getTerminoVigencia());
      }
      // An unchanged row adds no values, and the UPDATE is skipped rather than sent with an empty
      // SET.
      if (query.getValues().size() > 0) {
        // The update is limited to the row with this clave.
        query.add(Restrictions.eq("clave", value.getClave()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Deletes by clave alone, after hasText has rejected a null or blank key.
    var query = Query.delete("subtiporemolquesat")
        .add(Restrictions.eq("clave", clave));
    executeUpdate2(query);
  }

  @Override
  public int count(List<Filter> filters) {
    // Shares the table alias and applyFilters call with findPage, so the same filters give a
    // matching count.
    var query = Query.select("subtiporemolquesat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<SubtipoRemolqueSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Exactly the four columns that save compares are selected here.
    var query = Query.select("subtiporemolquesat as e").setProjection(
            Projections.createList()
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.nombre"))
                .add(Projections.property("e.iniciovigencia"))
                .add(Projections.property("e.terminovigencia")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new SubtipoRemolqueSatMapper());
  }

  public SubtipoRemolqueSatDto findOne(List<Filter> filters) {
    // Calls findPage without orders and with -1 for both paging arguments, then passes the list to
    // singleOrNull.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
  /**
   * Forwards an untyped list to findOne and returns the result as Object.
   */
  public Object findFirstObject(List filters) {
    return findOne(filters);
  }
}
