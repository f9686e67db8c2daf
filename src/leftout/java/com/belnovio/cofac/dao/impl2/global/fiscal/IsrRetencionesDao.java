/*
 * Maintains rows of the isrretenciones table, each with a periodicity and a year plus lower and
 * upper limits, a fixed fee and a percentage on the excess. save inserts with an id drawn from
 * cofac_sequence, update loads the stored row through findOne and writes only the fields that
 * differ, and delete removes by id. Every read, whether count, findOne or find, builds on a select
 * of this table under the alias e, and findPage hands its projected columns to a row mapper.
 */
package com.belnovio.cofac.dao.impl2.global.fiscal;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class IsrRetencionesDao extends QueryDaoSupport implements
        com.belnovio.cofac.dao.api.global.fiscal.IsrRetencionesDao  {

    @Override
    public int save(IsrRetencionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // A nonzero id is rejected because the new id is always drawn from the sequence;
        // periodicity, year, limits and amounts are stored without further checks.
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        final int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate(Query.insert("isrretenciones")
                .addValue("id", id)
                .addValue("periodicidad", dto.getPeriodicidad())
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("cuotafija", dto.getCuotaFija())
                .addValue("porcentajeexcedente", dto.getPorcentajeExcedente()));
        return id;
    }

    @Override
    public void update(IsrRetencionesDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        // Reads the stored row by id; its values decide which columns the update sets.
        IsrRetencionesDto current = findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "No existe una entrada en la tabla de ISR con el id proporcionado");
        Query q = Query.update("isrretenciones");
        // Each field is added only when it differs, using Helper.isDiff, except the year, which is
        // compared with !=.
        if (Helper.isDiff(current.getPeriodicidad(), dto.getPeriodicidad())){
            q.addValue("periodicidad", dto.getPeriodicidad());
        }
        if(current.getAnio() != dto.getAnio()){
            q.addValue("anio", dto.getAnio());
        }
        if (Helper.isDiff(current.getLimiteInferior(), dto.getLimiteInferior())){
            q.addValue("limiteinferior", dto.getLimiteInferior());
        }
        if (Helper.isDiff(current.getLimiteSuperior(), dto.getLimiteSuperior())){
            q.addValue("limitesuperior", dto.getLimiteSuperior());
        }
        if (Helper.isDiff(current.getCuotaFija(), dto.getCuotaFija())){
            q.addValue("cuotafija", dto.getCuotaFija());
        }
        if (Helper.isDiff(current.getPorcentajeExcedente(), dto.getPorcentajeExcedente())){
            q.addValue("porcentajeexcedente", dto.getPorcentajeExcedente());
        }
        // If nothing differs the query has no values and is not executed, so an unchanged dto
        // produces no statement.
        if(q.getValues().size() > 0){
            // The id restriction is added only once at least one column will be written.
            q.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(q);
        }
    }

    @Override
    public void delete(int id){
        // Deletes by id with no lookup first, unlike update, which asserts that the row exists.
        executeUpdate(Query.delete("isrretenciones")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts e.id under the same alias e used by findPage, so callers can pass the same
        // filters to both.
        final Query q = Query.select("isrretenciones as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(q,filters);
        return queryInt(q);
    }

    @Override
    public List<IsrRetencionesDto> findPage(List<Filter> filters, List<Order> orders, int limit, int page) {
        // Seven columns, starting with id and periodicidad, are projected for the row mapper;
        // filters and orders use the alias e.
        final Query q = Query.select("isrretenciones as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.periodicidad"))
                                .add(Projections.property("e.anio"))
                                .add(Projections.property("e.limiteinferior"))
                                .add(Projections.property("e.limitesuperior"))
                                .add(Projections.property("e.cuotafija"))
                                .add(Projections.property("e.porcentajeexcedente")))
                .setPageSize(limit)
                .setPageNumber(page);
        applyFilters(q,filters);
        applyOrders(q, orders);
        return queryList(q, new com.belnovio.cofac.rowmapper.fiscal.IsrRetencionesRowMapper());
    }

    public IsrRetencionesDto findOne(final List<Filter> filters) {
        // Passes 0 for page size and page number and no ordering; update relies on a null result
        // to mean no row has that id.
        return singleOrNull(findPage(filters,null,0,0));
    }

    @Override
    public Object find(final List filters) {
        // Untyped entry point that forwards the raw filter list to findOne.
        return findOne(filters);
    }


}
