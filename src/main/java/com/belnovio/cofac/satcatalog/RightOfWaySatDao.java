/*
 * Keeps the carta porte rights-of-way catalog in one table keyed by clave. save upserts: it looks
 * the clave up through findOne, inserts every column when the row is absent, and otherwise updates
 * only the columns that Helper.isDiff flags. count and findPage filter a select aliased e, and
 * findOne runs findPage with -1 page values and no orders.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.DerechosDePasoSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.DerechosDePasoSatDto;
import com.belnovio.cofac.sat.catalog.rows.DerechosDePasoSatMapper;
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

/**
 * SAT rights-of-way catalog of the carta porte (table derechosdepasosat, keyed by clave).
 */
public class RightOfWaySatDao extends BaseQueryDao implements DerechosDePasoSatRepository {

  @Override
  public void save(DerechosDePasoSatDto dto) {
    // Only clave and derecho must be non-blank; the other fields may be null and are written as
    // given.
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    Assert.hasText(dto.getDerecho(), "El derecho de paso es inválido");

    DerechosDePasoSatDto existing =
        findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));

    if (existing == null) {
      executeUpdate2(Query.insert("derechosdepasosat")
          .addValue("clave", dto.getClave())
          .addValue("derecho", dto.getDerecho())
          .addValue("entre", dto.getEntre())
          .addValue("hasta", dto.getHasta())
          .addValue("otorgarecibe", dto.getOtorgaRecibe())
          .addValue("concesionario", dto.getConcesionario())
          .addValue("iniciovigencia", dto.getInicioVigencia())
          .addValue("terminovigencia", dto.getTerminoVigencia()));
    } else {
      // The validity dates go through Helper.isDiff like the text columns, and clave is never
      // updated because it selects the row. Example: a dto that changes only terminovigencia
      // yields an update of that one column.
      Query query = Query.update("derechosdepasosat");
      if (Helper.isDiff(existing.getDerecho(), dto.getDerecho()))
        query.addValue("derecho", dto.getDerecho());
      if (Helper.isDiff(existing.getEntre(), dto.getEntre()))
        query.addValue("entre", dto.getEntre());
      if (Helper.isDiff(existing.getHasta(), dto.getHasta()))
        query.addValue("hasta", dto.getHasta());
      if (Helper.isDiff(existing.getOtorgaRecibe(), dto.getOtorgaRecibe()))
        query.addValue("otorgarecibe", dto.getOtorgaRecibe());
      if (Helper.isDiff(existing.getConcesionario(), dto.getConcesionario()))
        query.addValue("concesionario", dto.getConcesionario());
      if (Helper.isDiff(existing.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(existing.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // With no differences no statement is issued, so saving an unchanged record costs only the
      // lookup.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Deletes by clave alone; a non-blank clave with no row is passed to executeUpdate2 just the
    // same.
    executeUpdate2(Query.delete("derechosdepasosat").add(Restrictions.eq("clave", clave)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("derechosdepasosat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<DerechosDePasoSatDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // All eight columns are read on every page, and pageSize and pageNumber go to the query
    // unchanged.
    Query query = Query.select("derechosdepasosat as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.derecho"))
            .add(Projections.property("e.entre"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.otorgarecibe"))
            .add(Projections.property("e.concesionario"))
            .add(Projections.property("e.iniciovigencia"))
            .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new DerechosDePasoSatMapper());
  }

  @Override
  public DerechosDePasoSatDto findOne(List<Filter> filters) {
    // save relies on a null result here to choose insert over update.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
