/*
 * Reads and writes yearly UMI rows in the umi table, each holding only an id and a valor. save
 * checks its input, then uses findOne to choose between an insert and an update of valor.
 * findOnDate turns a date into its year and looks up the row with that id. count and list both
 * query the table under alias e, so filters must name columns as e.id or e.valor.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.fiscal.repository.UmiRepository;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.UmiMapper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

/**
 * UMI values are stored one row per year, with the year as id, which is how toLocalDate2 looks
 * them up.
 */
public class UmiServiceImpl extends BaseQueryDao implements UmiRepository {

  /**
   * Inserts when the id is not stored; otherwise updates valor only when it differs. A null or
   * non-positive valor is rejected.
   */
  @Override
  public void save(UmiDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(dto.getId() > 0, "El id es inválido");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getValor())), "El valor es inválido");
    // Whether a row already exists for this id decides insert or update; findOne goes through list
    // with no ordering and singleOrNull.
    UmiDto storedUmi = this.findOne(FilterBuilders.eq("e.id", dto.getId()));
    if (storedUmi != null) {
      // The update starts with no values, and valor is the only column it can set.
      Query query = Query.update("umi");

      if (Helper.isDiff(storedUmi.getValor(), dto.getValor())) {
        query.addValue("valor", dto.getValor());
      }

      // When valor matches the stored one, no values were added and no UPDATE runs.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("id", dto.getId()));
        this.executeUpdate2(query);
      }
    } else {
      // The id comes from the caller rather than a sequence.
      this.executeUpdate2(Query.insert("umi")
          .addValue("id", dto.getId())
          .addValue("valor", dto.getValor()));
    }
  }

  @Override
  public void deleteById(int id) {
    // No existence check runs before the delete.
    this.executeUpdate2(Query.delete("umi").add(Restrictions.eq("id", id)));
  }

  /**
   * Returns the UMI for the year of date, ignoring month and day. Fails when that year has no row.
   */
  @Override
  public UmiDto findOnDate(Date date) {
    Assert.notNull(date, "La fecha es inválida");
    // Any date in year Y is looked up as id Y.
    int year = LocalDateUtils.toLocalDate(date).getYear();
    UmiDto umi = this.findOne(FilterBuilders.byId(year));
    Assert.notNull(umi, "No se encontró un UMI para el año: " + year);
    return umi;
  }

  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select("umi as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<UmiDto> list(List<Filter> filters, List<Order> sortOrders, int pageSize, int pageNumber) {
    Query query = Query.select("umi as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.valor")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, sortOrders);
    return queryList(query, new UmiMapper());
  }

  public UmiDto findOne(List<Filter> filters) {
    // Page size and page number 0 are passed through to list.
    return singleOrNull(list(filters, null,0, 0));
  }

  /**
   * The untyped filter list is handed to findOne as is.
   */
  public Object findObject(List filters) {
    return this.findOne(filters);
  }
}
