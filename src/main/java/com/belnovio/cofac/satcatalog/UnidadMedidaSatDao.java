/*
 * Manages the unidadmedidasat catalogue table, keyed by clave. save normalises descripcion, looks
 * the clave up with findOne, and then inserts the unit or updates only the columns that changed.
 * deleteByKey, count, findPage and findOne complete the access path, all built on BaseQueryDao's
 * query execution.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.UnidadMedidaSatMapper;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class UnidadMedidaSatDao extends BaseQueryDao implements UnidadMedidaSatRepository {

  @Override
  public void save(UnidadMedidaSatDto dto)
  {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    // Clave and nombre must be non-blank. descripcion is optional and is normalised on the next
    // line.
    Assert.hasText(dto.getNombre(), "El nombre es inválido");
    // trimToEmpty turns a null descripcion into an empty string and strips surrounding spaces. For
    // example, null is stored and compared as "", and " kg " as "kg". The change is written into
    // the caller's dto.
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    // The lookup uses clave as given, because only descripcion is trimmed.
    final var dtoNow = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));
    if (dtoNow == null) {
      executeUpdate(Query.insert("unidadmedidasat")
                         .addValue("clave", dto.getClave())
                         .addValue("nombre", dto.getNombre())
                         .addValue("descripcion", dto.getDescripcion())
                         .addValue("iniciovigencia", dto.getInicioVigencia())
                         .addValue("terminovigencia", dto.getTerminoVigencia())
      );
    } else {
      // Clave stays fixed as the key. nombre, descripcion and both dates are added only where
      // Helper.isDiff reports a change.
      final var query = Query.update("unidadmedidasat");
      if (Helper.isDiff(dtoNow.getNombre(), dto.getNombre()))
        query.addValue("nombre", dto.getNombre());
      if (Helper.isDiff(dtoNow.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (Helper.isDiff(dtoNow.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(dtoNow.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // An update with no values is never executed. Otherwise the row is selected by clave.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave)
  {
    // Deletes the row whose clave matches exactly. The result of executeUpdate is not returned.
    Assert.hasText(clave, "La clave es inválida");
    executeUpdate(Query.delete("unidadmedidasat")
                       .add(Restrictions.eq("clave", clave))
    );
  }

  @Override
  public int count(List<Filter> filters)
  {
    final var query = Query.select("unidadmedidasat as e")
                           .setProjection(Projections.count("e.*"))
      ;
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<UnidadMedidaSatDto> findPage(
      List<Filter> filters, List<Order> sort, int pageSize, int pageNum
                                          )
  {
    // Projects the five columns mapped by UnidadMedidaSatMapper under alias e, then applies the
    // caller's paging values.
    final var query = Query
        .select("unidadmedidasat as e")
        .setProjection(Projections
                           .createList()
                           .add(Projections.property("e.clave"))
                           .add(Projections.property("e.nombre"))
                           .add(Projections.property("e.descripcion"))
                           .add(Projections.property("e.iniciovigencia"))
                           .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNum);
    applyFilters(query, filters);
    applyOrders(query, sort);
    return queryList(query, new UnidadMedidaSatMapper());
  }

  @Override
  public UnidadMedidaSatDto findOne(List<Filter> filters)
  {
    // Reuses findPage with no sort and -1 for size and page, returning singleOrNull of the list,
    // which save reads as the stored row or null.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
