/*
 * Keeps the company's catalogue of payroll concepts in the conceptonomina table, with inserts,
 * partial updates, deletes, counts and paged reads built with the Query builder and run through
 * QueryDaoSupport. Inserts and updates first pass validate, then reject any clave and tipo pair
 * already held by another row, which keeps each pair unique. Single lookups go through findFirst,
 * which reuses findPage, so the existence checks in update and delete read the same columns and
 * honour the same filters as outside callers.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.server.api.common.ConceptoNominaDao;
import com.belnovio.cofac.server.mapper.common.ConceptoNominaMapper;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class ConceptoNominaServiceImpl
        extends QueryDaoSupport implements ConceptoNominaDao {

    /**
     * Rejects a null dto and checks clave and descripcion with Helper.safeBw against the bounds
     * named in each message. tipo must be exactly "Percepcion" or "Deduccion"; any other spelling
     * or case fails.
     */
    private void validate(ConceptoNominaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(Helper.safeBw(dto.getClave(), 3, 16), "La clave del concepto debe estar entre 3 y 16 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getDescripcion(), 1, 128), "La descripción del concepto debe estar entre 1 y 128 caracteres");
        Assert.isTrue("Percepcion".equals(dto.getTipo()) || "Deduccion".equals(dto.getTipo()), "El concepto debe ser de percepción o deducción");
        // Virtual concepts carry no SAT data
        if (!dto.isVirtual()) {
            Assert.isTrue(Helper.safeBw(dto.getSatClave(), 1, 8), "La clave SAT debe estar entre 1 y 8 caracteres");
            Assert.isTrue(Helper.safeBw(dto.getSatDescripcion(), 1, 128), "La descripción SAT debe estar entre 1 y 128 caracteres");
        }
    }

    /**
     * A new concept must arrive with id 0, because the real id is always taken from the sequence
     * and never from the dto.
     */
    @Override
    public int insert(ConceptoNominaDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() == 0, "El id del nuevo concepto no es cero");
        // The uniqueness check combines clave and tipo, so the same clave may exist once as
        // Percepcion and once as Deduccion.
        Assert.isNull(findFirst(FilterFactory.toList(FilterFactory.eq("e.clave", dto.getClave()), FilterFactory.eq("e.tipo", dto.getTipo()))), "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' existe en el catálogo de la empresa");
        // The id is drawn from cofac_sequence before the insert so it can be written into the row
        // and also returned to the caller.
        int nextId = this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(this.getQueryContext().getDialect(), "conceptonomina").addValue("id", nextId)
                .addValue("clave", dto.getClave())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("tipo", dto.getTipo())
                .addValue("virtual", dto.isVirtual())
                .addValue("capturable", dto.isCapturable())
                .addValue("satclave", dto.getSatClave())
                .addValue("satdescripcion", dto.getSatDescripcion())
                .addValue("extra", dto.getExtra()));
        return nextId;
    }

    @Override
    public void update(ConceptoNominaDto dto) {
        validate(dto);
        // found serves as both the existence check and the baseline for deciding which columns
        // changed.
        Assert.isTrue(dto.getId() > 0, "El id del concepto es cero");
        ConceptoNominaDto found = findFirst(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(found, "No existe un concepto con el id proporcionado");
        // The duplicate check skips the row's own id, so saving a concept whose clave and tipo are
        // unchanged does not collide with itself.
        Assert.isNull(findFirst(FilterFactory.toList(FilterFactory.not_eq("e.id", dto.getId()), FilterFactory.eq("e.clave", dto.getClave()), FilterFactory.eq("e.tipo", dto.getTipo()))), "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo de la empresa");
        // Only the columns that changed are written
        Query query = Query.update(this.getQueryContext().getDialect(), "conceptonomina");
        if (Helper.isDiff(found.getClave(), dto.getClave())) {
            query.addValue("clave", dto.getClave());
        }
        if (Helper.isDiff(found.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(found.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (found.isVirtual() != dto.isVirtual()) {
            query.addValue("virtual", dto.isVirtual());
        }
        if (found.isCapturable() != dto.isCapturable()) {
            query.addValue("capturable", dto.isCapturable());
        }
        if (Helper.isDiff(found.getSatClave(), dto.getSatClave())) {
            query.addValue("satclave", dto.getSatClave());
        }
        if (Helper.isDiff(found.getSatDescripcion(), dto.getSatDescripcion())) {
            query.addValue("satdescripcion", dto.getSatDescripcion());
        }
        if (Helper.isDiffJson(found.getExtra(), dto.getExtra())) {
            query.addValue("extra", dto.getExtra());
        }
        // When nothing differs the query holds no values and no statement is issued. For example,
        // a dto that only changes descripcion yields an update that sets descripcion where id
        // equals the dto id.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(int conceptoId) {
        // The id and the row's existence are checked first, so an unknown id fails with a message
        // instead of silently deleting nothing.
        Assert.isTrue(conceptoId > 0, "El id es cero");
        ConceptoNominaDto found = findFirst(FilterFactory.toList(FilterFactory.eq("e.id", conceptoId)));
        Assert.notNull(found, "No existe un concepto con el id proporcionado");
        executeUpdate(Query.delete(this.getQueryContext().getDialect(), "conceptonomina").add(Restrictions.eq("id", conceptoId)));
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts e.id over conceptonomina aliased as e, so filters must use the e. prefix, as the
        // internal lookups do.
        Query query = Query.select(this.getQueryContext().getDialect(), "conceptonomina as e").setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<ConceptoNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // satclave and satdescripcion are aliased to satClave and satDescripcion. The page size
        // and page number are passed straight to the query.
        Query query = Query.select(this.getQueryContext().getDialect(), "conceptonomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.virtual"))
                        .add(Projections.property("e.capturable"))
                        .add(Projections.property("e.satclave", "satClave"))
                        .add(Projections.property("e.satdescripcion", "satDescripcion"))
                        .add(Projections.property("e.extra"))).setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ConceptoNominaMapper());
    }

    /**
     * Runs findPage with no orders and with page size and page number 0, then reduces the list
     * with singleOrNull. insert, update and delete test this result against null.
     */
    public ConceptoNominaDto findFirst(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Forwards the interface's untyped search to findFirst and returns the same result.
     */
    @Override
    public Object search(List filters) {
        return findFirst(filters);
    }

}
