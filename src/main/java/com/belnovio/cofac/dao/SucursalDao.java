/*
 * Stores branch addresses in the sucursal table. Every save and update passes through validate,
 * which trims optional address fields to non-null strings and requires alias, estado, pais and
 * codigoPostal. New branches get the id max+1, updates diff the stored row against the dto and
 * write only changed columns, and deletes require the row to exist. Lookups go through findPage,
 * which findOne and findBranch reuse.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.config.BranchDao;
import com.belnovio.cofac.mapping.empresa.SucursalRowMapper;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class SucursalDao extends BaseQueryDao implements BranchDao {

	@Autowired EmpresaDataContext empresaData;

	/**
	 * Mutates the dto it checks: the seven optional fields are trimmed, with null becoming an
	 * empty string, so later comparisons and inserts see the normalized values; e.g. a calle of "
	 * Norte 5 " is stored as "Norte 5".
	 */
	private void validate(SucursalDto sucursal) {
		Assert.notNull(sucursal, "El dto es inválido");
		Assert.hasText(sucursal.getAlias(), "El alias es requerido");
		sucursal.setCalle(StringUtils.trimToEmpty(sucursal.getCalle()));
		sucursal.setExterior(StringUtils.trimToEmpty(sucursal.getExterior()));
		sucursal.setInterior(StringUtils.trimToEmpty(sucursal.getInterior()));
		sucursal.setColonia(StringUtils.trimToEmpty(sucursal.getColonia()));
		sucursal.setLocalidad(StringUtils.trimToEmpty(sucursal.getLocalidad()));
		sucursal.setReferencia(StringUtils.trimToEmpty(sucursal.getReferencia()));
		sucursal.setMunicipio(StringUtils.trimToEmpty(sucursal.getMunicipio()));
		// The required fields are checked with hasText but not trimmed, so surrounding spaces on
		// them are kept.
		Assert.hasText(sucursal.getEstado(), "El estado es inválido");
		Assert.hasText(sucursal.getPais(), "El país es inválido");
		Assert.hasText(sucursal.getCodigoPostal(), "El código postal es inválido");
	}


	@Override
	public synchronized int saveBranch(SucursalDto sucursal) {
		validate(sucursal);
		// Only new branches are accepted here; a dto with an id already set must go through
		// updateBranch.
		Assert.isTrue(sucursal.getId() == 0, "El id de la sucursal no es cero");
		int id = queryInt(Query.select(getConnectionProvider().getDatabase(), "sucursal as e").setProjection(Projections.max("e.id"))) + 1;
		executeUpdate2(Query.insert(getConnectionProvider().getDatabase(), "sucursal")
				.addValue("id", id)
				.addValue("alias", sucursal.getAlias())
				.addValue("calle", sucursal.getCalle())
				.addValue("exterior", sucursal.getExterior())
				.addValue("interior", sucursal.getInterior())
				.addValue("colonia", sucursal.getColonia())
				.addValue("localidad", sucursal.getLocalidad())
				.addValue("referencia", sucursal.getReferencia())
				.addValue("municipio", sucursal.getMunicipio())
				.addValue("estado", sucursal.getEstado())
				.addValue("pais", sucursal.getPais())
				.addValue("codigopostal", sucursal.getCodigoPostal()));
		return id;
	}

	@Override
	public void updateBranch(SucursalDto sucursal) {
		validate(sucursal);
		Assert.isTrue(sucursal.getId() > 0, "El id de la sucursal es cero");
		// Because validate has already trimmed the dto, whitespace-only edits to optional fields,
		// such as " Centro " against a stored "Centro", produce no change.
		SucursalDto oldOne = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", sucursal.getId())}));
		Assert.notNull(oldOne, "La sucursal no existe con el id proporcionado");
		Query query = Query.update(getConnectionProvider().getDatabase(), "sucursal");
		if (Helper.isDiff(oldOne.getAlias(), sucursal.getAlias())) {
			query.addValue("alias", sucursal.getAlias());
		}
		if (Helper.isDiff(oldOne.getCalle(), sucursal.getCalle())) {
			query.addValue("calle", sucursal.getCalle());
		}
		if (Helper.isDiff(oldOne.getExterior(), sucursal.getExterior())) {
			query.addValue("exterior", sucursal.getExterior());
		}
		if (Helper.isDiff(oldOne.getInterior(), sucursal.getInterior())) {
			query.addValue("interior", sucursal.getInterior());
		}
		if (Helper.isDiff(oldOne.getColonia(), sucursal.getColonia())) {
			query.addValue("colonia", sucursal.getColonia());
		}
		if (Helper.isDiff(oldOne.getLocalidad(), sucursal.getLocalidad())) {
			query.addValue("localidad", sucursal.getLocalidad());
		}
		if (Helper.isDiff(oldOne.getReferencia(), sucursal.getReferencia())) {
			query.addValue("referencia", sucursal.getReferencia());
		}
		if (Helper.isDiff(oldOne.getMunicipio(), sucursal.getMunicipio())) {
			query.addValue("municipio", sucursal.getMunicipio());
		}
		if (Helper.isDiff(oldOne.getEstado(), sucursal.getEstado())) {
			query.addValue("estado", sucursal.getEstado());
		}
		if (Helper.isDiff(oldOne.getPais(), sucursal.getPais())) {
			query.addValue("pais", sucursal.getPais());
		}
		if (Helper.isDiff(oldOne.getCodigoPostal(), sucursal.getCodigoPostal())) {
			query.addValue("codigopostal", sucursal.getCodigoPostal());
		}
		// When no field differs, the update statement is never executed.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", sucursal.getId()));
			executeUpdate2(query);
		}
	}

	@Override
	public void deleteBranch(int idSucursal) {
		Assert.isTrue(idSucursal > 0, "El id de la sucursal es cero");
		// Existence is checked first, so an unknown id fails with an IllegalArgumentException
		// instead of reaching the delete.
		Assert.notNull(findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", idSucursal)})), "La sucursal no existe con el id proporcionado");
		executeUpdate2(Query.delete(getConnectionProvider().getDatabase(), "sucursal")
				.add(Restrictions.eq("id", idSucursal)));
	}


	@Override
	public int count(List<Filter> filters) {
		// Uses the same alias e as findPage, so filters written against e work for both the count
		// and the page.
		Query query = Query.select(getConnectionProvider().getDatabase(), "sucursal as e").setProjection(Projections.count("e.id"));
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<SucursalDto> findPage(List<Filter> filters, List<Order> orders,
									  int pageSize, int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDatabase(), "sucursal as e").setProjection(
				Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.alias"))
						.add(Projections.property("e.calle"))
						.add(Projections.property("e.exterior"))
						.add(Projections.property("e.interior"))
						.add(Projections.property("e.colonia"))
						.add(Projections.property("e.localidad"))
						.add(Projections.property("e.referencia"))
						.add(Projections.property("e.municipio"))
						.add(Projections.property("e.estado"))
						.add(Projections.property("e.pais"))
						.add(Projections.property("e.codigopostal")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new SucursalRowMapper());
	}

	public SucursalDto findOne(List<Filter> filters) {
		// Reuses findPage with no orders and with page size and number 0, and returns the single
		// match or null when nothing matches; updateBranch and deleteBranch rely on that null for
		// their existence checks.
		return singleOrNull(findPage(filters,null,0,0));
	}


	/**
	 * Takes a raw List and returns Object, delegating to findOne, so callers get a SucursalDto or
	 * null and must cast it.
	 */
	public Object findBranch(List filters) {
		return findOne(filters);
	}
}
