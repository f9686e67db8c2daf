/*
 * Creates, edits, deletes, counts and lists branch address rows in table sucursal through a query
 * builder, and turns an address into two display lines. Create, update and delete check their
 * input first. Update and delete then load the row through findSucursal, which runs findSucursales
 * with no orders and page values 0 and passes the list to singleOrNull. Counting and listing both
 * use the alias e, so one filter list serves both. formatAddress reads configuration values when
 * the id is 0, and otherwise a branch row from the data context's sucursal DAO.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.data.dao.empresa.ConfiguracionDao;
import com.belnovio.cofac.data.dao.empresa.SucursalService;
import com.belnovio.cofac.mapper.partida.SucursalRowMapper;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Branch addresses in table sucursal; ids are assigned here on create.
 */
public class SucursalDao extends QueryDaoSupport implements SucursalService {

	/**
	 * Supplies the configuration DAO and the sucursal DAO that formatAddress reads from.
	 */
	@Autowired
	EmpresaDataContext dataContext;

	/**
	 * Required fields must have text; the optional interior, localidad and referencia are trimmed
	 * to empty on the caller's dto, so null is stored and compared as an empty string.
	 */
	private void validate(SucursalDto dto) {
		// Spring Assert throws IllegalArgumentException at the first failing check, so later
		// checks don't run. Because trims and checks are interleaved, a blank colonia still leaves
		// interior already trimmed on the dto.
		Assert.notNull(dto, "El dto es inválido");
		Assert.hasText(dto.getAlias(), "El alias es requerido");
		Assert.hasText(dto.getCalle(), "La calle es inválida");
		Assert.hasText(dto.getExterior(), "El no exterior es inválido");
		dto.setInterior(StringUtils.trimToEmpty(dto.getInterior()));
		Assert.hasText(dto.getColonia(), "La colonia es inválida");
		dto.setLocalidad(StringUtils.trimToEmpty(dto.getLocalidad()));
		dto.setReferencia(StringUtils.trimToEmpty(dto.getReferencia()));
		Assert.hasText(dto.getMunicipio(), "El municipio es inválido");
		Assert.hasText(dto.getEstado(), "El estado es inválido");
		Assert.hasText(dto.getPais(), "El país es inválido");
		Assert.hasText(dto.getCodigoPostal(), "El código postal es inválido");

	}

	@Override
	public int createSucursal(SucursalDto dto) {
		// Validation runs before the id check, so a dto with a blank alias and a nonzero id
		// reports the alias.
		validate(dto);
		// A new branch must arrive with id 0 because the id is assigned below.
		Assert.isTrue(dto.getId() == 0, "El id de la sucursal no es cero");
		// Next id is the current maximum plus one, for example 7 gives 8.
		int id = queryInt(Query.select(getQueryContext().getDialect(), "sucursal as e")
				.setProjection(Projections.max("e.id"))) + 1;
		// Every column is written, including the trimmed optional ones, so a missing interior is
		// stored as an empty string.
		executeUpdate(Query.insert(getQueryContext().getDialect(), "sucursal")
				.addValue("id", id)
				.addValue("alias", dto.getAlias())
				.addValue("calle", dto.getCalle())
				.addValue("exterior", dto.getExterior())
				.addValue("interior", dto.getInterior())
				.addValue("colonia", dto.getColonia())
				.addValue("localidad", dto.getLocalidad())
				.addValue("referencia", dto.getReferencia())
				.addValue("municipio", dto.getMunicipio())
				.addValue("estado", dto.getEstado())
				.addValue("pais", dto.getPais())
				.addValue("codigopostal", dto.getCodigoPostal()));
		// The dto is not given the new id, so its id stays 0 and the caller must use this return
		// value.
		return id;
	}

	@Override
	public void updateSucursal(SucursalDto dto) {
		// Validation runs first, so the comparisons below see the trimmed optional fields.
		validate(dto);
		Assert.isTrue(dto.getId() > 0, "El id de la sucursal es cero");
		// The stored row is loaded so each field can be compared and only differing columns
		// written.
		SucursalDto s = findSucursal(FilterFactory.toList(new Filter[] {FilterFactory.eq("e.id", dto.getId())}));
		// An unknown id stops here, before any statement is built.
		Assert.notNull(s, "La sucursal no existe con el id proporcionado");
		// Columns are added only when Helper.isDiff reports a change. For example, editing only
		// calle gives an update that sets calle alone.
		Query query = Query.update(getQueryContext().getDialect(), "sucursal");
		if (Helper.isDiff(s.getAlias(), dto.getAlias())) {
			query.addValue("alias", dto.getAlias());
		}
		if (Helper.isDiff(s.getCalle(), dto.getCalle())) {
			query.addValue("calle", dto.getCalle());
		}
		if (Helper.isDiff(s.getExterior(), dto.getExterior())) {
			query.addValue("exterior", dto.getExterior());
		}
		if (Helper.isDiff(s.getInterior(), dto.getInterior())) {
			query.addValue("interior", dto.getInterior());
		}
		if (Helper.isDiff(s.getColonia(), dto.getColonia())) {
			query.addValue("colonia", dto.getColonia());
		}
		if (Helper.isDiff(s.getLocalidad(), dto.getLocalidad())) {
			query.addValue("localidad", dto.getLocalidad());
		}
		if (Helper.isDiff(s.getReferencia(), dto.getReferencia())) {
			query.addValue("referencia", dto.getReferencia());
		}
		if (Helper.isDiff(s.getMunicipio(), dto.getMunicipio())) {
			query.addValue("municipio", dto.getMunicipio());
		}
		if (Helper.isDiff(s.getEstado(), dto.getEstado())) {
			query.addValue("estado", dto.getEstado());
		}
		if (Helper.isDiff(s.getPais(), dto.getPais())) {
			query.addValue("pais", dto.getPais());
		}
		if (Helper.isDiff(s.getCodigoPostal(), dto.getCodigoPostal())) {
			query.addValue("codigopostal", dto.getCodigoPostal());
		}
		// No differing field means no statement is run.
		if (query.getValues().size() > 0) {
			// The restriction names the bare column id because this update query declares no alias
			// e.
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate(query);
		}
	}

