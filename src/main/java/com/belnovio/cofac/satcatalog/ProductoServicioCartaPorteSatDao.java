/*
 * Stores and reads rows of the productoserviciocartaportesat table, keyed by clave alone. saveAll
 * inserts a list in one JDBC batch and converts the validity dates with java.sql.Date. save looks
 * the key up through findOne, which is built on findPage, and then either inserts every field or
 * updates only the fields that differ from the stored row. count and findPage share the alias e
 * and the same filter handling, so filters name columns with the e. prefix.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.ProductoServicioCartaPorteSatMapper;
import com.belnovio.cofac.cfdi.repository.ProductoServicioCartaPorteSatRepository;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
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

public class ProductoServicioCartaPorteSatDao extends BaseQueryDao implements ProductoServicioCartaPorteSatRepository {

  @Override
  public void saveAll(List<ProductoServicioCartaPorteSatDto> values) {
    // A null or empty list is rejected with IllegalArgumentException before the connection is
    // fetched.
    Assert.notEmpty(values, "El listado de productos/servicio es inválido");
    Connection conn = getConnection();
    // The statement is prepared once, reused for each row, and closed by the try block.
    try (PreparedStatement preparedStatement = conn.prepareStatement(
        "insert into productoserviciocartaportesat (clave, descripcion, similares, peligroso, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?, ?)")) {
      for (ProductoServicioCartaPorteSatDto value : values) {
        preparedStatement.setString(1, value.getClave());
        preparedStatement.setString(2, value.getDescripcion());
        preparedStatement.setString(3, value.getSimilares());
        preparedStatement.setString(4, value.getPeligroso());
        // iniciovigencia goes through Date.valueOf, which fails on null, so every row in the list
        // needs a start date.
        preparedStatement.setDate(5, Date.valueOf(value.getInicioVigencia()));
        // terminovigencia may be null, and then it is bound as SQL NULL, leaving the validity
        // open-ended.
        preparedStatement.setDate(6, value.getTerminoVigencia() != null ? Date.valueOf(value.getTerminoVigencia()) : null);
        preparedStatement.addBatch();
      }
      // All rows are sent in a single batch, and existing claves are not checked first.
      preparedStatement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      // The failure is rethrown unchecked with the SQLException as cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(ProductoServicioCartaPorteSatDto value) {
    Assert.notNull(value, "El dto es inválido");
    Assert.hasText(value.getClave(), "La clave es inválida");
    // Only clave and descripcion are required. similares, peligroso and both dates pass unchecked
    // into the insert or comparison below.
    Assert.hasText(value.getDescripcion(), "La descripción es inválida");
    // The lookup matches clave only. A null result means the key is new.
    final var dbValue = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", value.getClave())));
    if (dbValue == null) {
      var query = Query.insert("productoserviciocartaportesat")
          .addValue("clave", value.getClave())
          .addValue("descripcion", value.getDescripcion())
          .addValue("similares", value.getSimilares())
          .addValue("peligroso", value.getPeligroso())
          .addValue("iniciovigencia", value.getInicioVigencia())
          .addValue("terminovigencia", value.getTerminoVigencia());
      executeUpdate2(query);
    } else {
      // Each field that differs from the stored row is added on its own, so fields that did not
      // change are never rewritten.
      var query = Query.update("productoserviciocartaportesat");
      if (Helper.isDiff(dbValue.getDescripcion(), value.getDescripcion())) {
        query.addValue("descripcion", value.getDescripcion());
      }
      // Unlike saveAll, save passes dates straight to the query builder without converting them to
      // java.sql.Date.
      if (Helper.isDiff(dbValue.getInicioVigencia(), value.getInicioVigencia())) {
        query.addValue("iniciovigencia", value.getInicioVigencia());
      }
      if (Helper.isDiff(dbValue.getSimilares(), value.getSimilares())) {
        query.addValue("similares", value.getSimilares());
      }
      if (Helper.isDiff(dbValue.getPeligroso(), value.getPeligroso())) {
        query.addValue("peligroso", value.getPeligroso());
      }
      if (Helper.isDiff(dbValue.getTerminoVigencia(), value.getTerminoVigencia())) {
        query.addValue("terminovigencia", value.getTerminoVigencia());
      }
      // When all five fields match, no values were added and no UPDATE is sent.
      if (query.getValues().size() > 0) {
        // The restriction on clave is added only after the SET values, once an update is known to
        // be needed.
        query.add(Restrictions.eq("clave", value.getClave()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Removes every row with this clave, after hasText has rejected a null or blank key.
    var query = Query.delete("productoserviciocartaportesat")
        .add(Restrictions.eq("clave", clave));
    executeUpdate2(query);
  }

  @Override
  public int count(List<Filter> filters) {
    // Counts with the same alias and filters as findPage, so one filter list serves both.
    var query = Query.select("productoserviciocartaportesat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<ProductoServicioCartaPorteSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // All six columns are selected because save's comparison reads every field of the row that
    // findOne returns.
    var query = Query.select("productoserviciocartaportesat as e").setProjection(
        Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.similares"))
            .add(Projections.property("e.peligroso"))
            .add(Projections.property("e.iniciovigencia"))
            .add(Projections.property("e.terminovigencia")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new ProductoServicioCartaPorteSatMapper());
  }

  public ProductoServicioCartaPorteSatDto findOne(List<Filter> filters) {
    // Calls findPage with no orders and -1 for page size and page number, and passes the list to
    // singleOrNull.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
  /**
   * Forwards a raw list to findOne and returns its result typed as Object.
   */
  public Object findFirstObject(List filters) {
    return findOne(filters);
  }
}
