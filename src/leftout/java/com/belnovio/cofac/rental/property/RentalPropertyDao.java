/*
 * Stores, changes, removes and looks up inmueble rows. insert and update both run validate first,
 * which normalizes the caller's dto in place, so the values compared and written are the trimmed
 * ones. update writes only the columns that differ from the stored row. delete is blocked while
 * any partidaingreso row points at the property. Reads go through one paged query that findOne,
 * findById, findByPredial and search all reuse.
 */
package com.belnovio.cofac.rental.property;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.persistence.mapper.empresa.cfdi.rental.PropertyRowMapper;
import com.belnovio.cofac.persistence.service.empresa.cfdi.rental.RentalPropertyService;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.toList;

public class RentalPropertyDao extends QueryDaoSupport implements RentalPropertyService {

    /**
     * Mutates the caller's dto: null or padded address fields become trimmed or empty strings, and
     * a null renta becomes NumericUtils.ZERO, so later code never sees null in them. predial must
     * be non-blank but is not trimmed.
     */
    private void validate(InmuebleDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        dto.setDomicilio(StringUtils.trimToEmpty(dto.getDomicilio()));
        dto.setCiudad(StringUtils.trimToEmpty(dto.getCiudad()));
        dto.setEstado(StringUtils.trimToEmpty(dto.getEstado()));
        dto.setCodigoPostal(StringUtils.trimToEmpty(dto.getCodigoPostal()));
        Assert.hasText(dto.getPredial(), "El número predial es inválido");
        dto.setRenta(dto.getRenta() == null ? NumericUtils.ZERO : dto.getRenta());
    }

    @Override
    public int insert(InmuebleDto dto) {
        validate(dto);
        // New rows must arrive with id 0. The real id comes from cofac_sequence and is returned,
        // and the dto's own id is left unchanged.
        Assert.isTrue(dto.getId() == 0, "El id del comprobante IEDU no es cero");
        final int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getQueryContext().getDialect(), "inmueble")
                .addValue("id", id)
                .addValue("domicilio", dto.getDomicilio())
                .addValue("ciudad", dto.getCiudad())
                .addValue("estado", dto.getEstado())
                .addValue("codigopostal", dto.getCodigoPostal())
                .addValue("predial", dto.getPredial())
                .addValue("renta", dto.getRenta())
                .addValue("deshabilitado", dto.isDeshabilitado())
        );
        return id;
    }

    @Override
    public void update(InmuebleDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id del comprobante IEDU es cero");
        // The stored row is the baseline: each column below is added to the update only when
        // Helper.isDiff reports a change against it.
        final InmuebleDto existing = findById(dto.getId());
        Assert.notNull(existing, "El inmueble no existe con el id proporcionado");
        final Query query = Query.update(getQueryContext().getDialect(), "inmueble");
        if (Helper.isDiff(existing.getDomicilio(), dto.getDomicilio())) {
            query.addValue("domicilio", dto.getDomicilio());
        }
        if (Helper.isDiff(existing.getCiudad(), dto.getCiudad())) {
            query.addValue("ciudad", dto.getCiudad());
        }
        if (Helper.isDiff(existing.getEstado(), dto.getEstado())) {
            query.addValue("estado", dto.getEstado());
        }
        if (Helper.isDiff(existing.getCodigoPostal(), dto.getCodigoPostal())) {
            query.addValue("codigopostal", dto.getCodigoPostal());
        }
        if (Helper.isDiff(existing.getPredial(), dto.getPredial())) {
            query.addValue("predial", dto.getPredial());
        }
        if (Helper.isDiff(existing.getRenta(), dto.getRenta())) {
            query.addValue("renta", dto.getRenta());
        }
        if (existing.isDeshabilitado() != dto.isDeshabilitado()) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // When nothing differs, no statement runs. For example, if only renta goes from 100 to
        // 120, the update sets renta alone where id matches.
        if (query.getValues().size()>0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(int id) {
        // Existence is checked before the usage count, so an unknown id fails with the not-found
        // message.
        Assert.isTrue(id>0, "El id del inmueble es cero");
        final InmuebleDto dto = findById(id);
        Assert.notNull(dto,"El inmueble no existe con el id proporcionado");
        // Any partidaingreso row with this inmueble_id blocks deletion, so only unreferenced
        // properties can be removed.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(),"partidaingreso as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.inmueble_id", id))
        )==0,"No se puede eliminar el inmueble por que ya fué utilizado");
        executeUpdate(Query.delete(getQueryContext().getDialect(), "inmueble")
                .add(Restrictions.eq("id", id))
        );
    }

    @Override
    public InmuebleDto findById(int id) {
        return this.findOne(toList(eq("e.id", id)));
    }

    @Override
    public InmuebleDto findByPredial(String predial) {
        // Matches predial exactly as given; no trimming happens on this path.
        return this.findOne(toList(eq("e.predial", predial)));
    }



    /**
     * Counts with the same filters as findPage, but without paging or ordering.
     */
    @Override
    public int count(final List<Filter> filters) {
        final Query query = Query.select(getQueryContext().getDialect(), "inmueble as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Selects the columns PropertyRowMapper reads. Filters and orders refer to columns through the
     * e alias of inmueble.
     */
    @Override
    public List<InmuebleDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(getQueryContext().getDialect(), "inmueble as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.domicilio"))
                        .add(Projections.property("e.ciudad"))
                        .add(Projections.property("e.estado"))
                        .add(Projections.property("e.codigopostal"))
                        .add(Projections.property("e.predial"))
                        .add(Projections.property("e.renta"))
                        .add(Projections.property("e.deshabilitado"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new PropertyRowMapper());
    }


    /**
     * Zero page size and number with no orders, reduced by singleOrNull. A null result is how
     * update and delete detect a missing property.
     */
    public InmuebleDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Untyped entry point from the service interface, forwarding the raw filter list.
     */
    @Override
    public Object search(List filters) {
        return findOne(filters);
    }
}