	@Override
	public void deleteSucursal(int id) {
		// Only positive ids are accepted, since id 0 is the value formatAddress uses for the
		// configuration address.
		Assert.isTrue(id > 0, "El id de la sucursal es cero");
		// The branch must exist before deletion; an unknown id fails this assertion instead of
		// deleting nothing.
		Assert.notNull(findSucursal(FilterFactory.toList(new Filter[] {FilterFactory.eq("e.id", id)})), "La sucursal no existe con el id proporcionado");
		// The delete is restricted to the single id that was checked above.
		executeUpdate(Query.delete(getQueryContext().getDialect(), "sucursal").add(Restrictions.eq("id", id)));
	}

	@Override
	public String[] formatAddress(int id) {
		String calle, exterior, interior, colonia, localidad, municipio, estado, codigoPostal;
		// id 0 takes the address from the configuration values
		if (id == 0) {
			ConfiguracionDao cfg = dataContext.configuracionDao();
			calle = cfg.getValue("__007__");
			exterior = cfg.getValue("__008__");
			interior = cfg.getValue("__009__");
			colonia = cfg.getValue("__010__");
			localidad = cfg.getValue("__011__");
			municipio = cfg.getValue("__013__");
			estado = cfg.getValue("__014__");
			codigoPostal = cfg.getValue("__016__");
		} else {
			// The row is fetched through findSucursalObject, which returns Object, so it is cast
			// back to SucursalDto.
			SucursalDto s = (SucursalDto) dataContext.sucursalDao().findSucursalObject(FilterFactory.toList(new Filter[] {FilterFactory.eq("e.id", id)}));
			calle = s.getCalle();
			exterior = s.getExterior();
			interior = s.getInterior();
			colonia = s.getColonia();
			localidad = s.getLocalidad();
			municipio = s.getMunicipio();
			estado = s.getEstado();
			codigoPostal = s.getCodigoPostal();
		}
		// Example: calle "Juarez", exterior "12", blank interior, colonia "Centro" and null
		// localidad give "Juarez #12 Col. Centro".
		StringBuilder builder1 = new StringBuilder();
		builder1.append(calle)
			.append(" #").append(exterior);
		// A null or blank interior or localidad is left out with its label; other fields are
		// appended as they are.
		if (StringUtils.trimToNull(interior) != null) {
			builder1.append(" Int. ").append(interior);
		}
		builder1.append(" Col. ").append(colonia);
		if (StringUtils.trimToNull(localidad) != null) {
			builder1.append(", Loc. ").append(localidad);
		}
		// Example: municipio "Toluca", estado "Mexico" and codigoPostal "50000" give "Toluca,
		// Mexico C.P.50000", with no space after C.P.
		StringBuilder builder2 = new StringBuilder();
		builder2.append(municipio).append(", ").append(estado)
			.append(" C.P.").append(codigoPostal);
		// The street line is element 0 and the municipality line is element 1.
		return new String[] {builder1.toString(), builder2.toString()};
	}

	@Override
	public int countSucursales(List<Filter> filters) {
		// Counts with the same alias e as findSucursales, so the same filters apply to both.
		Query query = Query.select(getQueryContext().getDialect(), "sucursal as e")
			.setProjection(Projections.count("e.id"));
		// Filters should name columns through alias e, such as e.id, to match the query's from
		// clause.
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<SucursalDto> findSucursales(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		// The column order here is the order in which SucursalRowMapper receives the values.
		Query query = Query.select(getQueryContext().getDialect(), "sucursal as e")
			.setProjection(Projections.createList()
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
			.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		// findSucursal passes null orders here.
		applyOrders(query, orders);
		return queryList(query, new SucursalRowMapper());
	}

	/**
	 * Used by update and delete with a single e.id filter.
	 */
	public SucursalDto findSucursal(List<Filter> filters) {
		return singleOrNull(findSucursales(filters, null, 0, 0));
	}

	@Override
	public Object findSucursalObject(List objects) {
		return findSucursal(objects);
	}
}
