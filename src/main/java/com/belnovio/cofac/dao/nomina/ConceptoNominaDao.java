/*
 * Maintains the conceptonomina catalog of payroll concepts through the Query builder inherited
 * from BaseQueryDao. insertConcepto and updateConcepto both run validate first, which asserts and
 * truncates fields on the caller's dto. They then use findOne, a filtered findPage, to reject a
 * second concept with the same clave and tipo before writing. New ids come from the cofac_sequence
 * sequence, updates send only the columns whose values changed, and removeConcepto checks that the
 * row exists before deleting. Failed checks surface as the IllegalArgumentException thrown by
 * Spring's Assert.
 */
package com.belnovio.cofac.dao.nomina;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.mapper.common.ConceptoNominaRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class ConceptoNominaDao extends BaseQueryDao implements ConceptoNominaService {

    /**
     * Rejects a null dto, a clave that Helper.safeBw does not accept with bounds 3 and 16, and any
     * tipo other than exactly "Percepcion" or "Deduccion" (a case-sensitive equals). It also
     * changes the dto in place: descripcion, and satDescripcion for non-virtual concepts, are cut
     * to 128 characters, so a 200-character text keeps its first 128. StringUtils.substring
     * returns null for null, so absent texts stay null.
     */
    private void validate(ConceptoNominaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(Helper.safeBw(dto.getClave(), 3, 16), "La clave del concepto debe estar entre 3 y 16 caracteres");
        //Truncar la descripción
        dto.setDescripcion(StringUtils.substring(dto.getDescripcion(), 0, 128));
        Assert.isTrue("Percepcion".equals(dto.getTipo()) || "Deduccion".equals(dto.getTipo()),
                "El concepto debe ser de percepción o deducción");
        // Virtual concepts skip both SAT checks, so their satClave is not validated and their
        // satDescripcion is not truncated.
        if (!dto.isVirtual()) {
            Assert.isTrue(Helper.safeBw(dto.getSatClave(), 1, 8), "La clave SAT debe estar entre 1 y 8 caracteres");
            dto.setSatDescripcion(StringUtils.substring(dto.getSatDescripcion(), 0, 128));
        }
    }

    /**
     * Returns the id drawn from the sequence; the dto's own id is left at 0, so callers must use
     * the return value.
     */
    @Override
    public int insertConcepto(ConceptoNominaDto dto) {
        validate(dto);
        // A nonzero id marks a concept that already exists; such concepts go through
        // updateConcepto instead.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo concepto no es cero");
        //Evitar conceptos duplicados
        ConceptoNominaDto test = findOne(CollectionUtils.toList(
                FilterFactory.eq("e.clave", dto.getClave()),
                FilterFactory.eq("e.tipo", dto.getTipo())
        ));
        // Assert.isTrue(false, ...) always throws, so a match on both clave and tipo aborts the
        // insert; the same clave with the other tipo is still allowed.
        if (test != null) {
            Assert.isTrue(false, "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo");
        }
        //Insertar
        int index = queryInt(Query.fromSequence("cofac_sequence"));
        // The sequence value is fetched before the insert and written explicitly into the id
        // column.
        Query query = Query.insert("conceptonomina")
                .addValue("id", index)
                .addValue("clave", dto.getClave())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("tipo", dto.getTipo())
                .addValue("virtual", dto.isVirtual())
                .addValue("capturable", dto.isCapturable())
                .addValue("satclave", dto.getSatClave())
                .addValue("satdescripcion", dto.getSatDescripcion())
                .addValue("extra", dto.getExtra());
        executeUpdate(query);
        return index;
    }

    /**
     * Requires a positive id; the stored row both proves the concept exists and serves as the
     * baseline for deciding which columns changed.
     */
    @Override
    public void updateConcepto(ConceptoNominaDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id del concepto es cero");
        //Buscar el concepto
        ConceptoNominaDto test = findOne(CollectionUtils.toList(
                FilterFactory.eq("e.id", dto.getId())
        ));
        Assert.notNull(test, "No existe un concepto con el id proporcionado");
        //Evitar conceptos duplicados
        ConceptoNominaDto test2 = findOne(CollectionUtils.toList(
                FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.clave", dto.getClave()),
                FilterFactory.eq("e.tipo", dto.getTipo())
        ));
        // The notEq on id lets a concept keep its own clave and tipo while still blocking a
        // collision with any other row.
        if (test2 != null) {
            Assert.isTrue(false, "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo");
        }
        //Actualizar los campos que han cambiado.
        Query query = Query.update("conceptonomina");
        // Each column is added only when it differs from the stored value: Helper.isDiff for the
        // texts, a direct comparison for the two flags, and Helper.isDiffJson for extra.
        if (Helper.isDiff(test.getClave(), dto.getClave())) {
            query.addValue("clave", dto.getClave());
        }
        if (Helper.isDiff(test.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(test.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (test.isVirtual() != dto.isVirtual()) {
            query.addValue("virtual", dto.isVirtual());
        }
        if (test.isCapturable() != dto.isCapturable()) {
            query.addValue("capturable", dto.isCapturable());
        }
        if (Helper.isDiff(test.getSatClave(), dto.getSatClave())) {
            query.addValue("satclave", dto.getSatClave());
        }
        if (Helper.isDiff(test.getSatDescripcion(), dto.getSatDescripcion())) {
            query.addValue("satdescripcion", dto.getSatDescripcion());
        }
        if (Helper.isDiffJson(test.getExtra(), dto.getExtra())) {
            query.addValue("extra", dto.getExtra());
        }
        // When nothing changed, no statement runs; the id restriction is attached only here, so an
        // empty update never reaches executeUpdate.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    /**
     * The lookup makes a missing id fail with an assertion instead of deleting nothing.
     */
    @Override
    public void removeConcepto(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        //Buscar el concepto
        ConceptoNominaDto test = findOne(CollectionUtils.toList(
                FilterFactory.eq("e.id", id)
        ));
        Assert.notNull(test, "No existe un concepto con el id proporcionado");
        Query query = Query.delete("conceptonomina")
                .add(Restrictions.eq("id", id));
        executeUpdate(query);
    }

    /**
     * Counts e.id over the rows matching the same filters that findPage accepts.
     */
    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("conceptonomina as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * satclave and satdescripcion are projected under the aliases satClave and satDescripcion, the
     * other columns under their own names; filters and orders are applied after paging is set.
     */
    @Override
    public List<ConceptoNominaDto> findPage(List<Filter> filters, List<Order> orders,
                                            int pageSize, int pageNumber) {
        Query query = Query.select("conceptonomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.virtual"))
                        .add(Projections.property("e.capturable"))
                        .add(Projections.property("e.satclave", "satClave"))
                        .add(Projections.property("e.satdescripcion", "satDescripcion"))
                        .add(Projections.property("e.extra"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ConceptoNominaRowMapper());
    }

    /**
     * Runs findPage with no orders and a page size and number of 0, then reduces the result with
     * singleOrNull; the duplicate and existence checks above rely on it.
     */
    public ConceptoNominaDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Passes a raw list straight through as the filter list.
     */
    public Object findAny(List list) {
        return findOne(list);
    }
}
