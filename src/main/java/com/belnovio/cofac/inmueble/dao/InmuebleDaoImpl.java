/*
 * Stores, changes, removes and looks up rows of the inmueble table through the query builder
 * inherited from BaseQueryDao. Writes pass through validate first, which trims the dto in place,
 * so the values inserted or compared are the cleaned ones. Every lookup ends in findPage, which
 * selects the eight columns under the alias e and maps them with InmuebleRowMapper; findProperty,
 * findPropertyByCode and findOne reduce that list to one result, and count applies the same
 * filters to a count of e.id. Deletion is refused while any partidaingreso row still points at the
 * property.
 */
package com.belnovio.cofac.inmueble.dao;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.inmueble.InmuebleRowMapper;
import com.belnovio.cofac.service.core.domain.extra.property.PropertyLeaseService;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class InmuebleDaoImpl extends BaseQueryDao implements PropertyLeaseService {

    /**
     * Normalizes the dto in place: trimToEmpty turns null address fields into empty strings and
     * strips surrounding spaces, and Assert throws IllegalArgumentException on a null dto or on a
     * predial that is null, empty or only whitespace; the predial itself is not trimmed.
     */
    private void validate(InmuebleDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        dto.setDomicilio(StringUtils.trimToEmpty(dto.getDomicilio()));
        dto.setCiudad(StringUtils.trimToEmpty(dto.getCiudad()));
        dto.setEstado(StringUtils.trimToEmpty(dto.getEstado()));
        dto.setCodigoPostal(StringUtils.trimToEmpty(dto.getCodigoPostal()));
        Assert.hasText(dto.getPredial(), "El número predial es inválido");
        // A missing rent becomes NumericUtils.ZERO, so neither the insert nor the change check in
        // updateProperty sees a null renta.
        dto.setRenta(dto.getRenta() == null ? NumericUtils.ZERO : dto.getRenta());
    }

    @Override
    public int saveProperty(InmuebleDto dto) {
        validate(dto);
        // New rows must arrive with id 0.
        Assert.isTrue(dto.getId() == 0, "El id del comprobante IEDU no es cero");
        // The key is read from cofac_sequence before the insert and returned to the caller; it is
        // not written back into the dto.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "inmueble")
                .addValue("id", id).addValue("domicilio", dto.getDomicilio())
                .addValue("ciudad", dto.getCiudad()).addValue("estado",dto.getEstado())
                .addValue("codigopostal", dto.getCodigoPostal()).addValue("predial", dto.getPredial())
                .addValue("renta", dto.getRenta()).addValue("deshabilitado", dto.isDeshabilitado()));

        return id;
    }

    @Override
    public void updateProperty(InmuebleDto dto) {
        validate(dto);

        Assert.isTrue(dto.getId() > 0, "El id del comprobante IEDU es cero");

        // The stored row is loaded first so each column can be compared against the trimmed new
        // values; a missing row fails here before any statement is built.
        InmuebleDto dto1 = findProperty(dto.getId());
        Assert.notNull(dto1, "El inmueble no existe con el id proporcionado");

        Query query = Query.update(getConnectionProvider().getDialect(), "inmueble");

        // only the columns that changed are written
        if(Helper.isDiff(dto1.getDomicilio(), dto.getDomicilio()))
            query.addValue("domicilio", dto.getDomicilio());
        if(Helper.isDiff(dto1.getCiudad(), dto.getCiudad()))
            query.addValue("ciudad", dto.getCiudad());
        if(Helper.isDiff(dto1.getEstado(), dto.getEstado()))
            query.addValue("estado", dto.getEstado());
        if(Helper.isDiff(dto1.getCodigoPostal(), dto.getCodigoPostal()))
            query.addValue("codigopostal", dto.getCodigoPostal());
        if(Helper.isDiff(dto1.getPredial(), dto.getPredial()))
            query.addValue("predial", dto.getPredial());
        if(Helper.isDiff(dto1.getRenta(), dto.getRenta()))
            query.addValue("renta", dto.getRenta());
        if(dto1.isDeshabilitado() != dto.isDeshabilitado())
            query.addValue("deshabilitado", dto.isDeshabilitado());

        // If no column differs, no UPDATE runs at all; for example, when only ciudad changed,
        // values holds one entry and the statement sets ciudad where id equals dto.getId().
        if(query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void deleteProperty(int id) {

        Assert.isTrue(id > 0, "El id del inmueble es cero");
        Assert.notNull(findProperty(id), "El inmueble no existe con el id proporcionado");

        // Counts partidaingreso rows whose inmueble_id is this id; with two such rows registros is
        // 2, the assertion below throws and the delete never runs.
        int registros = queryInt(Query.select(getConnectionProvider().getDialect(), "partidaingreso as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.inmueble_id", Integer.valueOf(id))));

        Assert.isTrue(registros == 0, "No se puede eliminar el inmueble por que ya fué utilizado");

        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "inmueble")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public InmuebleDto findProperty(int id) {
        // Filter field names use the alias e because findPage selects from inmueble as e.
        return findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(id))}));
    }

    @Override
    public InmuebleDto findPropertyByCode(String code) {
        return findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.predial", code)}));
    }

    @Override
    public int count(List<Filter> filters) {

		// Uses the same alias as findPage so one filter list can drive both the count and the page
		// query.
		Query query = Query.select(getConnectionProvider().getDialect(), "inmueble as e")
                .setProjection(Projections.count("e.id"));
		applyFilters(query, filters);
		return queryInt(query);
	}

    @Override
    public List<InmuebleDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {

        Query query = Query.select(getConnectionProvider().getDialect(), "inmueble as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.domicilio"))
                        .add(Projections.property("e.ciudad"))
                        .add(Projections.property("e.estado"))
                        .add(Projections.property("e.codigopostal"))
                        .add(Projections.property("e.predial"))
                        .add(Projections.property("e.renta"))
                        .add(Projections.property("e.deshabilitado")))
                .setPageSize(pageSize).setPageNumber(pageNumber);

        applyFilters(query, filters);
        applyOrders(query, orders);

		return queryList(query, new InmuebleRowMapper());
    }

    @Override
    public InmuebleDto findOne(List<Filter> filters) {
        // Delegates with no orders and zero page size and number, then hands the mapped list to
        // singleOrNull; updateProperty and deleteProperty treat a null result as a missing
        // property.
        return singleOrNull(findPage(filters, null, 0, 0));

    }

}
