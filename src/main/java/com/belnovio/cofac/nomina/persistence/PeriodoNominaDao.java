/*
 * Stores payroll periods in periodonomina, each identified by the triple periodicidad, anio and
 * periodo. addPeriodos inserts each unknown period and updates only the changed columns of known
 * ones. deletePeriodos removes one period or a whole year of one periodicity. Reads go through
 * findPage, which count mirrors, and findPeriodo and findOne reduce that page to a single period.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.concepto.PeriodoNominaService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.common.PeriodoNominaRowMapper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

/**
 * Implementación de la interface que se encarga de los períodos de nómina
 * registrados en la base de datos.
 */
public class PeriodoNominaDao extends BaseQueryDao
        implements PeriodoNominaService {

    /**
     * Handles the list one period at a time, with one lookup and at most one write each. A null
     * list throws NullPointerException from the loop, and an empty list writes nothing.
     */
    @Override
    public void addPeriodos(List<PeriodoNominaDto> periodos) {
        for (PeriodoNominaDto periodo : periodos) {
            // The lookup uses the same three columns as the update's WHERE clause, so the row it
            // finds is the row that gets changed.
            PeriodoNominaDto existente =
                    findPeriodo(
                            CollectionUtils.toList(
                                    FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad()),
                                    FilterFactory.eq("e.anio", periodo.getAnio()),
                                    FilterFactory.eq("e.periodo", periodo.getPeriodo())
                            )
                    );

            if (existente == null) {
                // A new period is written with all eight columns, and the key triple comes
                // straight from the incoming dto.
                executeUpdate(Query
                        .insert(getConnectionProvider().getConnection(), "periodonomina")
                        .addValue("periodicidad", periodo.getPeriodicidad())
                        .addValue("anio", periodo.getAnio())
                        .addValue("periodo", periodo.getPeriodo())
                        .addValue("inicio", periodo.getInicio())
                        .addValue("termino", periodo.getTermino())
                        .addValue("mes", periodo.getMes())
                        .addValue("messtring", periodo.getMesString())
                        .addValue("bimestre", periodo.getBimestre()));
            } else {
                // The update starts with no values; each check below adds a column only when the
                // stored and incoming values differ.
                Query query =
                        Query
                                .update(getConnectionProvider().getConnection(), "periodonomina");

                if (Helper.isDiff(existente.getInicio(), periodo.getInicio())) {
                    query.addValue("inicio", periodo.getInicio());
                }
                if (Helper.isDiff(existente.getTermino(), periodo.getTermino())) {
                    query.addValue("termino", periodo.getTermino());
                }
                if (existente.getMes() != periodo.getMes()) {
                    query.addValue("mes", periodo.getMes());
                }
                if (Helper.isDiff(existente.getMesString(), periodo.getMesString())) {
                    query.addValue("messtring", periodo.getMesString());
                }
                if (existente.getBimestre() != periodo.getBimestre()) {
                    query.addValue("bimestre", periodo.getBimestre());
                }
                // When nothing differs no statement runs, so resending unchanged periods costs
                // only the lookups. For example, a period whose termino alone changed produces an
                // update that sets only termino.
                if (query.getValues().size() > 0) {
                    query
                            .add(Restrictions.eq("periodicidad", periodo.getPeriodicidad()))
                            .add(Restrictions.eq("anio", periodo.getAnio()))
                            .add(Restrictions.eq("periodo", periodo.getPeriodo()));
                    executeUpdate(query);
                }
            }
        }
    }

    /**
     * With periodo above zero only that period is removed; zero or a negative value removes every
     * period of that periodicity and year. For example, periodo 3 deletes period 3 alone, while
     * periodo 0 deletes the whole year.
     */
    @Override
    public void deletePeriodos(String periodicidad, int anio, int periodo) {
        Query query = Query.delete(getConnectionProvider().getConnection(), "periodonomina")
                .add(Restrictions.eq("periodicidad", periodicidad))
                .add(Restrictions.eq("anio", anio));
        if (periodo > 0) {
            query.add(Restrictions.eq("periodo", periodo));
        }
        executeUpdate(query);
    }

    @Override
    public int count(List<Filter> filters) {
        Query query =
                Query
                        .select(getConnectionProvider().getConnection(), "periodonomina as e")
                        .setProjection(Projections.count("e.*"));
        // Filters must use the alias "e", the same as in findPage, so that counts and pages
        // agree.
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<PeriodoNominaDto> findPage(List<Filter> filters, List<Order> orders,
                                               int pageSize, int pageNumber) {
        // The eight projected columns are the ones PeriodoNominaRowMapper reads. There is no join,
        // so filters and orders may name only e columns.
        Query query =
                Query
                        .select(getConnectionProvider().getConnection(), "periodonomina as e")
                        .setProjection(
                                Projections.createList()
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
     * Reads with no ordering and a page size and number of -1, then reduces the list through
     * singleOrNull; addPeriodos depends on getting null for an unknown triple.
     */
    public PeriodoNominaDto findPeriodo(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    /**
     * Delegates to findPeriodo, so callers of the generic lookup get the same single-period
     * behaviour as addPeriodos.
     */
    @Override
    public PeriodoNominaDto findOne(List<Filter> list) {
        return findPeriodo(list);
    }

}
