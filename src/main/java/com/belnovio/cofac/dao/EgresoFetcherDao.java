/*
 * Reads pages of expense line items and expense taxes, each row paired with the id and issue date
 * of its parent expense. Both methods build a select over the detail table aliased e, left-join
 * the parent egreso table as a on a.id = e.egreso_id, apply the caller's filters and orders
 * through the inherited helpers, and map the rows with a dedicated row mapper.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dao.api.main.ExpenseFetcherDao;
import com.belnovio.cofac.mapper.fetcher.ImpuestoEgresoRowMapper;
import com.belnovio.cofac.mapper.fetcher.PartidaEgresoRowMapper;
import com.belnovio.cofac.dto.fetcher.ImpuestoEgresoFetcherDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.List;

/**
 * FETCHERS
 */ 
public class EgresoFetcherDao extends BaseQueryDao implements ExpenseFetcherDao {

	@Override
	public List<PartidaEgresoFetcherDto> findPartidas(List<Filter> filters, List<Order> orders, int pageSize,
			int pageNumber) {
		// Because this is a left join, detail rows whose egreso_id matches no expense are still
		// returned, with egresoId and fechaExpedicion null. Paging is set on the query before the
		// filters and orders are added.
		Query query = Query.select(getConnectionProvider().getDatabase(),"partidaegreso as e").setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.cantidad"))
				.add(Projections.property("e.unidad"))
				.add(Projections.property("e.descripcion"))
				.add(Projections.property("e.costoUnitario"))
				.add(Projections.property("e.importe"))
				.add(Projections.property("a.id","egresoId"))
				.add(Projections.property("a.fechaExpedicion")))
				.leftJoin("egreso as a", "a.id", "e.egreso_id")
				.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query, new PartidaEgresoRowMapper());
	}

	@Override
	public List<ImpuestoEgresoFetcherDto> findImpuestos(List<Filter> filters, List<Order> orders, int pageSize,
			int pageNumber) {
		// Same shape as findPartidas, but over impuestoegreso, projecting the tax's siglas,
		// percentage, type, local flag and amount instead of the line's quantity, unit and price
		// columns.
		Query query = Query.select(getConnectionProvider().getDatabase(),"impuestoegreso as e").setProjection(Projections.createList()
				.add(Projections.property("e.siglas"))
				.add(Projections.property("e.porcentaje"))
				.add(Projections.property("e.tipo"))
				.add(Projections.property("e.local"))
				.add(Projections.property("e.valor"))
				.add(Projections.property("a.id","egresoId"))
				.add(Projections.property("a.fechaExpedicion")))
				.leftJoin("egreso as a", "a.id", "e.egreso_id")
				.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query, new ImpuestoEgresoRowMapper());
	}
}
