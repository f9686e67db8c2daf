/*
 * Keeps the rows of table isrretenciones, each with periodicity, year, lower and upper limit,
 * fixed fee and excess percentage. resolveId only inserts: it requires a new dto with id zero and
 * takes the id from cofac_sequence. save requires an existing id, loads the stored row through
 * findOne and compares it field by field. It then issues one update carrying only the changed
 * columns, or none at all. count and findPage build selects on alias e with the caller's filters,
 * and findOne reuses findPage.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.fiscal.repository.IsrRetencionesRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.IsrRetencionesMapper;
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

public class IsrRetencionesDao extends BaseQueryDao implements IsrRetencionesRepository {

    @Override
    public int resolveId(final IsrRetencionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // A dto that already has an id is rejected, so this method never updates.
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        final int id = this.queryInt(Query.fromSequence("cofac_sequence"));
        super.executeUpdate2(Query.insert("isrretenciones")
                .addValue("id", id)
                .addValue("periodicidad", dto.getPeriodicidad())
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("cuotafija", dto.getCuotaFija())
                .addValue("porcentajeexcedente", dto.getPorcentajeExcedente()));
        // The sequence value is returned so callers can refer to the new row.
        return id;
    }

    @Override
    public void save(final IsrRetencionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // Only an existing row can be saved; a zero or negative id fails here and an unknown id
        // fails below.
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        final var data = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(data, "No existe una entrada en la tabla de ISR con el id proporcionado");
        final var update = Query.update("isrretenciones");
        // Each column is added only when its value differs from the stored one, so unchanged
        // fields are never rewritten.
        if (Helper.isDiff(data.getPeriodicidad(), dto.getPeriodicidad())) {
            update.addValue("periodicidad", dto.getPeriodicidad());
        }
        // The year is compared directly, while the other fields go through Helper.isDiff.
        if (data.getAnio() != dto.getAnio()) {
            update.addValue("anio", dto.getAnio());
        }
        if (Helper.isDiff(data.getLimiteInferior(), dto.getLimiteInferior())) {
            update.addValue("limiteinferior", dto.getLimiteInferior());
        }
        if (Helper.isDiff(data.getLimiteSuperior(), dto.getLimiteSuperior())) {
            update.addValue("limitesuperior", dto.getLimiteSuperior());
        }
        if (Helper.isDiff(data.getCuotaFija(), dto.getCuotaFija())) {
            update.addValue("cuotafija", dto.getCuotaFija());
        }
        if (Helper.isDiff(data.getPorcentajeExcedente(), dto.getPorcentajeExcedente())) {
            update.addValue("porcentajeexcedente", dto.getPorcentajeExcedente());
        }
        // When nothing changed, no statement is executed at all.
        if (update.getValues().size() > 0) {
            update.add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate2(update);
        }
    }

    @Override
    public void deleteById(final int id) {
        super.executeUpdate2(Query.delete("isrretenciones").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // Counts by e.id, with the same filters used by findPage.
        final Query query = Query.select("isrretenciones as e").setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<IsrRetencionesDto> findPage(final List<Filter> filters, final List<Order> orders,
                                            final int pageSize, final int pageNumber) {
        // The projected columns are the ones IsrRetencionesMapper reads into each dto.
        final Query query = Query.select("isrretenciones as e").setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.periodicidad"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.limiteinferior"))
                .add(Projections.property("e.limitesuperior"))
                .add(Projections.property("e.cuotafija"))
                .add(Projections.property("e.porcentajeexcedente"))
        ).setPageSize(pageSize).setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return queryList(query, new IsrRetencionesMapper());
    }

    public IsrRetencionesDto findOne(final List<Filter> filters) {
        // Returns the single match or null; save relies on null to detect a missing id.
        return this.singleOrNull(this.findPage(filters, null, 0, 0));
    }

    public Object findOneUntyped(final List filters) {
        // Accepts a raw filter list and returns the found row as Object.
        return this.findOne(filters);
    }
}
