/*
 * Synchronizes the periodonomina table, whose rows are identified by the combination of
 * periodicidad, anio and periodo. addPeriodos looks up each incoming period by that triple through
 * findOne. It then either inserts the period or updates only the date and month fields that
 * changed, using the same triple as the update's restriction. deletePeriodos removes a single
 * period or a whole year, and count and findPage provide filtered reads that findOne reuses.
 */
package com.belnovio.cofac.dao.nomina;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.concepto.PeriodoNominaService;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.mapper.common.PeriodoNominaRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

public class PeriodoNominaDao extends BaseQueryDao implements PeriodoNominaService {

    /**
     * Processes the list in order, with one lookup and at most one statement per element; an empty
     * list does nothing, and a null list throws NullPointerException from the loop. If two entries
     * in one list share a key, the first is inserted and the second then finds that row and
     * updates it.
     */
    @Override
    public void addPeriodos(List<PeriodoNominaDto> dtoList) {
        for (PeriodoNominaDto dto : dtoList) {
            PeriodoNominaDto test = findOne(CollectionUtils.toList(
                    FilterFactory.eq("e.periodicidad", dto.getPeriodicidad()),
                    FilterFactory.eq("e.anio", dto.getAnio()),
                    FilterFactory.eq("e.periodo", dto.getPeriodo())
            ));
            // With no existing row, every column including the key triple is inserted; no id
            // column is written for this table.
            if (test == null) {
                Query query = Query.insert("periodonomina")
                        .addValue("periodicidad", dto.getPeriodicidad())
                        .addValue("anio", dto.getAnio())
                        .addValue("periodo", dto.getPeriodo())
                        .addValue("inicio", dto.getInicio())
                        .addValue("termino", dto.getTermino())
                        .addValue("mes", dto.getMes())
                        .addValue("messtring", dto.getMesString())
                        .addValue("bimestre", dto.getBimestre());
                executeUpdate(query);
            } else {
                // Key columns are never updated; only inicio, termino, mes, messtring and bimestre
                // are compared, mes and bimestre with != and the rest with Helper.isDiff.
                Query query = Query.update("periodonomina");
                if (Helper.isDiff(test.getInicio(), dto.getInicio())) {
                    query.addValue("inicio", dto.getInicio());
                }
                if (Helper.isDiff(test.getTermino(), dto.getTermino())) {
                    query.addValue("termino", dto.getTermino());
                }
                if (test.getMes() != dto.getMes()) {
                    query.addValue("mes", dto.getMes());
                }
                if (Helper.isDiff(test.getMesString(), dto.getMesString())) {
                    query.addValue("messtring", dto.getMesString());
                }
                if (test.getBimestre() != dto.getBimestre()) {
                    query.addValue("bimestre", dto.getBimestre());
                }
                // An unchanged period produces no statement; otherwise the three key columns
                // become the restrictions, so only that period is touched.
                if (query.getValues().size() > 0) {
                    //Agregar las llaves
                    query.add(Restrictions.eq("periodicidad", dto.getPeriodicidad()))
                            .add(Restrictions.eq("anio", dto.getAnio()))
                            .add(Restrictions.eq("periodo", dto.getPeriodo()));
                    executeUpdate(query);
                }
            }
        }
    }

    /**
     * periodo acts as an optional third key: 0 or a negative value removes every period of that
     * periodicidad and anio, while for example 5 removes only period 5.
     */
    @Override
    public void deletePeriodos(String periodicidad, int anio, int periodo) {
        Query query = Query.delete("periodonomina")
                .add(Restrictions.eq("periodicidad", periodicidad))
                .add(Restrictions.eq("anio", anio));
        if (periodo > 0) {
            query.add(Restrictions.eq("periodo", periodo));
        }
        executeUpdate(query);
    }

    /**
     * Counts all matching rows, using the same filters that findPage accepts.
     */
    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("periodonomina as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Projects the eight columns that PeriodoNominaRowMapper reads; filters and orders are applied
     * after paging is set.
     */
    @Override
    public List<PeriodoNominaDto> findPage(List<Filter> filters, List<Order> orders,
                                           int pageSize, int pageNumber) {
        Query query = Query.select("periodonomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodo"))
                        .add(Projections.property("e.inicio"))
                        .add(Projections.property("e.termino"))
                        .add(Projections.property("e.mes"))
                        .add(Projections.property("e.messtring"))
                        .add(Projections.property("e.bimestre"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new PeriodoNominaRowMapper());
    }

    /**
     * Runs findPage with no orders and paging arguments of -1, then narrows the result with
     * singleOrNull.
     */
    public PeriodoNominaDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    /**
     * Passes a raw list straight through as the filter list.
     */
    public Object findAny(List list) {
        return findOne(list);
    }
}
