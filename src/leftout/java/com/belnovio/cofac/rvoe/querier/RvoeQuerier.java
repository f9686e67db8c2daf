/*
 * Maintains the rvoe catalogue for the current empresa, where each entry has clave, descripcion
 * and deshabilitado. Inserts and updates first pass through validateRvoe, then use findRvoe to
 * check existence and clave uniqueness before writing. Updates write only the columns that
 * changed. Reads map the same four columns with RvoeRowMapper, either as pages through findRvoes
 * or as a single row through findRvoe, which findRvoeById, deleteRvoe and findRvoeDto reuse.
 */
package com.belnovio.cofac.rvoe.querier;

import com.belnovio.cofac.data.api.dao.cfdi.iedu.RvoeDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.data.mapper.jdbc.cfdi.iedu.RvoeRowMapper;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class RvoeQuerier extends QueryDaoSupport implements RvoeDao {
    /**
     * Throws IllegalArgumentException for a null DTO or a clave that fails Helper.safeBw with
     * bounds 1 and 64. It also changes the DTO in place, making descripcion trimmed and never
     * null, so the stored value and the update comparison both see the trimmed text.
     */
    private void validateRvoe(final RvoeDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(Helper.safeBw(dto.getClave(), 1, 64), "La clave rvoe debe estar entre 1 y 64 caracteres");
        dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    }

    @Override
    public int insertRvoe(final RvoeDto dto) {
        validateRvoe(dto);
        // A new entry must arrive with id 0; its real id is drawn from cofac_sequence, not taken
        // from the DTO.
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        // Clave uniqueness is checked here with an exact-match lookup before the insert. This
        // relies on findRvoe returning null when nothing matches.
        final RvoeDto rvoeDto1 = findRvoe(FilterFactory.toList(
                FilterFactory.eq("e.clave", dto.getClave())
        ));
        Assert.isNull(rvoeDto1, "La clave rvoe ya fue dada de alta");
        int id = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
        executeUpdate(
                Query.insert(getQueryContext().getEmpresaId(), "rvoe")
                        .addValue("id", id)
                        .addValue("clave", dto.getClave())
                        .addValue("descripcion", dto.getDescripcion())
                        .addValue("deshabilitado", dto.isDeshabilitado())
        );
        return id;
    }

    @Override
    public void updateRvoe(final RvoeDto dto) {
        validateRvoe(dto);
        Assert.isTrue(dto.getId() > 0, "El id del almacén es cero");
        // This confirms the record exists and keeps the stored row as the baseline for detecting
        // changes.
        final RvoeDto rvoeDto1 = findRvoe(FilterFactory.toList(
                FilterFactory.eq("e.id", dto.getId())
        ));
        Assert.notNull(rvoeDto1, "No existe una clave rvoe con el id proporcionado");

        // This rejects a clave already held by a different id. The not_eq filter lets a record
        // keep its own clave: for example, updating id 5 with its current clave A1 finds no
        // conflict.
        final RvoeDto rvoeDto2 = findRvoe(FilterFactory.toList(
                FilterFactory.not_eq("e.id", dto.getId()),
                FilterFactory.eq("e.clave", dto.getClave())
        ));
        Assert.isNull(rvoeDto2, "Ya existe la clave rvoe");

        // Each field is added only if Helper.isDiff reports a change from the stored row. The
        // statement runs only when at least one value was added, so an update with no changes
        // issues nothing.
        final Query query = Query.update(getQueryContext().getEmpresaId(), "rvoe");
        if (Helper.isDiff(rvoeDto1.getClave(), dto.getClave()))
            query.addValue("clave", dto.getClave());
        if (Helper.isDiff(rvoeDto1.getDescripcion(), dto.getDescripcion()))
            query.addValue("descripcion", dto.getDescripcion());
        if (Helper.isDiff(rvoeDto1.isDeshabilitado(), dto.isDeshabilitado()))
            query.addValue("deshabilitado", dto.isDeshabilitado());
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void deleteRvoe(int id) {
        // Existence is checked first, so an unknown id fails with a message instead of a delete
        // that removes nothing.
        Assert.isTrue(id > 0, "El id es cero");
        final RvoeDto rvoeDto1 = findRvoe(FilterFactory.toList(
                FilterFactory.eq("e.id", id)
        ));
        Assert.notNull(rvoeDto1, "No existe una clave rvoe con el id proporcionado");
        executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "rvoe")
                .add(Restrictions.eq("id", id))
        );
    }

    @Override
    public RvoeDto findRvoeById(int id) {
        return findRvoe(
            FilterFactory.toList(
                FilterFactory.eq("e.id", id)
            )
        );
    }

    @Override
    public int countRvoes(List<Filter> filters) {
        // No joins are added, so filters for counting can refer only to e.* columns.
        Query query = Query.select(getQueryContext().getEmpresaId(), "rvoe as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<RvoeDto> findRvoes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Uses the same four columns and mapper as findRvoe; page size and number are passed
        // through from the caller unchanged.
        Query query = Query.select(getQueryContext().getEmpresaId(), "rvoe as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.clave"))
                                .add(Projections.property("e.descripcion"))
                                .add(Projections.property("e.deshabilitado"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new RvoeRowMapper());
    }

    public RvoeDto findRvoe(List<Filter> filters) {
        // Builds its own unpaged query instead of calling findRvoes, and returns its result
        // through queryOne with the same row mapper.
        Query query = Query.select(getQueryContext().getEmpresaId(), "rvoe as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.clave"))
                                .add(Projections.property("e.descripcion"))
                                .add(Projections.property("e.deshabilitado"))
                );
        applyFilters(query, filters);
        return queryOne(query, new RvoeRowMapper());
    }

    @Override
    public Object findRvoeDto(List filters) {
        return findRvoe(filters);
    }
}
