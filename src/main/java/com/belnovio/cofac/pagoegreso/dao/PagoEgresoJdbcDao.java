/*
 * Reads payment records of egresos (pagoegreso) and the per-document movements of those payments
 * (movimientopagoegreso) through paged, filterable queries. Each entity has a count query and a
 * list query that share base alias e and the same joins, so one filter list gives both a total and
 * a page. The single-record finders reuse the list query with null orders and page size and number
 * 0, then pass the rows to singleOrNull. All joins are left joins, so a payment with no bank
 * account or egreso still appears, with the joined columns null.
 */
package com.belnovio.cofac.pagoegreso.dao;

import com.belnovio.cofac.service.core.domain.extra.income.PagoEgresoService;
import com.belnovio.cofac.mapper.pago.MovimientoPagoEgresoRowMapper;
import com.belnovio.cofac.mapper.pago.PagoEgresoRowMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.List;

public class PagoEgresoJdbcDao extends BaseQueryDao implements PagoEgresoService {

	@Override
	public int countPagosEgreso(List<Filter> filters) {
		// e, emi, rec, egr and per are joined here as in findPagosEgreso, so filters passed to
		// this count can reference the same aliases.
		final Query query = Query.select(this.getConnectionProvider().getDialect(), "pagoegreso as e")
		        .setProjection(Projections.count("e.id"))
		        .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
		        .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
		        .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
		        .leftJoin("persona as per", "per.id", "egr.persona_id");
		// Filters go on after the joins are declared, so a filter can name a column of any joined
		// table.
		applyFilters(query, filters);

		// The COUNT(e.id) result is returned as an int.
		return this.queryInt(query);
	}

	/**
	 * Builds one flat row per payment. Each row holds the payment's own columns plus its egreso,
	 * the egreso's persona, and the issuing and receiving bank accounts. Joined columns get
	 * prefixed labels such as egresoPersonaNombre or cuentaReceptorBancoRfc, so the two
	 * cuentabancaria joins do not clash.
	 */
	@Override
	public List<PagoEgresoDto> findPagosEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		final Query query = Query.select(this.getConnectionProvider().getDialect(), "pagoegreso as e")
		        .setProjection(Projections.createList()
		                .add(Projections.property("e.id"))
		                .add(Projections.property("egr.id", "egresoId"))
		                .add(Projections.property("per.id", "egresoPersonaId"))
		                .add(Projections.property("per.nombre", "egresoPersonaNombre"))
		                .add(Projections.property("egr.status", "egresoStatus"))
		                .add(Projections.property("egr.fechaexpedicion", "egresoFechaExpedicion"))
		                .add(Projections.property("egr.serie", "egresoSerie"))
		                .add(Projections.property("egr.folio", "egresoFolio"))
		                .add(Projections.property("egr.uuid", "egresoUuid"))
		                .add(Projections.property("e.fechapago"))
		                .add(Projections.property("e.formapago"))
		                .add(Projections.property("e.moneda"))
		                .add(Projections.property("e.tipocambio"))
		                .add(Projections.property("e.monto"))
		                .add(Projections.property("e.numerooperacion"))
		                .add(Projections.property("emi.id", "cuentaEmisorId"))
		                .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
		                .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
		                .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
		                .add(Projections.property("rec.id", "cuentaReceptorId"))
		                .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
		                .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
		                .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
		                .add(Projections.property("e.tipocadena"))
		                .add(Projections.property("e.certificadopago"))
		                .add(Projections.property("e.cadenapago"))
		                .add(Projections.property("e.sellopago"))
		                .add(Projections.property("e.impuestos"))
		                .add(Projections.property("e.pagorealizado_id", "pagoRealizadoId")))
		        .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
		        .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
		        .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
		        .leftJoin("persona as per", "per.id", "egr.persona_id")
		        .setPageSize(pageSize)
		        .setPageNumber(pageNumber);
		// Filters and orders are added after the paging settings. The joins must stay identical to
		// countPagosEgreso so that a filter valid here is also valid there.
		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new PagoEgresoRowMapper());
	}

	public PagoEgresoDto findPagoEgreso(List<Filter> filters) {
		return singleOrNull(findPagosEgreso(filters, null, 0, 0));
	}

	@Override
	public int countMovimientosPagoEgreso(List<Filter> filters) {
		// egreso is aliased egr here as in findMovimientosPagoEgreso, so a filter naming that
		// alias resolves in both queries.
		final Query query = Query.select(this.getConnectionProvider().getDialect(), "movimientopagoegreso as e")
		        .setProjection(Projections.count("e.id"))
		        .leftJoin("egreso as egr", "egr.id", "e.egreso_id");
		// Only egreso is joined here, so a filter naming per, emi or rec works in countPagosEgreso
		// but not in this count.
		applyFilters(query, filters);

		return queryInt(query);
	}

	/**
	 * Each movement row carries e.pagoegreso_id, which links it to its payment. Currency and
	 * payment method are read from the joined egreso, while tipocambio is read from the movement
	 * row itself.
	 */
	@Override
	public List<MovimientoPagoEgresoDto> findMovimientosPagoEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		final Query query = Query.select(this.getConnectionProvider().getDialect(), "movimientopagoegreso as e")
		        .setProjection(Projections.createList()
		                .add(Projections.property("e.id"))
		                .add(Projections.property("e.pagoegreso_id", "pagoEgresoId"))
		                .add(Projections.property("egr.id", "egresoId"))
		                .add(Projections.property("egr.uuid", "egresoUuid"))
		                .add(Projections.property("egr.serie", "egresoSerie"))
		                .add(Projections.property("egr.folio", "egresoFolio"))
		                .add(Projections.property("egr.metodopago", "egresoMetodoPago"))
		                .add(Projections.property("egr.moneda", "egresoMoneda"))
		                .add(Projections.property("e.tipocambio", "tipoCambio"))
		                .add(Projections.property("e.parcialidad"))
		                .add(Projections.property("e.saldoanterior"))
		                .add(Projections.property("e.importepagado"))
		                .add(Projections.property("e.saldoinsoluto"))
		                .add(Projections.property("e.objetoimpuesto"))
		                .add(Projections.property("e.impuestos")))
		        .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
		        .setPageSize(pageSize)
		        .setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new MovimientoPagoEgresoRowMapper());
	}

	@Override
	public MovimientoPagoEgresoDto findMovimientoPagoEgreso(List<Filter> filters) {
		// Same approach as findPagoEgreso: no orders and page arguments of 0, with singleOrNull
		// choosing the result.
		return singleOrNull(findMovimientosPagoEgreso(filters, null, 0, 0));
	}

	/**
	 * Takes a raw List and forwards it unchanged as the filter list. The return value is the same
	 * PagoEgresoDto, typed as Object.
	 */
	@Override
	public Object findPagoEgresoAsObject(List filters) {
		return findPagoEgreso(filters);
	}

}
