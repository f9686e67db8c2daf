/*
 * Writes, deletes, counts and pages audit records in the "auditoria" table. An insert takes its id
 * from a database sequence and stamps the creation time and the current tenant as the user. Reads
 * left-join the company table, so records whose company is missing still appear, with null company
 * fields. Caller filters, orders and paging are applied through helpers inherited from
 * QueryDaoSupport.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.AuditoriaDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.global.AuditoriaRowMapper;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class AuditoriaService extends QueryDaoSupport implements AuditoriaDao {

	@Override
	public void registrar(AuditoriaDto auditoria) {
		insertAuditoria(auditoria.getEmpresaId(), auditoria.getModulo(), auditoria.getAccion(), auditoria.getDocumento(), auditoria.getFecha(), auditoria.getTexto());
	}

	@Override
	public void insertAuditoria(int empresaId, String modulo, String accion, String documento, Date fecha,
			String texto) {
		
		// The id is drawn from the sequence in a separate query before the insert.
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		
		// One timestamp serves both "creacion" and the default "fecha", so a record inserted with
		// a null date has both columns equal.
		Date now = new Date();
		
		executeUpdate(Query.insert("auditoria")
				.addValue("id", id)
				.addValue("empresa_id", empresaId)
				.addValue("creacion", now)
				.addValue("usuario", getTenant())
				.addValue("modulo", modulo)
				.addValue("accion", accion)
				.addValue("documento", documento)
				.addValue("fecha", (fecha != null ? fecha : now))
				.addValue("texto", texto));
	}

	@Override
	public void deleteByIds(List<Integer> ids) {

		// A null or empty id list is rejected before any delete is built.
		Assert.notEmpty(ids, "El listado de ids es inválido");
		
		executeUpdate(Query.delete("auditoria")
				.add(Restrictions.in("id", ids)));
	}

	@Override
	public void deleteByRangoFecha(List<Integer> empresaIds, Date fechaDesde, Date fechaHasta) {
		
		Assert.notNull(fechaDesde, "La fecha desde es inválida");
		Assert.notNull(fechaHasta, "La fecha hasta es inválida");
		
		Query query = Query.delete("auditoria");
		
		// If the company list is null or empty, the delete covers every company within the date
		// range.
		if (empresaIds != null && empresaIds.size() > 0) {
			query.add(Restrictions.in("empresa_id", empresaIds));
		}
		query.add(Restrictions.bw("fecha", fechaDesde, fechaHasta));
		
		executeUpdate(query);
	}

	@Override
	public int countAuditorias(List<Filter> filters) {

		// Counting uses the same join as findAuditorias, so filters on emp.* columns work in both
		// and the count matches the paged list.
		Query query = Query.select("auditoria as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("empresa as emp", "emp.id", "e.empresa_id");
		applyFilters(query, filters);
		
		return queryInt(query);
	}

	@Override
	public List<AuditoriaDto> findAuditorias(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		
		Query query = Query.select("auditoria as e")
				.setProjection(
						Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("emp.id", "empresaId"))
						.add(Projections.property("emp.alias", "empresaAlias"))
						.add(Projections.property("emp.rfc", "empresaRfc"))
						.add(Projections.property("emp.nombre", "empresaNombre"))
						.add(Projections.property("e.creacion"))
						.add(Projections.property("e.usuario"))
						.add(Projections.property("e.modulo"))
						.add(Projections.property("e.accion"))
						.add(Projections.property("e.documento"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.texto"))
				)
				.leftJoin("empresa as emp", "emp.id", "e.empresa_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new AuditoriaRowMapper());
	}

	public AuditoriaDto findAuditoria(List<Filter> filters) {
		// No orders and a page size and number of zero are passed, and singleOrNull reduces the
		// result to one record or null.
		return singleOrNull(findAuditorias(filters, null, 0, 0));
	}

	@Override
	public Object findOne(List filters) {
		// The raw filter list is forwarded unchanged to the typed lookup.
		return findAuditoria(filters);
	}

}
