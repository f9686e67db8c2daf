/*
 * Maintains the configautotransportesat table, keyed by clave. saveAll sends every dto in a single
 * JDBC batch insert and converts the validity dates to java.sql.Date. save checks for an existing
 * clave through findOne and then either inserts all seven columns or updates only those that
 * differ. count, findPage and findOne read through the query builder on alias e; findOne calls
 * findPage with no orders and -1 for both page arguments.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.ConfigAutotransporteSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.sat.catalog.rows.ConfigAutotransporteSatMapper;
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

public class RoadTransportConfigDao extends BaseQueryDao implements ConfigAutotransporteSatRepository {

  @Override
  public void saveAll(List<ConfigAutotransporteSatDto> dtos) {
    // A null or empty list fails here, before any connection or statement is created.
    Assert.notEmpty(dtos, "El listado de configuraciones de autotransporte es inválido");
    Connection connection = getConnection();
    try (PreparedStatement statement = connection.prepareStatement(
        "insert into configautotransportesat (clave, descripcion, ejes, llantas, remolque, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?, ?, ?)")) {
      for (ConfigAutotransporteSatDto dto : dtos) {
        // The columns are bound in the order of the insert's placeholders; ejes, llantas and
        // remolque are bound as strings.
        statement.setString(1, dto.getClave());
        statement.setString(2, dto.getDescripcion());
        statement.setString(3, dto.getEjes());
        statement.setString(4, dto.getLlantas());
        statement.setString(5, dto.getRemolque());
        // inicioVigencia is converted unconditionally, so each dto in the batch must carry it,
        // whereas a null terminoVigencia is bound as SQL null.
        statement.setDate(6, Date.valueOf(dto.getInicioVigencia()));
        statement.setDate(7, dto.getTerminoVigencia() != null ? Date.valueOf(dto.getTerminoVigencia()) : null);
        statement.addBatch();
      }
      // All queued rows go out in one executeBatch call. A SQLException is printed and then
      // rethrown wrapped in a RuntimeException, so callers only see unchecked failures.
      statement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(ConfigAutotransporteSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    // Only clave and descripcion are required here. The counts, trailer flag and both dates may be
    // null, and they are passed to the query builder without the java.sql.Date conversion that
    // saveAll applies.
    Assert.hasText(dto.getDescripcion(), "La descripción es inválida");

    ConfigAutotransporteSatDto existing =
        findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));

    if (existing == null) {
      executeUpdate2(Query.insert("configautotransportesat")
          .addValue("clave", dto.getClave())
          .addValue("descripcion", dto.getDescripcion())
          .addValue("ejes", dto.getEjes())
          .addValue("llantas", dto.getLlantas())
          .addValue("remolque", dto.getRemolque())
          .addValue("iniciovigencia", dto.getInicioVigencia())
          .addValue("terminovigencia", dto.getTerminoVigencia()));
    } else {
      Query query = Query.update("configautotransportesat");
      // Each column is compared with the stored row; for example, if only remolque differs, the
      // update sets just remolque for the matching clave.
      if (Helper.isDiff(existing.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (Helper.isDiff(existing.getEjes(), dto.getEjes()))
        query.addValue("ejes", dto.getEjes());
      if (Helper.isDiff(existing.getLlantas(), dto.getLlantas()))
        query.addValue("llantas", dto.getLlantas());
      if (Helper.isDiff(existing.getRemolque(), dto.getRemolque()))
        query.addValue("remolque", dto.getRemolque());
      if (Helper.isDiff(existing.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(existing.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // When nothing differs, the method returns without sending a statement.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Deletes by exact clave with no lookup, so a missing key changes nothing.
    executeUpdate2(Query.delete("configautotransportesat").add(Restrictions.eq("clave", clave)));
  }

  @Override
  public int count(List<Filter> filters) {
    // Counting uses the same alias e as findPage, so one filter list serves both.
    Query query = Query.select("configautotransportesat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<ConfigAutotransporteSatDto> findPage(List<Filter> filters, List<Order> orders,
                                                   int pageSize, int pageNumber) {
    // All seven columns are selected in table order and paged with the caller's settings before
    // the mapper builds each dto.
    Query query = Query.select("configautotransportesat as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.ejes"))
            .add(Projections.property("e.llantas"))
            .add(Projections.property("e.remolque"))
            .add(Projections.property("e.iniciovigencia"))
            .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new ConfigAutotransporteSatMapper());
  }

  public ConfigAutotransporteSatDto findOne(List<Filter> filters) {
    // With no orders and -1 page arguments, the lookup relies on the filters alone to narrow the
    // result to a single row.
    return singleOrNull(findPage(filters,  null, -1, -1));
  }
  public Object findOneObject(List filters) {
    return findOne(filters);
  }


}
