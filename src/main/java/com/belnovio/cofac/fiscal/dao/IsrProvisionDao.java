/*
 * Maintains the isrprovisiones table with the aplicapara, periodicidad, anio, limiteinferior,
 * limitesuperior, cuotafija and porcentajeexcedente columns. New rows go through resolveId, which
 * demands an id of zero and assigns one from cofac_sequence. Existing rows go through save, which
 * demands a positive id, reloads the row with findOne and rewrites only the changed columns.
 * count, findPage and findOne share one select path with caller filters, ordering and paging.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.fiscal.repository.IsrProvisionesRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.IsrProvisionesMapper;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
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

public class IsrProvisionDao extends BaseQueryDao implements IsrProvisionesRepository {


    @Override
    public int resolveId(IsrProvisionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId()==0, "El id no es cero");

        final Query query = Query.fromSequence("cofac_sequence");
        final int id = queryInt(query);
        executeUpdate(Query.insert("isrprovisiones")
                .addValue("id", id)
                .addValue("aplicapara", dto.getAplicaPara())
                .addValue("periodicidad", dto.getPeriodicidad())
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("cuotafija", dto.getCuotaFija())
                .addValue("porcentajeexcedente", dto.getPorcentajeExcedente())
        );
        return id;
    }

    @Override
    public void save(IsrProvisionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId()>0, "El id es cero");
        // Looks up the stored row with an equality filter on e.id, the alias that findPage's
        // select uses.
        IsrProvisionesDto current = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));

        Assert.notNull(current, "No existe una entrada en la tabla de ISR con el id proporcionado");

        final Query query = Query.update("isrprovisiones");

        // Each column is added only when it differs from the stored row, so a dto that matches the
        // stored row except for anio adds just that one column. anio is compared with != directly.
        if (Helper.isDiff(current.getAplicaPara(), dto.getAplicaPara())) {
            query.addValue("aplicapara", dto.getAplicaPara());
        }
        if (Helper.isDiff(current.getPeriodicidad(), dto.getPeriodicidad())) {
            query.addValue("periodicidad", dto.getPeriodicidad());
        }
        if (current.getAnio() != dto.getAnio()) {
            query.addValue("anio", dto.getAnio());
        }
        if (Helper.isDiff(current.getLimiteInferior(), dto.getLimiteInferior())) {
            query.addValue("limiteinferior", dto.getLimiteInferior());
        }
        if (Helper.isDiff(current.getLimiteSuperior(), dto.getLimiteSuperior())) {
            query.addValue("limitesuperior", dto.getLimiteSuperior());
        }

        if (Helper.isDiff(current.getCuotaFija(), dto.getCuotaFija())) {
            query.addValue("cuotafija", dto.getCuotaFija());
        }

        if (Helper.isDiff(current.getPorcentajeExcedente(), dto.getPorcentajeExcedente())) {
            query.addValue("porcentajeexcedente", dto.getPorcentajeExcedente());
        }

        // With no changed columns the update is skipped; the id restriction is added only when
        // there is something to write.
        if (query.getValues().size()>0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }

    }

    /**
     * Deletes by id with no existence check and no check on the id value.
     */
    @Override
    public void deleteById(int id) {
        executeUpdate(Query.delete("isrprovisiones")
                .add(Restrictions.eq("id", id))
        );

    }

    @Override
    public int count(List<Filter> filters) {
        Query q  = Query.select("isrprovisiones as e")
                .setProjection(Projections.count("e.id"));

        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<IsrProvisionesDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageIndex) {
        Query q  = Query.select("isrprovisiones as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.aplicapara"))
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.limiteinferior"))
                        .add(Projections.property("e.limitesuperior"))
                        .add(Projections.property("e.cuotafija"))
                        .add(Projections.property("e.porcentajeexcedente"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageIndex);

        applyFilters(q, filters);
        applyOrders(q, orders);


        return queryList(q, new IsrProvisionesMapper());
    }

    /**
     * Calls findPage with 0 for size and number and no ordering, then passes the list to
     * singleOrNull; save asserts that the result is non-null.
     */
    public IsrProvisionesDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0,0));
    }

    public Object findOneAsObject(List filters) {
        return findOne(filters);
    }

}
