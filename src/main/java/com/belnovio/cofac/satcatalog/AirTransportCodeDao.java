/*
 * Stores and reads rows of the codigotransporteaereosat table, keyed by clave, through the query
 * builder inherited from BaseQueryDao. save looks the key up with findOne and then either inserts
 * all six columns or sends an update that holds only the columns whose values differ from the
 * stored row. findOne is findPage with no orders and -1 for both page arguments. count and
 * findPage both select from the table under the alias e, so filters for either must name columns
 * as e.<column>.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.CodigoTransporteAereoSatRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;
import com.belnovio.cofac.sat.catalog.rows.CodigoTransporteAereoSatMapper;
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

public class AirTransportCodeDao extends BaseQueryDao implements CodigoTransporteAereoSatRepository {

  @Override
  public void save(CodigoTransporteAereoSatDto dto) {
    // All four text fields must be non-blank before any query runs; inicioVigencia and
    // terminoVigencia are not checked and may be null.
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getClave(), "La clave es inválida");
    Assert.hasText(dto.getNacionalidad(), "La nacionalidad es inválida");
    Assert.hasText(dto.getAerolinea(), "La aerolínea es inválida");
    Assert.hasText(dto.getDesignadorOaci(), "El designador OACI es inválido");

    // The filter names the column through the alias e because findOne reads through findPage,
    // which selects the table as e.
    CodigoTransporteAereoSatDto existing =
        findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));

    if (existing == null) {
      executeUpdate2(Query.insert("codigotransporteaereosat")
          .addValue("clave", dto.getClave())
          .addValue("nacionalidad", dto.getNacionalidad())
          .addValue("aerolinea", dto.getAerolinea())
          .addValue("designadoroaci", dto.getDesignadorOaci())
          .addValue("iniciovigencia", dto.getInicioVigencia())
          .addValue("terminovigencia", dto.getTerminoVigencia()));
    } else {
      Query query = Query.update("codigotransporteaereosat");
      // Each column is added only when Helper.isDiff reports a change; for example, a dto that
      // differs only in aerolinea yields an update of that one column. clave is never changed,
      // because it is the lookup key.
      if (Helper.isDiff(existing.getNacionalidad(), dto.getNacionalidad()))
        query.addValue("nacionalidad", dto.getNacionalidad());
      if (Helper.isDiff(existing.getAerolinea(), dto.getAerolinea()))
        query.addValue("aerolinea", dto.getAerolinea());
      if (Helper.isDiff(existing.getDesignadorOaci(), dto.getDesignadorOaci()))
        query.addValue("designadoroaci", dto.getDesignadorOaci());
      if (Helper.isDiff(existing.getInicioVigencia(), dto.getInicioVigencia()))
        query.addValue("iniciovigencia", dto.getInicioVigencia());
      if (Helper.isDiff(existing.getTerminoVigencia(), dto.getTerminoVigencia()))
        query.addValue("terminovigencia", dto.getTerminoVigencia());
      // When no column differs, no statement is sent at all; otherwise the where clause on clave
      // limits the update to the row that was found.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("clave", dto.getClave()));
        executeUpdate2(query);
      }
    }
  }

  @Override
  public void deleteByKey(String clave) {
    Assert.hasText(clave, "La clave es inválida");
    // Deletes by exact clave with no prior lookup, so a key with no row affects nothing.
    executeUpdate2(Query.delete("codigotransporteaereosat").add(Restrictions.eq("clave", clave)));
  }

  @Override
  public int count(List<Filter> filters) {
    // Uses the same alias as findPage, so one filter list can drive both the count and the page.
    Query query = Query.select("codigotransporteaereosat as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<CodigoTransporteAereoSatDto> findPage(List<Filter> filters, List<Order> orders,
                                                    int pageSize, int pageNumber) {
    // Columns are selected explicitly and paged with the caller's pageSize and pageNumber before
    // the mapper builds the dtos.
    Query query = Query.select("codigotransporteaereosat as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.nacionalidad"))
            .add(Projections.property("e.aerolinea"))
            .add(Projections.property("e.designadoroaci"))
            .add(Projections.property("e.iniciovigencia"))
            .add(Projections.property("e.terminovigencia"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CodigoTransporteAereoSatMapper());
  }

  public CodigoTransporteAereoSatDto findOne(List<Filter> filters) {
    return singleOrNull(findPage(filters, null, -1, -1));
  }
  public Object findOneObject(List filters) {
    // Raw-typed variant of findOne; the list is passed on unchecked as filters.
    return findOne(filters);
  }
}
