/*
 * Keeps the rows of table subsidioempleo2024, each with year, date range, monthly cap and UMA
 * percentage. resolveId inserts a new dto that has id zero, using an id from cofac_sequence. save
 * loads the stored row by id and writes only the columns that differ. findPage maps each result
 * row inline, converting dates through toLocalDate2. Any exception raised while mapping is
 * rethrown unchanged through sneakyThrow.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.fiscal.repository.SubsidioEmpleo2024Repository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class SubsidioEmpleo2024Dao extends BaseQueryDao implements SubsidioEmpleo2024Repository {

    @Override
    public int resolveId(final SubsidioEmpleo2024Dto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // Only new dtos are accepted; an existing id must go through save instead.
        Assert.isTrue(dto.getId() == 0, "El id no es cero");
        // The id comes from the same sequence the other tables use before the insert, and it is
        // returned at the end.
        final int id = this.queryInt(Query.fromSequence("cofac_sequence"));
        super.executeUpdate2(Query.insert("subsidioempleo2024")
                .addValue("id", id)
                .addValue("anio", dto.getAnio())
                .addValue("desde", dto.getDesde())
                .addValue("hasta", dto.getHasta())
                .addValue("topemensual", dto.getTopeMensual())
                .addValue("porcientouma", dto.getPorcientoUma()));
        return id;
    }

    @Override
    public void save(final SubsidioEmpleo2024Dto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // A zero or negative id is rejected before the lookup, and an id with no stored row fails
        // the next check.
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        final var data = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(data, "No existe una entrada en la tabla de Subsidio para el Empleo con el id proporcionado");
        final var update = Query.update("subsidioempleo2024");
        // The year is compared directly, while the dates and amounts go through Helper.isDiff.
        if (data.getAnio() != dto.getAnio()) {
            update.addValue("anio", dto.getAnio());
        }
        if (Helper.isDiff(data.getDesde(), dto.getDesde())) {
            update.addValue("desde", dto.getDesde());
        }
        if (Helper.isDiff(data.getHasta(), dto.getHasta())) {
            update.addValue("hasta", dto.getHasta());
        }
        if (Helper.isDiff(data.getTopeMensual(), dto.getTopeMensual())) {
            update.addValue("topemensual", dto.getTopeMensual());
        }
        if (Helper.isDiff(data.getPorcientoUma(), dto.getPorcientoUma())) {
            update.addValue("porcientouma", dto.getPorcientoUma());
        }
        // An unchanged dto produces no update statement.
        if (update.getValues().size() > 0) {
            update.add(Restrictions.eq("id", dto.getId()));
            super.executeUpdate2(update);
        }
    }

    @Override
    public void deleteById(final int id) {
        super.executeUpdate2(Query.delete("subsidioempleo2024")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // Counts by e.id under the same filters used by findPage.
        final Query query = Query.select("subsidioempleo2024 as e").setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<SubsidioEmpleo2024Dto> findPage(final List<Filter> filters, final List<Order> orders,
                                                final int pageSize, final int pageNumber) {
        final Query query = Query.select("subsidioempleo2024 as e").setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.desde"))
                .add(Projections.property("e.hasta"))
                .add(Projections.property("e.topemensual"))
                .add(Projections.property("e.porcientouma"))
        ).setPageSize(pageSize).setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        // Each row is read by column name into a new dto, so the names here must match the
        // projection above.
        return queryList(query, (rs, rowNum) -> {
            try {
                final var dto = new SubsidioEmpleo2024Dto();
                dto.setId(rs.getInt("id"));
                dto.setAnio(rs.getInt("anio"));
                // Both range bounds are converted from SQL dates through the inherited
                // toLocalDate2.
                dto.setDesde(toLocalDate2(rs.getDate("desde")));
                dto.setHasta(toLocalDate2(rs.getDate("hasta")));
                dto.setTopeMensual(rs.getBigDecimal("topeMensual"));
                dto.setPorcientoUma(rs.getBigDecimal("porcientoUma"));
                return dto;
            } catch (final Throwable ex) {
                // Any throwable from the reads is rethrown as is; the throw keyword only satisfies
                // the compiler, since sneakyThrow itself never returns.
                throw sneakyThrow(ex);
            }
        });
    }

    public SubsidioEmpleo2024Dto findOne(final List<Filter> filters) {
        // Returns the single match or null, and save turns null into its "no entry" failure.
        return this.singleOrNull(this.findPage(filters, null, 0, 0));
    }

    public Object findOneUntyped(final List filters) {
        // Passes a raw filter list through to findOne and returns its result as Object.
        return this.findOne(filters);
    }

    // rethrows any exception, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check occurs, and callers infer T as an
        // unchecked type, which lets checked exceptions escape undeclared.
        throw (T) thrown;
    }
}
