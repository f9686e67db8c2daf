/*
 * Keeps the catalogue of payroll concepts in the conceptonomina table, with validated inserts,
 * partial updates, deletes, counts and paged selects. Each write first runs validate and then
 * calls findOne to check that the row exists or that no other row has the same clave and tipo.
 * findOne is findPage with no orders and zero paging, reduced by singleOrNull. Both count and
 * findPage alias the table as e, so filter fields are written as e.clave, e.tipo and so on.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.mapper.common.ConceptoNominaRowMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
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

public class ConceptoNominaDao extends BaseQueryDao implements ConceptoNominaService {

    /**
     * Insert and update both run this check first. A failing Spring Assert throws
     * IllegalArgumentException with its Spanish message, so nothing is written. The limits passed
     * to Helper.safeBw match the messages: clave 3 to 16, descripción 1 to 128, SAT clave 1 to 8,
     * SAT descripción 1 to 128.
     */
    private void validate(ConceptoNominaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(Helper.safeBw(dto.getClave(), 3, 16), "La clave del concepto debe estar entre 3 y 16 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getDescripcion(), 1, 128), "La descripción del concepto debe estar entre 1 y 128 caracteres");
        // The comparison is exact and case-sensitive, so only the strings Percepcion and Deduccion
        // pass; a null tipo also fails here.
        Assert.isTrue("Percepcion".equals(dto.getTipo()) || "Deduccion".equals(dto.getTipo()), "El concepto debe ser de percepción o deducción");
        // Virtual concepts carry no SAT classification
        if (!dto.isVirtual()) {
            Assert.isTrue(Helper.safeBw(dto.getSatClave(), 1, 8), "La clave SAT debe estar entre 1 y 8 caracteres");
            Assert.isTrue(Helper.safeBw(dto.getSatDescripcion(), 1, 128), "La descripción SAT debe estar entre 1 y 128 caracteres");
        }
    }

    @Override
    public int insertConcepto(ConceptoNominaDto dto) {
        validate(dto);
        // A new concept must arrive with id 0, because its real id is drawn from the sequence
        // below.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo concepto no es cero");
        // Uniqueness is on the pair of clave and tipo, not on clave alone. For example, P001 may
        // exist once as Percepcion and once as Deduccion, but a second Percepcion P001 is
        // rejected.
        Assert.isNull(findOne(CollectionUtils.toList(new Filter[]{
                        FilterFactory.eq("e.clave", dto.getClave()),
                        FilterFactory.eq("e.tipo", dto.getTipo())})),
                "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' existe en el catálogo de la empresa");
        // The id is drawn before the insert so that the same value is written into the row and
        // returned to the caller.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        executeUpdate(Query.insert(getConnectionProvider().getConnection(), "conceptonomina")
                .addValue("id", id)
                .addValue("clave", dto.getClave())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("tipo", dto.getTipo())
                .addValue("virtual", dto.isVirtual())
                .addValue("capturable", dto.isCapturable())
                .addValue("satclave", dto.getSatClave())
                .addValue("satdescripcion", dto.getSatDescripcion())
                .addValue("extra", dto.getExtra()));
        return id;
    }

    @Override
    public void updateConcepto(ConceptoNominaDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id del concepto es cero");
        // The stored row is read first because each column below is compared against it.
        ConceptoNominaDto existing = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));
        Assert.notNull(existing, "No existe un concepto con el id proporcionado");
        // This is the insert's duplicate rule, except that notEq on e.id leaves out the row being
        // edited, so saving a concept with an unchanged clave and tipo does not collide with
        // itself.
        Assert.isNull(findOne(CollectionUtils.toList(new Filter[]{
                        FilterFactory.notEq("e.id", dto.getId()),
                        FilterFactory.eq("e.clave", dto.getClave()),
                        FilterFactory.eq("e.tipo", dto.getTipo())})),
                "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo de la empresa");
        // Only the columns that changed are written
        Query query = Query.update(getConnectionProvider().getConnection(), "conceptonomina");
        if (Helper.isDiff(existing.getClave(), dto.getClave())) {
            query.addValue("clave", dto.getClave());
        }
        if (Helper.isDiff(existing.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(existing.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (existing.isVirtual() != dto.isVirtual()) {
            query.addValue("virtual", dto.isVirtual());
        }
        if (existing.isCapturable() != dto.isCapturable()) {
            query.addValue("capturable", dto.isCapturable());
        }
        if (Helper.isDiff(existing.getSatClave(), dto.getSatClave())) {
            query.addValue("satclave", dto.getSatClave());
        }
        if (Helper.isDiff(existing.getSatDescripcion(), dto.getSatDescripcion())) {
            query.addValue("satdescripcion", dto.getSatDescripcion());
        }
        if (Helper.isDiffJson(existing.getExtra(), dto.getExtra())) {
            query.addValue("extra", dto.getExtra());
        }
        // When no column differs, no statement runs. Otherwise the id restriction limits the
        // update to this row. For example, changing only descripción gives an update with the
        // single value descripcion where id equals dto.getId(). The extra column is compared with
        // isDiffJson rather than isDiff.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void removeConcepto(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // The existence check makes a missing id fail with a message instead of running a delete
        // that matches nothing.
        Assert.notNull(findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)})), "No existe un concepto con el id proporcionado");
        executeUpdate(Query.delete(getConnectionProvider().getConnection(), "conceptonomina")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // This counts over the same alias e that findPage uses, so one filter list gives matching
        // totals and pages.
        Query query = Query.select(getConnectionProvider().getConnection(), "conceptonomina as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<ConceptoNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The SAT columns are labelled satClave and satDescripcion in the result, while every
        // other column keeps its own name; ConceptoNominaRowMapper reads these labels.
        Query query = Query.select(getConnectionProvider().getConnection(), "conceptonomina as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.clave"))
                                .add(Projections.property("e.descripcion"))
                                .add(Projections.property("e.tipo"))
                                .add(Projections.property("e.virtual"))
                                .add(Projections.property("e.capturable"))
                                .add(Projections.property("e.satclave", "satClave"))
                                .add(Projections.property("e.satdescripcion", "satDescripcion"))
                                .add(Projections.property("e.extra")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ConceptoNominaRowMapper());
    }

    @Override
    public ConceptoNominaDto findOne(List<Filter> filters) {
        // Returns null when nothing matches, which the asserts in the insert, update and remove
        // methods rely on.
        return singleOrNull(findPage(filters, null, 0, 0));
    }
}
