/*
 * Maintains vacation tables in tablavacaciones. Each row gives, for a named table and a seniority
 * range from antiguedadinicial to antiguedadfinal, the vacation days and the prima. The name
 * "Vigente en LFT" is reserved: resolveId and save refuse it, while listNames always offers it
 * first, ahead of the stored names. indexByYear reads every row through findPage and expands each
 * range into one entry per seniority value, so callers can look up a table by name and then by
 * seniority.
 */
package com.belnovio.cofac.dao.impl.global.fiscal;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.TablaVacacionesMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class TablaVacacionesRepository extends BaseQueryDao implements com.belnovio.cofac.fiscal.repository.TablaVacacionesRepository {

    @Override
    public int resolveId(TablaVacacionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        // The reserved name is rejected by an exact, case-sensitive comparison, so a differently
        // cased variant passes. A null name is not equal to it either, so a null name also passes
        // this check.
        Assert.isTrue(!StringUtils.equals("Vigente en LFT", dto.getNombre()), String.format("El nombre %s no puede ser utilizado", "Vigente en LFT"));
        // The id comes from the same cofac_sequence that DiaFestivoRepository draws from.
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("tablavacaciones")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("antiguedadinicial", dto.getAntiguedadInicial())
                .addValue("antiguedadfinal", dto.getAntiguedadFinal())
                .addValue("diasvacaciones", dto.getDiasVacaciones())
                .addValue("prima", dto.getPrima())
        );
        return id;
    }

    @Override
    public void save(TablaVacacionesDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        Assert.isTrue(!StringUtils.equals("Vigente en LFT", dto.getNombre()), String.format("El nombre %s no puede ser utilizado", "Vigente en LFT"));
        // Looks the row up by e.id, so a missing row fails here before any update is built.
        TablaVacacionesDto prevForm = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));
        Assert.notNull(prevForm, "No existe una entrada en la tabla de vacaciones con el id proporcionado");
        Query query = Query.update("tablavacaciones");
        if (Helper.isDiff(prevForm.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (prevForm.getAntiguedadInicial() != dto.getAntiguedadInicial()) {
            query.addValue("antiguedadinicial", dto.getAntiguedadInicial());
        }
        if (prevForm.getAntiguedadFinal() != dto.getAntiguedadFinal()) {
            query.addValue("antiguedadfinal", dto.getAntiguedadFinal());
        }
        if (prevForm.getDiasVacaciones() != dto.getDiasVacaciones()) {
            query.addValue("diasvacaciones", dto.getDiasVacaciones());
        }
        if (Helper.isDiff(prevForm.getPrima(), dto.getPrima())) {
            query.addValue("prima", dto.getPrima());
        }
        // Each column is added only when it differs from the stored row, so an unchanged dto
        // produces no statement.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void deleteById(int id) {
        // Unlike save, this method does no lookup before the delete.
        executeUpdate2(Query.delete("tablavacaciones").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("tablavacaciones as e").setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TablaVacacionesDto> findPage(List<Filter> filters, List<Order> orders, int offset, int pageLength) {
        Query query = Query.select("tablavacaciones as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.antiguedadinicial"))
                        .add(Projections.property("e.antiguedadfinal"))
                        .add(Projections.property("e.diasvacaciones"))
                        .add(Projections.property("e.prima")))
                .setPageSize(offset)
                .setPageNumber(pageLength);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new TablaVacacionesMapper());
    }

    public TablaVacacionesDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    @Override
    public List<String> listNames() {
        // The distinct stored names, in ascending order, come after the reserved name, which is
        // prepended whatever the table holds. The result therefore has at least one entry.
        Query query = Query.select("tablavacaciones")
                .setProjection(Projections.distinct("nombre"))
                .sortAsc("nombre");
        List<String> list = new ArrayList<>();
        list.add("Vigente en LFT");
        list.addAll(queryStrings(query));
        return list;
    }

    @Override
    public Map<String, Map<Integer, TablaVacacionesDto>> indexByYear() {
        // Rows arrive ordered by name and then by starting seniority. When two ranges of one table
        // overlap, the row with the later start is written last and so owns the shared values.
        List<TablaVacacionesDto> dtos = findPage(null, Orders.on().asc("e.nombre").asc("e.antiguedadinicial").get(), -1, -1);
        Map<String, Map<Integer, TablaVacacionesDto>> map = new HashMap<>();
        for (TablaVacacionesDto dto : dtos) {
            // Raw maps are used here; each name gets its own inner map, created the first time
            // that name is seen.
            Map m = map.get(dto.getNombre());
            if (m == null) {
                m = new HashMap();
                map.put(dto.getNombre(), m);
            }
            // Both bounds are inclusive. A row with antiguedadinicial 2 and antiguedadfinal 4 is
            // stored under keys 2, 3 and 4, all pointing to the same dto. A row whose final value
            // is below its initial one adds no key.
            for (int i = dto.getAntiguedadInicial(); i <= dto.getAntiguedadFinal(); i++) {
                m.put(i, dto);
            }
        }
        return map;
    }

    /**
     * Passes a raw List straight to findOne, for callers that hold an untyped list.
     */
    public Object findOneUntyped(List filters) {
        return findOne(filters);
    }
}
