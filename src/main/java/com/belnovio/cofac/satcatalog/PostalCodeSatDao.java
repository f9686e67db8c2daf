/*
 * Keeps the postal code catalog in one table keyed by codigo. saveAll bulk-inserts through a
 * single JDBC batch. save upserts one code: it reads the code with findOne, then inserts it or
 * updates only the columns that differ. Reads build a select aliased e, so filters must name
 * columns as e.column.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.CodigoPostalSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.sat.catalog.rows.CodigoPostalSatMapper;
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

import org.springframework.util.Assert;

/**
 * SAT postal code catalog (table codigopostalsat, keyed by codigo).
 */
public class PostalCodeSatDao extends BaseQueryDao implements CodigoPostalSatRepository {

  @Override
  public void saveAll(List<CodigoPostalSatDto> dtos) {
    // Spring's Assert.notEmpty rejects a null or empty list with IllegalArgumentException before
    // any connection is taken.
    Assert.notEmpty(dtos, "El listado de códigos postales es inválido");
    Connection connection = getConnection();
    // One statement serves every row; each loop pass binds all seven parameters and queues them
    // with addBatch, and nothing reaches the database until executeBatch.
    try (PreparedStatement statement = connection.prepareStatement(
        "insert into codigopostalsat (codigo, claveestado, clavemunicipio, clavelocalidad, eff, dhv, dhi) values (?, ?, ?, ?, ?, ?, ?)")) {
      for (CodigoPostalSatDto dto : dtos) {
        statement.setString(1, dto.getCodigo());
        statement.setString(2, dto.getClaveEstado());
        statement.setString(3, dto.getClaveMunicipio());
        statement.setString(4, dto.getClaveLocalidad());
        statement.setInt(5, dto.getEff());
        statement.setInt(6, dto.getDhv());
        statement.setInt(7, dto.getDhi());
        statement.addBatch();
      }
      // Nothing here checks for codes already stored, so the table's own rules decide what a
      // repeated codigo does.
      statement.executeBatch();
    } catch (SQLException e) {
      // A failure of any row is printed and rethrown as a RuntimeException that carries the
      // SQLException as its cause.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(CodigoPostalSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getCodigo(), "El código postal es inválido");
    Assert.hasText(dto.getClaveEstado(), "La clave del estado es inválida");

    // The filter uses the e alias because findOne goes through findPage's select; save treats a
    // null result as no stored row.
    CodigoPostalSatDto existing = findOne(CollectionUtils.toList(FilterFactory.eq("e.codigo", dto.getCodigo())));

    if (existing == null) {
      executeUpdate2(Query.insert("codigopostalsat")
          .addValue("codigo", dto.getCodigo())
          .addValue("claveestado", dto.getClaveEstado())
          .addValue("clavemunicipio", dto.getClaveMunicipio())
          .addValue("clavelocalidad", dto.getClaveLocalidad())
          .addValue("eff", dto.getEff())
          .addValue("dhv", dto.getDhv())
          .addValue("dhi", dto.getDhi()));
    } else {
      // Only columns that differ are added, and codigo is never set because it selects the row.
      // Example: when only dhv changed, the statement sets dhv alone.
      Query query = Query.update("codigopostalsat");
      if (Helper.isDiff(existing.getClaveEstado(), dto.getClaveEstado()))
        query.addValue("claveestado", dto.getClaveEstado());
      if (Helper.isDiff(existing.getClaveMunicipio(), dto.getClaveMunicipio()))
        query.addValue("clavemunicipio", dto.getClaveMunicipio());
      if (Helper.isDiff(existing.getClaveLocalidad(), dto.getClaveLocalidad()))
        query.addValue("clavelocalidad", dto.getClaveLocalidad());
      if (existing.getEff() != dto.getEff())
        query.addValue("eff", dto.getEff());
      if (existing.getDhv() != dto.getDhv())
        query.addValue("dhv", dto.getDhv());
      if (existing.getDhi() != dto.getDhi())
        query.addValue("dhi", dto.getDhi());
      // The restriction is added only once values exist; when nothing differs, no statement runs
      // at all.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("codigo", dto.getCodigo()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String codigo) {
    Assert.hasText(codigo, "El código postal es inválido");
    executeUpdate2(Query.delete("codigopostalsat").add(Restrictions.eq("codigo", codigo)));
  }

  @Override
  public int countByCode(String codigo) {
    // Projects eff for the matching codigo, so the number returned is that row's eff value as read
    // by queryInt.
    Query query = Query.select("codigopostalsat as e").setProjection(Projections.property("e.eff"));
    applyFilters(query, CollectionUtils.toList(FilterFactory.eq("e.codigo", codigo)));
    return queryInt(query);
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("codigopostalsat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<CodigoPostalSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select("codigopostalsat as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.codigo"))
            .add(Projections.property("e.claveestado"))
            .add(Projections.property("e.clavemunicipio"))
            .add(Projections.property("e.clavelocalidad"))
            .add(Projections.property("e.eff"))
            .add(Projections.property("e.dhv"))
            .add(Projections.property("e.dhi"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CodigoPostalSatMapper());
  }

  @Override
  public CodigoPostalSatDto findOne(List<Filter> filters) {
    // No orders and -1 for both page values are passed, singleOrNull reduces the list, and save
    // reads a null result as no match.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
