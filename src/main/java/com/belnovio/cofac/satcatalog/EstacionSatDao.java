/*
 * Reads and writes rows of the estacionsat table, keyed by clave, using the query builder and
 * helpers inherited from BaseQueryDao. saveAll inserts a whole list in one JDBC batch. save
 * upserts a single row: it looks the key up with findOne, inserts when nothing is found, and
 * otherwise updates only the changed columns. count and findPage apply filters the same way, and
 * findOne is findPage with no paging and no sort.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.EstacionSatMapper;
import com.belnovio.cofac.cfdi.repository.EstacionSatRepository;
import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

import org.springframework.util.Assert;

public class EstacionSatDao extends BaseQueryDao implements EstacionSatRepository {

  @Override
  public void saveAll(List<EstacionSatDto> list)
  {
    // Assert.notEmpty rejects a null or empty list with IllegalArgumentException, so no statement
    // is prepared for an empty batch.
    Assert.notEmpty(list, "El listado de estaciones es inválido");
    final var connection = getConnection();
    // The eight placeholders are bound by position in the loop below, so the column order here
    // must match the setter indexes 1 to 8.
    try (var statement = connection.prepareStatement(
        "insert into estacionsat (" +
            "clave, descripcion, clavetransporte, nacionalidad, designadoriata, lineaferrea, iniciovigencia, terminovigencia" +
            ") values (?, ?, ?, ?, ?, ?, ?, ?)")) {
      for (var d : list) {
        statement.setString(1, d.getClave());
        statement.setString(2, d.getDescripcion());
        statement.setString(3, d.getClaveTransporte());
        statement.setString(4, d.getNacionalidad());
        statement.setString(5, d.getDesignadorIata());
        statement.setString(6, d.getLineaFerrea());
        // The start date is converted without a null check, so every element needs an
        // inicioVigencia. The end date is optional and is bound as SQL NULL when it is absent.
        statement.setDate(7, Date.valueOf(d.getInicioVigencia()));
        statement.setDate(8, d.getTerminoVigencia() != null ? Date.valueOf(d.getTerminoVigencia()) : null);
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException e) {
      // A SQL failure is printed and then rethrown unchecked, so callers get a RuntimeException
      // whose cause is the SQLException.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(EstacionSatDto dto)
  {
    // Clave, descripcion, clavetransporte and nacionalidad must be non-blank. The other columns,
    // dates included, are written exactly as given, even when null.
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    Assert.hasText(dto.getDescripcion(), "La descripcion es inválida");
    Assert.hasText(dto.getClaveTransporte(), "La clave del transporte es inválida");
    Assert.hasText(dto.getNacionalidad(), "La nacionalidad es inválida");
    // Looks up the stored row by clave. A null result sends the dto down the insert branch.
    final var dtoNow = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));
    if (dtoNow == null) {
      executeUpdate(Query.insert("estacionsat")
                         .addValue("clave", dto.getClave())
                         .addValue("descripcion", dto.getDescripcion())
                         .addValue("clavetransporte", dto.getClaveTransporte())
                         .addValue("nacionalidad", dto.getNacionalidad())
                         .addValue("designadoriata", dto.getDesignadorIata())
                         .addValue("lineaferrea", dto.getLineaFerrea())
                         .addValue("iniciovigencia", dto.getInicioVigencia())
                         .addValue("terminovigencia", dto.getTerminoVigencia())
      );
    } else {
      // Clave is never updated because it identifies the row. Each other column is added only when
      // Helper.isDiff reports that the stored and incoming values differ. For example, if only
      // lineaferrea changed, the update sets that single column.
      final var query = Query.update("estacionsat");
      if (Helper.isDiff(dtoNow.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (Helper.isDiff(dtoNow.getClaveTransporte(), dto.getClaveTransporte()))
        query.addValue("clavetransporte", dto.getClaveTransporte());
      if (Helper.isDiff(dtoNow.getNacionalidad(), dto.getNacionalidad()))
        query.addValue("nacionalidad", dto.getNacionalidad());
      if (Helper.isDiff(dtoNow.getDesignadorIata(), dto.getDesignadorIata()))
        query.addValue("designadoriata", dto.getDesignadorIata());
      if (Helper.isDiff(dtoNow.getLineaFerrea(), dto.getLineaFerrea()))
        query.addValue("lineaferrea", dto.getLineaFerrea());
      if (Helper.isDiff(dtoNow.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(dtoNow.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // When no column changed, the update is skipped, so saving an unchanged dto runs only the
      // lookup. The clave restriction is attached after the values.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave)
  {
    Assert.hasText(clave, "La clave es inválida");
    executeUpdate(Query.delete("estacionsat")
                       .add(Restrictions.eq("clave", clave))
    );
  }

  @Override
  public int count(List<Filter> filters)
  {
    final var query = Query.select("estacionsat as e")
                           .setProjection(Projections.count("e.*"))
      ;
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<EstacionSatDto> findPage(
      List<Filter> filters, List<Order> sort, int pageSize, int pageNum
                                      )
  {
    // Selects the eight catalogue columns under alias e, so filter property names must use that
    // alias, as in e.clave. The paging arguments go to the query unchanged.
    final var query = Query
        .select("estacionsat as e")
        .setProjection(Projections
                           .createList()
                           .add(Projections.property("e.clave"))
                           .add(Projections.property("e.descripcion"))
                           .add(Projections.property("e.clavetransporte"))
                           .add(Projections.property("e.nacionalidad"))
                           .add(Projections.property("e.designadorIata"))
                           .add(Projections.property("e.lineaferrea"))
                           .add(Projections.property("e.iniciovigencia"))
                           .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNum);
    applyFilters(query, filters);
    applyOrders(query, sort);
    return queryList(query, new EstacionSatMapper());
  }

  @Override
  public EstacionSatDto findOne(List<Filter> filters)
  {
    // Passes no sort and -1 for both page size and page number, then reduces the list with
    // singleOrNull. save treats a null result as meaning that no row has the key.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
