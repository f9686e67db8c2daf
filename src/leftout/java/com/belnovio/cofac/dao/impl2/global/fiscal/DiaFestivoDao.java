/*
 * Stores holidays in the diafestivo table, each tied to a company id or, when that id is 0, kept
 * as a shared row with a null empresaid. save and update both run validate, which rejects a
 * missing date or reason and trims the date in place, and then look up by date and company so one
 * date is held only once per company. Every read goes through findPage, which projects four
 * columns for a row mapper; findOne, find and the existence checks are built on it. New ids come
 * from the cofac_sequence sequence.
 */
package com.belnovio.cofac.dao.impl2.global.fiscal;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDate;
import java.util.List;

import org.springframework.util.Assert;

public class DiaFestivoDao extends QueryDaoSupport implements
        com.belnovio.cofac.dao.api.global.fiscal.DiaFestivoDao{

    /**
     * Changes the caller's dto: after the checks its fecha is replaced by the trimmed value, so
     * the duplicate lookup and the stored value both compare by day.
     */
    private void validate(DiaFestivoDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getFecha() != null, "La fecha es inválida");
        Assert.hasText(dto.getMotivo(), "El motivo es requerido");
        //Eliminamos la hora minuto segundo nanosegundo de la fecha
        dto.setFecha(DateUtils.trimDate(dto.getFecha()));
    }

    @Override
    public int save(DiaFestivoDto dto){
        validate(dto);
        // A nonzero id is rejected because the stored id is always drawn from the sequence, never
        // taken from the dto.
        Assert.isTrue(dto.getId()==0,"El id no es cero");
        //verificamos que la fecha no este ocupada por el mismo id de la empresa.
        List<Filter> filters = FilterBuilder.filterEq("e.fecha",dto.getFecha());
        // Company id 0 stands for a shared holiday, so the duplicate check must match rows whose
        // empresaid is null, because the insert below stores 0 as null.
        filters.add(dto.getEmpresaId()==0
                ? FilterFactory.isNul("e.empresaid")
                : FilterFactory.eq("e.empresaid", dto.getEmpresaId()));
        // A found row means the date is already taken for that company, and the assert throws
        // before any id is drawn.
        final DiaFestivoDto current = findOne(filters);
        Assert.isNull(current,"El dia festivo ya se encuentra registrado para la fecha proporcionada");
        // The sequence is read only after every check passes, so a rejected save draws no id.
        final int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate(Query.insert("diafestivo")
                .addValue("id",id)
                .addValue("fecha", dto.getFecha())
                .addValue("motivo", dto.getMotivo())
                .addValue("empresaid", dto.getEmpresaId()==0
                    ? null
                    : dto.getEmpresaId()));
        return id;
    }

    @Override
    public void update(DiaFestivoDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        final DiaFestivoDto current = findOne(FilterBuilder.filterById(dto.getId()));
        Assert.notNull(current, "El dia festivo no existe con el id proporcionado");
        // A holiday cannot move between companies, or between shared and company-specific, through
        // update.
        Assert.isTrue(current.getEmpresaId() == dto.getEmpresaId(), "El id de la empresa cambió");
        // The uniqueness check runs only when the date changes; with the same date the lookup
        // would find this very row and the assert would fail.
        if(Helper.isDiff(current.getFecha(),dto.getFecha())){
            //verificamos que la fecha no este ocupada por el mismo id de la empresa.
            List<Filter> filters = FilterBuilder.filterEq("e.fecha",dto.getFecha());
            filters.add(dto.getEmpresaId()==0
                    ? FilterFactory.isNul("e.empresaid")
                    : FilterFactory.eq("e.empresaid", dto.getEmpresaId()));
            final DiaFestivoDto compare= findOne(filters);
            Assert.isNull(compare,"El dia festivo ya se encuentra registrado para la fecha proporcionada");
        }
        // With nothing changed no statement is run, which also guarantees that the update below
        // sets at least one column.
        if (!Helper.isDiff(current.getFecha(), dto.getFecha())
                && !Helper.isDiff(current.getMotivo(), dto.getMotivo())){
            return;
        }
        // Only changed columns are set; for example, a new reason on the same date updates motivo
        // alone.
        Query query = Query.update("diafestivo");
        if (Helper.isDiff(current.getFecha(), dto.getFecha())){
            query.addValue("fecha", dto.getFecha());
        }
        if (Helper.isDiff(current.getMotivo(), dto.getMotivo())){
            query.addValue("motivo", dto.getMotivo());
        }
        query.add(Restrictions.eq("id", current.getId()));
        executeUpdate(query);
    }

    @Override
    public void delete(int id) {
        // An unknown id fails the assert instead of running a delete that matches nothing.
        Assert.notNull(findOne(FilterBuilder.filterById(id)),"El dia festivo no existe con el id proporcionado");
        executeUpdate(Query.delete("diafestivo")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public void deleteBetween(LocalDate from, LocalDate to){
        // Removes only shared holidays, those with a null empresaid, whose date falls in the
        // from..to range; company rows in that range are kept.
        executeUpdate(Query.delete("diafestivo")
                .add(Restrictions.bw("fecha",from,to))
                .add(Restrictions.isNull("empresaid")));
    }

    @Override
    public int count(List<Filter> filters) {
        // Uses the same alias e as findPage, so one filter list works for both counting and
        // listing.
        final Query q = Query.select("diafestivo as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(q,filters);
        return queryInt(q);
    }

    @Override
    public List<DiaFestivoDto> findPage(List<Filter> filters, List<Order> orders, int limit, int page) {
        // The four projected columns are what the row mapper receives; filters and orders refer to
        // them through the alias e.
        final Query q = Query.select("diafestivo as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.fecha"))
                                .add(Projections.property("e.motivo"))
                                .add(Projections.property("e.empresaid")))
                .setPageSize(limit)
                .setPageNumber(page);
        applyFilters(q,filters);
        applyOrders(q, orders);
        return queryList(q, new com.belnovio.cofac.rowmapper.fiscal.DiaFestivoRowMapper());
    }

    public DiaFestivoDto findOne(final List<Filter> filters) {
        // Passes 0 for page size and page number and no ordering; the methods above treat a null
        // result as no matching row.
        return singleOrNull(findPage(filters,null,0,0));
    }

    @Override
    public Object find(final List filters) {
        // Untyped entry point that forwards the raw filter list to findOne.
        return findOne(filters);
    }

}
