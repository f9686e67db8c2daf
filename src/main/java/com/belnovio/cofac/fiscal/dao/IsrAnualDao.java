/*
 * Reads and writes rows of the isranual table through the Query builder and helpers inherited from
 * BaseQueryDao. resolveId inserts a new row under a sequence id. save loads the stored row through
 * findOne, compares it with the dto and builds one update from the differences, and deleteById
 * removes a row by id. count and findPage both select from the table under the alias e and apply
 * the given filters. findOne and findOneUntyped reuse findPage and pass its list to singleOrNull.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.fiscal.repository.IsrAnualRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.IsrAnualMapper;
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

/**
 * Data access for the isranual table: per anio, rows with limiteinferior, limitesuperior,
 * cuotafija and porcentajeexcedente.
 */
public class IsrAnualDao extends BaseQueryDao implements IsrAnualRepository {

    /**
     * Insert only. Requires id 0, draws a new id from cofac_sequence and returns it without
     * setting it on the dto.
     */
    @Override
    public int resolveId(final IsrAnualDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        // The id is read from the sequence as its own query before the insert, and that same value
        // is written to the id column and returned.
        final int id = this.queryInt(Query.fromSequence("cofac_sequence"));
        super.executeUpdate2(Query.insert("isranual")
                .addValue("id", id)
                .addValue("anio", dto.getAnio())
                .addValue("limiteinferior", dto.getLimiteInferior())
                .addValue("limitesuperior", dto.getLimiteSuperior())
                .addValue("cuotafija", dto.getCuotaFija())
                .addValue("porcentajeexcedente", dto.getPorcentajeExcedente()));
        // The caller must keep this value to call save or deleteById later, because the dto still
        // holds id 0.
        return id;
    }

    /**
     * Writes only the changed columns of the row with the dto's id. The id must be positive and
     * the row must exist, else Assert throws IllegalArgumentException.
     */
    @Override
    public void save(final IsrAnualDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        // The stored row is fetched first, so each column below can be compared with the value the
        // caller sent.
        final var data = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(data, "No existe una entrada en la tabla de ISR con el id proporcionado");
        final var update = Query.update("isranual");
        // anio is compared with != while every other column goes through Helper.isDiff.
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
        // A dto equal to the stored row produces no statement, and the where clause is added only
        // when something changed.
        if (update.getValues().size() > 0) {
            // The restriction uses the dto's id, which matches the loaded row because findOne
            // filtered on that same id.
            update.add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate2(update);
        }
    }

    @Override
    public void deleteById(final int id) {
        // The statement runs even when no row has this id, and nothing checks how many rows were
        // removed.
        super.executeUpdate2(Query.delete("isranual").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // The table is aliased e, so filter fields are written as e.column, as save does with
        // e.id.
        final Query query = Query.select("isranual as e").setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<IsrAnualDto> findPage(final List<Filter> filters, final List<Order> orders,
                                      final int pageSize, final int pageNumber) {
        // pageSize and pageNumber are passed straight to the query; findOne passes 0 for both and
        // no orders.
        final Query query = Query.select("isranual as e").setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.limiteinferior"))
                .add(Projections.property("e.limitesuperior"))
                .add(Projections.property("e.cuotafija"))
                .add(Projections.property("e.porcentajeexcedente"))
        ).setPageSize(pageSize).setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return queryList(query, new IsrAnualMapper());
    }

    /**
     * Loads the current values that save compares against.
     */
    public IsrAnualDto findOne(final List<Filter> filters) {
        // save relies on the null result to report a missing row through its Assert.
        return this.singleOrNull(this.findPage(filters, null, 0, 0));
    }

    public Object findOneUntyped(final List filters) {
        // Takes a raw List and returns the dto as Object, passing the list to the typed findOne as
        // an unchecked conversion.
        return this.findOne(filters);
    }
}
