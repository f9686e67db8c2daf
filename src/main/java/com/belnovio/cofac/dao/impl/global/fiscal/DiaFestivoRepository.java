/*
 * Stores holidays in the diafestivo table. Each holiday belongs either to one company or, when the
 * company id is 0, to all companies through a null empresaid. Insert and update both run validate
 * and then look up the date within the same company scope, so a second holiday for a date already
 * taken in that scope is rejected. findOne, built on findPage, serves both that duplicate check
 * and the existence checks. Spring Assert failures surface as IllegalArgumentException before any
 * write is issued.
 */
package com.belnovio.cofac.dao.impl.global.fiscal;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.DiaFestivoMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDate;
import java.util.List;

import org.springframework.util.Assert;

public class DiaFestivoRepository extends BaseQueryDao implements
		com.belnovio.cofac.fiscal.repository.DiaFestivoRepository {
	/**
	 * Shared precondition for insert and update: the dto is non-null, it has a date, and its
	 * motivo has non-whitespace text. Assert.hasText rejects null, empty or blank strings.
	 */
	private void validate(DiaFestivoDto form) {
		Assert.notNull(form, "El dto es inválido");
		Assert.isTrue(form.getFecha() != null, "La fecha es inválida");
		Assert.hasText(form.getMotivo(), "El motivo es requerido");
	}

	@Override
	public int resolveId(DiaFestivoDto dto) {
		validate(dto);
		// Only new rows come through here, so any nonzero id is rejected; the stored id is taken
		// from the sequence below instead.
		Assert.isTrue(dto.getId() == 0, "El id no es cero");
		List<Filter> filters = FilterBuilders.eq("e.fecha", dto.getFecha());
		// Company id 0 stands for the global scope, so the duplicate check must match a null
		// empresaid rather than the value 0. The insert below maps 0 to null in the same way.
		if (dto.getEmpresaId() == 0) {
			filters.add(FilterFactory.isNull("e.empresaid"));
		} else {
			filters.add(FilterFactory.eq("e.empresaid", dto.getEmpresaId()));
		}
		Assert.isNull(findOne(filters),
				"El dia festivo ya se encuentra registrado para la fecha proporcionada");
		// The sequence is read only after every check has passed, so rejected input consumes no
		// id.
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate2(Query.insert("diafestivo")
				.addValue("id", id)
				.addValue("fecha", dto.getFecha())
				.addValue("motivo", dto.getMotivo())
				.addValue("empresaid",
						(dto.getEmpresaId() == 0 ? null : dto.getEmpresaId())));
		return id;
	}

	@Override
	public void save(DiaFestivoDto dto) {
		validate(dto);
		Assert.isTrue(dto.getId() > 0, "El id es cero");
		DiaFestivoDto prevForm = findOne(FilterBuilders.byId(dto.getId()));
		Assert.notNull(prevForm, "El dia festivo no existe con el id proporcionado");
		// The company scope is fixed once stored and moving a holiday to another company is
		// refused, which is why empresaid never appears in the update.
		Assert.isTrue(prevForm.getEmpresaId() == dto.getEmpresaId(), "El id de la empresa cambió");
		// The duplicate check runs only when the date changes; otherwise a holiday re-saved with
		// its own date would find itself and fail.
		if (Helper.isDiff(prevForm.getFecha(), dto.getFecha())) {
			List<Filter> filters = FilterBuilders.eq("e.fecha", dto.getFecha());
			if (dto.getEmpresaId() == 0) {
				filters.add(FilterFactory.isNull("e.empresaid"));
			} else {
				filters.add(FilterFactory.eq("e.empresaid", dto.getEmpresaId()));
			}
			Assert.isNull(
					findOne(filters),
					"El dia festivo ya se encuentra registrado para la fecha proporcionada");
		}
		Query query = Query.update("diafestivo");
		if (Helper.isDiff(prevForm.getFecha(), dto.getFecha())) {
			query.addValue("fecha", dto.getFecha());
		}
		if (Helper.isDiff(prevForm.getMotivo(), dto.getMotivo())) {
			query.addValue("motivo", dto.getMotivo());
		}
		// Only differing columns are written, and when neither the date nor the motivo changed, no
		// statement is executed.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", prevForm.getId()));
			executeUpdate2(query);
		}
	}

	@Override
	public void deleteById(int id) {
		DiaFestivoDto dto = findOne(FilterBuilders.byId(id));
		// The lookup makes an unknown id fail with a message before the delete is issued.
		Assert.notNull(dto, "El dia festivo no existe con el id proporcionado");
		executeUpdate2(Query.delete("diafestivo").add(Restrictions.eq("id", id)));
	}

	@Override
	public void removeBetween(LocalDate start, LocalDate end) {
		// Bulk removal only matches global holidays (null empresaid) whose date lies within the
		// range; company-specific rows stay in place.
		executeUpdate2(Query.delete("diafestivo")
				.add(Restrictions.bw("fecha", start, end))
				.add(Restrictions.isNull("empresaid")));
	}

	@Override
	public int count(List<Filter> filters) {
		Query query = Query.select("diafestivo as e").setProjection(Projections.count("e.*"));
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<DiaFestivoDto> findPage(List<Filter> filters, List<Order> orders, int offset, int pageLength) {
		Query query = Query.select("diafestivo as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.motivo"))
						.add(Projections.property("e.empresaid"))
				).setPageSize(offset)
				.setPageNumber(pageLength);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new DiaFestivoMapper());
	}

	/**
	 * Runs findPage with no ordering and hands the result to singleOrNull, giving null when
	 * nothing matches. The duplicate checks in resolveId and save depend on that null, as do the
	 * existence checks in save and deleteById.
	 */
	public DiaFestivoDto findOne(List<Filter> filters) {
		return singleOrNull(findPage(filters, null, 0, 0));
	}

	public Object findOneUntyped(List filters) {
		return findOne(filters);
	}
}
