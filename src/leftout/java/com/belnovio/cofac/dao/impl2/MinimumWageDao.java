/*
 * Maintains minimum wage periods in the salariominimo table, each row holding a zone, a year, a
 * date span inside that year and a salary, and expands them into per-day wages. insert and update
 * both call validate first. They then run COUNT queries within the same zone to refuse spans that
 * overlap a stored one, and only after that do they write. New ids come from cofac_sequence, and
 * update writes only the columns that changed. getDailyWages reads the periods touching a range
 * through findPage and maps each day to its wage.
 */
package com.belnovio.cofac.dao.impl2;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.api.global.fiscal.MinimumWageService;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.rowmapper.fiscal.MinimumWageRowMapper;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class MinimumWageDao extends QueryDaoSupport
		implements MinimumWageService {

	/**
	 * Requires a zone with text, a year above zero, both dates set and falling in that year, desde
	 * strictly before hasta, and a salary greater than zero. For example, anio 2023 with desde
	 * 2023-12-01 and hasta 2024-01-15 fails the hasta year check.
	 */
	private void validate(SalarioMinimoDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.hasText(dto.getZona(), "La zona es inválida");
		Assert.isTrue(dto.getAnio() > 0, "El año es inválido");
		Assert.isTrue(dto.getDesde() != null, "La fecha desde es inválida");
		Assert.isTrue(dto.getHasta() != null, "La fecha hasta es inválida");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalario())), "El salario mínimo debe ser mayor que cero");
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(dto.getDesde());
		Assert.isTrue(
				dto.getAnio() == cal.get(Calendar.YEAR),
				"El año en la fecha 'desde' no corresponde con el año indicado");
		cal.setTime(dto.getHasta());
		Assert.isTrue(
				dto.getAnio() == cal.get(Calendar.YEAR),
				"El año en la fecha 'hasta' no corresponde con el año indicado");
		Assert.isTrue(
				DateUtils.lt(dto.getDesde(), dto.getHasta()),
				"La fecha 'desde' debe ser menor que la fecha 'hasta'");
	}

	@Override
	public int insert(SalarioMinimoDto dto) {
		validate(dto);
		// The id must be 0 because a new one is drawn from the sequence and returned.
		Assert.isTrue(dto.getId() == 0, "El id no es cero");
		//no debe haber traslape entre las fechas
		final int countDesdeCruzado = queryInt(Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.zona", dto.getZona()))
				.add(Restrictions.le("e.desde", dto.getDesde()))
				.add(Restrictions.ge("e.hasta", dto.getDesde())));
		Assert.isTrue(countDesdeCruzado == 0, "La fecha 'desde' cae dentro de otro periodo registrado para la zona");
		final int countHastaCruzada = queryInt(Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.zona", dto.getZona()))
				.add(Restrictions.le("e.desde", dto.getHasta()))
				.add(Restrictions.ge("e.hasta", dto.getHasta())));
		Assert.isTrue(countHastaCruzada == 0, "La fecha 'hasta' cae dentro de otro periodo registrado para la zona");
		final int countContenido = queryInt(Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.zona", dto.getZona()))
				.add(Restrictions.ge("e.desde", dto.getDesde()))
				.add(Restrictions.le("e.hasta", dto.getHasta())));
		Assert.isTrue(countContenido == 0, "El periodo contiene otro periodo registrado para la zona");
		//proceder
		final int id = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate(Query
				.insert("salariominimo")
				.addValue("id", id)
				.addValue("zona", dto.getZona())
				.addValue("anio", dto.getAnio())
				.addValue("desde", dto.getDesde())
				.addValue("hasta", dto.getHasta())
				.addValue("salario", dto.getSalario()));
		return id;
	}

	@Override
	public void update(SalarioMinimoDto dto) {
		// Requires an existing row with this id. Its overlap checks exclude that row, so the
		// period can keep or shift its own span.
		validate(dto);
		Assert.isTrue(dto.getId() > 0, "El id es cero");
		final SalarioMinimoDto sm = findFirst(
				FilterFactory.toList(new Filter[]{
						FilterFactory.eq("e.id", dto.getId())}));
		Assert.notNull(sm, "No existe una entrada de la zona ecómica con el id proporcionado");
		//validacion de fechas
		final int countDesdeCruzado = queryInt(Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.not(Restrictions.eq("e.id", dto.getId())))
				.add(Restrictions.eq("e.zona", dto.getZona()))
				.add(Restrictions.le("e.desde", dto.getDesde()))
				.add(Restrictions.ge("e.hasta", dto.getDesde())));
		Assert.isTrue(countDesdeCruzado == 0, "La fecha 'desde' cae dentro de otro periodo registrado para la zona");
		final int countHastaCruzada = queryInt(Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.not(Restrictions.eq("e.id", dto.getId())))
				.add(Restrictions.eq("e.zona", dto.getZona()))
				.add(Restrictions.le("e.desde", dto.getHasta()))
				.add(Restrictions.ge("e.hasta", dto.getHasta())));
		Assert.isTrue(countHastaCruzada == 0, "La fecha 'hasta' cae dentro de otro periodo registrado para la zona");
		//proceder
		final Query q = Query.update("salariominimo");
		if (Helper.isDiff(sm.getZona(), dto.getZona())){
			q.addValue("zona", dto.getZona());
		}
		if (sm.getAnio() != dto.getAnio()){
			q.addValue("anio", dto.getAnio());
		}
		if (Helper.isDiff(sm.getDesde(), dto.getDesde())){
			q.addValue("desde", dto.getDesde());
		}
		if (Helper.isDiff(sm.getHasta(), dto.getHasta())){
			q.addValue("hasta", dto.getHasta());
		}
		if (Helper.isDiff(sm.getSalario(), dto.getSalario())){
			q.addValue("salario", dto.getSalario());
		}
		if (q.getValues().size() > 0){
			q.add(Restrictions.eq("id", dto.getId()));
			executeUpdate(q);
		}
	}
	
	@Override
	public void delete(int id) {
		executeUpdate(Query
				.delete("salariominimo")
				.add(Restrictions.eq("id", id)));
	}

	@Override
	public int count(List<Filter> filters) {
		// Counts e.id over the rows matching the filters.
		final Query q = Query
				.select("salariominimo as e")
				.setProjection(Projections.count("e.id"));
		applyFilters(q, filters);
		return queryInt(q);
	}

	@Override
	public List<SalarioMinimoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumb) {
		final Query q = Query.select("salariominimo as e")
				.setProjection(
						Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.zona"))
						.add(Projections.property("e.anio"))
						.add(Projections.property("e.desde"))
						.add(Projections.property("e.hasta"))
						.add(Projections.property("e.salario")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumb);
		applyFilters(q, filters);
		applyOrders(q, orders);
		return queryList(q, new MinimumWageRowMapper());
	}

	/**
	 * Calls findPage with no order and -1 for page size and number, then hands the list to
	 * singleOrNull.
	 */
	public SalarioMinimoDto findFirst(List<Filter> filters) {
		final List<SalarioMinimoDto> result = findPage(filters, null, -1, -1);
		return singleOrNull(result);
	}
	
	/**
	 * Keys are the days from from to to inclusive, formatted with FormatUtils.SimpleDateFormat,
	 * and a day no period covers gets no key. From 30 Dec to 2 Jan, four days are checked.
	 */
	@Override
	public Map<String, BigDecimal> getDailyWages(String zone, Date from, Date to) {
		// Loads the periods that touch the range at all, meaning they start on or before to and
		// end on or after from, sorted by desde so the earliest period is tried first.
		List<SalarioMinimoDto> times = findPage(
				FilterFactory.toList(new Filter[]{
						FilterFactory.eq("e.zona", zone),
						FilterFactory.lte("e.desde", to),
						FilterFactory.gte("e.hasta", from)}),
				Order.toList(new Order[]{
						Order.asc("e.desde")}),
				-1, -1);
		Map<String, BigDecimal> data = new HashMap<>();
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(from);
		while (DateUtils.lte(cal.getTime(), to)){
			// The first period that DateUtils.bw accepts for the day supplies its wage.
			for (SalarioMinimoDto stime : times){
				if (DateUtils.bw(cal.getTime(), stime.getDesde(), stime.getHasta())){
					data.put(FormatUtils.SimpleDateFormat.format(cal.getTime()), stime.getSalario());
					break;
				}
			}
			// Advances one day; the loop ends once the day passes to.
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return data;
	}

	@Override
	public Object find(List filters) {
		return findFirst(filters);
	}

}
