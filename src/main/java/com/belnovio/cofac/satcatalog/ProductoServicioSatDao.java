/*
 * Keeps the productoserviciosat catalogue table, keyed by clave. save looks the clave up with
 * findOne, then inserts a full row or updates the changed columns. Deletion is by clave. count,
 * findPage and findOne query the same table under alias e, with filters applied the same way in
 * each.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.ProductoServicioSatMapper;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class ProductoServicioSatDao extends BaseQueryDao implements ProductoServicioSatRepository {

  @Override
  public void save(ProductoServicioSatDto dto)
  {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    // Only clave and descripcion must be non-blank. The dates and similares may be null and are
    // stored as given.
    Assert.hasText(dto.getDescripcion(), "La descripción es inválida");
    // A null result from the clave lookup selects the insert branch; any stored row selects the
    // update branch.
    final var dtoNow = findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));
    if (dtoNow == null) {
      // All five columns are written on insert, including similares, which the update branch also
      // compares.
      executeUpdate(Query.insert("productoserviciosat")
                         .addValue("clave", dto.getClave())
                         .addValue("descripcion", dto.getDescripcion())
                         .addValue("iniciovigencia", dto.getInicioVigencia())
                         .addValue("terminovigencia", dto.getTerminoVigencia())
                         .addValue("similares", dto.getSimilares())
      );
    } else {
      // Clave is never updated. descripcion, the two dates and similares are each added only when
      // Helper.isDiff finds them different from the stored row.
      final var query = Query.update("productoserviciosat");
      if (Helper.isDiff(dtoNow.getDescripcion(), dto.getDescripcion()))
        query.addValue("descripcion", dto.getDescripcion());
      if (Helper.isDiff(dtoNow.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(dtoNow.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      if (Helper.isDiff(dtoNow.getSimilares(), dto.getSimilares()))
        query.addValue("similares", dto.getSimilares());
      // Nothing is executed when no column changed. Otherwise the single update is limited to the
      // row with this clave.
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
    executeUpdate(Query.delete("productoserviciosat")
                       .add(Restrictions.eq("clave", clave))
    );
  }

  @Override
  public int count(List<Filter> filters)
  {
    final var query = Query.select("productoserviciosat as e")
                           .setProjection(Projections.count("e.*"))
      ;
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<ProductoServicioSatDto> findPage(
      List<Filter> filters, List<Order> sort, int pageSize, int pageNum
                                              )
  {
    // Selects the five columns consumed by ProductoServicioSatMapper, then applies the caller's
    // page size and page number.
    final var query = Query
        .select("productoserviciosat as e")
        .setProjection(Projections
                           .createList()
                           .add(Projections.property("e.clave"))
                           .add(Projections.property("e.descripcion"))
                           .add(Projections.property("e.iniciovigencia"))
                           .add(Projections.property("e.terminovigencia"))
                           .add(Projections.property("e.similares"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNum);
    applyFilters(query, filters);
    applyOrders(query, sort);
    return queryList(query, new ProductoServicioSatMapper());
  }

  @Override
  public ProductoServicioSatDto findOne(List<Filter> filters)
  {
    // Calls findPage with no sort and -1 paging and reduces the result through singleOrNull. The
    // returned row, or null, drives save's insert-or-update choice.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
