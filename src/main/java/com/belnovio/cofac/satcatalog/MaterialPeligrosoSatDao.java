/*
 * Maintains the materialpeligrososat catalogue table, keyed by clave. saveAll writes many rows in
 * one batched insert without checking for existing keys. save performs a
 * lookup-then-insert-or-update: findOne decides the branch, and the update carries only the
 * changed fields. count, findPage and findOne share the same filter and projection setup on alias
 * e.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.MaterialPeligrosoSatMapper;
import com.belnovio.cofac.cfdi.repository.MaterialPeligrosoSatRepository;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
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

public class MaterialPeligrosoSatDao extends BaseQueryDao implements MaterialPeligrosoSatRepository {

  @Override
  public void saveAll(List<MaterialPeligrosoSatDto> dto)
  {
    // A null or empty list fails the assertion before a connection statement is prepared.
    Assert.notEmpty(dto, "El listado de materiales peligrosos es inválido");
    final var connection = getConnection();
    // Seven placeholders are filled by index for each element. Reordering the column list requires
    // renumbering every setter in the loop.
    try (var statement = connection.prepareStatement(
        "insert into materialpeligrososat " +
            "(clave, descripcion, clase, peligrosecundario, nombretecnico, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?, ?, ?)")) {
      for (var d : dto) {
        statement.setString(1, d.getClave());
        statement.setString(2, d.getDescripcion());
        statement.setString(3, d.getClase());
        statement.setString(4, d.getPeligroSecundario());
        statement.setString(5, d.getNombreTecnico());
        // inicioVigencia is converted unconditionally, so it must be present on each element.
        // terminoVigencia becomes SQL NULL when missing.
        statement.setDate(6, Date.valueOf(d.getInicioVigencia()));
        statement.setDate(7, d.getTerminoVigencia() != null ? Date.valueOf(d.getTerminoVigencia()) : null);
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException e) {
      // The checked SQLException is printed and wrapped, so the failure reaches callers as a
      // RuntimeException.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void save(MaterialPeligrosoSatDto dto)
  {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    // Only clave and descripcion are required. clase, peligrosecundario, nombretecnico and both
    // dates may be null and are stored as given.
    Assert.hasText(dto.getDescripcion(), "La descripción es inválida");
    // The key lookup decides the branch: no stored row means insert, and a stored row means a
    // field-by-field comparison.
    final var dtoNow = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));
    if (dtoNow == null) {
      executeUpdate(Query.insert("materialpeligrososat")
                         .addValue("clave", dto.getClave())
                         .addValue("descripcion", dto.getDescripcion())
                         .addValue("clase", dto.getClase())
                         .addValue("peligrosecundario", dto.getPeligroSecundario())
                         .addValue("nombretecnico", dto.getNombreTecnico())
                         .addValue("iniciovigencia", dto.getInicioVigencia())
                         .addValue("terminovigencia", dto.getTerminoVigencia())
      );
    } else {
      // Clave is left out because it selects the row. Each remaining column joins the update only
      // if Helper.isDiff flags it. For example, a new nombretecnico alone produces an update with
      // one value.
      final var query = Query.update("materialpeligrososat");
      if (Helper.isDiff(dtoNow.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (Helper.isDiff(dtoNow.getClase(), dto.getClase()))
        query.addValue("clase", dto.getClase());
      if (Helper.isDiff(dtoNow.getPeligroSecundario(), dto.getPeligroSecundario()))
        query.addValue("peligrosecundario", dto.getPeligroSecundario());
      if (Helper.isDiff(dtoNow.getNombreTecnico(), dto.getNombreTecnico()))
        query.addValue("nombretecnico", dto.getNombreTecnico());
      if (Helper.isDiff(dtoNow.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(dtoNow.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // An empty value set means nothing changed, so no update runs. Otherwise the row is
      // restricted by clave.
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
    executeUpdate(Query.delete("materialpeligrososat")
                       .add(Restrictions.eq("clave", clave))
    );
  }

  @Override
  public int count(List<Filter> filters)
  {
    // Counts matching rows with the same filter handling as findPage, but with no paging.
    final var query = Query.select("materialpeligrososat as e")
                           .setProjection(Projections.count("e.*"))
      ;
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<MaterialPeligrosoSatDto> findPage(
      List<Filter> filters, List<Order> sort, int pageSize, int pageNum
                                               )
  {
    // Projects the seven columns that MaterialPeligrosoSatMapper turns into dtos. Filters and sort
    // orders are applied after paging is set.
    final var query = Query
        .select("materialpeligrososat as e")
        .setProjection(Projections
                           .createList()
                           .add(Projections.property("e.clave"))
                           .add(Projections.property("e.descripcion"))
                           .add(Projections.property("e.clase"))
                           .add(Projections.property("e.peligrosecundario"))
                           .add(Projections.property("e.nombretecnico"))
                           .add(Projections.property("e.iniciovigencia"))
                           .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNum);
    applyFilters(query, filters);
    applyOrders(query, sort);
    return queryList(query, new MaterialPeligrosoSatMapper());
  }

  @Override
  public MaterialPeligrosoSatDto findOne(List<Filter> filters)
  {
    // findOne reuses findPage with -1 paging and no sort. save depends on a null return to detect
    // a missing key.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
