/*
 * Maintains the subsidioempleo table with the periodicidad, anio, limiteinferior, limitesuperior
 * and subsidio columns, following the same pattern as IsrProvisionDao. resolveId inserts a new row
 * whose id comes from cofac_sequence. save updates an existing row column by column after
 * reloading it. count, findPage and findOne read the table through one select path.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.fiscal.repository.SubsidioEmpleoRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.SubsidioEmpleoMapper;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class SubsidyDao extends BaseQueryDao implements SubsidioEmpleoRepository {


    @Override
    public int resolveId(SubsidioEmpleoDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId()==0, "El id no es cero");

        final Query query = Query.fromSequence("cofac_sequence");
        int id = queryInt(query);
        executeUpdate(Query.insert("subsidioempleo")
                .addValue("id", id)
                .addValue("periodicidad", dto.getPeriodicidad())
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("subsidio", dto.getSubsidio())
        );
        return id;
    }

    @Override
    public void save(SubsidioEmpleoDto dto) {

        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId()>0, "El id es cero");
        // Reloads the stored row by id through findOne; a missing row fails at the next assert
        // with IllegalArgumentException.
        final SubsidioEmpleoDto target = findOne(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));

        Assert.notNull(target, "No existe una entrada en la tabla de Subsidio para el Empleo con el id proporcionado");

        final Query query = Query.update("subsidioempleo");

        // A column enters the update only when its new value differs from the stored row, so
        // changing only subsidio updates that one column.
        if (Helper.isDiff(target.getPeriodicidad(), dto.getPeriodicidad())) {
            query.addValue("periodicidad", dto.getPeriodicidad());
        }

        if (target.getAnio() != dto.getAnio()) {
            query.addValue("anio", dto.getAnio());
        }

        if (Helper.isDiff(target.getLimiteInferior(), dto.getLimiteInferior())) {
            query.addValue("limiteinferior", dto.getLimiteInferior());
        }

        if (Helper.isDiff(target.getLimiteSuperior(), dto.getLimiteSuperior())) {
            query.addValue("limitesuperior", dto.getLimiteSuperior());
        }

        if (Helper.isDiff(target.getSubsidio(), dto.getSubsidio())) {
            query.addValue("subsidio", dto.getSubsidio());
        }

        // If nothing differed, no statement runs; otherwise the id restriction limits the update
        // to this row.
        if (query.getValues().size()>0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }

    }

    @Override
    public void deleteById(int id) {
        // Makes no existence or range check on the id before deleting.
        executeUpdate(Query.delete("subsidioempleo").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {

        // Counts e.id over the same table alias that findPage uses, so filters written for one
        // also fit the other.
        final Query query = Query.select("subsidioempleo as e")
                .setProjection(Projections.count("e.id"));

        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<SubsidioEmpleoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageIndex) {


        final Query query = Query.select("subsidioempleo as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.limiteinferior"))
                        .add(Projections.property("e.limitesuperior"))
                        .add(Projections.property("e.subsidio"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageIndex);

        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new SubsidioEmpleoMapper());
    }

    /**
     * Calls findPage with no ordering and 0 for size and number, and reduces the list to one
     * result with singleOrNull.
     */
    public SubsidioEmpleoDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));

    }

    public Object findOneAsObject(List filters) {
        return findOne(filters);
    }

}
