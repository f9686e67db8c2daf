/*
 * Stores authorisation numbers with validity dates in numautorizacionagentenavierosat, keyed by
 * numero. save trims the number, looks it up, then inserts or updates the date columns.
 * deleteByKey, count, findPage and findOne build their queries on the same table through
 * BaseQueryDao helpers.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sat.catalog.rows.NumAutorizacionAgenteNavieroSatMapper;
import com.belnovio.cofac.cfdi.repository.NumAutorizacionAgenteNavieroSatRepository;
import com.belnovio.cofac.dto.global.cfdi.NumAutorizacionAgenteNavieroSatDto;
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

/**
 * Permite almacenar los catálogos de códigos de número de autorización para Agentes Navieros.
 *
 */
public class NumAutorizacionAgenteNavieroSatDao extends BaseQueryDao
    implements NumAutorizacionAgenteNavieroSatRepository {

  @Override
  public void save(NumAutorizacionAgenteNavieroSatDto dto)
  {
    Assert.notNull(dto, "El dto es inválido");
    // The blank check runs before trimming, so the trimmed numero is never empty. The trim writes
    // back into the caller's dto; for example, " 123 " becomes "123" for both the lookup and the
    // insert.
    Assert.hasText(dto.getNumero(), "El número es inválida");
    dto.setNumero(StringUtils.trimToEmpty(dto.getNumero()));
    // The lookup uses the trimmed numero, so variants that differ only in surrounding spaces
    // resolve to the same row.
    final var dtoNow = findOne(CollectionUtils.toList(FilterFactory.eq("e.numero", dto.getNumero())));
    if (dtoNow == null) {
      executeUpdate(Query.insert("numautorizacionagentenavierosat")
                         .addValue("numero", dto.getNumero())
                         .addValue("iniciovigencia", dto.getInicioVigencia())
                         .addValue("terminovigencia", dto.getTerminoVigencia())
      );
    } else {
      // numero is the key, so only the two validity dates can change. Each date is added only when
      // Helper.isDiff reports a difference.
      final var query = Query.update("numautorizacionagentenavierosat");
      if (Helper.isDiff(dtoNow.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(dtoNow.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // The update is skipped when neither date changed. Otherwise it targets the row by the
      // trimmed numero.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("numero", dto.getNumero()));
        executeUpdate(query);
      }
    }
  }

  @Override
  public void deleteByKey(String numero)
  {
    // The key is matched exactly as passed, without the trimming that save applies.
    Assert.hasText(numero, "El número es inválido");
    executeUpdate(Query.delete("numautorizacionagentenavierosat")
                       .add(Restrictions.eq("numero", numero))
    );
  }

  @Override
  public int count(List<Filter> filters)
  {
    final var query = Query.select("numautorizacionagentenavierosat as e")
                           .setProjection(Projections.count("e.*"))
      ;
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<NumAutorizacionAgenteNavieroSatDto> findPage(
      List<Filter> filters, List<Order> sort, int pageSize, int pageNum
                                                          )
  {
    // Projects numero and both validity dates under alias e, which filters must reference.
    final var query = Query
        .select("numautorizacionagentenavierosat as e")
        .setProjection(Projections
                           .createList()
                           .add(Projections.property("e.numero"))
                           .add(Projections.property("e.iniciovigencia"))
                           .add(Projections.property("e.terminovigencia")))
        .setPageSize(pageSize)
        .setPageNumber(pageNum);
    applyFilters(query, filters);
    applyOrders(query, sort);
    return queryList(query, new NumAutorizacionAgenteNavieroSatMapper());
  }

  @Override
  public NumAutorizacionAgenteNavieroSatDto findOne(List<Filter> filters)
  {
    // Uses findPage with -1 for size and page and no ordering, returning singleOrNull of the list.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
