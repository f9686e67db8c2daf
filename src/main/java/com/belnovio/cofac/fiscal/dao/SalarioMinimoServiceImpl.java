/*
 * Manages minimum wage periods in the salariominimo table, each holding a zona, a year, a
 * desde..hasta range within that year and a salario. validate checks a dto before resolveId
 * inserts a new period under a sequence id or save rewrites an existing one, and both first count
 * rows of the same zona whose dates clash with the given range. Reads go through list, a filtered,
 * ordered and paged select mapped by SalarioMinimoMapper, on which findOne and the date lookups
 * build. getDailyWages expands the periods touching a range into a per-day map.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.fiscal.repository.SalarioMinimoRepository;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.SalarioMinimoMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class SalarioMinimoServiceImpl extends BaseQueryDao implements SalarioMinimoRepository {

  /**
   * Shared by resolveId and save; every failed check throws IllegalArgumentException. Both dates
   * must lie in the year given by anio and desde must be strictly before hasta, so a period never
   * crosses a year boundary and cannot cover a single day.
   */
  private void validate(SalarioMinimoDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getZona(), "La zona es inválida");
    Assert.isTrue(dto.getAnio() > 0, "El año es inválido");
    Assert.isTrue(dto.getDesde() != null, "La fecha desde es inválida");
    Assert.isTrue(dto.getHasta() != null, "La fecha hasta es inválida");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalario())),
        "El salario mínimo debe ser mayor que cero");
    Assert.isTrue(dto.getAnio() == dto.getDesde().getYear(),
        "El año en la fecha 'desde' no corresponde con el año indicado");
    Assert.isTrue(dto.getAnio() == dto.getHasta().getYear(),
        "El año en la fecha 'hasta' no corresponde con el año indicado");
    Assert.isTrue(LocalDateUtils.lt(dto.getDesde(), dto.getHasta()),
        "La fecha 'desde' debe ser menor que la fecha 'hasta'");
  }

  /**
   * Creates a period and returns its id; the dto must arrive with id 0. For the same zona, the
   * three counts reject a stored period containing the new desde, one containing the new hasta,
   * and one lying wholly inside the new range. With a stored 10..20, a new 15..25 fails the first
   * check, 5..12 the second and 5..25 the third.
   */
  @Override
  public int resolveId(SalarioMinimoDto dto) {
    this.validate(dto);
    Assert.isTrue(dto.getId() == 0, "El id no es cero");
    Assert.isTrue(queryInt(Query.select("salariominimo as e")
        .setProjection(Projections.count("e.*"))
        .add(Restrictions.eq("e.zona", dto.getZona())).add(Restrictions.le("e.desde", dto.getDesde()))
        .add(Restrictions.ge("e.hasta", dto.getDesde()))) == 0, "La fecha 'desde' cae dentro de otro periodo registrado para la zona");
    Assert.isTrue(queryInt(Query.select("salariominimo as e")
        .setProjection(Projections.count("e.*"))
        .add(Restrictions.eq("e.zona", dto.getZona())).add(Restrictions.le("e.desde", dto.getHasta()))
        .add(Restrictions.ge("e.hasta", dto.getHasta()))) == 0, "La fecha 'hasta' cae dentro de otro periodo registrado para la zona");
    Assert.isTrue(queryInt(Query.select("salariominimo as e")
        .setProjection(Projections.count("e.*"))
        .add(Restrictions.eq("e.zona", dto.getZona())).add(Restrictions.ge("e.desde", dto.getDesde()))
        .add(Restrictions.le("e.hasta", dto.getHasta()))) == 0, "El periodo contiene otro periodo registrado para la zona");

    // The id is drawn from cofac_sequence before the insert and is the value handed back to the
    // caller.
    int newId = queryInt(Query.fromSequence("cofac_sequence"));
    this.executeUpdate2(Query.insert("salariominimo").addValue("id", newId).addValue("zona", dto.getZona())
        .addValue("anio", dto.getAnio()).addValue("desde", dto.getDesde()).addValue("hasta", dto.getHasta())
        .addValue("salario", dto.getSalario()));
    return newId;
  }

  /**
   * Updates an existing period, which must be found by its positive id, otherwise
   * IllegalArgumentException.
   */
  @Override
  public void save(SalarioMinimoDto dto) {
    this.validate(dto);
    Assert.isTrue(dto.getId() > 0, "El id es cero");
    SalarioMinimoDto storedSalarioMinimo = this
        .findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
    Assert.notNull(storedSalarioMinimo,
        "No existe una entrada de la zona ecómica con el id proporcionado");

    // Both clash counts exclude the row being saved, so saving a period with its own unchanged
    // dates passes.
    Assert.isTrue(queryInt(Query.select("salariominimo as e")
            .setProjection(Projections.count("e.*"))
            .add(Restrictions.not(
                Restrictions.eq("e.id", dto.getId())
            ))
            .add(Restrictions.eq("e.zona", dto.getZona())).add(Restrictions.le("e.desde", dto.getDesde()))
            .add(Restrictions.ge("e.hasta", dto.getDesde()))) == 0,
        "La fecha 'desde' cae dentro de otro periodo registrado para la zona");
    Assert.isTrue(queryInt(Query.select("salariominimo as e")
            .setProjection(Projections.count("e.*"))
            .add(Restrictions.not(
                Restrictions.eq("e.id", dto.getId())
            ))
            .add(Restrictions.eq("e.zona", dto.getZona())).add(Restrictions.le("e.desde", dto.getHasta()))
            .add(Restrictions.ge("e.hasta", dto.getHasta()))) == 0,
        "La fecha 'hasta' cae dentro de otro periodo registrado para la zona");

    // Only columns that differ from the stored row are added; if none differ, no update runs.
    Query query = Query.update("salariominimo");
    if (Helper.isDiff(storedSalarioMinimo.getZona(), dto.getZona())) {
      query.addValue("zona", dto.getZona());
    }

    if (storedSalarioMinimo.getAnio() != dto.getAnio()) {
      query.addValue("anio", dto.getAnio());
    }

    if (Helper.isDiff(storedSalarioMinimo.getDesde(), dto.getDesde())) {
      query.addValue("desde", dto.getDesde());
    }
    if (Helper.isDiff(storedSalarioMinimo.getHasta(), dto.getHasta())) {
      query.addValue("hasta", dto.getHasta());
    }
    if (Helper.isDiff(storedSalarioMinimo.getSalario(), dto.getSalario())) {
      query.addValue("salario", dto.getSalario());
    }

    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", dto.getId()));
      this.executeUpdate2(query);
    }
  }

  @Override
  public void deleteById(int id) {
    this.executeUpdate2(Query.delete("salariominimo").add(Restrictions.eq("id", id)));
  }

  @Override
  public int count(List<Filter> filters) {
    // Counts rows matching the filters, which must use the e. prefix like those given to list.
    Query query = Query.select("salariominimo as e").
        setProjection(Projections.count("e.id"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<SalarioMinimoDto> list(List<Filter> filters, List<Order> sortOrders, int pageSize,
      int pageNumber) {
    // Selects the six columns under alias e, so filter and order names need that prefix; paging
    // values are passed through as given.
    Query query = Query.select("salariominimo as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.zona"))
            .add(Projections.property("e.anio"))
            .add(Projections.property("e.desde"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.salario")))
        .setPageSize(pageSize).setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, sortOrders);
    return queryList(query, new SalarioMinimoMapper());
  }

  public SalarioMinimoDto findOne(List<Filter> filters) {
    // Expected to match at most one row, returned through singleOrNull.
    return singleOrNull(list(filters, null, -1, -1));
  }

  @Override
  public BigDecimal getAmountOnDate(String zone, Date date) {
    List<SalarioMinimoDto> list = list(CollectionUtils.toList(
            FilterFactory.eq("e.zona", zone),
            FilterFactory.lte("e.desde", date),
            FilterFactory.gte("e.hasta", date)
        ), CollectionUtils.toList(Order.asc("e.desde")),
        -1, -1);
    if (list.size() != 1) {
      Assert.isTrue(false, "No existe salario mínimo para la fecha: " +
          FormatUtils.SimpleDateFormat.format(date));
    }
    return list.get(0).getSalario();
  }

  @Override
  public BigDecimal getAmountOnLocalDate(String zone, LocalDate localDate) {
    List<SalarioMinimoDto> list = list(CollectionUtils.toList(
            FilterFactory.eq("e.zona", zone),
            FilterFactory.lte("e.desde", localDate),
            FilterFactory.gte("e.hasta", localDate)
        ), CollectionUtils.toList(Order.asc("e.desde")),
        -1, -1);
    Assert.isTrue(list.size() == 1, String.format("No existe o existe más de un salario mínimo para la fecha '%s' en la zona '%s' ",
        localDate.format(LocalDateUtils.SimpleDateFormat), zone));
    return list.get(0).getSalario();
  }

  /**
   * Maps each calendar day in from..to to the salario in force that day, keyed by the day
   * formatted with LocalDateUtils.SimpleDateFormat. Only periods of this zone that intersect the
   * range are loaded, ordered by desde; the first one that covers a day wins, and days no period
   * covers get no key.
   */
  @Override
  public Map<String, BigDecimal> getDailyWages(String zone, LocalDate from, LocalDate to) {
    // A period intersects from..to when it starts on or before to and ends on or after from, so
    // periods only partly inside the range are loaded too.
    List<SalarioMinimoDto> periods = list(CollectionUtils.toList(
            FilterFactory.eq("e.zona", zone),
            FilterFactory.lte("e.desde", to),
            FilterFactory.gte("e.hasta", from)
        ), CollectionUtils.toList(Order.asc("e.desde")),
        -1, -1);
    Map<String, BigDecimal> data = new HashMap<>();
    // Both bounds are inclusive: equal from and to give one day and from after to gives an empty
    // map. Each day scans the loaded periods, so the work grows with the number of days times the
    // number of periods.
    for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
      for (SalarioMinimoDto period : periods) {
        if (!day.isBefore(period.getDesde()) && !day.isAfter(period.getHasta())) {
          data.put(day.format(LocalDateUtils.SimpleDateFormat), period.getSalario());
          break;
        }
      }
    }
    return data;
  }

  /**
   * Untyped entry point that passes a raw filter list on to findOne.
   */
  public Object findObject(List filters) {
    return this.findOne(filters);
  }
}
