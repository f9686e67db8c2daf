/*
 * Maintains the municipiosat table, whose rows are identified by the pair clave and estado.
 * saveAll inserts a whole list in one JDBC batch without looking for existing rows. save looks the
 * pair up through findOne and then either inserts the row or updates only descripcion. count and
 * findPage build queries on the alias e and apply the caller's filters and orders. findOne reuses
 * findPage with no orders and -1 for both page arguments.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.MunicipioSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.sat.catalog.rows.MunicipioSatMapper;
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

public class MunicipalityDao extends BaseQueryDao implements MunicipioSatRepository {

  @Override
  public void saveAll(List<MunicipioSatDto> dtos) {
    // A null or empty list is rejected before a connection is taken.
    Assert.notEmpty(dtos, "El listado de municipios es inválido");
    Connection connection = getConnection();
    // Only the statement is opened in the try block, so it alone is closed when the block exits.
    try (PreparedStatement statement = connection.prepareStatement("insert into municipiosat (clave, estado, descripcion) values (?, ?, ?)")) {
      // Every dto is queued without validation or lookup and sent in one executeBatch. Any
      // SQLException is printed and rethrown wrapped in a RuntimeException.
      for (MunicipioSatDto dto : dtos) {
        statement.setString(1, dto.getClave());
        statement.setString(2, dto.getEstado());
        statement.setString(3, dto.getDescripcion());
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(MunicipioSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    Assert.hasText(dto.getEstado(), "El estado es inválido");
    Assert.hasText(dto.getDescripcion(), "La descripción es inválida");
    // Trimming happens after validation, so "  Centro " is stored and compared as "Centro";
    // hasText has already rejected descriptions that are only blanks.
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));

    // Both key columns form the lookup, so the same clave under another estado is a separate row.
    MunicipioSatDto existing =
        findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave()),
            FilterFactory.eq("e.estado", dto.getEstado())));

    if (existing == null) {
      executeUpdate2(Query.insert("municipiosat")
          .addValue("clave", dto.getClave())
          .addValue("estado", dto.getEstado())
          .addValue("descripcion", dto.getDescripcion())
      );
    } else {
      Query query = Query.update("municipiosat");
      // Only descripcion can change on an existing row, because clave and estado form the where
      // clause.
      if (Helper.isDiff(existing.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()))
            .add(Restrictions.eq("estado", dto.getEstado()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKeys(String clave, String estado) {
    Assert.hasText(clave, "La clave es inválida");
    Assert.hasText(estado, "El estado es inválido");
    // Both parts of the key are required, so one call removes at most the rows matching that exact
    // pair.
    executeUpdate2(Query.delete("municipiosat")
        .add(Restrictions.eq("clave", clave))
        .add(Restrictions.eq("estado", estado)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("municipiosat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<MunicipioSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Selects the three columns with the caller's page settings for the mapper.
    Query query = Query.select("municipiosat as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.estado"))
            .add(Projections.property("e.descripcion"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new MunicipioSatMapper());
  }

  public MunicipioSatDto findOne(List<Filter> filters) {
    return singleOrNull(findPage(filters,  null, -1, -1));
  }
  public Object findOneObject(List filters) {
    return findOne(filters);
  }
}
