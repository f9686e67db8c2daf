/*
 * Keeps payroll periods in periodonomina, where a row is identified by periodicidad, anio and
 * periodo together and has no generated id. saveAll upserts the list in order with one lookup and
 * at most one statement per element: new keys get a full insert, and existing ones get an update
 * of only the changed date, month and bimester columns. delete removes one period, or every period
 * of a periodicity and year when periodo is zero or less. list and findOne read the same eight
 * columns through PeriodoNominaRowMapper.
 */
package com.belnovio.cofac.dao.impl.catalog.nomina;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.rowmapper.nomina.PeriodoNominaRowMapper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

public class PeriodoNominaDao extends QueryDaoSupport implements com.belnovio.cofac.dao.api.nomina.PeriodoNominaDao {
    public PeriodoNominaDao() {
        super();
    }

    @Override
    public void saveAll(List<PeriodoNominaDto> lstDto) {
        // Each element is looked up by its three key columns and then either inserted or updated
        // on its own.
        for (PeriodoNominaDto dto : lstDto) {
            PeriodoNominaDto saved = this.findOne(FilterFactory.toList(
                        FilterFactory.eq("e.periodicidad", dto.getPeriodicidad()),
                        FilterFactory.eq("e.anio", dto.getAnio()),
                        FilterFactory.eq("e.periodo", dto.getPeriodo())
            ));
            if (saved == null) {
                // The key columns are written from the dto as given; no id is drawn for this
                // table.
                final Query query = Query.insert("periodonomina")
                        .addValue("periodicidad", dto.getPeriodicidad())
                        .addValue("anio", dto.getAnio())
                        .addValue("periodo", dto.getPeriodo())
                        .addValue("inicio", dto.getInicio())
                        .addValue("termino", dto.getTermino())
                        .addValue("mes", dto.getMes())
                        .addValue("messtring", dto.getMesString())
                        .addValue("bimestre", dto.getBimestre())
                        ;
                this.executeUpdate(query); 
            } else {
                // Only inicio, termino, mes, messtring and bimestre can change, and the key
                // columns are never updated.
                final Query query = Query.update("periodonomina");
                if(Helper.isDiff(saved.getInicio(), dto.getInicio()))
                {
                    query.addValue("inicio", dto.getInicio());
                }
                if(Helper.isDiff(saved.getTermino(),dto.getTermino()))
                {
                    query.addValue("termino", dto.getTermino());
                }
                // mes and bimestre are compared with != instead of Helper.isDiff.
                if(saved.getMes() != dto.getMes())
                {
                    query.addValue("mes", dto.getMes());
                }
                if(Helper.isDiff(saved.getMesString(), dto.getMesString()))
                {
                    query.addValue("messtring", dto.getMesString());
                }
                if(saved.getBimestre() != dto.getBimestre())
                {
                    query.addValue("bimestre", dto.getBimestre());
                }                             
                // An element that matches its stored row sends no statement.
                if(query.getValues().size() > 0)
                {
                    // The update is restricted by the three key columns, the same ones used in the
                    // lookup.
                    query.add(Restrictions.eq("periodicidad", dto.getPeriodicidad()))
                            .add(Restrictions.eq("anio", dto.getAnio()))
                            .add(Restrictions.eq("periodo", dto.getPeriodo()));
                    this.executeUpdate(query);
                }
            }
        }
    }

    @Override
    public void delete(String periodicidad, int ano, int periodo) {
        final Query query = Query.delete("periodonomina")
                .add(Restrictions.eq("periodicidad", periodicidad))
                .add(Restrictions.eq("anio", ano));
        // Example: periodo 0 leaves only periodicidad and anio in the WHERE clause, so every
        // period of that year is deleted.
        if (periodo > 0) {
            query.add(Restrictions.eq("periodo", periodo));
        }
        this.executeUpdate(query);
    }
    
    @Override
    public int count(List<Filter> filters) {
        // Counts e.* over the filtered rows.
        final Query query = Query.select("periodonomina as e")
                .setProjection(Projections.count("e.*"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<PeriodoNominaDto> list(List<Filter> filters, List<Order> orders, int page, int rows) {

        // The eight projected columns are the ones PeriodoNominaRowMapper reads.
        final Query query = Query.select("periodonomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodo"))
                        .add(Projections.property("e.inicio"))
                        .add(Projections.property("e.termino"))
                        .add(Projections.property("e.mes"))
                        .add(Projections.property("e.messtring"))
                        .add(Projections.property("e.bimestre"))                        
                ).setPageSize(page).setPageNumber(rows);

        this.applyFilters(query, filters);
        this.applyOrders(query, orders);

        return this.queryList(query, new PeriodoNominaRowMapper());
    }

    /**
     * Lists with -1 for both paging values and hands the result to singleOrNull; saveAll treats
     * null as a key not yet stored.
     */
    public PeriodoNominaDto findOne(List<Filter> filters) {
        return singleOrNull(list(filters, null, -1, -1));
    }

    @Override
    public Object findOneObject(List filters) {
        return findOne(filters);
    }    
}
