/*
 * Maintains rows of the subsidioempleo table, each holding a periodicity, a year, lower and upper
 * limits and a subsidy amount. save inserts with an id drawn from cofac_sequence, update compares
 * the stored row found through findOne with the dto and writes only the changed columns, and
 * delete removes by id. Every read builds on a select of this table under the alias e, and
 * findPage feeds six projected columns to a row mapper.
 */
package com.belnovio.cofac.dao.impl2.global.fiscal;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class SubsidioEmpleoDao extends QueryDaoSupport implements
        com.belnovio.cofac.dao.api.global.fiscal.SubsidioEmpleoDao {



    @Override
    public int save(SubsidioEmpleoDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // A nonzero id is rejected because the id always comes from the sequence; the other values
        // are stored as given.
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        final int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate(Query.insert("subsidioempleo")
                .addValue("id", id)
                .addValue("periodicidad", dto.getPeriodicidad())
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("subsidio", dto.getSubsidio()));
        return id;
    }

    @Override
    public void update(SubsidioEmpleoDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        // Loads the current row by id; a missing row fails the next assert before any query is
        // built.
        SubsidioEmpleoDto current = findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "No existe una entrada en la tabla de Subsidio para el Empleo con el id proporcionado");
        Query q = Query.update("subsidioempleo");
        // Columns are set one by one only when they differ; the year uses != and the others
        // Helper.isDiff.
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
        if (Helper.isDiff(current.getSubsidio(), dto.getSubsidio())){
            q.addValue("subsidio", dto.getSubsidio());
        }
        // An unchanged dto leaves the query without values, and then no update is executed.
        if(q.getValues().size() > 0){
            q.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(q);
        }
    }

    @Override
    public void delete(int id){
        // Deletes by id directly, with no existence check as update has.
        executeUpdate(Query.delete("subsidioempleo")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts e.id under the alias e, matching the filters findPage accepts.
        final Query q = Query.select("subsidioempleo as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(q,filters);
        return queryInt(q);
    }

    @Override
    public List<SubsidioEmpleoDto> findPage(List<Filter> filters, List<Order> orders, int limit, int page) {
        // Six columns, starting with id, periodicidad and anio, are projected for the row mapper;
        // filters and orders refer to them through the alias e.
        final Query q = Query.select("subsidioempleo as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.periodicidad"))
                                .add(Projections.property("e.anio"))
                                .add(Projections.property("e.limiteinferior"))
                                .add(Projections.property("e.limitesuperior"))
                                .add(Projections.property("e.subsidio")))
                .setPageSize(limit)
                .setPageNumber(page);
        applyFilters(q,filters);
        applyOrders(q, orders);
        return queryList(q, new com.belnovio.cofac.rowmapper.fiscal.SubsidioEmpleoRowMapper());
    }

    public SubsidioEmpleoDto findOne(final List<Filter> filters) {
        // Passes 0 for page size and page number and no ordering; a null result is what update
        // checks to detect an unknown id.
        return singleOrNull(findPage(filters,null,0,0));
    }

    @Override
    public Object find(final List filters) {
        // Untyped entry point that forwards the raw filter list to findOne.
        return findOne(filters);
    }

}
