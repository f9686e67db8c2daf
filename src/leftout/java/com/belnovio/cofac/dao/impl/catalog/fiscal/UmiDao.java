/*
 * Stores umi values by id, and findByDate reads that id as a calendar year. save is an upsert that
 * keeps the caller's id, changing valor on an existing row or inserting id and valor together.
 * Reads run through list, which projects id and valor for UmiRowMapper, and through findOne, which
 * wraps list.
 */
package com.belnovio.cofac.dao.impl.catalog.fiscal;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.rowmapper.fiscal.UmiRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class UmiDao extends QueryDaoSupport implements com.belnovio.cofac.dao.api.catalog.fiscal.UmiDao {
    @Override
    public void save(UmiDto dto) {
        // Requires a dto, a positive id and a valor above zero.
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es inválido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getValor())), "El valor es inválido");
        // The lookup uses the caller's id, because rows here are keyed by that id and not by a
        // sequence.
        UmiDto saved = this.findOne(FilterBuilder.filterEq("e.id", dto.getId()));
        if (saved != null) {
            final Query query = Query.update("umi");
            // valor is the only column that can change, and an unchanged valor sends no statement.
            if (Helper.isDiff(saved.getValor(), dto.getValor())) {
                query.addValue("valor", dto.getValor());
            }
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("id", dto.getId()));
                this.executeUpdate(query);
            }
        } else {
            // The caller's id is stored as the key, so findByDate finds this row only when that id
            // is the year it should cover.
            final Query query = Query.insert("umi")
                .addValue("id", dto.getId())
                .addValue("valor", dto.getValor());
            this.executeUpdate(query);
        }
    }

    @Override
    public void delete(int id) {
        final Query query = Query.delete("umi").add(Restrictions.eq("id", id));
        this.executeUpdate(query);
    }

    @Override
    public UmiDto findByDate(Date date) {
        Assert.notNull(date, "La fecha es inválida");
        // Only the year of the date is used: a date in year Y is looked up as id Y.
        final int year = LocalDateUtils.toLocalDate(date).getYear();
        UmiDto umi = this.findOne(FilterBuilder.filterById(year));
        // A missing row raises IllegalArgumentException rather than returning null, so callers
        // always get a value back.
        Assert.notNull(umi, "No se encontró un UMI para el año: " + year);
        return umi;
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts e.* over the filtered rows.
        final Query query = Query.select("umi as e")
                .setProjection(Projections.count("e.*"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<UmiDto> list(List<Filter> filters, List<Order> orders, int page, int rows) {
        // Projects only id and valor, the columns UmiRowMapper reads.
        final Query query = Query.select("umi as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.valor"))
                ).setPageSize(page).setPageNumber(rows);

        this.applyFilters(query, filters);
        this.applyOrders(query, orders);

        return this.queryList(query, new UmiRowMapper());
    }

    /**
     * Lists with no ordering and hands the result to singleOrNull; save treats null as no row for
     * that id.
     */
    public UmiDto findOne(List<Filter> filters) {
        return singleOrNull(list(filters, null, 0, 0));
    }

    @Override
    public Object findOneObject(List filters) {
        return findOne(filters);
    }    
}
