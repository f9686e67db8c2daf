/*
 * Keeps the uma table, one row per year whose id is the year itself, with daily, monthly and
 * annual values and a desde/hasta validity range. save works as insert-or-update: it checks the
 * three values, looks up the year and either writes the changed values or inserts a new row whose
 * range is computed from the year. toLocalDate2 maps a date to the row that applies to it,
 * counting January as part of the previous year's period. Reads go through findPage and a row
 * mapper.
 */
package com.belnovio.cofac.dao.impl2.global.fiscal;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class UmaDao extends QueryDaoSupport implements
        com.belnovio.cofac.dao.api.global.fiscal.UmaDao {

    @Override
    public void save(UmaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // The id is the year and is supplied by the caller, so no sequence is used here and it
        // must be positive.
        Assert.isTrue(dto.getId() > 0, "El id es inválido");
        // Each value goes through NumericUtils.safeBg and then gtZero; a failing check throws
        // before any lookup or write.
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getDiario())), "El valor diario es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getMensual())), "El valor mensual es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getAnual())), "El valor anual es inválido");
        UmaDto current = findOne(FilterBuilder.filterEq("e.id", dto.getId()));
        // An existing year is updated in place; desde and hasta keep the values first stored,
        // since only the three amounts are compared.
        if (current != null) {
            Query q = Query.update("uma");
            if (Helper.isDiff(current.getDiario(), dto.getDiario())) {
                q.addValue("diario", dto.getDiario());
            }
            if (Helper.isDiff(current.getMensual(),dto.getMensual())) {
                q.addValue("mensual", dto.getMensual());
            }
            if (Helper.isDiff(current.getAnual(), dto.getAnual())) {
                q.addValue("anual", dto.getAnual());
            }
            // If no amount differs the query has no values and nothing is executed.
            if(q.getValues().size() > 0){
                q.add(Restrictions.eq("id", dto.getId()));
                executeUpdate(q);
            }
        }
        else {
            // El periodo del uma va del 1 de febrero del año al 1 de febrero del siguiente.
            Calendar cal = DateUtils.getCalendar();
            // Sets the start of the period to February 1 of the id year; the hour, minute, second
            // and millisecond are cleared so no time the calendar already held ends up in desde.
            cal.set(Calendar.YEAR, dto.getId());
            cal.set(Calendar.MONTH, Calendar.FEBRUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date sd = cal.getTime();
            // Adding one year and then subtracting one millisecond gives the last instant before
            // the next period: for id 2020, desde is 2020-02-01 00:00:00.000 and hasta is
            // 2021-01-31 23:59:59.999.
            cal.add(Calendar.YEAR, 1);
            cal.add(Calendar.MILLISECOND, -1);
            Date ed = cal.getTime();
            Query q = Query.insert("uma")
                    .addValue("id", dto.getId())
                    .addValue("desde", sd)
                    .addValue("hasta", ed)
                    .addValue("diario", dto.getDiario())
                    .addValue("mensual", dto.getMensual())
                    .addValue("anual", dto.getAnual());
            executeUpdate(q);
        }
    }

    @Override
    public void delete(int id){
        // The id is the year, so this removes that year's row.
        executeUpdate(Query.delete("uma")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public UmaDto toLocalDate2(Date date) {
        Assert.notNull(date, "La fecha es inválida");
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so ym encodes February 2017 as 201701 and January 2017 as
        // 201700; any earlier date yields a smaller number.
        int ym = year * 100 + month;
        //Las fechas anteriores a febrero de 2017 no tienen uma.
        if(ym < 201701) {
            return null;
        }
        //Si es enero el uma a usar sera del año anterior.
        if(month == Calendar.JANUARY) {
            year --;
        }
        // Looks up by id equal to the year; a missing year throws with the formatted date in its
        // message, unlike the null returned for dates before the cutoff.
        UmaDto dto = findOne(FilterBuilder.filterById(year));
        Assert.notNull(dto, "El uma no ha sido registrado para la fecha: "
                + FormatUtils.SimpleDateFormat.format(date));
        return dto;
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts every row matching the filters under the alias e that findPage also uses.
        final Query q = Query.select("uma as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(q,filters);
        return queryInt(q);
    }

    @Override
    public List<UmaDto> findPage(List<Filter> filters, List<Order> orders, int limit, int page) {
        // Six columns, including the desde/hasta range, are projected for the row mapper; filters
        // and orders use the alias e.
        final Query q = Query.select("uma as e")
                .setProjection(
                    Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.desde"))
                            .add(Projections.property("e.hasta"))
                            .add(Projections.property("e.diario"))
                            .add(Projections.property("e.mensual"))
                            .add(Projections.property("e.anual")))
                .setPageSize(limit)
                .setPageNumber(page);
        applyFilters(q,filters);
        applyOrders(q, orders);
        return queryList(q, new com.belnovio.cofac.rowmapper.fiscal.UmaRowMapper());
    }

    public UmaDto findOne(final List<Filter> filters) {
        // Passes 0 for page size and page number and no ordering; save treats a null result as a
        // year not yet stored and inserts it.
        return singleOrNull(findPage(filters,null,0,0));
    }

    @Override
    public Object find(final List filters) {
        // Untyped entry point that forwards the raw filter list to findOne.
        return findOne(filters);
    }

}
