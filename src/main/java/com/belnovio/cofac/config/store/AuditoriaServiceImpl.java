/*
 * Writes and queries rows of the auditoria table. Each row records a company id, module, action,
 * document, event date and text, together with who wrote it and when. save and saveLogAt only
 * adapt their arguments and then call saveLog, which takes a fresh id from cofac_sequence. count
 * and findPage build the same left join to empresa, so a filter on an emp column works in both and
 * a page can be matched against its total. findOne reuses findPage and keeps the first row.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.AuditoriaDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cofac.service.rowmapper.AuditoriaRowMapper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class AuditoriaServiceImpl extends BaseQueryDao implements AuditoriaDao {

    @Override
    public void save(AuditoriaDto dto) {
	saveLog(dto.getEmpresaId(), dto.getModulo(), dto.getAccion(), dto.getDocumento(), dto.getFecha(), dto.getTexto());
    }

    @Override
    public void saveLog(int empresaId, String modulo, String accion, String documento, Date fecha, String message) {
	// The id comes from the shared cofac_sequence, read in a separate query before the insert.
	int id = queryInt(Query.fromSequence("cofac_sequence"));
	// One timestamp fills creacion and also serves as the default for fecha, so a log saved
	// without a date has identical creation and event times.
	Date now = new Date();
	executeUpdate(Query.insert("auditoria").addValue("id", id).addValue("empresa_id", empresaId)
		.addValue("creacion", now).addValue("usuario", Roles.getCurrentUserName()).addValue("modulo", modulo)
		.addValue("accion", accion).addValue("documento", documento).addValue("fecha", fecha != null ? fecha : now)
		.addValue("texto", message));
    }

    @Override
    public void saveLogAt(int empresaId, String modulo, String accion, String documento, LocalDateTime ldt, String message) {
	saveLog(empresaId, modulo, accion, documento, LocalDateUtils.fromLocalDateTime(ldt), message);
    }

    @Override
    public void deleteByIds(List<Integer> ids) {
	// An empty or null list is rejected before any delete is built.
	Assert.notEmpty(ids, "El listado de ids es inválido");
	executeUpdate(Query.delete("auditoria").add(Restrictions.in("id", ids)));
    }

    @Override
    public void deleteByIdsBetween(List<Integer> empresaIds, Date desde, Date hasta) {
	Assert.notNull(desde, "La fecha desde es inválida");
	Assert.notNull(hasta, "La fecha hasta es inválida");
	Query query = Query.delete("auditoria");
	// With a null or empty list no company restriction is added, so rows of every company within
	// the date range are deleted.
	if (empresaIds != null && empresaIds.size() > 0)
	    query.add(Restrictions.in("empresa_id", empresaIds));
	query.add(Restrictions.bw("fecha", desde, hasta));
	executeUpdate(query);
    }

    @Override
    public int count(List<Filter> filters) {
	// The left join keeps audit rows whose empresa_id matches no company; they are still counted,
	// with null emp columns.
	Query query = Query
		.select("auditoria as e").setProjection(Projections.count("e.id"))
		.leftJoin("empresa as emp", "emp.id", "e.empresa_id");
	applyFilters(query, filters);
	return queryInt(query);
    }

    @Override
    public List<AuditoriaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
	Query query = Query
		.select("auditoria as e")
		.setProjection(
			Projections.createList().add(Projections.property("e.id"))
				.add(Projections.property("emp.id", "empresaId"))
				.add(Projections.property("emp.alias", "empresaAlias"))
				.add(Projections.property("emp.rfc", "empresaRfc"))
                                .add(Projections.property("emp.nombre", "empresaNombre"))
				.add(Projections.property("e.creacion")).add(Projections.property("e.usuario")).add(Projections.property("e.modulo"))
				.add(Projections.property("e.accion")).add(Projections.property("e.documento"))
				.add(Projections.property("e.fecha")).add(Projections.property("e.texto")))
		.leftJoin("empresa as emp", "emp.id", "e.empresa_id")
		.setPageSize(pageSize).setPageNumber(pageNumber);
	applyFilters(query, filters);
	applyOrders(query, orders);
	return queryList(query, new AuditoriaRowMapper());
    }

    @Override
    public AuditoriaDto findOne(List<Filter> filters) {
	// No ordering is passed, so which matching row comes first is up to the database.
	return firstOrNull(findPage(filters, null, 0, 0));
    }

    public Object find(List list) {
	return findOne(list);
    }

}
