/*
 * Reads and writes the satcodigoagrupador catalog, whose rows are keyed by cuenta and may point to
 * a parent row through subcuentade. save looks up the row by cuenta through findOne, which reads
 * via findPage, then either inserts or updates only the columns that differ. saveAll bulk-inserts
 * through a JDBC batch and skips that lookup. findPage joins each row to its parent so the
 * parent's nombre comes back with it.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.CodigoAgrupadorSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.sat.catalog.rows.CodigoAgrupadorSatMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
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
 * Upsert, batch load and lookup for satcodigoagrupador, keyed by cuenta. A row may name a parent
 * account in subcuentade.
 */
public class GroupingCodeDao extends BaseQueryDao implements CodigoAgrupadorSatRepository {

  @Override
  public void saveAll(List<CodigoAgrupadorSatDto> dtos) {
    // A null or empty list fails before the statement is prepared. Every dto is inserted with no
    // existence check.
    Assert.notEmpty(dtos, "El listado de colonias es inválido");
    // The connection from getConnection is not closed here; try-with-resources closes only the
    // statement.
    Connection connection = getConnection();
    try (PreparedStatement statement = connection.prepareStatement(
        "insert into satcodigoagrupador(cuenta, nombre, subcuentade, nivel) values (?, ?, ?, ?)")) {
      // Each dto adds one parameter set to the batch, and a cuenta repeated within the list or
      // already in the table is not filtered out.
      for (CodigoAgrupadorSatDto dto : dtos) {
        statement.setString(1, dto.getCuenta());
        statement.setString(2, dto.getNombre());
        statement.setString(3, dto.getSubcuentaDe());
        statement.setInt(4, dto.getNivel());
        statement.addBatch();
      }
      // All rows go in one executeBatch call, and a SQLException is rethrown unchecked as
      // RuntimeException.
      statement.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(CodigoAgrupadorSatDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getCuenta(), "El código es inválido");
    Assert.hasText(dto.getNombre(), "El nombre es inválido");

    // The lookup uses only cuenta, the same column as the update's WHERE clause, so the row that
    // is found is the row that gets updated.
    CodigoAgrupadorSatDto existing =
        findOne(Filters.on()
            .eq("e.cuenta", dto.getCuenta())
            .get());

    if (existing == null) {
      // The table is keyed by cuenta and has no id column.
      executeUpdate2(Query.insert("satcodigoagrupador")
          .addValue("cuenta", dto.getCuenta())
          .addValue("nombre", dto.getNombre())
          .addValue("subcuentade", dto.getSubcuentaDe())
          .addValue("nivel", dto.getNivel())
      );
    } else {
      // A column joins the SET list only when its check finds a difference from the stored row.
      Query query = Query.update("satcodigoagrupador");
      if (Helper.isDiff(existing.getNombre(), dto.getNombre()))
        query.addValue("nombre", dto.getNombre());
      if (existing.getSubcuentaDe() != dto.getSubcuentaDe())
        query.addValue("subcuentade", dto.getSubcuentaDe());
      if (existing.getNivel() != dto.getNivel())
        query.addValue("nivel", dto.getNivel());
      // With no changed columns, no update runs. Cuenta itself is never rewritten.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("cuenta", dto.getCuenta()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String cuenta) {
    Assert.hasText(cuenta, "El código es inválida");
    // Deletes by cuenta only. Rows whose subcuentade names this cuenta are not touched here.
    executeUpdate2(Query.delete("satcodigoagrupador").add(Restrictions.eq("cuenta", cuenta)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("satcodigoagrupador as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<CodigoAgrupadorSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // The self left join on p.cuenta = e.subcuentade adds the parent's nombre as
    // subcuentaDeNombre. A row with no matching parent is still returned, with that value null.
    // Filters name columns through the alias e, as save does with e.cuenta.
    Query query = Query.select("satcodigoagrupador as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.cuenta"))
            .add(Projections.property("e.nombre"))
            .add(Projections.property("e.nivel"))
            .add(Projections.property("e.subcuentade", "subcuentaDe"))
            .add(Projections.property("p.nombre", "subcuentaDeNombre"))
        )
        .leftJoin("satcodigoagrupador as p", "p.cuenta", "e.subcuentade")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CodigoAgrupadorSatMapper());
  }

  public CodigoAgrupadorSatDto findOne(List<Filter> filters) {
    // Reads through findPage with -1 for both page size and page number.
    return singleOrNull(findPage(filters,  null, -1, -1));
  }
  /**
   * Raw-typed variant of findOne; the list is passed on unchecked as filters.
   */
  public Object findOneObject(List filters) {
    return findOne(filters);
  }
}
