package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.service.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.service.mapper.empresa.CfdiRelacionadoRowMapper;
import com.belnovio.cofac.service.mapper.empresa.IngresoRowMapper;
import com.belnovio.cofac.mapper.partida.PartidaIngresoRowMapper;
import com.belnovio.cofac.mapper.partida.PartidaRowMapper;
import com.belnovio.cofac.mapper.cfdi.CfdiStatusRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Read-only queries over income vouchers (ingreso), their line items and related CFDI. Each finder
 * builds a query on the current schema and applies caller filters and orders after the joins, so
 * filters may refer to any joined alias.
 */
public class IngresoService extends QueryDaoSupport 
implements com.belnovio.cofac.service.api.empresa.IngresosService
{
	@Autowired
	private EmpresaDataContext empresaContext;
	@Autowired private com.belnovio.cofac.update.UpdaterBase updaterBase;
	@Autowired private com.belnovio.cofac.cfdi.CfdiServices cfdiServices;
	//FIND
	@Override
	public List<IngresoDto> findIngresos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.modalidad"))
						.add(Projections.property("e.sucursal_id", "sucursalId"))
						.add(Projections.property("e.domicilio_id", "domicilioId"))
						.add(Projections.property("e.categoria"))
						.add(Projections.property("e.status"))
						.add(Projections.property("e.fechaExpedicion"))
						.add(Projections.property("e.fechaCancelacion"))
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.folio"))
						.add(Projections.property("e.formaPago"))
						.add(Projections.property("e.condicionesPago"))
						.add(Projections.property("e.tipoComprobante"))
						.add(Projections.property("e.exportacion"))
						.add(Projections.property("e.metodoPago"))
						.add(Projections.property("e.cuentaPago"))
						.add(Projections.property("e.lugarExpedicion"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.motivoDescuento"))
						.add(Projections.property("e.moneda"))
						.add(Projections.property("e.tipoCambio"))
						.add(Projections.property("e.subtotal"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.totalLetra"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.xml_id", "xmlId"))
						.add(Projections.property("e.cancelacion_id", "cancelacionId"))
						.add(Projections.property("e.uuid"))
						.add(Projections.property("e.importado"))
						.add(Projections.property("e.ignorar"))
						.add(Projections.property("e.enviado"))
						.add(Projections.property("e.enviadocancelacion"))
						.add(Projections.property("e.folioscfdi_id", "foliosCfdiId"))
						.add(Projections.property("e.certificadoEmisor"))
						.add(Projections.property("e.donataria_id", "donatariaId"))
						.add(Projections.property("e.donatariaobjetosocial_id", "donatariaObjetoSocialId"))
						.add(Projections.property("ori.id", "origenId"))
						.add(Projections.property("e.confirmacion"))
						.add(Projections.property("e.uso"))
						.add(Projections.free("case when e.origen_id is not null then (ori.serie || ori.folio) else null end", "origen"))
						.add(Projections.property("p.id", "personaId"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("p.rfc", "personaRfc"))
						.add(Projections.property("av.id", "agenteVentasId"))
						.add(Projections.property("av.nombre", "agenteVentas"))
						.add(Projections.property("n.id", "nominaId"))
						.add(Projections.property("n.fechapago", "nominaFechaPago"))
						.add(Projections.property("n.fechainicialpago", "nominaFechaInicialPago"))
						.add(Projections.property("n.fechafinalpago", "nominaFechaFinalPago"))
						.add(Projections.property("n.diaspagados", "nominaDiasPagados"))
						.add(Projections.property("n.registropatronal", "nominaRegistroPatronal"))
						.add(Projections.property("e.contabilidad"))
						.add(Projections.property("e.statusbanco"))
						.add(Projections.property("e.tipodocumento"))
						.add(Projections.property("e.extra", "extra")))
				.leftJoin("persona as p", "p.id", "e.persona_id")
				.leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
				.leftJoin("nomina as n", "n.id", "e.nomina_id")
				.leftJoin("ingreso as ori", "ori.id", "e.origen_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return queryList(query, new IngresoRowMapper());
	}

	/**
	 * Requires exactly one match. Spring's Assert.isTrue(false, ...) throws
	 * IllegalArgumentException with the given message, so list.get(0) below is only reached when
	 * the list holds a single element.
	 */
	public IngresoDto getIngreso(List<Filter> filters) {
		// The -1 page values are the ones every unpaged call in this class passes. No order is
		// given because at most one row is accepted.
		List<IngresoDto> list = this.findIngresos(filters, null, -1, -1);
		if(list.size() == 0) {
			Assert.isTrue(false, "No existe el comprobante de ingreso con los filtros especificados");
		}else if(list.size() > 1) {
			Assert.isTrue(false, "Existe mas de un comprobante de ingreso con los filtros especificados");
		}
		return list.get(0);
	}

	@Override
	public List<PartidaIngresoDto> findPartidasByIngreso(int ingresoId) {
		// Returns every line item of the voucher, unpaged, in id order.
		return this.findPartidaIngresos(FilterBuilder.filterEq("e.ingreso_id", ingresoId), Order.toList(Order.asc("e.id")), -1, -1);
	}

	@Override
	public int countPartidas(List<Filter> filters) {
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.count("e.*"))
				.leftJoin("ingreso as in", "in.id", "e.ingreso_id");
		this.applyFilters(query, filters);
		return queryInt(query);
	}
	
	@Override
		public List<PartidaIngresoDto> findPartidaIngresos(List<Filter> filters, List<Order> orders, int pageSize,
		int pageNumber) {
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.ingreso_id", "ingresoId"))
						.add(Projections.property("e.codigosat"))
						.add(Projections.property("e.unidadsat"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.comentarios"))
						.add(Projections.property("e.costoUnitario"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.objetoimpuesto"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.iedu_id", "ieduId"))
						.add(Projections.property("inmu.id", "inmuebleId"))
						.add(Projections.property("inmu.predial", "inmueblePredial"))
						.add(Projections.property("e.movimiento_id", "movimientoId"))
						.add(Projections.property("e.virtual_id", "virtualId")))
				.leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		// Maps only the line-item and inmueble columns. The variant with ingreso columns uses
		// PartidaIngresoRowMapper.
		return queryList(query, new PartidaRowMapper());
	}
	
	@Override
	public List<PartidaIngresoDto> findPartidaIngresosWithIngreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.ingreso_id", "ingresoId"))
						.add(Projections.property("e.codigosat"))
						.add(Projections.property("e.unidadsat"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.comentarios"))
						.add(Projections.property("e.costoUnitario"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.objetoimpuesto"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.iedu_id", "ieduId"))
						.add(Projections.property("inmu.id", "inmuebleId"))
						.add(Projections.property("inmu.predial", "inmueblePredial"))
						.add(Projections.property("e.movimiento_id", "movimientoId"))
						.add(Projections.property("e.virtual_id", "virtualId"))

						.add(Projections.property("ing.status"))
						.add(Projections.property("ing.fechaExpedicion"))
						.add(Projections.property("ing.serie"))
						.add(Projections.property("ing.folio"))
						.add(Projections.property("ing.uuid"))
						.add(Projections.property("ing.subtotal"))
						.add(Projections.property("ing.total"))

						.add(Projections.property("p.id", "personaId"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("p.rfc", "personaRfc"))
				)
				.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
				.leftJoin("persona as p", "p.id", "ing.persona_id")
				.leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return queryList(query, new PartidaIngresoRowMapper());
	}

	@Override
	public List<CfdiRelacionadoDto> findCfdiRelacionadosByOrigen(int origenId) {
		// The filter uses e.origen_id directly, so the ori join is not needed.
		return this.findCfdiRelacionados(FilterFactory.toList(FilterFactory.eq("e.origen_id", origenId)) , false);
	}
	
	@Override
	public List<CfdiRelacionadoDto> findCfdiRelacionados(List<Filter> filters, boolean includeOrigen) {
		// Rows come back ordered by e.id whatever the filters are. The destino join is a left
		// join, so rows whose destino_id matches no ingreso keep null destino fields and still
		// carry destinouuid.
		Query query = Query.select(this.getQueryContext().getSchema(), "cfdirelacionadoingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.tiporelacion"))
						.add(Projections.property("e.grupo"))
						.add(Projections.property("e.origen_id", "origenId"))
						.add(Projections.property("des.id", "destinoId"))
						.add(Projections.property("des.fechaexpedicion", "destinoFechaExpedicion"))
						.add(Projections.free("des.serie || des.folio", "destinoSerieFolio"))
						.add(Projections.property("des.status", "destinoStatus"))
						.add(Projections.free("upper(e.destinouuid)", "destinouuid")))
				.leftJoin("ingreso as des", "des.id", "e.destino_id")
				.orderAsc("e.id"); 

		// The "ori" join adds no columns. It only lets filters refer to ori.*. It must be added
		// before applyFilters.
		if(includeOrigen)
			query.leftJoin("ingreso as ori", "ori.id", "e.origen_id");
		this.applyFilters(query, filters);
		return queryList(query, new CfdiRelacionadoRowMapper());
	}

	@Override
	public List<String> findSeries(String categoria) {
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.distinct("e.serie"))
				.add(Restrictions.isNotNull("e.serie"))
				.orderAsc("e.serie");
		if(categoria != null)
			query.add(Restrictions.eq("e.categoria", categoria));
		
		List<String> result = this.queryStrings(query);
		// The query drops null series but can return an empty one. Adding "" only when absent
		// keeps a single blank choice in the result. If it is added here it goes last, after the
		// sorted series.
		if(!result.contains(""))
			result.add("");
		
		return result;
	}

	@Override
	public List<String> findCondicionesPago(String categoria) {
		// Unlike findSeries, no blank entry is added to this list.
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso")
				.setProjection(Projections.distinct("condicionesPago"))
				.add(Restrictions.isNotNull("condicionesPago"))
				.orderAsc("condicionesPago");
		if(categoria != null)
			query.add(Restrictions.eq("categoria", categoria));
		return this.queryList(query , new ClienteNameMapper());
	}
	
	
	
	@Override
	public List<CfdiStatusDto> findStatusByFechaExpedicion(Date fromDate, Date toDate) {
		Query query = Query.select(getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("p.rfc"))
					.add(Projections.property("e.status"))
					.add(Projections.property("e.uuid"))
					.add(Projections.property("e.total"))
					)
				.add(Restrictions.bw("e.fechaexpedicion", fromDate, toDate))
				.add(Restrictions.in("e.status", "Vigente", "Cancelado"))
				.add(Restrictions.in("e.modalidad", "CFDI", "CFDI 3.3", "CFDI 4.0" ))
				.leftJoin("persona as p", "p.id", "e.persona_id");
		return queryList(query, new CfdiStatusRowMapper());
	}
	
	@Override
	public List<CfdiStatusDto> findStatusByUuids(List<String> uuids) {
		Query query = Query.select(getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("p.rfc"))
					.add(Projections.property("e.status"))
					.add(Projections.property("e.uuid"))
					.add(Projections.property("e.total"))
					)
				.add(Restrictions.in("e.uuid", uuids))
				.add(Restrictions.in("e.status", "Vigente", "Cancelado"))
				.add(Restrictions.in("e.modalidad", "CFDI", "CFDI 3.3", "CFDI 4.0" ))
				.leftJoin("persona as p", "p.id", "e.persona_id");
		return queryList(query, new CfdiStatusRowMapper());
	}
	
	@Override
	public Object findIngresoObject(List filters) {
		return getIngreso(filters);
	}

}
