/*
 * Stores vacation table rows in tablavacaciones, each with a name, a seniority range from
 * antiguedadinicial to antiguedadfinal, a number of vacation days and a prima. insert takes ids
 * from cofac_sequence, and update rewrites only the changed columns of an existing row. The
 * readers share findPage. listNames returns each nombre once, however many rows carry it.
 */
package com.belnovio.cofac.dao.impl2;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.api.global.fiscal.TablaVacacionesDao;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.cofac.rowmapper.fiscal.VacationTableRowMapper;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class VacationTableDao extends QueryDaoSupport
		implements TablaVacacionesDao {
	
	/**
	 * Checks only that the dto is present and its id is 0. Field values are written as given, and
	 * the new sequence id is returned.
	 */
	@Override
	public int insert(TablaVacacionesDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() == 0, "El id no es cero");
		final int nextId = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate(Query.insert("tablavacaciones")
				.addValue("id", nextId)
				.addValue("nombre", dto.getNombre())
				.addValue("antiguedadinicial", dto.getAntiguedadInicial())
				.addValue("antiguedadfinal", dto.getAntiguedadFinal())
				.addValue("diasvacaciones", dto.getDiasVacaciones())
				.addValue("prima", dto.getPrima()));
		return nextId;
	}
	
	/**
	 * Fails when no row has the id. It then compares each field with the stored row, adds only the
	 * differing ones to the UPDATE, and skips the statement if none differ.
	 */
	@Override
	public void update(TablaVacacionesDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id es cero");
		//verificar existencia
		final TablaVacacionesDto tv = findFirst(
				FilterFactory.toList(new Filter[]{
						FilterFactory.eq("e.id", dto.getId())}));
		Assert.notNull(tv, "No existe una entrada en la tabla de vacaciones con el id proporcionado");
		//update
		final Query q = Query.update("tablavacaciones");
		if (Helper.isDiff(tv.getNombre(), dto.getNombre())){
			q.addValue("nombre", dto.getNombre());
		}
		if (tv.getAntiguedadInicial() != dto.getAntiguedadInicial()){
			q.addValue("antiguedadinicial", dto.getAntiguedadInicial());
		}
		if (tv.getAntiguedadFinal() != dto.getAntiguedadFinal()){
			q.addValue("antiguedadfinal", dto.getAntiguedadFinal());
		}
		if (tv.getDiasVacaciones() != dto.getDiasVacaciones()){
			q.addValue("diasvacaciones", dto.getDiasVacaciones());
		}
		if (Helper.isDiff(tv.getPrima(), dto.getPrima())){
			q.addValue("prima", dto.getPrima());
		}
		if (q.getValues().size() > 0){
			q.add(Restrictions.eq("id", dto.getId()));
			executeUpdate(q);
		}
	}
	
	@Override
	public void delete(int id) {
		executeUpdate(Query
				.delete("tablavacaciones")
				.add(Restrictions.eq("id", id)));
	}
	
	/**
	 * Counts e.id over the rows matching the filters.
	 */
	@Override
	public int count(List<Filter> filters) {
		final Query q = Query.select("tablavacaciones as e")
				.setProjection(Projections.count("e.id"));
		applyFilters(q, filters);
		return queryInt(q);
	}
	
	/**
	 * pageSize and pageNumb are passed to the Query unchanged, after which filters and orders are
	 * applied.
	 */
	@Override
	public List<TablaVacacionesDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumb) {
		final Query q = Query.select("tablavacaciones as e")
				.setProjection(
						Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("e.nombre"))
								.add(Projections.property("e.antiguedadinicial"))
								.add(Projections.property("e.antiguedadfinal"))
								.add(Projections.property("e.diasvacaciones"))
								.add(Projections.property("e.prima")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumb);
		applyFilters(q, filters);
		applyOrders(q, orders);
		return queryList(q, new VacationTableRowMapper());
	}

	/**
	 * Calls findPage with no order and 0 for page size and number, then hands the list to
	 * singleOrNull.
	 */
	public TablaVacacionesDto findFirst(List<Filter> filters) {
		final List<TablaVacacionesDto> result = findPage(filters, null, 0, 0);
		return singleOrNull(result);
	}

	/**
	 * Reads distinct nombre values from the whole table, with no filters, in ascending order.
	 */
	@Override
	public List<String> listNames() {
		final Query q = Query
				.select("tablavacaciones")
				.setProjection(Projections.distinct("nombre"))
				.orderAsc("nombre");
		return queryStrings(q);
	}

	/**
	 * Untyped entry point that delegates to findFirst.
	 */
	@Override
	public Object find(List filters) {
		return findFirst(filters);
	}

}
