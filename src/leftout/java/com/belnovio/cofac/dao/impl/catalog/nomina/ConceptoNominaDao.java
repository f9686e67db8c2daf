/*
 * Manages payroll concepts in conceptonomina, where each pair of clave and tipo is kept unique.
 * insert and update both run validate first, which checks the dto and also shortens its text
 * fields in place. Each then checks for a duplicate with findOne before writing. insert draws a
 * new id from cofac_sequence, update sends only changed columns, and delete first confirms the row
 * exists. list projects the columns, with satclave and satdescripcion aliased to satClave and
 * satDescripcion, and maps them through ConceptoNominaDtoMapper.
 */
package com.belnovio.cofac.dao.impl.catalog.nomina;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.rowmapper.nomina.ConceptoNominaDtoMapper;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class ConceptoNominaDao extends QueryDaoSupport implements com.belnovio.cofac.dao.api.nomina.ConceptoNominaDao {
    public ConceptoNominaDao() {
        super();
    }

    /**
     * Changes the caller's dto: descripcion is cut to its first 128 characters, and so is
     * satDescripcion for non-virtual concepts; StringUtils.substring leaves null and shorter
     * strings as they are.
     */
    private void validate(ConceptoNominaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        // clave must pass Helper.safeBw with bounds 3 and 16, and satClave below must pass it with
        // bounds 1 and 8.
        Assert.isTrue(Helper.safeBw(dto.getClave(), 3, 16), "La clave del concepto debe estar entre 3 y 16 caracteres");
        dto.setDescripcion(StringUtils.substring(dto.getDescripcion(), 0, 128));
        // tipo must equal Percepcion or Deduccion exactly, with the same case.
        Assert.isTrue("Percepcion".equals(dto.getTipo()) || "Deduccion".equals(dto.getTipo()), "El concepto debe ser de percepción o deducción");
        // Virtual concepts skip the SAT checks, so their satClave and satDescripcion are stored
        // without the length rule or the trim.
        if (dto.isVirtual() == false) {
            Assert.isTrue(Helper.safeBw(dto.getSatClave(), 1, 8), "La clave SAT debe estar entre 1 y 8 caracteres");
            dto.setSatDescripcion(StringUtils.substring(dto.getSatDescripcion(), 0, 128));
        }
    }

    /**
 * Inserta un nuevo concepto de nomina
 *
 * @param dto el dto a guardar
 * @return el id del registro insertado
 */
    @Override
    public int insert(ConceptoNominaDto dto) {
        this.validate(dto);
        // A new concept must arrive with id 0, because its id comes from cofac_sequence and is
        // returned to the caller.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo concepto no es cero");
        final ConceptoNominaDto saved = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.clave", dto.getClave()),
                FilterFactory.eq("e.tipo", dto.getTipo())
        ));
        // Assert.isTrue(false) always throws IllegalArgumentException, so a concept whose clave
        // and tipo are taken is refused before any id is drawn.
        if (saved != null) {
            Assert.isTrue(false, "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo");
        }
        final int id = this.queryInt(Query.fromSequence("cofac_sequence"));
        final Query query = Query.insert("conceptonomina")
                .addValue("id", id)
                .addValue("clave", dto.getClave())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("tipo", dto.getTipo())
                .addValue("virtual", dto.isVirtual())
                .addValue("capturable", dto.isCapturable())
                .addValue("satclave", dto.getSatClave())
                .addValue("satdescripcion", dto.getSatDescripcion())
                .addValue("extra", dto.getExtra());
        this.executeUpdate(query);
        return id;
    }

    @Override
    public void update(ConceptoNominaDto dto) {
        this.validate(dto);
        // Update also validates first, so the stored description can never be longer than the
        // trimmed value.
        Assert.isTrue(dto.getId() > 0, "El id del concepto es cero");
        final ConceptoNominaDto saved = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.id", dto.getId())
        ));
        // The stored row is the baseline for the per-column comparison below.
        Assert.notNull(saved, "No existe un concepto con el id proporcionado");
        // The row itself is left out of this search, so saving a concept with its own unchanged
        // clave and tipo is not reported as a duplicate.
        if(this.findOne(FilterFactory.toList(
            FilterFactory.not_eq("e.id", dto.getId()),
            FilterFactory.eq("e.clave", dto.getClave()),
            FilterFactory.eq("e.tipo", dto.getTipo())
        )) != null)
        {
            Assert.isTrue(false, "El concepto '" + dto.getClave() + "' de tipo '" + dto.getTipo() + "' ya existe en el catálogo");
        }
        final Query query = Query.update("conceptonomina");
        if (Helper.isDiff(saved.getClave(), dto.getClave())) {
            query.addValue("clave", dto.getClave());
        }
        if (Helper.isDiff(saved.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(saved.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        // The flags are compared directly, and extra is compared with Helper.isDiffJson rather
        // than isDiff.
        if (saved.isVirtual() != dto.isVirtual()) {
            query.addValue("virtual", dto.isVirtual());
        }
        if (saved.isCapturable() != dto.isCapturable()) {
            query.addValue("capturable", dto.isCapturable());
        }
        if (Helper.isDiff(saved.getSatClave(), dto.getSatClave())) {
            query.addValue("satclave", dto.getSatClave());
        }
        if (Helper.isDiff(saved.getSatDescripcion(), dto.getSatDescripcion())) {
            query.addValue("satdescripcion", dto.getSatDescripcion());
        }
        if (Helper.isDiffJson(saved.getExtra(), dto.getExtra())) {
            query.addValue("extra", dto.getExtra());
        }
        // A dto equal to the stored row produces no statement.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            this.executeUpdate(query);
        }

    }

    @Override
    public void delete(int id) {
        // Unlike the fiscal catalog deletes, an unknown or zero id raises IllegalArgumentException
        // instead of deleting nothing.
        Assert.isTrue(id > 0, "El id es cero");
        final ConceptoNominaDto saved = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.id", id)
        ));
        Assert.notNull(saved, "No existe un concepto con el id proporcionado");
        final Query query = Query.delete("conceptonomina").add(Restrictions.eq("id", id));
        this.executeUpdate(query);
    }
    
    @Override
    public int count(List<Filter> filters) {
        final Query query = Query.select("conceptonomina as e")
                .setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<ConceptoNominaDto> list(List<Filter> filters, List<Order> orders, int page, int rows) {
        // The satclave and satdescripcion aliases give the names ConceptoNominaDtoMapper reads.
        final Query query = Query.select("conceptonomina as e")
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
                ).setPageSize(page).setPageNumber(rows);

        this.applyFilters(query, filters);
        this.applyOrders(query, orders);

        return this.queryList(query, new ConceptoNominaDtoMapper());
    }

    /**
     * Lists with no ordering and hands the result to singleOrNull; insert, update and delete treat
     * null as no match.
     */
    public ConceptoNominaDto findOne(List<Filter> filters) {
        return singleOrNull(list(filters, null, 0, 0));
    }

    @Override
    public Object findOneObject(List filters) {
        return findOne(filters);
    }    
}
