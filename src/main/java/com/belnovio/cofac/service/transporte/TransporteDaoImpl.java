/*
 * Creates, updates, deletes, counts and pages through transport records in the transporte table,
 * each optionally linked to an owner in persona through propietario_id. saveTransport and
 * updateTransport require tipo and nombre and reject a second record with the same tipo and
 * nombre. New ids are taken from a database sequence before the insert. Single-record lookups go
 * through findOne, which reuses the findPage query with its left join to persona. count builds the
 * same join, so one filter list applies alike to counting and paging.
 */
package com.belnovio.cofac.service.transporte;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.transport.TransportDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.mapper.cartaporte.TransporteRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TransporteDaoImpl extends BaseQueryDao implements TransportDao {

    /**
     * Used only by saveTransport, to confirm that a given owner exists in persona.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * A null dto is rejected before any getter runs. Tipo and nombre must hold non-whitespace text
     * because together they form the uniqueness key checked on save and update.
     */
    private void validate(TransporteDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getTipo(), "El tipo es requerido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
    }

    @Override
    public int saveTransport(TransporteDto dto) {
        validate(dto);
        // New records must arrive with id 0, since the id is assigned from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo alumno no es cero");

        // Any existing row with equal tipo and nombre makes the Assert.isNull below throw, so that
        // pair stays unique.
        List<Filter> filters = CollectionUtils.toList(
                FilterFactory.eq("e.tipo", dto.getTipo()),
                FilterFactory.eq("e.nombre", dto.getNombre())
        );

        TransporteDto other = findOne(filters);
        Assert.isNull(other, "El transporte ya existe con el nombre proporcionado");

        // The owner is looked up only when the id is positive. Zero or a negative id means no
        // owner and is stored as NULL.
        if (dto.getPropietarioId() > 0) {
            PersonaDto propietario = (PersonaDto) dataContext.personaDao().findGeneric(FilterBuilders.byId(dto.getPropietarioId()));
            Assert.notNull(propietario, "El propietario no existe con el id proporcionado");
        }

        // The next id is read from cofac_sequence before the insert, so the method can return it
        // without reading the row back.
        Query sqlPreview = Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence");
        int id = queryInt(sqlPreview);

        // Every column is written. propietario_id maps a non-positive id to NULL, so an owner id
        // of 0 stores NULL and 15 stores 15.
        Query sql = Query.insert(getConnectionProvider().getDialect(), "transporte")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("tipo", dto.getTipo())
                .addValue("subtipo", dto.getSubtipo())
                .addValue("propietario_id", dto.getPropietarioId() > 0 ? dto.getPropietarioId() : null)
                .addValue("placa", dto.getPlaca())
                .addValue("modelo", dto.getModelo())
                .addValue("ejes", dto.getEjes())
                .addValue("llantas", dto.getLlantas())
                .addValue("rentado", dto.isRentado())
                .addValue("aseguradorarc", dto.getAseguradoraRc())
                .addValue("polizarc", dto.getPolizaRc())
                .addValue("vencimientopolizarc", dto.getVencimientoPolizaRc())
                .addValue("aseguradorama", dto.getAseguradoraMa())
                .addValue("polizama", dto.getPolizaMa())
                .addValue("vencimientopolizama", dto.getVencimientoPolizaMa())
                .addValue("aseguradoracarga", dto.getAseguradoraCarga())
                .addValue("polizacarga", dto.getPolizaCarga())
                .addValue("vencimientopolizacarga", dto.getVencimientoPolizaCarga());
        executeUpdate(sql);
        return id;
    }

    @Override
    public void updateTransport(TransporteDto dto) {
        validate(dto);
        // Update needs a positive id and a stored row to compare against; otherwise
        // IllegalArgumentException is thrown before anything is written.
        Assert.isTrue(dto.getId() > 0, "El id del alumno es cero");

        TransporteDto dtoFromDb = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(dtoFromDb, "No existe un transporte con el id proporcionado");

        // The duplicate check runs only when nombre or tipo changed. With both unchanged, the
        // lookup would simply find this same record. Renaming "Unidad 3" to "Unidad 4" under the
        // same tipo fails if another row already has that tipo and "Unidad 4".
        if (Helper.isDiff(dtoFromDb.getNombre(), dto.getNombre()) || Helper.isDiff(dtoFromDb.getTipo(), dto.getTipo())) {
            List<Filter> filters = CollectionUtils.toList(
                    FilterFactory.eq("e.tipo", dto.getTipo()),
                    FilterFactory.eq("e.nombre", dto.getNombre())
            );

            TransporteDto other = findOne(filters);
            Assert.isNull(other, "El transporte ya existe con el nombre proporcionado");
        }

        // Only columns whose stored and incoming values differ are added to the SET list.
        Query sql = Query.update(getConnectionProvider().getDialect(), "transporte");
        if (Helper.isDiff(dtoFromDb.getNombre(), dto.getNombre())) {
            sql.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(dtoFromDb.getTipo(), dto.getTipo())) {
            sql.addValue("tipo", dto.getTipo());
        }
        if (Helper.isDiff(dtoFromDb.getSubtipo(), dto.getSubtipo())) {
            sql.addValue("subtipo", dto.getSubtipo());
        }
        // A change to a non-positive owner id clears the column to NULL, the same mapping
        // saveTransport uses.
        if (dtoFromDb.getPropietarioId() != dto.getPropietarioId()) {
            sql.addValue("propietario_id", dto.getPropietarioId() > 0 ? dto.getPropietarioId() : null);
        }
        if (Helper.isDiff(dtoFromDb.getPlaca(), dto.getPlaca())) {
            sql.addValue("placa", dto.getPlaca());
        }
        if (Helper.isDiff(dtoFromDb.getModelo(), dto.getModelo())) {
            sql.addValue("modelo", dto.getModelo());
        }
        // Ejes, llantas and rentado are compared with != rather than Helper.isDiff.
        if (dtoFromDb.getEjes() != dto.getEjes()) {
            sql.addValue("ejes", dto.getEjes());
        }
        if (dtoFromDb.getLlantas() != dto.getLlantas()) {
            sql.addValue("llantas", dto.getLlantas());
        }
        if (dtoFromDb.isRentado() != dto.isRentado()) {
            sql.addValue("rentado", dto.isRentado());
        }
        if (Helper.isDiff(dtoFromDb.getAseguradoraRc(), dto.getAseguradoraRc())) {
            sql.addValue("aseguradorarc", dto.getAseguradoraRc());
        }
        if (Helper.isDiff(dtoFromDb.getPolizaRc(), dto.getPolizaRc())) {
            sql.addValue("polizarc", dto.getPolizaRc());
        }
        if (Helper.isDiff(dtoFromDb.getVencimientoPolizaRc(), dto.getVencimientoPolizaRc())) {
            sql.addValue("vencimientopolizarc", dto.getVencimientoPolizaRc());
        }
        if (Helper.isDiff(dtoFromDb.getAseguradoraMa(), dto.getAseguradoraMa())) {
            sql.addValue("aseguradorama", dto.getAseguradoraMa());
        }
        if (Helper.isDiff(dtoFromDb.getPolizaMa(), dto.getPolizaMa())) {
            sql.addValue("polizama", dto.getPolizaMa());
        }
        if (Helper.isDiff(dtoFromDb.getVencimientoPolizaMa(), dto.getVencimientoPolizaMa())) {
            sql.addValue("vencimientopolizama", dto.getVencimientoPolizaMa());
        }
        if (Helper.isDiff(dtoFromDb.getAseguradoraCarga(), dto.getAseguradoraCarga())) {
            sql.addValue("aseguradoracarga", dto.getAseguradoraCarga());
        }
        if (Helper.isDiff(dtoFromDb.getPolizaCarga(), dto.getPolizaCarga())) {
            sql.addValue("polizacarga", dto.getPolizaCarga());
        }
        if (Helper.isDiff(dtoFromDb.getVencimientoPolizaCarga(), dto.getVencimientoPolizaCarga())) {
            sql.addValue("vencimientopolizacarga", dto.getVencimientoPolizaCarga());
        }

        // An update with no changed columns is skipped. The id restriction is added only when the
        // statement will run.
        if (sql.getValues().size() > 0) {
            sql.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(sql);
        }
    }

    @Override
    public void deleteTransport(int id) {
        // Delete needs a positive id and an existing row; either failure throws
        // IllegalArgumentException before the DELETE is issued.
        Assert.isTrue(id > 0, "El id es cero");

        TransporteDto dto = findOne(FilterBuilders.byId(id));
        Assert.notNull(dto, "No existe un transporte con el id proporcionado");

        Query sql = Query.delete(getConnectionProvider().getDialect(), "transporte")
                .add(Restrictions.eq("id", id));
        executeUpdate(sql);
    }

    @Override
    public int count(List<Filter> filters) {
        // Uses the same left join to persona as findPage, so filters on p columns behave the same
        // when counting and when paging. The left join keeps transports that have no owner.
        Query sql = Query.select(getConnectionProvider().getDialect(), "transporte as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as p", "p.id", "e.propietario_id");
        applyFilters(sql, filters);
        return queryInt(sql);
    }

    @Override
    public List<TransporteDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Owner columns come from persona under aliases such as propietarioid and propietario. For
        // a transport with no owner, the left join leaves them null. Filters and orders are
        // applied after the base query, with page size and number passed through as given.
        Query sql = Query.select(getConnectionProvider().getDialect(), "transporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.subtipo"))
                        .add(Projections.property("p.id", "propietarioid"))
                        .add(Projections.property("p.nombre", "propietario"))
                        .add(Projections.property("p.rfc", "propietariorfc"))
                        .add(Projections.property("p.identificacionfiscal", "propietarioidentificacionfiscal"))
                        .add(Projections.property("p.paisresidencia", "propietariopaisresidencia"))
                        .add(Projections.property("e.placa"))
                        .add(Projections.property("e.modelo"))
                        .add(Projections.property("e.ejes"))
                        .add(Projections.property("e.llantas"))
                        .add(Projections.property("e.rentado"))
                        .add(Projections.property("e.aseguradorarc"))
                        .add(Projections.property("e.polizarc"))
                        .add(Projections.property("e.vencimientopolizarc"))
                        .add(Projections.property("e.aseguradorama"))
                        .add(Projections.property("e.polizama"))
                        .add(Projections.property("e.vencimientopolizama"))
                        .add(Projections.property("e.aseguradoracarga"))
                        .add(Projections.property("e.polizacarga"))
                        .add(Projections.property("e.vencimientopolizacarga")))
                .leftJoin("persona as p", "p.id", "e.propietario_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(sql, filters);
        applyOrders(sql, orders);
        return queryList(sql, new TransporteRowMapper());
    }

    /**
     * Runs findPage with no orders and -1 for page size and number, then reduces the list with
     * singleOrNull. saveTransport, updateTransport and deleteTransport all look records up through
     * here.
     */
    public TransporteDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    // Untyped lookup; delegates to findOne
    public Object findGeneric(List list) {
        return this.findOne(list);
    }
}
