/*
 * Stores fiscal legends in the leyendafiscal table and reads them back. Every write first passes
 * the DTO through normalize. An insert takes its id from the shared cofac_sequence. Update and
 * delete first load the current row through findOne. All reads go through findPage, which selects
 * the four columns, applies the caller's filters, orders and paging, and maps each row with
 * LeyendaFiscalMapper; count and findOne reuse the same filter path.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dao2.LeyendaFiscalDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.LeyendaFiscalMapper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class LeyendaFiscalServiceImpl extends BaseQueryDao implements LeyendaFiscalDao {

  /**
   * Rejects a null DTO or blank legend text. It turns the two optional fields into "" instead of
   * null, so an insert never writes null to them and the diff in update compares trimmed values.
   */
  private void normalize(LeyendaFiscalDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getTextoLeyenda(), "El teléfono es requerido");
    dto.setDisposicionFiscal(StringUtils.trimToEmpty(dto.getDisposicionFiscal()));
    dto.setNorma(StringUtils.trimToEmpty(dto.getNorma()));
  }

  @Override
  public int save(LeyendaFiscalDto dto) {
    normalize(dto);
    // Only a DTO that has never been stored (id 0) may be inserted; the real id comes from the
    // sequence.
    Assert.isTrue(dto.getId() == 0, "El id del cotizador es mayor que cero");
    // The id is drawn before the insert so the same value can be written and returned to the
    // caller.
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate2(
        Query.insert("leyendafiscal")
            .addValue("id", id)
            .addValue("disposicionfiscal", dto.getDisposicionFiscal())
            .addValue("norma", dto.getNorma())
            .addValue("textoleyenda", dto.getTextoLeyenda()));
    return id;
  }

  @Override
  public void update(LeyendaFiscalDto dto) {
    normalize(dto);
    Assert.isTrue(dto.getId() > 0, "El id del cotizador es cero");
    // The stored row is the baseline for the diff below; the assert turns an unknown id into an
    // IllegalArgumentException.
    LeyendaFiscalDto actual = this.findOne(FilterBuilders.byId(dto.getId()));
    Assert.notNull(actual, "El cotizador no existe con el id proporcionado");
    Query qry = Query.update("leyendafiscal");

    // Only columns whose value changed are added, so an update with identical values runs no
    // statement at all.
    if (Helper.isDiff(actual.getDisposicionFiscal(), dto.getDisposicionFiscal())) {
      qry.addValue("disposicionfiscal", dto.getDisposicionFiscal());
    }
    if (Helper.isDiff(actual.getNorma(), dto.getNorma())) {
      qry.addValue("norma", dto.getNorma());
    }
    if (Helper.isDiff(actual.getTextoLeyenda(), dto.getTextoLeyenda())) {
      qry.addValue("textoleyenda", dto.getTextoLeyenda());
    }
    if (qry.getValues().size() > 0) {
      // The id restriction is added only once a SET column exists, so the guard above also decides
      // whether any SQL runs.
      qry.add(Restrictions.eq("id", dto.getId()));
      executeUpdate2(qry);
    }
  }

  @Override
  public void deleteById(int pk) {
    // Deleting an id that has no row fails here instead of silently deleting nothing.
    Assert.notNull(this.findOne(FilterBuilders.byId(pk)), "La leyenda fiscal no existe con el id proporcionado");
    executeUpdate2(Query.delete("leyendafiscal").add(Restrictions.eq("id", pk)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query qry = Query.select("leyendafiscal as e").setProjection(Projections.count("e.*"));
    applyFilters(qry, filters);
    return queryInt(qry);
  }

  @Override
  public List<LeyendaFiscalDto> findPage(
      List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query qry =
        Query.select("leyendafiscal as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.disposicionfiscal"))
                    .add(Projections.property("e.norma"))
                    .add(Projections.property("e.textoleyenda")))
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    applyFilters(qry, filters);
    applyOrders(qry, orders);
    return queryList(qry, new LeyendaFiscalMapper());
  }

  public LeyendaFiscalDto findOne(List<Filter> filters) {
    // Asks findPage for the matches with both paging values set to -1. singleOrNull reduces the
    // result to one DTO or null, and update and deleteById test that null.
    return singleOrNull(this.findPage(filters, null, -1, -1));
  }

  /**
   * The untyped list is passed on as the filter list.
   */
  public Object find(List pk) {
    return this.findOne(pk);
  }
}
