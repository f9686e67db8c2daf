/*
 * Stores payroll period rows in the periodonomina table, where periodicidad, anio and periodo
 * together identify a row, and reads them back with filtered, paged selects. save looks up each
 * incoming period through findOne, which calls list with no ordering and -1 for both paging
 * arguments. When no row matches it inserts one; otherwise it runs an update that holds only the
 * changed columns. delete removes one period or a whole year, and every statement is built with
 * the Query builder and run through the QueryDaoSupport helpers.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.server.mapper.common.PeriodoNominaRowMapper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

public class PeriodoNominaDao extends QueryDaoSupport implements com.belnovio.cofac.server.api.common.PeriodoNominaDao {

    @Override
    public void save(List<PeriodoNominaDto> periodos) {
        for (PeriodoNominaDto instanceDto : periodos) {
            // The lookup uses the three identifying columns; a null result selects the insert
            // branch, and a match selects the column-by-column update.
            PeriodoNominaDto old = findOne(FilterFactory.toList(FilterFactory.eq("e.periodicidad", instanceDto.getPeriodicidad()), FilterFactory.eq("e.anio", instanceDto.getAnio()), FilterFactory.eq("e.periodo", instanceDto.getPeriodo())));
            if (old == null) {
                executeUpdate(Query.insert(getContext().getDialect(), "periodonomina")
                                      .addValue("periodicidad", instanceDto.getPeriodicidad())
                                      .addValue("anio", instanceDto.getAnio())
                                      .addValue("periodo", instanceDto.getPeriodo())
                                      .addValue("inicio", instanceDto.getInicio())
                                      .addValue("termino", instanceDto.getTermino())
                                      .addValue("mes", instanceDto.getMes())
                                      .addValue("messtring", instanceDto.getMesString())
                                      .addValue("bimestre", instanceDto.getBimestre()));
            } else {
                // Only fields that differ from the stored row are added, so an unchanged period
                // yields no values and no statement; the three identifying columns are never
                // changed because they locate the row.
                Query qFactory = Query.update(getContext().getDialect(), "periodonomina");
                if (Helper.isDiff(old.getInicio(), instanceDto.getInicio())) {
                    qFactory.addValue("inicio", instanceDto.getInicio());
                }
                if (Helper.isDiff(old.getTermino(), instanceDto.getTermino())) {
                    qFactory.addValue("termino", instanceDto.getTermino());
                }
                if (old.getMes() != instanceDto.getMes()) {
                    qFactory.addValue("mes", instanceDto.getMes());
                }
                if (Helper.isDiff(old.getMesString(), instanceDto.getMesString())) {
                    qFactory.addValue("messtring", instanceDto.getMesString());
                }
                if (old.getBimestre() != instanceDto.getBimestre()) {
                    qFactory.addValue("bimestre", instanceDto.getBimestre());
                }
                // The WHERE restrictions are attached only once there is something to set, and
                // they target the row by the same three columns used in the lookup.
                if (qFactory.getValues().size() > 0) {
                    qFactory.add(Restrictions.eq("periodicidad", instanceDto.getPeriodicidad()))
                            .add(Restrictions.eq("anio", instanceDto.getAnio()))
                            .add(Restrictions.eq("periodo", instanceDto.getPeriodo()));
                    executeUpdate(qFactory);
                }
            }
        }
    }

    @Override
    public void delete(String periodicidad, int anio, int periodo) {
        Query qFactory = Query.delete(getContext().getDialect(), "periodonomina")
                                 .add(Restrictions.eq("periodicidad", periodicidad))
                                 .add(Restrictions.eq("anio", anio));
        // A periodo of zero or less widens the delete to every period of that periodicidad and
        // anio, so delete(p, a, 0) clears the whole year.
        if (periodo > 0) {
            qFactory.add(Restrictions.eq("periodo", periodo));
        }
        executeUpdate(qFactory);
    }

    @Override
    public int count(List<Filter> filters) {
        // Filters must name columns through the alias e, for example e.anio, because that is the
        // only table alias in this select.
        Query qFactory = Query.select(getContext().getDialect(), "periodonomina as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(qFactory, filters);
        return queryInt(qFactory);
    }

    @Override
    public List<PeriodoNominaDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Selects the eight period columns under alias e; pageSize and pageNumber go straight to
        // the builder, and filters and orders are applied afterwards.
        Query qFactory = Query.select(getContext().getDialect(), "periodonomina as e")
                .setProjection(Projections.createList()
                                             .add(Projections.property("e.periodicidad"))
                                             .add(Projections.property("e.anio"))
                                             .add(Projections.property("e.periodo"))
                                             .add(Projections.property("e.inicio"))
                                             .add(Projections.property("e.termino"))
                                             .add(Projections.property("e.mes"))
                                             .add(Projections.property("e.messtring"))
                                             .add(Projections.property("e.bimestre")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(qFactory, filters);
        applyOrders(qFactory, orders);
        return queryList(qFactory, new PeriodoNominaRowMapper());
    }

    public PeriodoNominaDto findOne(List<Filter> filters) {
        // Reuses list with null orders and -1 for both paging arguments, and returns the single
        // matching period or null.
        return singleOrNull(list(filters, null, -1, -1));
    }

    @Override
    public Object findUntyped(List filterList) {
        // Untyped entry point of the implemented interface; the raw list is passed to findOne as
        // its filters.
        return findOne(filterList);
    }
}
