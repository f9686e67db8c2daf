/*
 * Keeps one UMA row per year in the uma table, with the id being the year in which the period
 * starts. A period runs from the first of February of that year to January 31 of the next. save
 * inserts a new year with those bounds, or updates only the changed amounts of an existing one.
 * findOn maps a calendar date to its period id and then reads that row through findOne and
 * findPage. Dates before February 2017 yield null rather than a lookup.
 */
package com.belnovio.cofac.dao.impl.global.fiscal;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.UmaMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class UmaRepository extends BaseQueryDao implements com.belnovio.cofac.fiscal.repository.UmaRepository {

    @Override
    public void save(UmaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // The id doubles as the start year, so it must be positive. All three amounts must also
        // pass gtZero after safeBg.
        Assert.isTrue(dto.getId() > 0, "El id es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getDiario())),
                "El valor diario es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getMensual())),
                "El valor mensual es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getAnual())),
                "El valor anual es inválido");
        UmaDto prevForm = findOne(FilterBuilders.eq("e.id", dto.getId()));
        // Acts as an upsert: an existing id gets a partial update, and an unknown id gets a full
        // insert.
        if (prevForm != null) {
            Query query = Query.update("uma");
            if (Helper.isDiff(prevForm.getDiario(), dto.getDiario())) {
                query.addValue("diario", dto.getDiario());
            }
            if (Helper.isDiff(prevForm.getMensual(), dto.getMensual())) {
                query.addValue("mensual", dto.getMensual());
            }
            if (Helper.isDiff(prevForm.getAnual(), dto.getAnual())) {
                query.addValue("anual", dto.getAnual());
            }
            // Desde and hasta are never rewritten on update; only those of the three amounts that
            // differ are written.
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("id", dto.getId()));
                executeUpdate2(query);
            }
        } else {
            // The period bounds are derived from the id. Id Y gives desde February 1 of Y and
            // hasta January 31 of Y+1, so the periods for Y and Y+1 meet with no gap.
            executeUpdate2(Query.insert("uma")
                    .addValue("id", dto.getId())
                    .addValue("desde", LocalDate.of(dto.getId(), Month.FEBRUARY, 1))
                    .addValue("hasta", LocalDate.of(dto.getId() + 1, Month.JANUARY, 31))
                    .addValue("diario", dto.getDiario())
                    .addValue("mensual", dto.getMensual())
                    .addValue("anual", dto.getAnual()));
        }
    }

    @Override
    public void deleteById(int id) {
        executeUpdate2(Query.delete("uma").add(Restrictions.eq("id", id)));
    }

    @Override
    public UmaDto findOnDate(Date date) {
        Assert.notNull(date, "La fecha es inválida");
        // Converts the date through LocalDateUtils and delegates to findOn, so both entry points
        // share the same period rule.
        return findOn(LocalDateUtils.toLocalDate(date));
    }

    @Override
    public UmaDto findOn(LocalDate date) {
        Assert.notNull(date, "La fecha es inválida");
        // Los valores de la UMA inician en Febrero del 2017
        if (YearMonth.of(date.getYear(), date.getMonth()).isBefore(YearMonth.of(2017, Month.FEBRUARY))) {
            return null;
        }

        // Enero pertenece al periodo del año anterior
        int id = date.getYear();
        // A date in January of year Y looks up id Y−1, matching the hasta bound that save writes;
        // a date in March of Y looks up id Y.
        if (date.getMonth() == Month.JANUARY) {
            id--;
        }
        UmaDto form = findOne(FilterBuilders.byId(id));
        // From February 2017 onward a missing year is treated as an error rather than returned as
        // null, so callers only see null for earlier dates.
        Assert.notNull(form,
                "El uma no ha sido registrado para la fecha: "
                        + date.format(LocalDateUtils.SimpleDateFormat));
        return form;
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("uma as e").setProjection(Projections.count("e.*"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<UmaDto> findPage(List<Filter> filters, List<Order> orders, int offset, int pageLength) {
        Query query = Query.select("uma as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.diario"))
                        .add(Projections.property("e.mensual"))
                        .add(Projections.property("e.anual"))
                ).setPageSize(offset)
                .setPageNumber(pageLength);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new UmaMapper());
    }

    /**
     * findOne adds no ordering and returns null when nothing matches, and save relies on that null
     * to choose between update and insert.
     */
    public UmaDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Passes a raw List straight to findOne, for callers that hold an untyped list.
     */
    public Object findOneUntyped(List filters) {
        return findOne(filters);
    }
}
